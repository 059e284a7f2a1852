// Stand-in for com.google.android.maps.OverlayItem from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

/**
 * One marked point of an {@link ItemizedOverlay}, drawn with the overlay's marker.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}
}
