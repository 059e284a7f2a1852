/*
 * Fills list rows from maps whose keys are view id names: each key is resolved to a view in the
 * row layout, and the view is set from the value according to its type, as text for text views or
 * as an image for image views.
 */
package net.velvero.dromoris;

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

public class BindableAdapter extends ArrayAdapter<HashMap<String, ?>> {

    private int layoutId;

    public BindableAdapter(Context context, int layoutId, HashMap<String, ?>[] data) {
        super(context, layoutId, data);
        this.layoutId = layoutId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated without a parent, and recycled rows are reused as they are,
            // so a view whose key is missing from the current item keeps the value from an earlier
            // row.
            convertView = inflater.inflate(layoutId, null);
        }
        Resources res = context.getResources();

        // Ids are looked up under App's package, so keys must match id names in that package's
        // resources.
        String packageName = App.class.getPackage().getName();
        HashMap<String, ?> notification = (HashMap<String, ?>) getItem(position);

        // each key names a view id in the layout
        for (String key : notification.keySet()) {
            // getIdentifier returns 0 when no id has this name, findViewById then gives null, and
            // the entry changes nothing.
            int resId = res.getIdentifier(key, "id", packageName);
            View view = convertView.findViewById(resId);
            Object object = notification.get(key);
            if (view != null) {
                // The tag is the row position, and it is set even when the value is null.
                view.setTag(position);
            }
            if (object != null) {
                // Button is a subclass of TextView, so a Button gets its text from this branch.
                if (view instanceof TextView) {
                    ((TextView) view).setText(object.toString());
                } else if (view instanceof ImageView) {
                    // An Integer is taken as a drawable resource id, and any other value type
                    // leaves the image as it was. ImageButton is a subclass of ImageView, so it is
                    // also set here.
                    if (object instanceof Integer) {
                        ((ImageView) view).setImageResource((Integer) object);
                    } else if (object instanceof Drawable) {
                        ((ImageView) view).setImageDrawable((Drawable) object);
                    }
                    ((ImageView) view).setFocusable(false);
                } else if (view instanceof ImageButton) {
                    ((ImageButton) view).setImageResource((Integer) object);
                    ((ImageButton) view).setFocusable(false);
                } else if (view instanceof Button) {
                    ((Button) view).setFocusable(false);
                }
            }
        }

        return convertView;
    }

}
