package net.velvero.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView usable through {@link Listable}.
 */
public class ListableGridView extends GridView implements Listable {

   public ListableGridView(Context context) {
      super(context);
   }

   public ListableGridView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ListableGridView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * The widget is its own view, so Listable callers can place it directly.
    */
   public View getView() {
      return this;
   }

   /**
    * Callers divide by this, so it is at least 1, also while auto_fit is not yet measured.
    */
   public int getColumnCount() {
      return Math.max(1, getNumColumns());
   }
}
