/*
 * Shows the images of a memo, or of memo id -1 when the intent has no memo Uri, as a swipeable
 * pager (DragableSpace) and a thumbnail strip (Gallery) over one cursor, with an editable
 * description. onResume loads the cursor, wires both adapters and starts Searcher to find the
 * requested image. That search result and every page change go through
 * updateDescriptionAndShowNext, whose task saves an edited description for the image being left
 * and then starts ImageDecoder for the new one. ImageDecoder reads the encrypted file through the
 * Crypto stream wrapper, stores missing size and rotation, and shows the bitmap while the strip
 * fades on a Handler timer.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import net.velvero.commons.music.Music;
import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.ImageAdapter;
import net.velvero.dromoris.ImageCache;
import net.velvero.dromoris.ImagesAdapter;
import net.velvero.dromoris.IntentsSelectorTask;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.ProgressDialog;
import net.velvero.dromoris.util.Utility;
import net.velvero.ui.DragableSpace;
import net.velvero.ui.photoview.PhotoViewAttacherExt;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends Activity implements
		DragableSpace.PageObserver, PhotoViewAttacherExt.ViewTapListener,
		PhotoViewAttacherExt.MatrixChangedListener {

	/**
	 * Intent extra holding the Uri of the attachment to show first; when it is absent, onResume
	 * picks the first image row of the memo.
	 */
	public static final String KEY_EXTRA_IMAGE_URI = "memoires.image-uri";
	/**
	 * Milliseconds between the end of a touch or a finished decode and hiding the thumbnail strip
	 * and description.
	 */
	private static final int FADE_OUT_DELAY = 1500;

	/**
	 * Attachment that the edit box belongs to; description saves target this Uri, and it survives
	 * onPause and instance-state restore so onResume can search for the same image again.
	 */
	private Uri mCurrentImageUri = null;

	private TextView mDescriptionBox;

	/**
	 * Latest decode task; it also holds the original description, file Uri and attachment row used
	 * by saving, sharing and opening the memo, so those actions fail while it is null.
	 */
	private ImageDecoder mImageDecoder = null;
	private DragableSpace mSpace;

	private Gallery mGallery;

	private View mInfoLayout;

	private TextView mInfoBox;

	/**
	 * True while automatic fading is on; every tap on the photo flips it, and it is saved with the
	 * instance state.
	 */
	private boolean mFadeOn = true;

	/**
	 * Cursor over the images, shared by the thumbnail strip and, through GalleryAdapter, the
	 * pager; onPause closes and nulls it so onResume rebuilds it.
	 */
	private Cursor mPhotoCursor;

	/**
	 * Cleared by onBack so leaving with the back key or back button keeps music playing; any other
	 * pause sends the stop request.
	 */
	private boolean mStopMusicPlayback = true;

	private ActivityDeligate deligate;

	/**
	 * Creates the delegate on first use; onCreate calls this first, so onResume can read the field
	 * directly.
	 */
	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deligate().onCreate(savedInstanceState);
		setContentView(R.layout.memo_gallery);

		mGallery = (Gallery) findViewById(R.id.imgMemoGallery);
		mGallery.setOnItemClickListener(new Gallery.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Tapping a thumbnail moves the pager, and the pager's onPageChanged callback then
				// loads the image.
				mSpace.setSelection(position);
			}

		});
		mGallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Holding the strip cancels a pending fade-out; releasing restarts the countdown
				// only while fading is on.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHandler.removeCallbacks(mFadeOutTask);
					break;
				case MotionEvent.ACTION_UP:
					if (mFadeOn) {
						mHandler.postDelayed(mFadeOutTask, FADE_OUT_DELAY);
					}
					break;
				default:
					break;
				}
				// Returns false so the Gallery still gets the events for scrolling and item
				// clicks.
				return false;
			}

		});

		mInfoLayout = findViewById(R.id.infoLayout);
		mInfoLayout.setVisibility(View.INVISIBLE);
		mInfoBox = (TextView) findViewById(R.id.infoImageDesc);

		mDescriptionBox = (TextView) findViewById(R.id.txtDescription);
		mDescriptionBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Hides the keyboard once the edit box loses focus; the overlay text is
						// refreshed on every focus change so it matches what was typed.
						if (!hasFocus) {
							InputMethodManager imm = (InputMethodManager) GalleryActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mDescriptionBox.getWindowToken(), 0);
						}
						mInfoBox.setText(((TextView) v).getText());
					}
				});

		mSpace = (DragableSpace) findViewById(R.id.space);
	}

	@Override
	public void onPageChanged(int position, View v) {
		// The bounds check guards only the strip selection; the save and decode below still run
		// with this position.
		if (position >= 0 && position < mGallery.getCount()) {
			mGallery.setSelection(position);
		}
		// A fresh view is built only because the task tests it for null: non-null means the image
		// at this position is decoded after the save.
		updateDescriptionAndShowNext(
				mGallery.getAdapter().getView(position, null, mGallery),
				position);
	}

	private void setDescription(CharSequence text) {
		mDescriptionBox.setText(text);
		mInfoBox.setText(text);
		// GONE rather than INVISIBLE, so an empty description takes no room.
		mInfoLayout.setVisibility(TextUtils.isEmpty(text) ? View.GONE
				: View.VISIBLE);
	}

	public void onBack(View v) {
		// A non-null view means the on-screen button, which returns to the Dromoris screen and
		// clears activities above it; a null view comes from the back key and only sets the
		// zoom-out transition.
		if (v != null) {
			Intent intent = new Intent();
			intent.setClass(this, Dromoris.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} else {
			deligate().overridePendingTransition(R.anim.zoom_out_enter,
					R.anim.zoom_out_exit);
		}
		// Keeps onPause from stopping music on either way back.
		mStopMusicPlayback = false;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key event still goes on to super after onBack has called finish.
			onBack(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (mStopMusicPlayback) {
			Music.request(this, "net.velvero.music.service.stop", null);
		}
		super.onPause();
		deligate().onPause();
		// Position -1 makes the task save a changed description without decoding anything; this
		// must run before the decoder is dropped below, because the original description is read
		// from it.
		updateDescriptionAndShowNext(null, -1);
		if (mImageDecoder != null) {
			mImageDecoder.cancelImpl(true);
			mImageDecoder = null;
		}
		if (mSearcher != null) {
			mSearcher.cancel(true);
			mSearcher = null;
		}
		// Closing and nulling the cursor makes the next onResume query it again and replace both
		// adapters.
		DataStoreManager.closeCursor(mPhotoCursor);
		mPhotoCursor = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Nothing is carried over a recreation; the current image comes back through the saved
		// instance state instead.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mCurrentImageUri != null) {
			View v = mSpace.getVisibleView();
			if (v != null) {
				ImageView view = (ImageView) v.findViewById(R.id.imgPhoto);
				// A non-null tag marks the visible image as needing decoding; without it
				// ImageDecoder.onPreExecute would skip the page that is already shown, and the
				// rotation would not be drawn.
				view.setTag(R.drawable.bg_digital);
			}

			switch (item.getItemId()) {
			// ImageDecoder adds -90 or 90 to the stored rotation; a non-zero rotation also makes
			// the save task write the description even when it is unchanged.
			case R.id.rotate_counterclockwise:
				updateDescriptionAndShowNext(mGallery.getAdapter().getView(
						mSpace.getSelection(), null, mGallery), mSpace
						.getSelection(), -90);
				break;
			case R.id.rotate_clockwise:
				updateDescriptionAndShowNext(mGallery.getAdapter().getView(
						mSpace.getSelection(), null, mGallery), mSpace
						.getSelection(), 90);
				break;
			}
		}
		return true;
	}

	private void updateDescriptionAndShowNext(final View v, final int pos) {
		// Plain page change: with no rotation, an unchanged description is not saved.
		updateDescriptionAndShowNext(v, pos, 0);
	}

	private void updateDescriptionAndShowNext(final View v, final int pos,
			final int rotate) {
		Cursor c = null;
		// Out-of-range positions, such as -1 from onPause, give no attachment and so no decode.
		if (pos >= 0 && pos < mGallery.getCount()) {
			c = (Cursor) mGallery.getItemAtPosition(pos);
		}

		final Memories.Attachement a = (c != null) ? new Memories.Attachement(c)
				: null;
		// The task saves first and then decodes; its arguments (edited text, original description,
		// current Uri) are captured before onPostExecute moves mCurrentImageUri to the new
		// attachment, so the save targets the image being left.
		final AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

			private ProgressDialog mDialog = null;

			@Override
			protected void onPreExecute() {
				try {
					// Showing the dialog fails while the activity is going away; the task then
					// runs without one.
					mDialog = ProgressDialog.show(GalleryActivity.this);
				} catch (Exception ex) {
					Util.warn("Activity is being closed?");
					mDialog = null;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception ex) {
						Util.warn(ex, "Activity has been already closed");
					}
					mDialog = null;
				}
				// Only a real page change starts a decode; onPause passes neither a view nor an
				// attachment.
				if (v != null && a != null) {
					try {
						mCurrentImageUri = a.getUri();
					} catch (Exception ex) {
						Util.error("Error parsing image id from "
								+ mCurrentImageUri, ex);
						return;
					}
					// Only one decoder is kept: the previous one is cancelled before it is
					// replaced.
					if (mImageDecoder != null) {
						mImageDecoder.cancelImpl(true);
					}
					mImageDecoder = new ImageDecoder();
					// Arguments are the attachment, a null size and the rotation delta, read by
					// index in ImageDecoder.doInBackground.
					mImageDecoder.execute(a, null, rotate);
				}
			}

			@Override
			protected void onCancelled() {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception ex) {
						Util.warn(ex, "Activity has been already closed");
					}
					mDialog = null;
				}
				super.onCancelled();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// Nothing is written when no decoder supplied the edited text, or when the text
				// equals the original and no rotation was asked for; e.g. "Beach" against "Beach"
				// returns false with rotate 0 but is written again with rotate 90.
				if (params[0] == null
						|| (rotate == 0 && TextUtils.equals(params[0], params[1]))) {
					return false;
				}
				try {
					DataStoreManager db = deligate().getDatabaseManager();
					ContentValues v = new ContentValues();
					// data4 holds the description of the row named by the third argument.
					v.put("data4", params[0]);
					db.update(GalleryActivity.this, Uri.parse(params[2]), v,
							null, null);
					EncryptionService.commitUpdates(getApplicationContext());
					return true;
				} catch (Throwable ex) {
					// While the crypto object still exists the failure is rethrown; once it is
					// gone the application is shutting down and the error is only logged.
					if (App.getCrypto() != null) {
						throw new RuntimeException(ex);
					} else {
						Util.warn("Application has been shutdown...", ex);
					}
				}
				return false;
			}
		};
		// Stops the running decode before the new task is queued; cancelImpl decides whether it is
		// interrupted.
		if (mImageDecoder != null) {
			mImageDecoder.cancelImpl(true);
		}
		// The description is compared only when a decoder exists. Otherwise the edited text is
		// null and the save is skipped.
		if (mCurrentImageUri != null && task != null) {
			String text = null;
			String desc = "";
			if (mImageDecoder != null) {
				text = mDescriptionBox.getText().toString();
				desc = mImageDecoder.mDescription;
				if (text == null) {
					text = "";
				}
				if (desc == null) {
					desc = "";
				}
			}
			task.execute(text, desc, mCurrentImageUri.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSearcher != null) {
			// A search left from an earlier resume is cancelled before a new one may start.
			mSearcher.cancel(true);
		}

		// When the delegate refuses to resume, the strip gets an empty adapter and no images are
		// loaded.
		if (!deligate.onResume()) {
			mGallery.setAdapter(new ImageAdapter(this, new Object[0], null));
			return;
		}

		Intent intent = getIntent();
		Uri memoUri = intent.getData();
		long memoId = -1;
		// Without a memo Uri, memoId stays -1 and the button leading to the image's memo is shown;
		// with one, that button and the navigation arrows are hidden.
		if (memoUri == null) {
			findViewById(R.id.btnShowMemo).setVisibility(View.VISIBLE);
			findViewById(R.id.btnShowMemoSeparator)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.navigate_prev_1).setVisibility(View.VISIBLE);
			findViewById(R.id.navigate_prev_2).setVisibility(
					View.INVISIBLE);
		} else {
			memoId = ContentUris.parseId(memoUri);
			findViewById(R.id.btnShowMemo).setVisibility(View.GONE);
			findViewById(R.id.btnShowMemoSeparator).setVisibility(View.GONE);
			findViewById(R.id.navigate_prev_1).setVisibility(View.GONE);
			findViewById(R.id.navigate_prev_2).setVisibility(View.GONE);
		}

		DataStoreManager db = ((App) getApplication()).getDatabaseManager();
		// Keeps an image set by restore or an earlier resume; otherwise the extra, or else the
		// first image row, decides it.
		if (mCurrentImageUri == null) {
			if (intent.hasExtra(KEY_EXTRA_IMAGE_URI)) {
				this.mCurrentImageUri = (Uri) intent.getExtras().getParcelable(
						KEY_EXTRA_IMAGE_URI);
				Util.debug("Image " + this.mCurrentImageUri
						+ " is requested for memory " + memoUri);
			} else {
				Util.debug("Image is not specified for memory " + memoUri);
				Cursor c = db.getImages(this, memoId,
						new String[] { "_id" }, null, null);
				if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex("_id"));
					mCurrentImageUri = ContentUris.withAppendedId(
							Memories.Attachement.CONTENT_URI, id);
				}
				DataStoreManager.closeCursor(c);
			}
		}

		// Built on the first resume and after each onPause, which closes the cursor.
		if (mPhotoCursor == null) {

			mPhotoCursor = db.getImages(this, memoId, new String[] {
					"_id", "memo_id", "mime", "uri",
					"data1", "data2", "data4", "data8" },
					null, null);
			// Registers the cursor for change notifications on the attachments Uri, which the
			// decoder's and the save task's updates write to.
			mPhotoCursor.setNotificationUri(getContentResolver(),
					Memories.Attachement.CONTENT_URI);
			Util.debug("Found " + mPhotoCursor.getCount()
					+ " images for " + memoUri);
			// With no images the user is told and the activity finishes; the adapters below are
			// still set.
			if (mPhotoCursor.getCount() == 0) {
				String error = String.format(getResources().getString(
						R.string.error_no_images));
				Toast.makeText(this, String.format(error), Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			// Thumbnails are limited to 70% of the app's thumbnail size and laid out as portrait.
			mGallery.setAdapter(new ImagesAdapter(this, 0, mPhotoCursor,
					deligate().getThemeResource(
							ImagesAdapter.selectItemBackgroundAttr(),
							R.drawable.gallery_item_background))
					.setOrientation(Configuration.ORIENTATION_PORTRAIT).setMaxSize(
							Utility.getTumbnailSize(this).scale(0.7f)));

			// The pager adapter reads everything from the strip adapter, so it must be set after
			// it.
			mSpace.setAdapter(new GalleryAdapter(this));
			mSpace.setPageObserver(this);
		}

		if (mCurrentImageUri != null) {
			// The search runs in the background and ends by showing the found image.
			mSearcher = new Searcher().execute(mCurrentImageUri);
		}

	}

	public void onShowMemo(View v) {
		long memoId = -1;
		try {
			// A null decoder throws here and is caught, so nothing opens before a decode has
			// started.
			Memories.Attachement a = mImageDecoder.mAttachment;
			if (a != null) {
				memoId = a.memoId;
			}
		} catch (Exception ex) {
			Util.error("Error preparing image for sharing", ex);
			return;
		}
		// Only positive ids open MemoViewer; this button's id is the request code, and the result
		// reaches the delegate through onActivityResult.
		if (memoId > 0) {
			Intent intent = new Intent(
					Intent.ACTION_PICK,
					Uri.parse(Memories.Memo.CONTENT_URI + "/" + memoId),
					this, MemoViewer.class);
			startActivityForResult(intent, R.id.btnShowMemo);
		} else {
			Util.toast(this, R.string.error_reading_image_data);
		}
	}

	public void onShare(View v) {
		try {
			Intent intent = new Intent();
			intent.setType("image/jpeg");
			intent.setAction(Intent.ACTION_SEND);
			// The subject is the description as it was loaded, not the text being edited.
			if (!TextUtils.isEmpty(mImageDecoder.mDescription)) {
				intent.putExtra(Intent.EXTRA_SUBJECT,
						mImageDecoder.mDescription);
			}
			// The image goes as the attachment's stored file Uri under a custom extra, and
			// IntentsSelectorTask receives the intent.
			intent.putExtra(
					"net.velvero.dromoris.extra.share.image.uris",
					new Uri[] { mImageDecoder.mFileUri });

			new IntentsSelectorTask(deligate(), null).execute(intent);
		} catch (Exception ex) {
			Util.error("Error preparing image for sharing", ex);
			Util.toast(this, R.string.error_share_image);
		}
	}

	@Override
	public void onMatrixChanged(PhotoViewAttacher attacher, RectF rect) {

		// Paging is disabled while the photo is zoomed so drags pan the image: scale 1.05 keeps
		// paging, 1.2 or 0.85 turns it off, and coming back within 0.1 of 1 turns it on again.
		if (Math.abs(attacher.getScale() - 1.0f) > 0.1f) {
			if (mSpace.isEnabled())
				mSpace.setEnabled(false);
		} else {
			mSpace.setEnabled(true);
		}
	}

	@Override
	public void onViewTap(PhotoViewAttacher attacher, View view, float x, float y) {
		onImageClick(view);
	}

	/**
	 * The overlay toggles at once and mFadeOn flips on every tap, whichever way the strip went;
	 * e.g. after an automatic fade-out a tap shows the strip and turns automatic fading off.
	 */
	public void onImageClick(View view) {
		mHandler.removeCallbacks(mFadeInTask);
		mHandler.removeCallbacks(mFadeOutTask);
		if (mGallery.getVisibility() == View.VISIBLE) {
			mFadeOutTask.run();
		} else {
			mFadeInTask.run();
		}
		mInfoBox.setText(mDescriptionBox.getText());
		mFadeOn = !mFadeOn;
	}

	private Runnable mFadeOutTask = new Runnable() {

		public void run() {
			// Does nothing while the description has focus, so this task does not hide the edit
			// box during editing.
			if (!mDescriptionBox.isFocused()
					&& mGallery.getVisibility() == View.VISIBLE) {
				View descr = findViewById(R.id.descLayout);
				Animation animation = AnimationUtils.loadAnimation(
						GalleryActivity.this, android.R.anim.fade_out);
				mGallery.startAnimation(animation);
				mGallery.setVisibility(View.INVISIBLE);
				descr.startAnimation(animation);
				descr.setVisibility(View.INVISIBLE);
			}
		}
	};

	private Runnable mFadeInTask = new Runnable() {

		public void run() {
			if (!mDescriptionBox.isFocused()
					&& mGallery.getVisibility() != View.VISIBLE) {
				View descr = findViewById(R.id.descLayout);
				Animation animation = AnimationUtils.loadAnimation(
						GalleryActivity.this, android.R.anim.fade_in);
				mGallery.startAnimation(animation);
				mGallery.setVisibility(View.VISIBLE);
				descr.startAnimation(animation);
				descr.setVisibility(View.VISIBLE);
				// Brings the strip's selection in line with the pager, which may have moved while
				// the strip was hidden.
				mGallery.setSelection(mSpace.getSelection());
			}
		}
	};

	/**
	 * Pager adapter that takes count, items and ids from the strip's adapter, so page n and
	 * thumbnail n are the same cursor row; before the strip has an adapter it reports no pages.
	 */
	public class GalleryAdapter extends BaseAdapter {
		public GalleryAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return mGallery == null || mGallery.getAdapter() == null ? 0
					: mGallery.getAdapter().getCount();
		}

		@Override
		public Object getItem(int position) {
			return mGallery == null || mGallery.getAdapter() == null ? null
					: mGallery.getAdapter().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mGallery == null || mGallery.getAdapter() == null ? -1
					: mGallery.getAdapter().getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Offered views are reused; each call still installs a new photo attacher and resets
			// the placeholder image.
			if (convertView == null) {
				convertView = LayoutInflater.from(GalleryActivity.this)
						.inflate(R.layout.gallery_image_body, parent, false);
			}
			ImageView image = (ImageView) convertView
					.findViewById(R.id.imgPhoto);
			image.setImageResource(R.drawable.bg_digital);
			PhotoViewAttacherExt attacher = new PhotoViewAttacherExt(image);
			convertView.setTag(attacher);
			// The non-null tag marks the page as not yet decoded; ImageDecoder clears it after
			// showing the bitmap.
			image.setTag(R.drawable.bg_digital);
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		deligate().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
		deligate().onRestoreInstanceState(inState);

		// Restored before onResume, which then searches for this image instead of reading the
		// intent's extra.
		this.mCurrentImageUri = (Uri) inState.getParcelable("image.uri");
		this.mFadeOn = inState.getBoolean("image.fade-on");
		Util.debug("Restoring state with " + mCurrentImageUri);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);

		outState.putParcelable("image.uri", mCurrentImageUri);
		outState.putBoolean("image.fade-on", mFadeOn);
	}

	/**
	 * Loads one attachment into the visible page on a background thread; its mDescription,
	 * mFileUri and mAttachment stay readable after it ends for saving, sharing and opening the
	 * memo.
	 */
	private class ImageDecoder extends AsyncTask<Object, Integer, Bitmap> {
		boolean mSkipDecoding = false;
		private int mRotate = 0;
		private int mCurrentRotation;
		private ProgressDialog mDialog;
		private Size mSize = null;

		protected String mDescription;
		protected Uri mFileUri;
		protected Memories.Attachement mAttachment;

		@Override
		public void onPreExecute() {
			// Clears the shown description and the shared fields, so a decode still in progress
			// exposes none of the previous image's data.
			setDescription(null);
			mFileUri = null;
			mAttachment = null;
			mDescription = null;
			try {
				mDialog = ProgressDialog.show(GalleryActivity.this, false);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back during decoding leaves the activity with the zoom-out transition;
						// this path leaves mStopMusicPlayback set, so onPause stops the music.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							GalleryActivity.this.finish();
							deligate().overridePendingTransition(
									R.anim.zoom_out_enter, R.anim.zoom_out_exit);
							return true;
						}
						return false;
					}
				});
			} catch (Exception ex) {
				// The dialog fails to show when the activity is closing; the decode is then
				// cancelled and marked as skipped.
				cancelImpl(true);
				mSkipDecoding = true;
				return;
			}

			mSkipDecoding = false;
			View v = mSpace.getVisibleView();
			if (v != null) {
				ImageView view = (ImageView) v.findViewById(R.id.imgPhoto);
				// A null tag means the visible page already shows a decoded bitmap, so only the
				// description and fields are loaded.
				if (view.getTag() == null) {
					mSkipDecoding = true;
				}
			}
		}

		// Interrupts a running decode only while a rotation is in progress
		public boolean cancelImpl(boolean b) {
			// cancel marks the task cancelled in both cases, so AsyncTask calls onCancelled, which
			// dismisses the dialog, instead of onPostExecute.
			return cancel(mRotate != 0 && b);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap result = null;
			mAttachment = (Memories.Attachement) params[0];
			// Read before the skip check, so a skipped decode still shows the description.
			mDescription = mAttachment.description;
			if (mSkipDecoding) {
				result = null;
			} else {
				try {
					if (params.length > 2) {
						mRotate = (Integer) params[2];
					}
					Util.debug("Starting image decoding: " + mAttachment.uri);
					if (params.length > 1) {
						mSize = (Size) params[1];
						Util.debug("Size is%s provided: %s",
								(mSize == null) ? " not" : "", mSize);
					}

					mFileUri = mAttachment.uri;

					// The requested delta is added to the stored rotation and reduced: 270 + 90
					// gives 0, while 0 - 90 stays -90 because Java's % keeps the sign.
					mCurrentRotation = mAttachment.rotation + mRotate;
					mCurrentRotation %= 360;

					ContentValues values = null;

					// When Size.isUndefined rejects the given size, the row's width and height are
					// tried before reading the file.
					if (Size.isUndefined(mSize)) {
						if (isCancelled()) {
							Util.warn("Image Decoder has been cancelled");
							return null;
						}

						mSize = new Size(mAttachment.width, mAttachment.height);

						if (Size.isUndefined(mSize)) {
							Util.warn("No image size in databse. Calculating from row file...");
							Crypto crypto = App.getCrypto();
							InputStream imageIs = null;
							InputStream is = null;
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A bounds-only decode of the decrypted stream gives the dimensions
							// without allocating pixels.
							options.inJustDecodeBounds = true;
							options.outWidth = -1;
							options.outHeight = -1;
							try {
								int size = (int) new File(new URI(
										mFileUri.toString())).length();
								imageIs = getApplicationContext()
										.getContentResolver().openInputStream(
												mFileUri);

								is = crypto
										.getInputStreamWrapper(imageIs, size);
								BitmapFactory.decodeStream(is, null, options);

								mSize.width = options.outWidth;
								mSize.height = options.outHeight;
							} catch (Exception ex) {
								Util.error("Error encrypting image", ex);
							} finally {
								IO.close(is);
								IO.close(imageIs);
							}
							// Assigned again outside the try, so a failed read leaves the -1
							// values set above.
							mSize.width = options.outWidth;
							mSize.height = options.outHeight;

							// Only valid dimensions are written back as data1/data2, so the next
							// decode can use the row instead of the file.
							if (!Size.isUndefined(mSize)) {
								values = new ContentValues();
								values.put("data1", mSize.width);
								values.put("data2", mSize.height);
							}
						}

						Util.debug("Size is%s obtained: %s",
								(mSize == null) ? " not" : "", mSize);
					}

					// A rotation request stores the new total rotation in data8, in the same
					// update as any size found.
					if (mRotate != 0) {
						if (values == null) {
							values = new ContentValues();
						}
						values.put("data8", mCurrentRotation);
					}

					if (values != null) {
						DataStoreManager db = deligate().getDatabaseManager();
						db.update(getApplicationContext(), mAttachment.getUri(),
								values, null, null);
					}

					result = decodeImage(mFileUri, mSize);
				} catch (Exception ex) {
					Util.error(ex, "Error decoding image. uri:%s. file: %s",
							mAttachment.uri, mFileUri);
					// Any failure above shows the error picture instead of an empty page.
					result = BitmapFactory.decodeResource(getResources(),
							R.drawable.memory_error);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			synchronized (this) {
				try {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				} catch (Exception ex) {
					Util.warn(ex, "Activity already closed (?)");
				}
			}
			// Set even when no bitmap came back, so a skipped decode still shows the text.
			setDescription(mDescription);

			if (result != null) {
				View visible = mSpace.getVisibleView();
				ImageView view = (ImageView) visible
						.findViewById(R.id.imgPhoto);
				View layout = visible.findViewById(R.id.imgLayout);
				// The photo attacher is read from the imgLayout view's tag, and this activity
				// becomes its tap and zoom listener.
				PhotoViewAttacherExt pva = (PhotoViewAttacherExt) layout
						.getTag();
				pva.setViewTapListener(GalleryActivity.this);
				pva.setMatrixChangedListener(GalleryActivity.this);

				Util.debug("Displaying image: " + mAttachment.uri);
				try {
					view.setImageBitmap(result);
					// Clears the not-yet-decoded mark, so later decoders skip this page until the
					// rotate menu sets it again.
					view.setTag(null);
					pva.update();
				} catch (Exception ex) {
					Util.warn("Activity has been possibly closed", ex);
				}

				mHandler.removeCallbacks(mFadeInTask);
				mHandler.removeCallbacks(mFadeOutTask);
				// With fading on, the strip appears at once and is hidden again after
				// FADE_OUT_DELAY.
				if (mFadeOn) {
					mHandler.post(mFadeInTask);
					mHandler.postDelayed(mFadeOutTask, FADE_OUT_DELAY);
				}
				if (mRotate != 0) {
					// After a rotation the cached and stored thumbnail are removed and the strip
					// is told its data changed.
					Uri u = Utility.getThumbinalUri(mFileUri, "image/jpeg");
					ImageCache.instance().purgeImage(u);
					IO.deleteResource(u);
					((BaseAdapter) mGallery.getAdapter())
							.notifyDataSetChanged();

				}
			} else {
				Util.warn("Image is not decoded: " + mAttachment.uri);
			}

			mGallery.requestFocus();
			// The page observer is set again only while the cursor is open, not after onPause has
			// closed it.
			if (mPhotoCursor != null && !mPhotoCursor.isClosed()) {
				mSpace.setPageObserver(GalleryActivity.this);
			}
		}

		/**
		 * Opens the file through the crypto wrapper, passing the on-disk file size as its length,
		 * and decodes for the display size; it returns null when the length or stream cannot be
		 * obtained, and an error or stub picture when decoding fails.
		 */
		private Bitmap decodeImage(Uri uri, Size size) {
			Bitmap bitmap = null;
			InputStream imageIs = null;
			InputStream is = null;
			Crypto crypto = App.getCrypto();
			int length;
			try {
				length = (int) (new File(new URI(uri.toString())).length());
			} catch (Exception ex) {
				Util.error("Error accessing external storage", ex);
				return null;
			}
			try {
				imageIs = getApplicationContext().getContentResolver()
						.openInputStream(uri);
				is = crypto.getInputStreamWrapper(imageIs, length);
			} catch (Exception ex) {
				Util.error("Error encrypting image", ex);
			}
			if (is != null) {
				try {
					Util.debug("Decoding image with size " + size);
					long t = System.currentTimeMillis();
					Display display = ((WindowManager) GalleryActivity.this
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					Size displaySize = new Size(display.getWidth(),
							display.getHeight());
					Matrix m = null;
					Size imageSize = new Size(size);
					if (mCurrentRotation != 0) {
						m = new Matrix();
						m.postRotate(mCurrentRotation);
						// For 90, 270 or -90 degrees width and height swap: a 4000x3000 image
						// rotated by 90 is passed as 3000x4000.
						if (mCurrentRotation % 180 != 0) {
							int t2 = imageSize.height;
							imageSize.height = imageSize.width;
							imageSize.width = t2;
						}
					}

					bitmap = Visuals.getBitmap(GalleryActivity.this, is,
							displaySize, imageSize, m);

					// Integer division truncates: 2350 ms gives 23, then 2, logged as 2 sec.
					Util.debug("Image decoded in "
							+ Math.round((System.currentTimeMillis() - t)
									/ 100) / 10 + " sec. Size: " + size);

				} catch (OutOfMemoryError ex) {
					Util.error("Out of memory " + uri, ex);
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.memory_error);
				} catch (Exception ex) {
					Util.error("Error reading image " + uri, ex);
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.picture_stub);
				}
			}

			Util.debug("Closing streams...");
			// Both streams are closed here on every path that reaches this point, including failed
			// decodes.
			IO.close(is);
			IO.close(imageIs);
			Util.debug("Streams are closed");

			return bitmap;
		}

		@Override
		protected void onCancelled() {
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception ex) {
					Util.warn(ex, "Activity has been already closed");
				}
				mDialog = null;
			}
			super.onCancelled();
		}

	}

	/**
	 * Finds the strip position of an image Uri by comparing each item id with the Uri's trailing
	 * id, then shows that image; a result of -1 (absent, null or unparsable Uri) does nothing.
	 */
	private class Searcher extends AsyncTask<Uri, Integer, Integer> {

		private Uri uri = null;

		@Override
		public void onPreExecute() {
			if (mImageDecoder != null) {
				// Stops the current decoder so it does not fill the page that the search is about
				// to change.
				mImageDecoder.cancelImpl(true);
			}
		}

		@Override
		protected Integer doInBackground(Uri... params) {
			try {
				uri = params[0];
				Util.debug("Starting search for position of image in the list: "
						+ uri);
				if (uri == null) {
					return -1;
				}
				Long id = ContentUris.parseId(uri);
				if (id == null) {
					return -1;
				}

				int i = 0;
				// Linear scan: with ids 12, 7, 31 and a Uri ending in 31 it stops at 2; a missing
				// id runs to the count and becomes -1, and cancellation ends the scan early.
				while (i < mGallery.getCount()
						&& !id.equals(mGallery.getItemIdAtPosition(i))
						&& !isCancelled()) {
					i++;
				}
				if (i >= mGallery.getCount()) {
					i = -1;
				}
				return i;
			} catch (Exception ex) {
				Util.error("Error searching position of image in the list: "
						+ uri, ex);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result >= 0) {
				Util.debug("Position of image " + uri + " in the list: "
						+ result);
				try {
					// Loads the image first, then moves the pager to it.
					updateDescriptionAndShowNext(mGallery.getAdapter().getView(
							result, null, mGallery), result);
					mSpace.setSelection(result);
				} catch (Exception ex) {
					Util.warn("Activity has been closed (!?)", ex);
				}
			}
		}
	}

	/**
	 * Set in onResume and cancelled in onPause and at the next resume.
	 */
	private AsyncTask<Uri, Integer, Integer> mSearcher;
	/**
	 * Created while the activity is constructed, so it posts the fade tasks to the main thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
}
