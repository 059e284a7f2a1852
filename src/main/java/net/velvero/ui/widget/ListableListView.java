/*
 * Adapts a plain ListView to the Listable interface, returning the view itself and a single
 * column.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView usable through {@link Listable}.
 */
public class ListableListView extends ListView implements Listable {

   public ListableListView(Context context) {
      super(context);
   }

   public ListableListView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ListableListView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public View getView() {
      return this;
   }

   /**
    * A list lays out items in one column, so dividing a position by this count gives that position
    * itself as the row.
    */
   public int getColumnCount() {
      return 1;
   }
}
