// Stand-in for com.google.android.maps.Overlay from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn over the map. The {@link MapView} draws its overlays in list order and offers touch
 * events and taps to them from the last one down until one returns true.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
