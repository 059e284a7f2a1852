// Stand-in for the request builder of the locally modified Picasso 1.0.x the app was written
// against (setListener is in no release any registry serves).
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One image request, made by {@link Picasso#load(String)}. */
public class RequestCreator {
	private final Picasso mPicasso;
	private final String mUri;
	private final List<Transformation> mTransformations = new ArrayList<Transformation>();
	private Picasso.RequestListener mListener;

	RequestCreator(Picasso picasso, String uri) {
		mPicasso = picasso;
		mUri = uri;
	}

	public RequestCreator transform(Transformation transformation) {
		mTransformations.add(transformation);
		return this;
	}

	public RequestCreator setListener(Picasso.RequestListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Shows the image in the target: at once when it is in the memory cache, otherwise once it has
	 * been loaded in the background. Must be called on the main thread. On failure the target is
	 * left as it is.
	 */
	public void into(final ImageView target) {
		if (target == null) {
			throw new IllegalArgumentException("Target must not be null.");
		}
		final Object request = new Object();
		mPicasso.targets.put(target, request);
		if (mListener != null) {
			mListener.onBeforeProcessing(target);
		}

		StringBuilder builder = new StringBuilder(mUri);
		for (Transformation transformation : mTransformations) {
			builder.append('\n').append(transformation.key());
		}
		final String key = builder.toString();

		Bitmap cached = mPicasso.cache.get(key);
		if (cached != null && !cached.isRecycled()) {
			deliver(target, cached);
			return;
		}

		mPicasso.service.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch();
				if (bitmap != null) {
					mPicasso.cache.put(key, bitmap);
				}
				mPicasso.handler.post(new Runnable() {
					@Override
					public void run() {
						if (mPicasso.targets.get(target) != request) {
							return; // a newer request owns the view
						}
						mPicasso.targets.remove(target);
						if (bitmap != null && !bitmap.isRecycled()) {
							deliver(target, bitmap);
						}
					}
				});
			}
		});
	}

	private void deliver(ImageView target, Bitmap bitmap) {
		target.setImageBitmap(bitmap);
		if (mListener != null) {
			mListener.onComplete(target);
		}
	}

	/** Loads, decodes and transforms the image on a background thread; null on failure. */
	private Bitmap fetch() {
		Bitmap bitmap = null;
		try {
			Loader.Response response = mPicasso.loader.load(mUri, false);
			if (response != null) {
				bitmap = response.bitmap;
				if (bitmap == null && response.stream != null) {
					try {
						bitmap = BitmapFactory.decodeStream(response.stream);
					} finally {
						try {
							response.stream.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
			for (Transformation transformation : mTransformations) {
				if (bitmap == null) {
					break;
				}
				bitmap = transformation.transform(bitmap);
			}
		} catch (Exception e) {
			Log.w("Picasso", "Error loading " + mUri, e);
			bitmap = null;
		} catch (OutOfMemoryError e) {
			Log.w("Picasso", "Out of memory loading " + mUri, e);
			bitmap = null;
		}
		return bitmap;
	}
}
