/*
 * An ArrayAdapter whose items are maps from view-id names to values. For each row it inflates or
 * reuses the layout. For every key it then looks up the id of that name in the App class's
 * package, finds the child with that id and writes the value into it: text for text views, a
 * resource id or Drawable for image views. Null values hide the child, so one layout can serve
 * rows with missing fields.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.velvero.dromoris.App;

public class BindableAdapter extends ArrayAdapter<HashMap<String, Object>> {

   /**
    * Row layout that is inflated when no recycled view is supplied.
    */
   private int layoutId;

   public BindableAdapter(Context context, int layoutId, HashMap<String, Object>[] items) {
      super(context, layoutId, items);
      this.layoutId = layoutId;
   }

   public BindableAdapter(Context context, int layoutId, List<HashMap<String, Object>> items) {
      super(context, layoutId, items);
      this.layoutId = layoutId;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      Context context = getContext();

      if (convertView == null) {
         LayoutInflater inflater = LayoutInflater.from(context);
         // Inflated without a parent, so the layout root's own layout parameters are not applied
         // against the list.
         convertView = inflater.inflate(layoutId, null);
      }

      Resources res = context.getResources();
      String pck = App.class.getPackage().getName();
      // Only the keys present in this map are bound; a view whose key is absent keeps whatever a
      // recycled row last set on it.
      HashMap<String, ?> item = getItem(position);
      int id;
      View control;
      Object value;

      // each item key is bound to the view whose id has the same name
      for (String name : item.keySet()) {
         id = res.getIdentifier(name, "id", pck);
         // If no child has an id of this name, control is null and the key changes nothing on
         // screen.
         control = convertView.findViewById(id);
         value = item.get(name);

         if (control != null) {
            // The row position is stored as the child's tag, so a click handler on the child can
            // tell which row it belongs to.
            control.setTag(position);
            control.setVisibility(View.VISIBLE);
         }

         // A null value hides its view; a non-null value shows it again on a recycled row.
         if (value == null) {
            if (control != null)
               control.setVisibility(View.GONE);
            continue;
         }

         // Any value is shown through toString, so a number prints as its digits.
         if (control instanceof TextView) {
            ((TextView) control).setText(value.toString());
            continue;
         }

         if (control instanceof ImageView) {
            // Integers are taken as drawable resource ids; values of other types leave the image
            // unchanged, which on a recycled row means the previous row's picture.
            if (value instanceof Integer) {
               ((ImageView) control).setImageResource((Integer) value);
            } else if (value instanceof Drawable) {
               ((ImageView) control).setImageDrawable((Drawable) value);
            }
            ((ImageView) control).setFocusable(false);
            continue;
         }

         if (control instanceof ImageButton) {
            ((ImageButton) control).setImageResource((Integer) value);
            ((ImageButton) control).setFocusable(false);
            continue;
         }

         if (control instanceof Button) {
            ((Button) control).setFocusable(false);
         }
      }

      return convertView;
   }
}
