/*
 * An ImageButton that keeps a checked state, showing one drawable when checked and another when
 * not, and toggling on each click. Every change, including setEnabled and construction, goes
 * through syncState, which swaps the image and tells the listener.
 */
package net.velvero.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import net.velvero.dromoris.R;

public class ImageToggleButton extends ImageButton implements Checkable {
  private Drawable mDrawableOn;
  private Drawable mDrawableOff;
  private boolean  mIsChecked       = false;
  private OnCheckedChangeListener mListener;
  
  public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Indexes 0, 1 and 2 are read as the on drawable, the off drawable and the starting checked
    // state, defaulting to unchecked.
    final TypedArray typedArray   = context.obtainStyledAttributes(attrs,  R.styleable.ImageToggleButton, defStyle, 0);
    
    mDrawableOn    = typedArray.getDrawable(0);
    mDrawableOff   = typedArray.getDrawable(1);
    mIsChecked     = typedArray.getBoolean(2, false);
    
    // No listener can be set yet, so construction only picks the image.
    syncState();
    typedArray.recycle();
  }
  
  public ImageToggleButton(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.imageButtonStyle);
  }
  
  public ImageToggleButton(Context context) {
    this(context, null);
  }
  
  private void syncState() {
    if (isChecked()) {
      setImageDrawable(mDrawableOn);
    } else {
      setImageDrawable(mDrawableOff);
    }
    
    // Called on every sync, even when the state is unchanged, such as from setEnabled or
    // setChecked with the same value.
    if (mListener != null) {
      mListener.onCheckedChanged(this, isChecked());
    }
  }
  
  @Override
  public boolean isChecked() {
    return mIsChecked;
  }

  @Override
  public void setChecked(boolean checked) {
    mIsChecked = checked;
    syncState();
  }

  @Override
  public void setEnabled(boolean enabled) {
    setClickable(enabled);
    super.setEnabled(enabled);
    syncState();
  }
  
  @Override
  public void toggle() {
    setChecked(!isChecked());
  }

  
  @Override
  public boolean performClick() {
    // A click is a release inside the enabled button; a cancelled or disabled press makes none.
    toggle();
    // Toggling first means click listeners called by super already see the new state.
    return super.performClick();
  }
  
  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    mListener = listener;
  }
  
  public interface OnCheckedChangeListener {
    public void onCheckedChanged(ImageToggleButton buttonView, boolean isChecked);
  }
}
