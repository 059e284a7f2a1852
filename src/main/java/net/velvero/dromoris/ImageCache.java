/*
 * Keeps a small in-memory cache of decoded attachment thumbnails keyed by URI and loads missing
 * ones on AsyncTask threads for ImageViews that may be rebound while a load runs. fetch answers
 * from the cache or registers the view as pending for its URI, starting one ImageTask per URI; the
 * task decrypts or regenerates the thumbnail through loadThumbinal and createThumbinal, stores it
 * with add2cache, and onPostExecute hands it to the OnImageReady callback for each view still
 * waiting on that URI. The cache is evicted oldest-first under the shared CACHE_SIZE, which
 * out-of-memory errors shrink and an idle timer restores. A thumbnail preference change sets the
 * display mode and empties the cache.
 */
package net.velvero.dromoris;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

import oreilly.hcj.references.WeakHashSet;

public class ImageCache implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    public static final String KEY_PHOTO_THUMB = "key_photo_thumb";
	public static final int MODE_SMALL_PLAIN = 0;
    public static final int MODE_SMALL_AUTO_ANGLE = 1; 
	public static final int MAX_CACHE_SIZE = 20;
	/**
	 * Five minutes, 300000 ms, without a fetch call before the purger runs.
	 */
	private static final long DELAY_BEFORE_PURGE = 1000 * 60 * 5; // in milliseconds
	/**
	 * Current eviction bound shared by all callers; ImageTask halves it on OutOfMemoryError and
	 * mPurger restores MAX_CACHE_SIZE.
	 */
	public static int CACHE_SIZE = MAX_CACHE_SIZE;
	
	private int mMode = MODE_SMALL_PLAIN;
	private Map<Uri, Bitmap> mCache = new LinkedHashMap<Uri, Bitmap>(CACHE_SIZE);
	/**
	 * Mirrors the keys of mCache in insertion order so add2cache can evict the oldest entry first.
	 */
	private List<Uri> mUris = new ArrayList<Uri>(CACHE_SIZE);
	/**
	 * URIs with a load in flight, each with the weakly held views waiting on it; guarded by its
	 * own monitor, separate from the synchronized cache methods on this.
	 */
	private HashMap<Uri, WeakHashSet<ImageView>> mPendingViews;
	/**
	 * Latest URI each view was asked to show; weak keys let discarded views drop out, and
	 * onPostExecute paints only into views whose entry still matches the loaded URI.
	 */
	private WeakHashMap<ImageView,Uri> mActualPendings;
	/**
	 * Bound to the looper of the thread that first calls instance(), which is where mPurger runs.
	 */
	private final Handler mPurgeHandler = new Handler();
	/**
	 * Idle purge: restores CACHE_SIZE to MAX_CACHE_SIZE, undoing any out-of-memory shrinking, then
	 * empties the cache.
	 */
	private final Runnable mPurger = new Runnable() {	
		@Override
		public void run() {
			//Reset cache size
			ImageCache.CACHE_SIZE = ImageCache.MAX_CACHE_SIZE;
			ImageCache.this.clearCache();
		}
	};
	
	private ImageCache() {
		mPendingViews = new HashMap<Uri, WeakHashSet<ImageView>>();
		mActualPendings = new WeakHashMap<ImageView, Uri>();
	}
	
	public static ImageCache instance() {
		// The holder class is initialised on the first call, and the JVM makes that initialisation
		// thread-safe, so one instance is created lazily.
		return InstanceHolder.INSTANCE;
	}
	
	public ImageCache setMode(int mode) {
		mMode = mode;
		return this;
	}
	
	public int getMode() {
		return mMode;
	}
	
	/**
	 * Returns the cached bitmap, or null when the image must be loaded, in which case the callback
	 * later receives it for aimage. oldUri is the URI the view was showing before; the view is
	 * detached from that URI's pending set so a slower earlier load cannot paint over it. Every
	 * call restarts the idle purge timer.
	 */
	public Bitmap fetch(Context context, Uri oldUri, Uri newUri, ImageView aimage, Memories.Attachement attachement, Size size, OnImageReady callback) {
		Util.debug("Fetching thumb " + newUri);
		resetPurgeTimer();
		Bitmap bitmap = getImage(newUri);
		aimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmap == null) {
			// Removes the URI from both mUris and mCache so the later add2cache starts it fresh.
			purgeImage(newUri);
			synchronized (mPendingViews) {
				WeakHashSet<ImageView> oldImages = mPendingViews.get(oldUri);
				if (oldImages != null) {
					oldImages.remove(aimage);
					mActualPendings.remove(aimage);
				}
			}
			// Only the first view registered for a URI starts an ImageTask; later views join the
			// existing set and are served by that task. Example: two rows asking for the same URI
			// before it loads cause one decode.
			boolean executeTask = addPendingView(newUri, aimage);
			if (executeTask) {
				ImageTask task = new ImageTask();
				// The argument order is positional and must match the casts in doInBackground:
				// context, uri, attachement, size, callback.
				task.execute(context, newUri, attachement, size, callback);
			}
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Displays a bitmap in the stack of pendings and with the specified view
	 * @param callback
	 * @param aimage
	 * @param bitmap
	 */
	private void display(OnImageReady callback, ImageView aimage, Bitmap bitmap) {
		callback.onReady(aimage, bitmap);
	}
	
	/**
	 * Reset timer
	 */
	private void resetPurgeTimer() {
		// Removing before posting keeps a single pending purge, so the five minutes count from the
		// latest fetch.
		mPurgeHandler.removeCallbacks(mPurger);
		mPurgeHandler.postDelayed(mPurger, DELAY_BEFORE_PURGE);
	}

	/**
	 * Whether or not the task should be run
	 * @param uri
	 * @param iview
	 * @return
	 */
	private boolean addPendingView(Uri uri, ImageView iview) {
		boolean run = false;
		synchronized (mPendingViews) {
			WeakHashSet<ImageView> images = mPendingViews.get(uri);
			if (images == null) {
				images = new WeakHashSet<ImageView>();
				mPendingViews.put(uri, images);
				run = true;
			}
			images.add(iview);
			// Overwrites any earlier URI for this view so only its newest request can display into
			// it.
			mActualPendings.put(iview, uri);
		}
		return run;
	}
	
	private WeakHashSet<ImageView> getPendingViews(Uri uri) {
		synchronized (mPendingViews) {
			// Removing the entry means a later fetch for this URI starts a new task.
			return mPendingViews.remove(uri);
		}
	}
	
	private synchronized void add2cache(Uri uri, Bitmap bitmap) {
		// Evicts oldest-first until there is room, even when bitmap is null. Example: with
		// CACHE_SIZE shrunk to 10 and 12 entries cached, the three oldest go, leaving 9 before the
		// insert.
		while (mCache.size() >= CACHE_SIZE) {
			Uri r = mUris.remove(0);
			mCache.remove(r);
		}
		if (bitmap != null) {
			// A repeated URI keeps its original eviction position and only replaces the bitmap.
			if (!mCache.containsKey(uri)) {
				mUris.add(uri);
			}
			mCache.put(uri, bitmap);
		}
		Util.debug("Image cache size %d:%d [add]", mUris.size(), mCache.size());
	}
	
	private synchronized Bitmap getImage(Uri uri) {
		return mCache.get(uri);
	}
	
	public synchronized void purgeImage(Uri uri) {
		mUris.remove(uri);
		mCache.remove(uri);
		Util.debug("Image cache size %d:%d [purge]. SIZE: %s", mUris.size(), mCache.size(), CACHE_SIZE);
	}
	
	public synchronized void clearCache() {
		mUris.clear();
		mCache.clear();
		Util.debug("Image cache size %d:%d [clear]", mUris.size(), mCache.size());
	}
	
	/**
	 * Counts views across all pending sets and logs the totals; it does nothing outside DEMO_MODE.
	 */
	private void debugStatus() {
		if (Util.DEMO_MODE) {
			int itemCount = 0;
			for (Object obj : mPendingViews.keySet().toArray()) {
				WeakHashSet<ImageView> images = mPendingViews.get(obj);
				itemCount += images.size();
			}
			if (Util.DEMO_MODE)
				Util.debug("STATUS: Bitmaps: %s, uris: %s, pending views: %s, actual views: %s", 
					mCache.size(), mPendingViews.size(), itemCount, mActualPendings.size());
		}
	}
	
	/**
	 * ImageCache itself calls only the Bitmap overload, on the main thread from onPostExecute.
	 */
	public interface OnImageReady {
		void onReady(ImageView view, int resId);
		void onReady(ImageView view, Bitmap bitmap);
	}
	
	/**
	 * This is just a utility class for obtaining a correct implemented version of
	 * the Singleton pattern object creation.
	 *  
	 */
	private static class InstanceHolder {
		public static final ImageCache INSTANCE = new ImageCache();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    // Other keys are ignored, so unrelated preference changes keep the cache.
	    if (!KEY_PHOTO_THUMB.equals(key)) {
	        return;
	    }
	    String mode;
	    try {
    	    mode = prefs.getString(KEY_PHOTO_THUMB, String.valueOf(ImageCache.MODE_SMALL_PLAIN));
    	    // The preference holds the mode as a string, e.g. "1" gives MODE_SMALL_AUTO_ANGLE; an
    	    // unparsable value falls back to MODE_SMALL_PLAIN below.
    	    mMode = Integer.parseInt(mode);
	    } catch (Exception ex) {
	    	Util.error("Error obtaining thumbnails representation settings", ex);
	    	mMode = ImageCache.MODE_SMALL_PLAIN;
	    } finally {
		    // Runs whether parsing succeeded or not, so cached thumbnails are rebuilt in the
		    // current mode.
		    clearCache(); //Clear cache
	    }
	}
	
	class ImageTask extends AsyncTask<Object, Void, Bitmap>{

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
		 */
		private Uri uri;
		private Size max;
		private OnImageReady callback;

		@Override
		protected Bitmap doInBackground(Object... params) {
			Util.debug("Loading image into cache %s...", params[1]);
			// Pausing 100 ms before the check below means views rebound to another URI in that
			// time are already detached, and the task can skip the load.
			Util.sleep_msec(100);
			
			Context context = ((Context)params[0]).getApplicationContext();
			uri = (Uri) params[1];
			Bitmap bitmap = null;
			String exceptionMessage = "Error caching bitmap. bitmaps: %s, uris: %s";
			
			synchronized (mPendingViews) {
				WeakHashSet<ImageView> views = mPendingViews.get(uri);
				// Every waiting view was moved elsewhere or collected: the entry is dropped and
				// the task cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
				if (views == null || views.size() == 0) {
					purgeImage(uri);
					mPendingViews.remove(uri);
					cancel(false);
					return bitmap;
				}
			}
			
			Memories.Attachement attachement = (Memories.Attachement)params[2];
			max = (Size) params[3];
			callback = (OnImageReady) params[4];

			try {
				// loadThumbinal falls back to the stub drawable itself, so null here comes only
				// from a missing Crypto; that stub is returned without being cached.
				bitmap = loadThumbinal(context, uri, attachement, max, attachement.rotation);
				if (bitmap != null) {
					add2cache(uri, bitmap);
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_stub);
				}
			} catch (OutOfMemoryError err) {
				debugStatus();
				Util.error(err, "Not enough memory for cache. bitmaps: %s, uris: %s", mCache.size(), mPendingViews.size());
				clearCache();
				// Halves the bound rounding up, so it never falls below 1: 20, 10, 5, 3, 2, 1, 1.
				CACHE_SIZE = CACHE_SIZE / 2 + (CACHE_SIZE % 2);
				return null;
			} catch (Exception ex) {
				Util.error(ex, exceptionMessage, mCache.size(), mPendingViews.size());
				bitmap = null;
			}

			return bitmap;
		}
		
		protected void onPostExecute(Bitmap bitmap) {
			// Takes and removes every view waiting on this URI.
			WeakHashSet<ImageView> views = getPendingViews(uri);
			Uri actualUri = uri;

			//If image was not generated or purged then
			if (!mCache.containsKey(uri)) {
				actualUri = null;
			}
			
			Util.debug("Image %s loaded %s", actualUri, bitmap);

			//Free the bitmap
			if ((isCancelled() || actualUri == null) && bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			if (views != null) {
				for (ImageView view : views) {
					if (view != null) {
						Uri viewUri = mActualPendings.get(view);
						// Views whose latest request is another URI are skipped.
						if (actualUri != null && actualUri.equals(viewUri)) {
							synchronized (mPendingViews) {
								//Remove from the global weak collection since the image have been loaded
								mActualPendings.remove(view);
							}
							display(callback, view, bitmap);
						}
					}
				}
			}

			if (Util.DEMO_MODE) debugStatus();
		}
	}
	
	/**
	 * Decrypts the stored thumbnail at uri; a missing thumbnail, or one failing the max check, is
	 * regenerated from the attachment, and other failures give the picture_stub drawable. Returns
	 * null only when no Crypto is available.
	 */
	private Bitmap loadThumbinal(Context context, Uri uri, Memories.Attachement attachement, Size max, int degrees) {
		Crypto crypto = App.getCrypto();
		if (crypto == null) {
            return null;
		}
		Bitmap bitmap = null;
		InputStream is = null;
		InputStream ois = null;
		try {
			// The decrypting wrapper is given the stored file's size.
			ois = context.getContentResolver().openInputStream(uri);
			is = crypto.getInputStreamWrapper(ois, IO.sizeOf(uri));
			bitmap = Visuals.getBitmapUnsafe(context, is, null, null);
			// When max is defined and compares below the decoded width and height, the streams are
			// closed before the stored file is deleted, and the thrown FileNotFoundException
			// routes into the regeneration branch below.
			if (!Size.isUndefined(max) && max.compareTo(bitmap.getWidth(), bitmap.getHeight()) < 0) {
				bitmap.recycle();
				IO.close(is);
				IO.close(ois);
				IO.deleteResource(uri);
				throw new FileNotFoundException(uri.toString());
			}
		} catch (FileNotFoundException ex) {
			purgeImage(uri);
			Util.error("Thumbinal is not found: "+uri, ex);
			bitmap = createThumbinal(context, attachement, uri);
		} catch (Exception ex) {
			Util.error("Error processing image "+uri, ex);
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_stub);
		} finally {
			IO.close(is); 
			IO.close(ois);
		}

		if (bitmap == null) {
			Util.debug("Decryption failed. Retrieve default resource.");
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_stub);
		}
		
		// Auto-angle adds a random tilt: Math.random()*60-30 rounds to -30..30, so rotation 90
		// gives 60 to 120 degrees. Stubs are tilted too.
		if (mMode == ImageCache.MODE_SMALL_AUTO_ANGLE) {
			Matrix mtx = new Matrix();
			mtx.postRotate(degrees + (Math.round(Math.random() * 60 - 30)));
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		}
		return bitmap;
	}
	
	/**
	 * Create a thumbinal file. The resulting file is already decrypted whether it was encrypted.
	 * 
	 * @param context
	 * @param attachement
	 * @param target
	 * @return
	 */
	public Bitmap createThumbinal(Context context, Memories.Attachement attachement, Uri target) {
		// Only JPEG attachments are converted; for any other mime type bitmap stays null.
		Crypto crypto = App.getCrypto();
		File targetFile = new File(target.getPath());
		Matrix matrix = null;
		Bitmap bitmap = null;
		OutputStream os = null;
		if ("image/jpeg".equals(attachement.mime)) {
			try {
				// Writing to a temp file in the target's directory and renaming it keeps a partly
				// written thumbnail from appearing at target; a failed rename deletes the temp
				// file.
				File tempFile = File.createTempFile("thumb_", "", targetFile.getParentFile());
				InputStream is = context.getContentResolver().openInputStream(Uri.parse(attachement.uri.toString()));
				long size = IO.sizeOf(attachement.uri);
				// An original of size zero or less gives no thumbnail, and the temp file is
				// removed.
				if (size > 0) {
					is = crypto.getInputStreamWrapper(is, size);
					os = new FileOutputStream(tempFile);
					if (attachement.rotation != 0) {
						matrix = new Matrix();
						matrix.postRotate(attachement.rotation);
					}
					bitmap = Utility.createThumbinal(is, crypto, os, Utility.getTumbnailSize(context), matrix);
					if (!tempFile.renameTo(targetFile)) {
						IO.deleteResource(tempFile);
					}
				} else {
					IO.deleteResource(tempFile);
				}
			} catch (OutOfMemoryError err) {
				// Errors, including OutOfMemoryError, are only logged; the size check below
				// decides the result.
				Util.error("Error creating tumb. Reason: " + err.getMessage(), err);
			} catch (Throwable ex) {
				Util.error("Error creating tumb. Reason: " + ex.getMessage(), ex);
			} finally {
				IO.close(os);
			}
		}
		
		// A missing or empty target, length 0, is deleted and the result forced to null, which
		// makes loadThumbinal use the stub.
		if (targetFile.length() <= 0) {
			IO.deleteResource(targetFile);
			Util.warn("Result is corrupted " + targetFile);
			bitmap = null;
		}
		return bitmap;
	}
}
