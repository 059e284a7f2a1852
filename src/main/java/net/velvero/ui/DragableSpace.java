package net.velvero.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.velvero.dromoris.R;

/**
 * Container class for dragable page
 *
 */
public class DragableSpace extends ViewGroup {
  // Interface that need to be implemented by all observers that want to know about paging actions  
  public interface PageObserver {
    // Interface method that notifies observers that current page is changed
    void onPageChanged(int position, View contentView);
  }

  // Tag class
  static class DragableTag {
    // dataview container
    View container;
    // data view
    View content;
    // dummy view to get keyboard focus to
    View dummy;

    /**
     * Constructs the tag class for views
     * 
     * @param container
     * @param dummy
     */
    public DragableTag(View container, View dummy) {
      this.container = container;
      this.dummy = dummy;
    }
  }

  private ArrayList<ViewGroup> views = null;

  // Observer fired on paging actions
  private PageObserver mObserver = null;

  // Adapter for list view
  private ListAdapter mAdapter;

  // DataSetObserver that listens for model changes of datasets
  private DataSetObserver mDataSetObserver;

  // Value of the current selected view index
  private int mCurrentSelectedIndex = -1;
  private int mNextSelectedIndex;
  private int mTouchSlop = 0;

  // Center view
  private ViewGroup center;

  // Right view
  private ViewGroup right;

  // Left view
  private ViewGroup left;

  private VelocityTracker mVelocityTracker;
  private static final int SNAP_VELOCITY = 1000;
  private float mLastMotionX;
  private float mLastMotionY;

  /**
   * Set by a drag; cleared by onLayout after focus moves to the center page.
   */
  private boolean isMoving = false;

  /**
   * The number of snap animations still running; touches and selection changes are ignored while
   * it is above zero.
   */
  private int mAnimationCounter = 0;

  /**
   * Constructor to create instance programmatically
   */
  public DragableSpace(Context context) {
    this(context, null);

    setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
  }

  public DragableSpace(Context context, AttributeSet attrs) {
    super(context, attrs);

    setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

    LayoutInflater inflater = LayoutInflater.from(getContext());

    // mTouchSlop is still 0 here, so this branch never runs and the slop stays 0.
    if (mTouchSlop != 0) {
      mTouchSlop = (int) Math.round(ViewConfiguration.get(context).getScaledTouchSlop() * .7);
    }

    left = createView(inflater);
    center = createView(inflater);
    right = createView(inflater);

    views = new ArrayList<ViewGroup>();
    // The list order is left, center, right; onLayout places the children in this order.
    views.addAll(Arrays.asList(left, center, right));

    mDataSetObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        setContent(views.get(0), mCurrentSelectedIndex - 1);
        setContent(views.get(1), mCurrentSelectedIndex);
        setContent(views.get(2), mCurrentSelectedIndex + 1);
        requestLayout();
        invalidate();
      }

