// Stand-in for com.google.android.maps.MapController from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Moves and zooms one {@link MapView}.
 */
public class MapController {
	private final MapView mMapView;
	private ValueAnimator mAnimator;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		stopAnimation();
		mMapView.moveTo(MapView.mercatorX(point), MapView.mercatorY(point));
	}

	/** Sets the zoom level, kept within 1..21, and returns the level applied. */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/** Zooms in one level; returns false at the deepest level. */
	public boolean zoomIn() {
		int zoom = mMapView.getZoomLevel();
		return setZoom(zoom + 1) != zoom;
	}

	/**
	 * Pans smoothly to the point, then runs runnable unless the animation was interrupted by
	 * another move.
	 */
	public void animateTo(GeoPoint point, final Runnable runnable) {
		stopAnimation();
		final double x0 = mMapView.mCenterX, y0 = mMapView.mCenterY;
		double dx = MapView.mercatorX(point) - x0;
		// Takes the shorter way round the antimeridian.
		final double ddx = dx - Math.floor(dx + 0.5), ddy = MapView.mercatorY(point) - y0;
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(400);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float f = a.getAnimatedFraction();
				mMapView.moveTo(x0 + ddx * f, y0 + ddy * f);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator a) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator a) {
				if (mAnimator == animator) {
					mAnimator = null;
				}
				if (!cancelled && runnable != null) {
					runnable.run();
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	void stopAnimation() {
		ValueAnimator animator = mAnimator;
		mAnimator = null;
		if (animator != null) {
			animator.cancel();
		}
	}
}
