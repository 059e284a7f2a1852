// Stand-in for com.google.android.maps.MapActivity from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity for screens that show a {@link MapView}.
 */
public abstract class MapActivity extends Activity {
	/** Whether the activity shows route information; required by the map terms of use. */
	protected abstract boolean isRouteDisplayed();
}
