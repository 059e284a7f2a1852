/*
 * An image button that refuses to become pressed while its parent view is pressed, so pressing a
 * row doesn't also show this button as pressed. A release always passes through, and with a parent
 * that isn't a View it acts as a plain ImageButton.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class FocusAwareImageButton extends ImageButton {
   
   public FocusAwareImageButton(Context context) {
      super(context);
   }

   public FocusAwareImageButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public FocusAwareImageButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public void setPressed(boolean pressed) {
      // do not take over the pressed state from a pressed parent
      if(!pressed || !(getParent() instanceof View) || !((View)getParent()).isPressed()){
         super.setPressed(pressed);
      }
   }
}
