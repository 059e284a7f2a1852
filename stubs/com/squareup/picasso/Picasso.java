// Stand-in for com.squareup.picasso.Picasso of the locally modified Picasso 1.0.x the app was
// written against (Builder.loader and RequestListener are in no release any registry serves).
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images through a {@link Loader} on background threads, applies transformations, keeps the
 * results in a memory LRU cache and shows them in image views. Requests are made on the main
 * thread; when a view gets a new request, the results of its older ones are dropped.
 */
public class Picasso {
	/** Called on the main thread around a request made with {@link RequestCreator#setListener}. */
	public interface RequestListener {
		/** Before the image is looked up and loaded. */
		void onBeforeProcessing(ImageView view);

		/** After the image was set on the view; not called when loading failed. */
		void onComplete(ImageView view);
	}

	public static class Builder {
		private Loader mLoader;

		/** The context is accepted to match the original signature but is not kept. */
		public Builder(Context context) {
		}

		public Builder loader(Loader loader) {
			mLoader = loader;
			return this;
		}

		public Picasso build() {
			// Picasso's builder falls back to a default loader when none is set; this stub throws
			// instead.
			if (mLoader == null) {
				throw new IllegalStateException("No loader set.");
			}
			return new Picasso(mLoader);
		}
	}

	final Loader loader;
	final Handler handler = new Handler(Looper.getMainLooper());
	final ExecutorService service = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Picasso");
			t.setDaemon(true);
			return t;
		}
	});
	final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/** The latest request of each view. Main thread only. */
	final Map<ImageView, Object> targets = new WeakHashMap<ImageView, Object>();

	Picasso(Loader loader) {
		this.loader = loader;
	}

	public RequestCreator load(String uri) {
		return new RequestCreator(this, uri);
	}
}
