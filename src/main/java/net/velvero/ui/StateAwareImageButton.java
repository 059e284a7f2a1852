/*
 * An image button that keeps its enabled, focused and pressed status as bit flags in one int and
 * restyles itself from them. The overrides of setEnabled, setPressed and onFocusChanged let the
 * base view update first. They then flip the matching bit and call onStateChanged, which sets
 * alpha and a colour filter on the image and the background and reports the flags to an optional
 * listener. Only the enabled bit changes the look; the pressed and focused bits are just passed
 * on.
 */
package net.velvero.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.velvero.dromoris.R;

public class StateAwareImageButton extends ImageButton {

   private static final float DEFAULT_OPACITY = 0.5f;
   private static final int DEFAULT_TINT = android.R.color.transparent;
   /**
    * Flag bits for mState, combined with OR; a state of 5 means enabled and pressed.
    */
   public static int ENABLED = 1 << 0;
   public static int FOCUSED = 1 << 1;
   public static int PRESSED = 1 << 2;
   /**
    * Alpha from 0 to 255, used only while disabled, since an enabled button always draws at 255.
    */
   private int mOpacity;
   private int mTint;
   private int mState = 0;
   private StateChangeListener listener;

   public StateAwareImageButton(Context context) {
      this(context, null);
   }

   public StateAwareImageButton(Context context, AttributeSet attrs) {
      // ImageButton's own two-argument constructor takes its default style the same way.
      this(context, attrs, android.R.attr.imageButtonStyle);
   }

   public StateAwareImageButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      TypedArray typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.StateAwareImageButton, defStyle, 0);

      // index 1: opacity, index 0: tint
      float opacity = typedArray.getFloat(1, DEFAULT_OPACITY);
      opacity = (opacity < 0.0f)
            ? 0.0f
            : ((opacity > 255f) ? 255f : opacity);

      // Scales the attribute to an alpha byte: the default 0.5 gives Math.round(127.5f) = 128.
      mOpacity = Math.round(opacity * 255f);
      mTint = typedArray.getColor(0, DEFAULT_TINT);

      // Every constructor seeds the state bits and applies the look.
      mState = isEnabled() ? (mState | ENABLED) : (mState & ~ENABLED);
      // PRESSED is not seeded here, so it stays clear until the first setPressed call.
      mState = isFocused() ? (mState | FOCUSED) : (mState & ~FOCUSED);
      onStateChanged();
   }

   @Override
   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      mState = gainFocus ? (mState | FOCUSED) : (mState & ~FOCUSED);
      onStateChanged();
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      mState = enabled ? (mState | ENABLED) : (mState & ~ENABLED);
      onStateChanged();
   }

   @Override
   public void setPressed(boolean pressed) {
      super.setPressed(pressed);
      mState = pressed ? (mState | PRESSED) : (mState & ~PRESSED);
      onStateChanged();
   }

   private void onStateChanged() {
      // Enabled means fully opaque with the transparent filter; disabled uses the configured
      // opacity and tint.
      int opacity = (((mState & ENABLED) > 0) ? 255 : mOpacity);
      int filterColor = (((mState & ENABLED) > 0) ? android.R.color.transparent : mTint);
      Drawable background = getBackground();

      setAlpha(opacity);

      if (background != null) {
         background.setAlpha(opacity);
      }

      // Colour filters are applied only on SDK levels above 7; below that only the alpha changes.
      if (Build.VERSION.SDK_INT > 7) {
         setColorFilter(filterColor, PorterDuff.Mode.DARKEN);

         if (background != null) {
            background.setColorFilter(filterColor, PorterDuff.Mode.DARKEN);
         }
      }

      // The listener gets the whole flag word, not just the bit that changed.
      if (listener != null)
         listener.onStateChanged(mState);
   }

   public void setStateChangeListener(StateChangeListener listener) {
      this.listener = listener;
      // Calls the new listener at once with the current flags, so it starts in sync without
      // waiting for the next change.
      listener.onStateChanged(getState());
   }

   public int getState() {
      return mState;
   }

   public interface StateChangeListener {

      public void onStateChanged(int state);
   }
}
