// Stand-in for com.google.android.maps.Projection from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and pixel positions in the {@link MapView} at its current centre and
 * zoom level.
 */
public interface Projection {
	/** Returns the point under the given view pixel. */
	GeoPoint fromPixels(int x, int y);

	/** Stores the view pixel of the point in out, or in a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
