/*
 * A ViewPager that stops intercepting touches that land on chosen child views of the page
 * currently shown, so those children can scroll on their own. setScrollableViews gives their ids,
 * and onInterceptTouchEvent looks each one up in the adapter's primary view for every event.
 */
package net.velvero.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.velvero.dromoris.activity.GentlePagerAdapter;

public class GentleViewPager extends ViewPager {
  /**
   * Reused for every touch event instead of being allocated per event.
   */
  private final Rect rect            = new Rect();
  private final int[] location       = new int[2];
  private int[]       mIds             = new int[0];


  public GentleViewPager(Context context) {
    super(context);
  }
  
  public GentleViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public void setCurrentItem(int item) {
    super.setCurrentItem(item);
  }
  
  public void setCurrentItem(int item, boolean smoothScroll) {
    super.setCurrentItem(item, smoothScroll);
  }
  
  public void setScrollableViews(int[] ids) {
    mIds = ids;
    // Null becomes an empty array, so no child is excluded.
    if(mIds == null) {
      mIds = new int[0];
    }
  }
  
  public boolean onInterceptTouchEvent(MotionEvent event) {
    View scrollable;
    // Any adapter that is not a GentlePagerAdapter makes this cast throw ClassCastException.
    GentlePagerAdapter adapter = (GentlePagerAdapter) getAdapter();
    if (adapter != null) {
      View view = adapter.getPrimaryView();
      if (view != null) {
        // Let visible scrollable children handle touches inside their bounds
        for (int id : mIds) {
          scrollable = view.findViewById(id);
          if (scrollable != null && scrollable.getVisibility() == View.VISIBLE) {
            scrollable.getLocationOnScreen(location);
            rect.set(location[0], location[1],
                location[0] + scrollable.getWidth(), location[1] + scrollable.getHeight());
            // Bounds are in screen coordinates, compared with the raw screen touch point.
            if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
              // Returning false leaves the whole gesture to the child.
              return false;
            }
          }
        }
      }
    }
    
    return super.onInterceptTouchEvent(event);
  }
}
