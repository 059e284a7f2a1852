// Stand-in for com.squareup.picasso.Loader of the locally modified Picasso 1.0.x the app was
// written against (that shape, with a Bitmap response, is not served by any package registry).
package com.squareup.picasso;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/** Fetches the content behind a request's uri. Called on a background thread. */
public interface Loader {
	/**
	 * @return the content, or null when there is none
	 */
	Response load(String uri, boolean localCacheOnly) throws IOException;

	/** Either a stream to decode or a ready bitmap. The cached flag is accepted but unused. */
	class Response {
		final InputStream stream;
		final Bitmap bitmap;

		public Response(InputStream stream, boolean cached) {
			this.stream = stream;
			this.bitmap = null;
		}

		public Response(Bitmap bitmap, boolean cached) {
			this.stream = null;
			this.bitmap = bitmap;
		}
	}
}
