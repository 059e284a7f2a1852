// Stand-in for com.google.android.maps.MapView from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map in the Web-Mercator projection. No imagery is fetched: the map is a plain background with
 * faint lines along the 256 px tile edges. Overlays are drawn over it in list order and child views
 * are placed at the points given by their {@link LayoutParams}. Dragging pans the map, and a tap is
 * offered to the overlays from the last one down.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21, TILE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Paint mGridPaint = new Paint();
	/** Centre in world units: x runs 0..1 from 180 W eastwards, y 0..1 from the north edge. */
	double mCenterX = 0.5, mCenterY = 0.5;
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite, mBuiltInZoomControls;
	private int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			return toGeoPoint(mCenterX + (x - getWidth() / 2.0) / size, mCenterY + (y - getHeight() / 2.0) / size);
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize();
			double dx = mercatorX(in) - mCenterX;
			// The copy of the world nearest the centre is used.
			dx -= Math.floor(dx + 0.5);
			out.x = (int) Math.round(dx * size + getWidth() / 2.0);
			out.y = (int) Math.round((mercatorY(in) - mCenterY) * size + getHeight() / 2.0);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** The key is not used, since no imagery is fetched. */
	public MapView(Context context, String apiKey) {
		super(context);
		init();
	}

	private void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mGridPaint.setColor(0x20000000);
	}

	static double mercatorX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	static double mercatorY(GeoPoint p) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static GeoPoint toGeoPoint(double x, double y) {
		y = Math.max(0, Math.min(1, y));
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(((x - Math.floor(x)) * 360 - 180) * 1E6));
	}

	private double worldSize() {
		return (double) TILE * (1 << mZoom);
	}

	void moveTo(double x, double y) {
		mCenterX = x - Math.floor(x);
		mCenterY = Math.max(0, Math.min(1, y));
		positionChildren();
		invalidate();
	}

	int setZoomLevel(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		positionChildren();
		invalidate();
		return mZoom;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return toGeoPoint(mCenterX, mCenterY);
	}

	/** Latitude from the top to the bottom edge of the view, in microdegrees. */
	public int getLatitudeSpan() {
		double half = getHeight() / 2.0 / worldSize();
		return toGeoPoint(0, mCenterY - half).getLatitudeE6() - toGeoPoint(0, mCenterY + half).getLatitudeE6();
	}

	/** Longitude across the view, in microdegrees, at most the whole world. */
	public int getLongitudeSpan() {
		return (int) Math.round(Math.min(1, getWidth() / worldSize()) * 360E6);
	}

	/** Only stored: this stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	/** Satellite mode only darkens the background. */
	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** Nothing to load, since no imagery is fetched. */
	public void preLoad() {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		double size = worldSize();
		canvas.drawColor(mSatellite ? 0xFF4A5A4A : 0xFFE6E6E6);
		float left = (float) ((w / 2.0 - mCenterX * size) % TILE), top = (float) ((h / 2.0 - mCenterY * size) % TILE);
		for (float x = left; x < w; x += TILE) {
			canvas.drawLine(x, 0, x, h, mGridPaint);
		}
		for (float y = top; y < h; y += TILE) {
			canvas.drawLine(0, y, w, y, mGridPaint);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionChildren();
	}

	/**
	 * Places each child so the side or centre named by its alignment sits on its point plus the
	 * offset; a child without map layout params goes to the top left corner.
	 */
	private void positionChildren() {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int left = 0, top = 0, alignment = Gravity.TOP | Gravity.LEFT;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					mProjection.toPixels(lp.point, p);
					left = p.x;
					top = p.y;
				}
				left += lp.x;
				top += lp.y;
				alignment = lp.alignment;
			}
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL: left -= w / 2; break;
			case Gravity.RIGHT: left -= w; break;
			}
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL: top -= h / 2; break;
			case Gravity.BOTTOM: top -= h; break;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The Maps add-on pans only a map set clickable, but this stub checks only whether the
		// view is enabled.
		if (!isEnabled()) {
			return false;
		}
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mDragging = true;
				mController.stopAnimation();
			}
			if (mDragging) {
				double size = worldSize();
				moveTo(mCenterX + (mLastX - x) / size, mCenterY + (mLastY - y) / size);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release after a drag or a long press is not a tap.
			if (!mDragging && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				GeoPoint point = mProjection.fromPixels((int) x, (int) y);
				for (int i = overlays.length - 1; i >= 0 && !overlays[i].onTap(point, this); i--) {
				}
			}
			mDragging = false;
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * Layout params anchoring a child view to a map point. The alignment takes {@link Gravity} bits
	 * naming the side or centre of the view that sits on the point; x and y shift it in pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x, y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
