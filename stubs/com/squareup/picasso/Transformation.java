// Stand-in for com.squareup.picasso.Transformation of the locally modified Picasso 1.0.x the app
// was written against (that shape is not served by any package registry).
package com.squareup.picasso;

import android.graphics.Bitmap;

/** Changes a loaded bitmap before it is cached and shown. Runs on a background thread. */
public interface Transformation {
	/** Returns the changed bitmap, or null when it cannot be made (the request then fails). */
	Bitmap transform(Bitmap source);

	/** Identifies the transformation in the memory cache key. */
	String key();
}