      @Override
      public void onInvalidated() {
        invalidate();
      }
    };
  }

  private ViewGroup createView(LayoutInflater inflater) {
    ViewGroup result = (ViewGroup) inflater.inflate(R.layout.dragable_screen, this, false);
    DragableTag tag = new DragableTag(result.findViewById(R.id.dragable_screen_container), result
        .findViewById(R.id.dragable_screen_dummy));

    result.setTag(tag);

    addView(result, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

    return result;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean result = false;

    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      onTouchEvent(ev);
    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      final float x = ev.getX();
      final float y = ev.getY();
      final int xDiff = (int) Math.abs(mLastMotionX - x);
      final int yDiff = (int) Math.abs(mLastMotionY - y);

      // if horisontal drag over 2 times more that vertical
      if (Math.abs(xDiff) > mTouchSlop && yDiff != 0 && xDiff / yDiff > 2.35) {
        result = true;
      }
    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
      onTouchEvent(ev);
    }

    return result;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
    mVelocityTracker.addMovement(event);

    final int action = event.getAction();
    final float x = event.getX();
    final float y = event.getY();

    // While we are snapping, we will ignore the touch events
    if (mAnimationCounter > 0) {
      return true;
    }

    if (!isEnabled()) { return true; }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mLastMotionX = x;
        mLastMotionY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        // A positive delta means the finger moved left, so the pages shift left.
        final int deltaX = (int) (mLastMotionX - x);

        if (move(deltaX)) {
          mLastMotionX = x;
        }

        invalidate();

        isMoving = true;

        break;
      case MotionEvent.ACTION_UP:
        if (isMoving) {
          final VelocityTracker velocityTracker = mVelocityTracker;
          velocityTracker.computeCurrentVelocity(DragableSpace.SNAP_VELOCITY);
          int velocityX = (int) velocityTracker.getXVelocity();

          snapToDestination(velocityX);
        }

        if (mVelocityTracker != null) {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        }
        break;
    }

    return true;
  }

  private boolean move(int dx) {
    boolean result = true;
    final int minX = getWidth();

    // With no page on the left, a drag that would pull its right edge past 1.5 widths instead
    // pushes the pages back by 5 px, and the last x is not updated.
    if (((DragableTag) left.getTag()).content == null && left.getRight() - dx >= (minX * 3 / 2)) {
      // Direct user from going out of bounds
      result = false;
      dx = 5;
    } else if (((DragableTag) right.getTag()).content == null && right.getLeft() - dx <= (minX * 3 / 2)) {
      // Direct user from going out of bounds
      result = false;
      dx = -5;
    }

    left.offsetLeftAndRight(-dx);
    center.offsetLeftAndRight(-dx);
    right.offsetLeftAndRight(-dx);

    return result;

  }

  private void snapToDestination(int velocityX) {
    // Screen to the left of the current index
    if (left.getRight() >= (getWidth() * 3 / 2)) {
      mNextSelectedIndex = mCurrentSelectedIndex - 1;

      if (((DragableTag) left.getTag()).content != null) {
        snapper.centerView = left;
        final int delta = snapper.centerView.getWidth() - snapper.centerView.getLeft();
        final Animation aRight;
        final Animation aLeft;

        // If the page is already in place or the fling is fast, the pages switch at once with no
        // animation.
        if (delta <= 0 || velocityX <= -1000) {
          shuffleViews(snapper.centerView);
          
          return;
        }

        aLeft = getAnimation(delta);
        aRight = getAnimation(delta);

        center.startAnimation(aRight);
        snapper.centerView.startAnimation(aLeft);

        return;
      }
    }
    // Screen to the right of the current index

    else if (right.getLeft() <= (getWidth() * 3 / 2)) {
      // Snaps to the screen to the right
      mNextSelectedIndex = mCurrentSelectedIndex + 1;
      snapper.centerView = right;

      if (((DragableTag) right.getTag()).content != null) {
        final int delta = snapper.centerView.getWidth() - snapper.centerView.getLeft();
        final Animation aRight;
        final Animation aLeft;

        if (delta >= 0 || velocityX >= 1000) {
          shuffleViews(snapper.centerView);
          
          return;
        }

        aLeft = getAnimation(delta);
        aRight = getAnimation(delta);

        center.startAnimation(aLeft);
        snapper.centerView.startAnimation(aRight);

        return;
      }
    }

    snapToNothing();
  }

  /**
   * Clearing centerView makes the animation-end handler call shuffleViews(null), which only
   * requests a layout and leaves the index unchanged.
   */
  private void snapToNothing() {
    // Snaps back to the center
    snapper.centerView = null;

    final int delta = center.getWidth() - center.getLeft();
    final Animation aLeft;
    final Animation aRight;

    final View sideView = (delta > 0 ? right : left);
    aRight = getAnimation(delta);
    aLeft = getAnimation(delta);

    sideView.startAnimation(aRight);
    center.startAnimation(aLeft);
  }

  private Animation getAnimation(final float delta, long duration) {
    TranslateAnimation result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, delta,
        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

    result.setDuration(duration);
    result.setInterpolator(new AccelerateInterpolator(1.5F));
    result.setFillEnabled(true);
    result.setAnimationListener(snapper);

    return result;
  }

  private Animation getAnimation(final float delta) {
    // The duration equals the distance in pixels, capped at 300 ms; for example, a delta of 120
    // gives 120 ms.
    return getAnimation(delta, Math.min(Math.abs(Math.round(delta)), 300));
  }

  /**
   * Shuffles container views positions
   * 
   * @param newCenter
   */
  private synchronized void shuffleViews(final ViewGroup newCenter) {
    if (newCenter != null) {
      // After removing the new center, the list has two entries; index 1 is the old page on the
      // far side, and it becomes the new left. The list is then rebuilt as left, center, right.
      views.remove(newCenter);

      left = views.remove(1);
      center = newCenter;
      right = views.get(0);

      // Rebuild the view order
      views.add(0, newCenter);
      views.add(0, left);

      ViewGroup newView = right;
      int newViewIndex = mNextSelectedIndex;

      // Going backward refills the left page with item next-1; going forward refills the right
      // page with item next+1.
      if (mNextSelectedIndex < mCurrentSelectedIndex) {
        newViewIndex = newViewIndex - 1;

        newView = left;
      } else {
        newViewIndex = newViewIndex + 1;
      }

      int itemCount = 0;

      if (mAdapter != null) {
        itemCount = mAdapter.getCount();
      }

      // Get the subViews to change
      DragableTag tag = (DragableTag) newView.getTag();
      ViewGroup newViewFrame = (ViewGroup) tag.container;

      // Destroy drawing cache and empty out the view
      newViewFrame.removeAllViews();
      newView.destroyDrawingCache();

      View newContentView = getContent(newView);
      ((DragableTag) newView.getTag()).content = null;

      // Get adapter view to fill the new view with
      if (newViewIndex >= 0 && newViewIndex < itemCount) {
        if (newContentView != null) {
          // Destroy draw cache to reuse child
          newContentView.destroyDrawingCache();
        }

        if (mAdapter != null) {
          newContentView = mAdapter.getView(newViewIndex, newContentView, this);
          ((DragableTag) newView.getTag()).content = newContentView;
          newViewFrame.addView(newContentView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
          ((DragableTag) newView.getTag()).content = null;
        }
      }

      setCurrentIndex(mNextSelectedIndex);
    }

    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = 0;

    for (ViewGroup child : views) {
      if (child.getVisibility() != View.GONE) {
        final int childWidth = child.getMeasuredWidth();
        child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
        left += childWidth;
      }
    }

    if (isMoving) {
      DragableTag tag = (DragableTag) center.getTag();
      tag.dummy.requestFocus();

      isMoving = false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int count = getChildCount();

    for (int index = 0; index < count; ++index) {
      getChildAt(index).measure(widthMeasureSpec, heightMeasureSpec);
    }

    // Scrolls by one width so the middle child, which starts at x = width, is the one shown.
    scrollTo(width, 0);
  }

  @Override
  public void requestChildFocus(View child, View focused) {
    checkForScroll(child.getLeft(), child.getRight());

    super.requestChildFocus(child, focused);
  }

  @Override
  public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
    boolean result = super.requestChildRectangleOnScreen(child, rectangle, immediate);

    if (!result) {
      // The rectangle is shifted by one width to match the scrollTo offset set in onMeasure.
      result = checkForScroll(rectangle.left + center.getWidth(), rectangle.right + center.getWidth());
    }

    return result;
  }

  private boolean checkForScroll(int left, int right) {
    // Already snapping to something
    if (mAnimationCounter > 0) { return false; }

    // No adapter set on the gallery
    if (mAdapter == null) { return false; }

    int delta = 0;
    int newViewPosition = 0;

    if (left >= center.getRight()) {
      delta = -center.getWidth();
      snapper.centerView = DragableSpace.this.right;
      newViewPosition = 1;
    } else if (right <= center.getLeft()) {
      delta = center.getWidth();
      snapper.centerView = DragableSpace.this.left;
      newViewPosition = -1;
    }

    // Scrolls only toward a page that has content.
    if (delta != 0 && ((DragableTag) snapper.centerView.getTag()).content != null) {
      mNextSelectedIndex = mCurrentSelectedIndex + newViewPosition;

      final Animation aLeft = this.getAnimation(delta);
      final Animation aRight = this.getAnimation(delta);
      center.startAnimation(aLeft);
      snapper.centerView.startAnimation(aRight);

      return true;
    }

    return false;
  }

  private AnimationSnapper snapper = new AnimationSnapper();

  private class AnimationSnapper extends AnimationListenerImpl {
    public ViewGroup centerView = null;

    public void onAnimationStart(Animation animation) {
      mAnimationCounter++;
    }

    /**
     * The pages switch only when the last of the paired animations ends.
     */
    public void onAnimationEnd(Animation animation) {
      mAnimationCounter--;

      if (mAnimationCounter == 0) {
        shuffleViews(centerView);
      }
    }
  }

  /**
   * Sets the adapter for all the views
   * 
   * @param adapter
   */
  public void setAdapter(ListAdapter adapter) {
    final int viewCount = views.size();

    // Save/set adapter
    if (mAdapter != null && mDataSetObserver != null) {
      mAdapter.unregisterDataSetObserver(mDataSetObserver);
    }

    mAdapter = adapter;

    if (mAdapter == null) {
      for (int index = 1; index < viewCount; index++) {
        // Clear the canvas
        setContent(views.get(index), null);
      }

      shuffleViews(center);
    } else {
      // Set first view
      ViewGroup child = views.get(0);
      DragableTag tag = (DragableTag) child.getTag();

      tag.content = null;

      for (int index = 1; index < viewCount; index++) {
        ViewGroup sibling = views.get(index);
        // The slot at index shows item index-1, so it stays empty when count is below index; for
        // example, a count of 1 fills the center and leaves the right page empty.
        if (mAdapter.getCount() < index) {
          setContent(sibling, null);
        } else {
          setContent(sibling, mAdapter.getView(index - 1, null, this));
        }
      }

      if (mDataSetObserver != null) {
        mAdapter.registerDataSetObserver(mDataSetObserver);
      }
    }

    setCurrentIndex(0);
    mNextSelectedIndex = 0;

    // Force redraw of screen
    requestLayout();
  }

  /**
   * Gets adapter of the scrollview
   * 
   * @return
   */
  public ListAdapter getAdapter() {
    return mAdapter;
  }

  // Sets the current selected index
  private void setCurrentIndex(int value) {
    mCurrentSelectedIndex = value;

    if (mObserver != null) {
      mObserver.onPageChanged(mCurrentSelectedIndex, getContent(center));
    }
  }

  /**
   * Sets the view to contain the currently selected screen.
   * 
   * @param position
   */
  public void setSelection(int position) {
    // Is adapter set?
    if (mAdapter == null || mAnimationCounter > 0) { return; }

    // No update to perform. Screen is already displayed
    int direction = position - mCurrentSelectedIndex;

    if (direction == 0) { return; }

    // 1 step change between views
    if (Math.abs(direction) == 1) {
      final Animation aLeft;
      final Animation aRight;
      final int delta = -direction * center.getWidth();

      snapper.centerView = direction > 0 ? right : left;

      // 0x012c is 300 ms, the same as the cap on drag animations.
      aLeft = getAnimation(delta, 0x012c);
      aRight = getAnimation(delta, 0x012c);

      center.startAnimation(aLeft);
      snapper.centerView.startAnimation(aRight);

      mNextSelectedIndex = mCurrentSelectedIndex + direction;

      DragableTag tag = (DragableTag) snapper.centerView.getTag();
      tag.dummy.requestFocus();
    } else {
      // Refill all three pages around the requested position
      setContent(views.get(0), position - 1);
      setContent(views.get(1), position);
      setContent(views.get(2), position + 1);

      DragableTag tag = (DragableTag) center.getTag();
      tag.dummy.requestFocus();

      setCurrentIndex(position);

      mNextSelectedIndex = 0;
    }
  }

  /**
   * Gets current page position
   * 
   * @return
   */
  public int getSelection() {
    return mCurrentSelectedIndex;
  }

  // Sets content for the view
  private void setContent(ViewGroup view, int index) {
    View oldView = getContent(view);

    if (oldView != null) {
      // Destroy draw cache to reuse child
      oldView.destroyDrawingCache();
    }

    if (mAdapter != null && index >= 0 && index < mAdapter.getCount()) {
      View newView = mAdapter.getView(index, oldView, this);

      // Only a view other than the current one is attached; a reused view is already in its
      // container.
      if (newView != oldView) {
        setContent(view, newView);
      }
    } else {
      setContent(view, null);
    }
  }

  // Sets the view
  private void setContent(ViewGroup view, View newChild) {
    ViewGroup container = getContainer(view);

    // Remove all views
    container.removeAllViews();

    View oldView = getContent(view);
    if (oldView != null) {
      oldView.destroyDrawingCache();
    }

    // Set new view
    ((DragableTag) view.getTag()).content = newChild;

    if (newChild != null) {
      container.addView(newChild, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
  }

  // Gets content view
  private View getContent(ViewGroup parent) {
    return ((DragableTag) parent.getTag()).content;
  }

  // Gets container view
  private ViewGroup getContainer(ViewGroup parent) {
    DragableTag tag = ((DragableTag) parent.getTag());

    return (ViewGroup) tag.container;
  }

  /**
   * Sets the page observer.
   * 
   * @param value
   *          Observer for paging actions.
   */
  public void setPageObserver(PageObserver value) {
    mObserver = value;
  }

  /**
   * Removes the page observer.
   */
  public void removePageObserver() {
    mObserver = null;
  }

  /**
   * Gets the content view of item at the specified index
   * 
   * @param index
   * @return
   */
  public View getContentAt(int index) {
    return getContent(views.get(index));
  }

  /**
   * Gets currently visible view
   * 
   * @return
   */
  public View getVisibleView() {
    return getContent(center);
  }
}
