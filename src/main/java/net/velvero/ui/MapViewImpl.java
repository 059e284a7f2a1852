/*
 * A MapView that turns touch gestures into calls on one MapObserver. Every touch goes to a
 * GestureDetector: scrolls and flings beyond a reduced touch slop report a move, single taps
 * report a tap, and down and long press report the touched geographic point. A double tap centres
 * on the point and then zooms in, and each draw checks for a zoom change. Move, zoom and tap
 * reports are posted through mHandler and read the observer under the view's lock; down and long
 * press call it directly.
 */
package net.velvero.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import net.velvero.util.Util;

public class MapViewImpl extends MapView {
  private MapObserver observer   = null;
  private int         mTouchSlop;
  /**
   * Posts to the looper of the thread that built the view.
   */
  private Handler     mHandler = new Handler();
  private GestureDetector mGestureDetector;
  
  public MapViewImpl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public MapViewImpl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MapViewImpl(Context context, String apiKey) {
    super(context, apiKey);
    init();
  }
  
  private void init() {
    if(mGestureDetector == null) {
      // 70% of the system touch slop, rounded: a slop of 16 px gives 11.2, so 11.
      mTouchSlop = (int) Math.round(ViewConfiguration.get(getContext()).getScaledTouchSlop() * 0.7);
      mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1,
            MotionEvent e2, float distanceX, float distanceY) {
          // onScroll distances are since the previous scroll event, so only a single step larger
          // than the slop reports a move.
          if (Math.abs(distanceX) > mTouchSlop || Math.abs(distanceY) > mTouchSlop) {
            mHandler.post(mMoveRunnable);
          }
          // Returning false makes onTouchEvent pass the event on to MapView, which still pans the
          // map.
          return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
          // A fling compares the whole displacement from the down event to the up event.
          if (Math.abs(e1.getX() - e2.getX()) > mTouchSlop
              || Math.abs(e1.getY() - e2.getY()) > mTouchSlop) {
                mHandler.post(mMoveRunnable);
              }
          return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
          Projection proj = getProjection();
          GeoPoint location = proj.fromPixels((int)e.getX(), (int)e.getY());
          getController().animateTo(location, new Runnable() {
            @Override
            public void run() {
              // Zooming waits until the animation to the tapped point ends.
              getController().zoomIn();
            }
          });
          return super.onDoubleTap(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          postInvalidate();
          mHandler.post(mTapRunnable);
          return super.onSingleTapUp(e);
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
          // Read into a local once, so a concurrent removeObserver cannot null it between the
          // check and the call.
          MapObserver lObserver = observer;
          if (lObserver != null) {
            Projection proj = getProjection();
            GeoPoint location = proj.fromPixels((int)e.getX(), (int)e.getY());
            lObserver.onTouch(MapViewImpl.this, location);
          }          
          return super.onDown(e);
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
          MapObserver lObserver = observer;
          if (lObserver != null) {
            Projection proj = getProjection();
            GeoPoint location = proj.fromPixels((int)e.getX(), (int)e.getY());
            lObserver.onLongPress(MapViewImpl.this, location);
          }
          super.onLongPress(e);
        }
      });
      
    }
  }
  
  public static interface MapObserver {
    void onTouch(MapViewImpl mapView, GeoPoint location);
    void onLongPress(MapViewImpl mapView, GeoPoint location);
    void onZoom(MapView mapView);
    void onMove(MapView mapView);
    void onTap(MapViewImpl mapView, GeoPoint location);
  }

  /**
   * Starts at -1 so the first draw posts a zoom notice.
   */
  int oldZoomLevel = -1;

  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Runs on every draw, so only a changed level posts a notice.
    if (getZoomLevel() != oldZoomLevel) {
      oldZoomLevel = getZoomLevel();
      mHandler.post(mZoomRunnable);
    }
  }
  
  public void removeObserver() {
    synchronized (this) {
      observer = null;
    }
  }
  
  public void setObserver(MapObserver observer) {
    synchronized (this) {
      this.observer = observer;
    }
  }
  
  private Runnable mZoomRunnable = new Runnable() {
    @Override
    public void run() {
      MapObserver lObserver;
      synchronized (MapViewImpl.this) {
        lObserver = observer;
      }
      if (lObserver != null) {
        lObserver.onZoom(MapViewImpl.this);
      }
    }
  };

  private Runnable mMoveRunnable = new Runnable() {
    @Override
    public void run() {
      MapObserver lObserver;
      synchronized (MapViewImpl.this) {
        lObserver = observer;
      }
      if (lObserver != null) {
        lObserver.onMove(MapViewImpl.this);
      }
    }
  };

  private Runnable mTapRunnable = new Runnable() {
    @Override
    public void run() {
      MapObserver lObserver;
      synchronized (MapViewImpl.this) {
        lObserver = observer;
      }
      if (lObserver != null) {
        // A tap carries no location.
        lObserver.onTap(MapViewImpl.this, null);
      }
    }
  };
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    try {
      // When the detector consumes the event, MapView never sees it.
      if (mGestureDetector.onTouchEvent(event))
        return true;
      return super.onTouchEvent(event);
    } catch(Exception ex) {
      // A failing event is logged and still counted as handled.
      Util.warn("Error handling touch event", ex);
    }
    return true;
  }

}
