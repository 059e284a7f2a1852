/*
 * A RelativeLayout that ignores a request to become pressed while its parent view is pressed, so a
 * press on an enclosing view isn't shown a second time by this layout.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FocusAwareRelativeLayout extends RelativeLayout {

   public FocusAwareRelativeLayout(Context context) {
      super(context);
   }

   public FocusAwareRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public FocusAwareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public void setPressed(boolean pressed) {
      // Unpressing always goes through, so a pressed state set earlier can still be cleared after
      // the parent becomes pressed.
      if(!pressed || !(getParent() instanceof View) || !((View)getParent()).isPressed()){
         super.setPressed(pressed);
      }
   }
}
