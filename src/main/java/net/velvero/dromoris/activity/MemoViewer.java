/*
 * Shows memos in an activity: either the single memo named by the intent URI or, in extended mode,
 * a ViewPager over every memo matching the URI's filter, newest first. onCreate reads the starting
 * id, the saved or passed page and an optional timestamp, and registers a receiver for
 * music-service broadcasts. In extended mode it also wraps an empty cursor adapter whose data
 * changes reset the pager; setContentView then builds either the pager or the one view. onResume
 * either finds the starting page with SearchTask before starting the cursor loader, or reloads the
 * single memo. Each page view carries a MemoViewAdapter.Holder tag that initUI fills and
 * onItemDrop empties, releasing its map bitmap, tile request and image cursor. Shared state
 * includes mPosition (-2 means no page is known yet), mPlayback, and view tags that pass tracks,
 * bitmaps, locations and ids between setup code, callbacks and button handlers.
 */
package net.velvero.dromoris.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.londatiga.android.QuickAction;
import net.velvero.commons.contacts.Contact;
import net.velvero.commons.music.Music;
import net.velvero.commons.music.Track;
import net.velvero.dromoris.App;
import net.velvero.dromoris.ImagesAdapter;
import net.velvero.dromoris.IntentsSelectorTask;
import net.velvero.dromoris.MusicHelper;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.FontManager;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.WeatherService;
import net.velvero.geo.GeocoderImpl;
import net.velvero.geo.Moon;
import net.velvero.music.service.OnArtworkLoad;
import net.velvero.ui.GentleViewPager;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * The adapter's item callbacks let this activity fill, show and tear down each page; the page
 * listener is used only to hide the progress bar.
 */
public class MemoViewer extends FragmentActivity implements
		MemoViewAdapter.ItemListener, ViewPager.OnPageChangeListener {

	/**
	 * When true, the activity pages through all memos matching the URI's filter; when false or
	 * absent, only the memo whose id ends the URI is shown.
	 */
	public static final String KEY_EXTRA_EXTENDED_VIEW = "memo.view.extended";
	/**
	 * Page index to open. The same key also stores the page in saved state, where a saved value
	 * wins over the one passed in extras.
	 */
	public static final String KEY_EXTRA_POSITION = "memo.view.position";
	/**
	 * Creation time in milliseconds; when present, SearchTask takes as the starting page the count
	 * of memos created at or after it.
	 */
	public static final String KEY_EXTRA_TIMESTAMP = "memo.view.timestamp";

	private static final int LOADER_ID = 0;
	/**
	 * These menu ids reuse string resource ids, so one set of values serves as context-menu item
	 * ids and QuickAction action ids, and onContextImageSelected can switch on either.
	 */
	private static final int SHARE_PICTURE_ID = R.string.txt_share_image;
	private static final int VIEW_PICTURE_ID = R.string.txt_view_image;

	/**
	 * Column list for the extended-mode CursorLoader; the two subquery columns are aliased so the
	 * adapter can read the attachment counts as ordinary columns.
	 */
	private static final String[] MEMO_PROJECTION = new String[] {
			"_id", "note", "created", "modified", "emotion", "tags",
			"address", "location", "locality", "data2", "data1",
			"remote_etag", "data3", "data4", "data5", "weather", "uuid",
			"people", "track",
			// number of audio recordings attached to the memo
			"(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime = 'audio/amr') as record_count",
			// number of images attached to the memo
			"(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime like '%image%') as image_count" };
	/**
	 * Created lazily by deligate(); use that method rather than the field, because the field is
	 * null until the first call.
	 */
	private ActivityDeligate deligate;
	private MemoViewAdapter mAdapter;
	private Animation mAnimationMapIn;
	/**
	 * Page view in focus: in single mode the container the memo layout was inflated into, in
	 * extended mode refreshed from the adapter's primary view by getCurrentView.
	 */
	private View mCurrentView;
	private DataStoreManager mDB;
	private Filter mFilter;
	/**
	 * Mirrors the key_show_map preference (default true); onToggleMap flips it and writes it back.
	 */
	private boolean mIsMapVisible;
	/**
	 * Half of the shorter display side, recomputed on each setContentView; a 480x800 display gives
	 * round(480 * 0.5) = 240 pixels of map height.
	 */
	private int mMapHeight;
	private BroadcastReceiver mMusicTracker;
	private View mProgress;
	private ViewGroup mRoot;
	private EncryptionService mService;
	/**
	 * Id parsed from the last path segment of the intent URI; single mode loads exactly this memo,
	 * and SearchTask looks it up to find the starting page.
	 */
	private long mStartingId;
	private Uri mStartingUri;
	private GeocoderImpl.TileLoader mTileLoader;
	private GentleViewPager mViewPager;
	private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallback = new CursorLoaderCallback();

	/**
	 * Non-null only while the weather popup exists; its dismiss listener resets it, and the back
	 * key checks it to close the popup instead of leaving.
	 */
	private PopupWindow mPopup = null;
	/**
	 * Set in onResume and cleared in onPause and onDestroy, so broadcast error toasts appear only
	 * while the activity is in the foreground.
	 */
	private Context activeContext = null;
	/**
	 * Created with the activity on the UI thread; background tasks and tile callbacks post their
	 * view changes through it.
	 */
	private Handler mHandler = new Handler();
	private MusicHelper mMusicHelper = new MusicHelper(mHandler);
	private String mLegalTemplate = null;
	/**
	 * -2 marks an unknown page. onResume then runs SearchTask, and the adapter observer and
	 * onLoadFinished turn it into a real index.
	 */
	private int mPosition = -2;
	private Long mStartingTimestamp = null;
	private boolean mExtendedView = false;
	/**
	 * Track the music service last reported as playing, set and cleared by mMusicTracker; a play
	 * request alone does not set it.
	 */
	private Track mPlayback = null;
	/**
	 * Reset to true in each onResume. Handlers that open the gallery, map or track viewer clear
	 * it, so onPause leaves the music running for those screens.
	 */
	private boolean mStopPlayback = true;
    /**
     * Set on a configuration change so the next onItemOnScreen skips one automatic play request;
     * that call clears it again.
     */
    private boolean mPreventAutoPlayback = false;

	private boolean mServiceBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the service is asked for the memo currently on screen, if a page is
			// already set up.
			mService = ((EncryptionService.ServiceBinder) service).getService();
			Memories.Memo memo = getCurrentMemo();
			if (memo != null)
				mService.getMemo(memo);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * The flag is set as soon as binding is requested, not when the connection arrives, so
	 * doUnbindService unbinds exactly once per bind request.
	 */
	private void doBindService() {
		bindService(new Intent(this, EncryptionService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mServiceBound = true;
	}

	/**
	 * Guarded by the flag so a second call, or a call without a bind, does nothing.
	 */
	private void doUnbindService() {
		if (mServiceBound) {
			mServiceBound = false;
			unbindService(mConnection);
			mService = null;
		}
	}

	/**
	 * Lazily creates the helper that handles lifecycle hooks, the database manager, dialogs, theme
	 * resources and shared commands for this activity.
	 */
	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	/**
	 * If no activity matches the intent, it is retried through a system chooser with no title.
	 */
	public void startActivity(Intent intent) {
		try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            super.startActivity(Intent.createChooser(intent, null));
        }
	}
	
	/**
	 * All set-up runs only when the delegate's onCreate returns true; a missing data URI shows an
	 * error toast and finishes.
	 */
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getLastNonConfigurationInstance();
		if (deligate().onCreate(state)) {

			Intent intent = getIntent();
			mStartingUri = intent.getData();
			Bundle extras = intent.getExtras();

			if (mStartingUri == null) {
				String msg = String
						.format(String.format(getString(R.string.error_no_memo)));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				finish();
			} else {

				mLegalTemplate = getString(R.string.google_legal);
				mDB = deligate().getDatabaseManager();

				// The filter comes from the URI's query string, and the id from its last path
				// segment; both later shape the loader query and SearchTask.
				mFilter = new Filter(mStartingUri.getQuery());
				mStartingId = ContentUris.parseId(mStartingUri);

				mPosition = -2;
				mStartingTimestamp = null;

				// A page saved before recreation takes priority; the extras are read only while
				// mPosition is still -2, with -2 as their default.
				if (state != null)
					if (state.containsKey(KEY_EXTRA_POSITION)) {
						mPosition = state.getInt(KEY_EXTRA_POSITION, -2);
					}

				if (extras != null) {
					mExtendedView = extras.getBoolean(
							KEY_EXTRA_EXTENDED_VIEW, false);
					if (mPosition == -2)
						mPosition = extras.getInt(KEY_EXTRA_POSITION,
								mPosition);
					if (extras.containsKey(KEY_EXTRA_TIMESTAMP)) {
						mStartingTimestamp = extras
								.getLong(KEY_EXTRA_TIMESTAMP);
					}
				}

				// The map section starts open unless the user collapsed it earlier.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				mIsMapVisible = prefs.getBoolean(getResources().getString(
						R.string.key_show_map), true);

				mTileLoader = GeocoderImpl
						.getTileLoader(getApplicationContext());

                // A "playback" state stores the reported track. An "error" state shows a toast
                // only while activeContext is set. Any state other than "playback" clears
                // mPlayback. The current page's play button is then redrawn.
                mMusicTracker = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String state = intent.getStringExtra("state");
                        boolean isPlayback = TextUtils.equals("playback", state);
                        if (isPlayback) {
                            mPlayback = Track.createFrom(intent.getExtras());
                        } else if (TextUtils.equals("error", state)) {
                            int errorCode = intent.getIntExtra("errorCode", 0);
                            String errorMessage = intent.getStringExtra("errorMessage");
                            Context ctx = activeContext;
                            if (ctx != null)
                                Util.toast(ctx, ctx.getString(R.string.error_playback, errorCode, (errorMessage != null ? errorMessage : ctx.getString(R.string.error_playing_recording))));
                        }
                        if (!isPlayback) mPlayback = null;
                        // getCurrentHolder dereferences the current view, so the null check guards
                        // against broadcasts that arrive before any page exists.
                        if (getCurrentView() != null) setPlaybackState(getCurrentHolder(), isPlayback);
                    }
                };
                // The receiver is registered for the activity's whole lifetime and unregistered in
                // onDestroy.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.velvero.music.metachanged");
                filter.addAction("com.velvero.music.playbackcomplete");
                filter.addAction("com.velvero.music.playstatechanged");
                registerReceiver(mMusicTracker, filter);

				if (mExtendedView) {

                    // The cursor adapter starts without a cursor; onLoadFinished swaps in the
                    // loader's cursor, and MemoViewAdapter builds pages from it.
                    SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
                            getApplicationContext(), R.layout.view_memo, null,
                            new String[] {}, new int[] {},
                            Integer.MIN_VALUE);

					mAdapter = new MemoViewAdapter(this, cursorAdapter);
					mAdapter.setItemListener(this);

					// On every data change the pager gets the adapter again, and mPosition is
					// clamped into range. With 5 rows and mPosition 7 it becomes 4; -2 becomes 0;
					// with no rows it goes back to -2.
					cursorAdapter.registerDataSetObserver(new DataSetObserver() {
						@Override
						public void onChanged() {
							// Progress is shown while pages rebuild; onFinishUpdate,
							// onItemOnScreen or onPageSelected hides it again.
							mProgress.setVisibility(View.VISIBLE);
							super.onChanged();
							mViewPager.setAdapter(mAdapter);
							if (mPosition >= mAdapter.getCount())
								mPosition = mAdapter.getCount() - 1;
							if (mPosition < 0)
								mPosition = 0;
							if (mAdapter.getCount() == 0)
								mPosition = -2;
							mViewPager.setCurrentItem(mPosition, false);
						}

						@Override
						public void onInvalidated() {
							super.onInvalidated();
							mViewPager.setAdapter(mAdapter);
						}
					});

				}

				// The overridden setContentView needs mAdapter and mDB, which is why it runs after
				// they are set above.
				setContentView(R.layout.view_memo_pager);

				// Bound after the views exist, because onServiceConnected reads the current memo
				// from them.
				doBindService();
			}
		}
	}

	/**
	 * Also called from onConfigurationChanged to rebuild the whole view tree with the current
	 * orientation.
	 */
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		float min = Math.min(display.getWidth(), display.getHeight());
		mMapHeight = Math.round(min * 0.50000f);

		mRoot = (ViewGroup) findViewById(R.id.container);
		mProgress = findViewById(R.id.progress_bar);
		mAnimationMapIn = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);

		if (mExtendedView) {

			// The pager is created in code and inserted at index 0, so it is drawn beneath the
			// container's other children, such as the progress bar.
			mViewPager = new GentleViewPager(this);

			mViewPager.setOnPageChangeListener(this);
			mViewPager.setPageMargin(2);
			mViewPager.setAdapter(mAdapter);

			mViewPager.setScrollableViews(new int[] { R.id.imgMemoGallery });

			mRoot.addView(mViewPager, 0);

			// -2 is kept, so onResume still looks up the page of the starting memo
			mViewPager.setCurrentItem(Math.max(mPosition, 0), false);

		} else {

			// inflate with a root attaches the layout and returns the root, so mCurrentView is the
			// container itself and the Holder tag is set on it.
			LayoutInflater inflater = LayoutInflater.from(this);
			mCurrentView = inflater.inflate(R.layout.view_memo, mRoot);
			Memories.Memo memo = mDB.getMemoryExt(this, mStartingId, true);
			mCurrentView.setTag(new MemoViewAdapter.Holder(mCurrentView, memo, 0));
			initUI(mCurrentView);

			mProgress.setVisibility(View.GONE);

		}

	}

	/**
	 * Playback is set to stop on pause again on every resume; the pager or the single view is then
	 * refreshed unless the delegate reports work in progress.
	 */
	protected void onResume() {
		super.onResume();
		mStopPlayback = true;
		if (deligate.onResume() && !deligate().inProgress()) {

			activeContext = this;

			if (mExtendedView) {
				// With no known page, SearchTask first finds one, trying the timestamp before the
				// id. This override replaces SearchTask's own onPostExecute, so it only stores the
				// result and starts the loader, and onLoadFinished moves the pager.
				if (mPosition == -2) {
					new SearchTask() {
						@Override
						protected void onPostExecute(Integer result) {
							mPosition = result;
							try {
								// Wrapped because the search can finish after the activity is
								// gone.
								getSupportLoaderManager().initLoader(
										LOADER_ID, null, mCursorLoaderCallback);
							} catch (Exception ex) {
								Util.warn("Error initializing cursor. Activity already closed (?!): %s", activeContext);
							}
							try {
								mProgress.setVisibility(View.GONE); // hide progress bar
							} catch (Exception ex) {
								Util.warn("Error hiding progress bar. Activity already closed (?!): %s", activeContext);
							}
						}
					}.execute(mStartingTimestamp, mStartingId);
				} else
					getSupportLoaderManager().initLoader(LOADER_ID, null,
							mCursorLoaderCallback);
			} else {

				// The single memo is read again on each resume, so changes made in other screens
				// appear.
				Memories.Memo memo = mDB.getMemoryExt(this, mStartingId, true);
				mCurrentView.setTag(new MemoViewAdapter.Holder(mCurrentView, memo, 0));
				initUI(mCurrentView);

				mProgress.setVisibility(View.GONE); // hide progress bar

			}

		}
	}

	protected void onPause() {
        // onStopTrack ignores its argument; it stops the service only when mPlayback is set.
        if (mStopPlayback) onStopTrack(null);
		super.onPause();
		activeContext = null;
		deligate().onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (deligate().onActivityResult(requestCode, resultCode, data)) {
			if (data != null) {
				if (Intent.ACTION_DELETE.equals(data.getAction())
						&& resultCode == RESULT_OK) {

					// ContentUris.parseId returns -1 for a URI without a path segment; that case
					// also closes the viewer.
					long delId = ContentUris.parseId(data.getData());

					// handle the case, when just a
					// picture associated with the
					// current memo had been deleted
					Memories.Memo memo = getCurrentMemo();
					// in the case of list-view
					// disregard the case, when a
					// single attachement is being
					// deleted
					if (memo == null || delId == ContentUris.parseId(memo.getUri()) || delId == -1)
						finish();

				}
			}
		} else {
			// Request codes: 5 is the memo editor, 8 the reply editor from onComment, 6 a delete
			// done elsewhere.
			switch (requestCode) {
			case 5: // return from memo editor
				if (data != null) {
					if (Intent.ACTION_EDIT.equals(data.getAction())) {

						if (resultCode == RESULT_OK) {

							mCurrentView = getCurrentView();

							// Only single mode reloads the memo here; in extended mode nothing is
							// read again at this point.
							if (!mExtendedView) {
								Memories.Memo m = mDB
										.getMemoryExt(this, mStartingId, true);
								mCurrentView.setTag(new MemoViewAdapter.Holder(mCurrentView, m,
										0));
								initUI(mCurrentView);
							}

						}

					} else if (Intent.ACTION_DELETE.equals(data.getAction())) {

						// Deleting leaves the viewer when it shows a single memo or the pager has
						// nothing left.
						if (!mExtendedView || mAdapter == null
								|| mAdapter.getCount() == 0) {
							finish();
						}

					}
				}
				break;
			case 8: // return from editor in reply to a
					// memo...
				if (resultCode == RESULT_OK) {
					try {
						// The new reply's id is looked up with the default onPostExecute, which
						// moves the pager to it; a missing or id-less result is only logged.
						new SearchTask().execute(null,
								ContentUris.parseId(data.getData()));
					} catch (Exception ex) {
						Util.warn("No id returned back from Follow Up... (!?)");
					}
				}
				break;
			case 6: // return after deleting memo...
				if (!mExtendedView || mAdapter == null
						|| mAdapter.getCount() == 0) {
					// The deleted URI is passed back when the caller supplied one, otherwise a
					// bare ACTION_DELETE intent.
					Intent result = null;
					if (data == null)
						result = new Intent(Intent.ACTION_DELETE);
					else
						result = new Intent(Intent.ACTION_DELETE, data
								.getData());
					setResult(RESULT_OK, result);
					finish();
				}
				break;
			}
		}

	}

	/**
	 * For ACTION_VIEW launches, leaving the viewer also logs the user out when the application is
	 * set to log out on exit.
	 */
	public void finish() {
		Intent intent = getIntent();
		if (intent != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				App app = deligate().getApplication();
				if (app.logOutOnExit()) {
					app.logout();
				}
			}
		}
		super.finish();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
		if (mAdapter != null) {
			// Only extended mode has an adapter, so single mode saves no page and restarts from
			// the URI id.
			mPosition = mAdapter.getPosition();
			outState.putInt(KEY_EXTRA_POSITION, mPosition);
		}
	}

	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		deligate().onRestoreInstanceState(state);
		if (state != null) {
			if (state.containsKey(KEY_EXTRA_POSITION)) {
				// Repeats the read done in onCreate, so a page restored here is also picked up.
				mPosition = state.getInt(KEY_EXTRA_POSITION, -2);
			}
		}
	}

	/**
	 * Rebuilds the UI without recreating the activity. The old pager is detached, or the single
	 * view's resources are released through onItemDrop, before setContentView creates fresh views
	 * for the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		closeWeatherDetails(true);

		if (mRoot != null) {
			if (mViewPager != null) {
				mRoot.removeView(mViewPager);
				mViewPager.setAdapter(null);
				mViewPager.removeAllViews();
			} else if (mCurrentView != null && mCurrentView.getTag() != null)
				onItemDrop(mCurrentView);
		}

		mViewPager = null;
		mCurrentView = null;
        // Keeps the page that reappears after the rebuild from requesting playback again.
        mPreventAutoPlayback = true;
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.view_memo_pager);

	}

	@Override
	public void onDestroy() {
        // The receiver exists only when onCreate got as far as registering it, hence the null
        // check.
        if (mMusicTracker != null) unregisterReceiver(mMusicTracker);
		super.onDestroy();
		doUnbindService();
		deligate().dismissProgressDialog();
		deligate().onDestroy();
		activeContext = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the weather popup open, back only closes it and is consumed; otherwise the viewer
		// finishes with a zoom-out transition and the key also goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopup != null) {
				closeWeatherDetails(false);
				return true;
			} else {
				finish();
				deligate().overridePendingTransition(R.anim.zoom_out_enter,
						R.anim.zoom_out_exit);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemInstantiated(View view) {
		initUI(view);
	}

	@Override
	public void onStartUpdate(View view) {
	}

	@Override
	public void onFinishUpdate(View view) {
		// The page the adapter settled on becomes mPosition and the view passed in becomes
		// mCurrentView.
		mProgress.setVisibility(View.GONE);
		mPosition = mAdapter.getPosition();
		mCurrentView = view;
	}

	@Override
	public void onItemOffScreen(View view) {
	}

	/**
	 * When a page becomes visible, music follows it. Without a track the button is reset and any
	 * playing track is stopped. With a track, a different playing track is stopped, playback may
	 * start automatically, and artwork is loaded.
	 */
	@Override
	public void onItemOnScreen(final View view) {
		mProgress.setVisibility(View.GONE);
		final MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) view.getTag();
		if (holder != null) {
            final Track track = (Track) holder.cTrackBar.getTag();
            if (track == null) {
                setPlaybackState(holder, false);
                if (mPlayback != null) {
                    Music.request(this, "net.velvero.music.service.stop", mPlayback);
                }
            } else {
                if (mPlayback != null && !mPlayback.equals(track)) {
                    Music.request(this, "net.velvero.music.service.stop", mPlayback);
                    mPlayback = null;
                }
                if (App.AUTO_PLAYBACK && !mPreventAutoPlayback)
                    Music.request(this, "net.velvero.music.service.play", track);
                mPreventAutoPlayback = false;
                setPlaybackState(holder, getPlaybackState(track));
                OnArtworkLoad onLoad = new OnArtworkLoad.Stub() {
                    @Override
                    public void success(Bitmap artwork) throws RemoteException {
                        // Artwork is scaled to a square matching the icon's inner height: measured
                        // 48 with 4 pixels of top and bottom padding gives 40x40.
                        int s = holder.cTrackIcon.getMeasuredHeight()
                                - holder.cTrackIcon.getPaddingTop()
                                - holder.cTrackIcon.getPaddingBottom();
                        artwork = Visuals.scale(artwork, s, s);
                        if (artwork != null) {
                            holder.cTrackIcon.setImageBitmap(artwork);
                            holder.cTrackIcon
                                    .setTag(null);
                        } else
                            failure(null);
                    }

                    @Override
                    public void failure(String err) throws RemoteException {
                        holder.cTrackIcon
                                .setTag(null);
                        holder.cTrackIcon
                                .setImageResource(deligate()
                                        .getThemeResource(R.attr.ico_note,
                                                R.drawable.ico_note_dark));
                    }
                };
                // The pending callback is kept on the icon until it reports success or failure,
                // and each outcome clears the tag.
                holder.cTrackIcon.setTag(onLoad);
                mMusicHelper.loadArtwork(this, track, onLoad);
            }
		}
	}

	@Override
	public void onItemDrop(View view) {
		MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) view.getTag();
		view.setTag(null);
		Bitmap b = (Bitmap) holder.cImgMapTile.getTag();
		if (b != null)
			b.recycle();
		mTileLoader.dropRequest(holder.memo.location,
				(GeocoderImpl.OnTileLoaded) holder.cLocationDisplay
						.getTag());
		holder.cImgMapTile.setTag(null);
		holder.cImgMapTile.setImageBitmap(null);
		holder.cLocationDisplay.setTag(null);
		holder.cMapContainer.setTag(null);
		holder.cTrackBar.setTag(null);
		holder.cMapProgress.setVisibility(View.GONE);
		holder.memo = null;
		AdapterView<ImagesAdapter> gallery = holder.gallery();
		if (gallery != null) {
			gallery.setTag(null);
			ImagesAdapter adapter = gallery.getAdapter();
			if (adapter != null) {
				Cursor c = adapter.getCursor();
				stopManagingCursor(c);
				IO.close(c);
			}
			gallery.setAdapter(null);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Scroll state changes are only logged.
		Util.debug("scroll state %s", String.valueOf(state));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * In extended mode the adapter's primary view replaces the stored one; this can be null before
	 * the first page is shown.
	 */
	private View getCurrentView() {
		if (mAdapter != null)
			mCurrentView = mAdapter.getPrimaryView();
		return mCurrentView;
	}

	/**
	 * Null when there is no current view, or when onItemDrop has already cleared its tag.
	 */
	private Memories.Memo getCurrentMemo() {
		View view = getCurrentView();
		return (view != null && view.getTag() != null) ? ((MemoViewAdapter.Holder) view
				.getTag()).memo : null;
	}

	/**
	 * Unlike getCurrentMemo, this throws when there is no current view, so callers run from
	 * buttons on a page that is already shown.
	 */
	private MemoViewAdapter.Holder getCurrentHolder() {
		return (MemoViewAdapter.Holder) getCurrentView().getTag();
	}

	/**
	 * Any NullPointerException while filling the page, such as a missing memo, is logged. A thread
	 * dump goes to dump.txt in the data folder on a background thread, and the activity finishes.
	 */
	private void initUI(final View view) {
		try {
			initUIbase(view);
			initUIextra(view);
		} catch (final NullPointerException ex) {
			Util.warn(ex, "No memo found somehow... %s", ex.getMessage());
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					Util.dump(getApplicationContext(), Thread.currentThread(),
							ex, new File(App.getDataFolder() + "/dump.txt"));
					return null;
				}
			}.execute();
			finish();
			return;
		}

		Visuals.fixBackgroundRepeat(view.findViewById(R.id.Layout01));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.nature_container));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.memoBodyView));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.RelativeLayout02));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.layoutViewMemo));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.imgMemoGallery));
		Visuals.fixBackgroundRepeat(view.findViewById(R.id.imgMemoGalleryList));

	}

	/**
	 * Fills the parts of a page that come straight from the memo: reply links, note, tags,
	 * contacts, track, address, weather, dates, emotion, moon phase, gallery size and recordings.
	 */
	private void initUIbase(View view) {
		final MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) view.getTag();
		final Memories.Memo memo = holder.memo;

		if (mLegalTemplate != null) {
			// The provider name starts as "--" and is replaced below when the memo has weather
			// data.
			holder.cLegal.setText(String.format(mLegalTemplate, "--")/*
																	 * weather
																	 * 's
																	 * provider
																	 */);
		}

		// Memos in a flow get the reply section. The button for the commented memo carries its
		// reference as a tag, and the thread button carries the flow id for onGotoThread.
		if (memo.flow != null) {
			holder.cLayoutReply.setVisibility(View.VISIBLE);

			if (memo.ref2commented == null) {
				holder.cBtnGoRef.setVisibility(View.GONE);
			} else {
				holder.cBtnGoRef.setVisibility(View.VISIBLE);
				holder.cBtnGoRef.setTag(memo.ref2commented);
			}

			holder.cBtnGotoThread.setTag(memo.flow);

			final View btnGotoRefUp = holder.cLayoutReply
					.findViewById(R.id.btnGotoRefUp);
			final TextView cMemoReply = (TextView) holder.cLayoutReply
					.findViewById(R.id.txtMemoReply);

			// Off the UI thread, this looks for a memo whose data2 equals this memo's uuid,
			// unquoted or quoted, and takes the last row. It posts the show-up button with that
			// id, then fetches the flow name. A failed lookup leaves the name null and the text
			// unchanged.
			new AsyncTask<Long, Integer, String>() {
				@Override
				protected String doInBackground(Long... params) {
					Cursor cursor = null;
					try {
						cursor = mDB.query(getApplicationContext(),
								Memories.Memo.CONTENT_URI,
								new String[] { "_id" },
								"data2=" + memo.uuid
										+ " or data2='" + memo.uuid + "'", null);
						if (cursor.moveToLast()) {
							final long refId = cursor.getLong(0);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									btnGotoRefUp.setVisibility(View.VISIBLE);
									btnGotoRefUp.setTag(refId);
								}
							});
						}
					} catch (Exception ex) {
						Util.warn("Error looking up referee", ex);
					} finally {
						IO.close(cursor);
					}
					String s = null;
					try {
						s = mDB.getFlowName(getApplicationContext(),
								params[0]);
					} catch (Exception ex) {
					}
					return s;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						try {
							cMemoReply.setText(result);
						} catch (Exception ex) {
							Util.warn(ex, "Error displaying flow name %s", result);
						}
					}
				}

			}.execute(memo.flow);

		} else {
			holder.cLayoutReply.setVisibility(View.GONE);
		}

		holder.cNote.setText(Visuals.fromHtml(memo.note));
		Visuals.linkify(holder.cNote, 15);

		// Tags are split on commas and empty entries are skipped, so "a,,b" gives two labels. The
		// label text is trimmed, but the filter URI keeps the raw tag, so " b" becomes "tags= b".
		if (!TextUtils.isEmpty(memo.tags)) {

			Typeface font = FontManager.defaultFont();
			int size = FontManager.fontBaseSize();
			LayoutInflater inflater = LayoutInflater.from(this);
			String[] tags = memo.tags.split(",");
			final View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String uri = (String) v.getTag();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					startActivityForResult(intent, 3);
				}
			};

			// Old labels are removed first so a page set up again does not show them twice.
			holder.cTags.removeAllViews();
			holder.cTags.setVisibility(View.VISIBLE);
			for (String tag : tags) {
				if (!TextUtils.isEmpty(tag)) {
					View v = inflater.inflate(R.layout.label, null);
					TextView cTags = (TextView) v
							.findViewById(R.id.label_text);
					cTags.setText(tag.trim() + " ");
					cTags.setTag("memoires://net.velvero.dromoris/redirect/filter?tags="
							+ tag);
					cTags.setOnClickListener(l);
					cTags.setTypeface(font);
					// Labels are drawn 4 sp smaller than the font manager's base size.
					cTags.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							size - 4);
					holder.cTags.addView(v);
				}
			}
		} else {
			holder.cTags.setVisibility(View.GONE);
		}

		if (memo.hasContacts()) {
			holder.cContacts.setVisibility(View.VISIBLE);
			List<Contact> contacts = memo.getContacts();
			deligate().updateContactPane(holder.cContacts, contacts);
		} else {
			holder.cContacts.setVisibility(View.GONE);
		}

		// The track bar appears only when the memo has a track and the music service is installed;
		// the Track in its tag is what onItemOnScreen, onPlayTrack and onViewTrack read.
		if (memo.track != null && Music.isServiceInstalled(getApplicationContext())) {
			holder.cTrackBar.setVisibility(View.VISIBLE);
			holder.cTrackBar.setTag(memo.track);
			String title = Track.getTrackText(this, memo.track);
			holder.cTrackText.setText(title);
			setPlaybackState(holder, getPlaybackState(memo.track));
		} else {
			holder.cTrackBar.setTag(null);
			holder.cTrackBar.setVisibility(View.GONE);
		}

		String address = AddressHelper.buildAddressString(memo.address,
				getString(R.string.txt_no_address));
		holder.cAddress.setText(address);

		// Weather needs an enabled weather record and the global weather flag; without a provider
		// name the legal line falls back to WeatherService.NAME.
		if (memo.weather != null && memo.weather.isEnabled()
				&& Utility.requestWeather) {
			holder.cWeatherBar.setVisibility(View.VISIBLE);
			deligate().updateWeatherUI(view, memo.weather);
			holder.cLegal
					.setText(String.format(
							mLegalTemplate,
							memo.weather.getProvider() == null ? WeatherService.NAME
									: memo.weather.getProvider()));
		} else {
			holder.cWeatherBar.setVisibility(View.GONE);
		}

		// Layouts differ: one has a plain created-date field, the others a sticker. In a sticker
		// layout without a time field, the format puts locality first and time on the next line,
		// for example "Paris\n14:05".
		if (holder.cDateCreated != null) {
			holder.cDateCreated.setText(memo.dateCreated(this));
			holder.cLocality.setText(
					getString(R.string.locality_time,
							memo.timeCreated(this),
							AddressHelper.isEmpty(memo.locality) ? getString(R.string.txt_no_address)
									: memo.locality).trim());
		} else if (holder.cStickerDateCreated != null) {
			holder.cStickerDateCreated.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.cStickerDateCreated.setText(Html
					.fromHtml(Util.formatDateTimeAsHtml(this,
							getString(R.string.view_date_format_sticker),
							memo.created, false)));
			if (holder.cTime != null) {
				holder.cTime.setText(memo.timeCreated(this));
				holder.cLocality
						.setText(AddressHelper.isEmpty(memo.locality) ? getString(R.string.txt_no_address)
								: memo.locality.trim());
			} else {
				holder.cLocality
						.setText(String
								.format("%2$s\n%1$s",
										memo.timeCreated(this),
										AddressHelper
												.isEmpty(memo.locality) ? getString(R.string.txt_no_address)
												: memo.locality).trim());
			}

			// An empty address hides the address line only in sticker layouts.
			if (TextUtils.isEmpty(address)) {
				holder.cAddress.setVisibility(View.GONE);
			}
		}

		holder.cDateModified.setText(memo.dateModified(this));

		// The emotion icon is hidden for the no_emo drawable or when emotions are turned off, but
		// its image is set in every case.
		if (memo.emotionId == R.drawable.no_emo || !Utility.useEmotions) {
			holder.cMemoEmotion.setVisibility(View.GONE);
		} else {
			holder.cMemoEmotion.setVisibility(View.VISIBLE);
		}

		holder.cMemoEmotion.setImageResource(memo.emotionId);

		Moon.MoonAge age = Moon.MoonAge.Unknown;

		// The moon phase is computed from the memo's creation time, not from the current date.
		if (Utility.showMoonPhase) {
			holder.cMoonBar.setVisibility(View.VISIBLE);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(memo.created);
			age = Moon.longMoonAge(Moon.moonAge(c));
			holder.cMoonPhaseName.setText(getString(Utility
					.getMoonNameResource(age)));
			holder.cMoonSymbol.setImageBitmap(Utility.getMoonIcon(this, age,
					App.BUTTON_SIZE.width, App.BUTTON_SIZE.height));
		} else {
			holder.cMoonBar.setVisibility(View.GONE);
		}

		holder.cLocation.setText(Util.buildCoordinatesText(memo.location, getResources()
                .getString(R.string.txt_no_location), Utility.weatherScale));

		AdapterView<ImagesAdapter> gallery = holder.gallery();

		// A portrait layout has cGalleryPortrait, so its gallery height is set to the thumbnail
		// height; otherwise the gallery width is set to the thumbnail width.
		if (memo.amountOfImages > 0) {
			gallery.setVisibility(View.VISIBLE);
			if (holder.cGalleryPortrait == null) {
				ViewGroup.LayoutParams params = gallery
						.getLayoutParams();
				params.width = Utility.getTumbnailSize(
						getApplicationContext()).width;
			} else {
				ViewGroup.LayoutParams params = gallery
						.getLayoutParams();
				params.height = Utility.getTumbnailSize(
						getApplicationContext()).height;
			}
		} else {
			gallery.setVisibility(View.GONE);
		}

		if (memo.amountOfRecordings > 0) {
			holder.cAudioCommand.setImageResource(R.drawable.play_forward);
			holder.cLayoutRecordings.setVisibility(View.VISIBLE);
			holder.cAudioInfoText.setText(getString(
					R.string.audio_recordings_info, memo.amountOfRecordings));
			holder.cAudioOpenList.setEnabled(true);
            if (holder.cRecordingsDivider != null)
                holder.cRecordingsDivider.setVisibility(View.VISIBLE);
	} else {
			holder.cLayoutRecordings.setVisibility(View.GONE);
			holder.cAudioOpenList.setEnabled(false);
            if (holder.cRecordingsDivider != null)
                holder.cRecordingsDivider.setVisibility(View.GONE);
		}

		// A reused page starts scrolled to the top rather than where the previous memo left it.
		holder.cBodyLayout.scrollTo(0, 0);
	}

	@SuppressWarnings("rawtypes")
	private void initUIextra(View view) {

		final MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) view.getTag();
		final Memories.Memo memo = holder.memo;
		AdapterView<ImagesAdapter> gallery = holder.gallery();

		if (gallery != null && memo.amountOfImages > 0) {

			// The gallery tag stores the adapter page it was last set up for; when it matches, the
			// method returns early, which also skips setMap and updateLocation. In single mode the
			// page stays null, so this check is skipped.
			Integer page = null;
			if (mAdapter != null) {
				page = mAdapter.getPosition();
				Integer p = (Integer) gallery.getTag();
				if (p != null && p == page) {
					return; // this gallery is already initialized
				}
			}

			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					onViewPicture(memo.id, id);
				}
			});

			// A long press shows a QuickAction with the image id as its tag; the chosen action id
			// goes to onContextImageSelected.
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						final View view, final int position, final long id) {

					Resources res = getApplicationContext().getResources();
					QuickAction quickAction = new QuickAction(
							getApplicationContext(), 0);
					quickAction.setAnimStyle(4);
					quickAction
							.setTag(id)
							.addAction(
									R.string.txt_view_image,
									res.getString(R.string.qa_view_image),
									res.getDrawable(R.drawable.qa_picture))
							.addAction(
									R.string.txt_share_image,
									res.getString(R.string.qa_share_image),
									res.getDrawable(R.drawable.qa_picture_go))
							.setOnActionItemClickListener(
									new QuickAction.OnActionItemClickListener() {
										@Override
										public void onItemClick(
												QuickAction source, int pos,
												int actionId) {
											Long imageId = (Long) source
													.getTag();
											if (imageId != null)
												onContextImageSelected(
														actionId, imageId,
														position);
										}
									});
					quickAction.show(view);
					return true;
				}
			});

			// The previous images cursor is closed before a new one is queried for the memo.
			ImagesAdapter adapter = gallery
					.getAdapter();
			if (adapter != null) {
				Cursor cursor = adapter.getCursor();
				if (cursor != null) {
					DataStoreManager.closeCursor(cursor);
				}
			}

			Cursor imagesCursor = mDB.getImages(getApplicationContext(),
					memo.id, ImagesAdapter.IMAGES_COLUMNS, null, null);
			// The new cursor is tied to the activity lifecycle; onItemDrop stops managing it
			// before closing it.
			startManagingCursor(imagesCursor);

			if (adapter == null) {

				adapter = new ImagesAdapter(
						getApplicationContext(),
						0,
						imagesCursor,
						deligate()
								.getThemeResource(
										ImagesAdapter
												.selectItemBackgroundAttr(),
										R.drawable.gallery_item_background));
				gallery.setAdapter(adapter);

				if (holder.cGalleryPortrait != null)
					adapter.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				else
					adapter.setOrientation(Configuration.ORIENTATION_LANDSCAPE);

			} else
				adapter.changeCursor(imagesCursor);

			registerForContextMenu(gallery);

			// Selects just before the middle: 5 images give 5/2-1 = 1, and a single image gives
			// -1, which is raised to 0.
			int sel = gallery.getCount() / 2 - 1;
			if (sel < 0)
				sel = 0;
			gallery.setSelection(sel);
			gallery.setTag(page);

		}

		setMap(holder);
		updateLocation(holder);

	}

	/**
	 * Shows the location header and display only when the memo has a location. The map container
	 * follows the toggle alone. The spinner stays until the tile callback marks cMapProgress TRUE.
	 * The tile's height comes from mMapHeight.
	 */
	private void setMap(MemoViewAdapter.Holder holder) {
		int visibility = View.VISIBLE;
		if (holder.memo.location == null) {
			visibility = View.GONE;
		}
		holder.cMapLocationHeader.setVisibility(visibility);
		holder.cLocationDisplay.setVisibility(visibility);

		if (mIsMapVisible) {
			holder.cBtnToggleMap
					.setImageResource(deligate().getThemeResource(
							R.attr.collapse, R.drawable.collapse));
			holder.cMapContainer.setVisibility(View.VISIBLE);

			Boolean isLoaded = (Boolean) holder.cMapProgress
					.getTag();
			if (isLoaded == null || !isLoaded)
				holder.cMapProgress.setVisibility(View.VISIBLE);
			else
				holder.cMapProgress.setVisibility(View.GONE);

			// Copies the container's layout parameters and replaces only the height for the tile
			// image.
			ViewGroup.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					holder.cMapContainer.getLayoutParams());
			layoutParam.height = mMapHeight;
			holder.cImgMapTile.setLayoutParams(layoutParam);
			holder.cImgMapTile.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			holder.cBtnToggleMap.setImageResource(deligate()
					.getThemeResource(R.attr.expand, R.drawable.expand));
			holder.cMapContainer.setVisibility(View.GONE);
			holder.cMapProgress.setVisibility(View.GONE);
		}
		holder.cLocation.setText(Util.buildCoordinatesText(holder.memo.location,
				getString(R.string.txt_no_location), Utility.weatherScale));

	}

	/**
	 * cMapContainer's tag holds the location the current tile belongs to, and cImgMapTile's tag
	 * holds that tile bitmap. When both match the memo, the existing tile is just faded in;
	 * otherwise a new tile is requested.
	 */
	private void updateLocation(final MemoViewAdapter.Holder holder) {
		if (holder.memo.location == null) {
			holder.cMapLocationHeader.setVisibility(View.GONE);
			holder.cLocationDisplay.setVisibility(View.GONE);
		} else {

			Location location = (Location) holder.cMapContainer
					.getTag();
			if (AddressHelper.equals(location, holder.memo.location)
					&& holder.cImgMapTile.getTag() != null) {
				if (mIsMapVisible) {
					holder.cMapContainer.startAnimation(mAnimationMapIn);
					holder.cMapContainer.setVisibility(View.VISIBLE);
				}
			} else {

				GeocoderImpl.OnTileLoaded loaderCallback = new GeocoderImpl.OnTileLoaded() {

					@Override
					public void onTileLoaded(final Location location, Bitmap bitmap) {
						Util.debug("Tile for %s has been loaded", location);
						final Bitmap tile = bitmap;
						// A tile that arrives after one for the same location is already shown is
						// recycled instead of replacing it.
						if (AddressHelper.equals(location, holder.memo.location)
								&& holder.cImgMapTile.getTag() != null) {
							holder.cMapProgress.setVisibility(View.GONE);
							if (tile != null)
								tile.recycle();
							return;
						}
						// View changes are posted to the UI thread. A null bitmap shows the
						// continents placeholder and marks the map as not loaded.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (tile != null) {
									try {
										holder.cImgMapTile
												.setTag(tile);
										holder.cImgMapTile
												.setImageBitmap((Bitmap) holder.cImgMapTile
														.getTag());
										holder.cImgMapTile
												.setScaleType(ImageView.ScaleType.CENTER_CROP);
										holder.cImgMapTile
												.setAlpha(App.MAP_ALPHA);
										holder.cMapProgress
												.setTag(Boolean.TRUE);
									} catch (Exception ex) {
										Util.error("Error setting map tile", ex);
									}
								} else {
									holder.cImgMapTile
											.setImageResource(R.drawable.continents);
									holder.cImgMapTile
											.setTag(null);
									holder.cMapProgress
											.setTag(Boolean.FALSE);
								}

								if (mIsMapVisible) {
									holder.cMapContainer.startAnimation(mAnimationMapIn);
									holder.cMapContainer.setVisibility(View.VISIBLE);
								}
								holder.cMapProgress
										.setVisibility(View.GONE);
								holder.cMapContainer.setTag(location);
							}
						});
					}
				};

				// The callback is kept on the location display so onItemDrop can cancel this
				// request.
				holder.cLocationDisplay.setTag(loaderCallback);

				// When no request is made, the placeholder is shown at once instead of waiting for
				// a callback.
				if (!mTileLoader.reFetchTile(holder.memo.location, null,
						GeocoderImpl.MapType.roadmap, loaderCallback)) {
					holder.cImgMapTile.setImageResource(R.drawable.continents);
					holder.cImgMapTile.setTag(null);
					if (mIsMapVisible) {
						holder.cMapContainer.startAnimation(mAnimationMapIn);
						holder.cMapContainer.setVisibility(View.VISIBLE);
						holder.cMapProgress.setVisibility(View.GONE);
					}
				}
				Util.debug("Tile for %s has been requested", holder.memo.location);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.memo_view_menu, menu);
		return true;
	}

	/**
	 * Expects a current memo. Editing starts MemoEditor with request code 4. Deleting asks for
	 * confirmation only when the application's confirm-delete setting is on. Every item returns
	 * true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		final Memories.Memo memo = getCurrentMemo();
		final Uri uri = memo.getUri();
		Intent intent = new Intent();
		intent.setData(uri);

		switch (item.getItemId()) {
		case R.id.edit_memo: {
			intent.setAction(Intent.ACTION_EDIT);
			intent.setClass(this, MemoEditor.class);
			startActivityForResult(intent, 4);
			break;
		}
		case R.id.share_memo: {
			new IntentsSelectorTask(deligate, memo)
					.execute(new Intent[] {});
			break;
		}
		case R.id.delete_memo: {
			if (deligate().getApplication().isConfirmDelete()) {
				deligate().showConfirmationDialog(
						R.string.lbl_delete,
						R.string.txt_delete_memo_msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int witch) {
								if (witch == DialogInterface.BUTTON_POSITIVE) {
									new DeleteTask()
											.execute(new Long[] { ContentUris
													.parseId(uri) });
								}
							}
						});
			} else {
				new DeleteTask().execute(new Long[] { ContentUris.parseId(uri) });
			}
			break;
		}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, VIEW_PICTURE_ID, 0,
				getResources().getString(R.string.txt_view_image));
		menu.add(0, SHARE_PICTURE_ID, 1,
				getResources().getString(R.string.txt_share_image));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For gallery items, info.id is the row id of the image attachment.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (onContextImageSelected(item.getItemId(), info.id, info.position))
			return true;

		return super.onContextItemSelected(item);
	}

	/**
	 * Shared by the context menu and the gallery QuickAction; returns true when the action id was
	 * one of the two image actions.
	 */
	public boolean onContextImageSelected(int actionId, long imageId,
			int position) {
		boolean r = false;
		Memories.Memo memo = getCurrentMemo();
		switch (actionId) {
		case VIEW_PICTURE_ID: {
			onViewPicture(memo.id, imageId);
			r = true;
			break;
		}
		case R.string.txt_share_image: {
			try {
				MemoViewAdapter.Holder holder = getCurrentHolder();
				AdapterView<ImagesAdapter> gallery = holder.gallery();
				if (gallery != null) {
					Intent intent = new Intent();
					intent.setType("image/jpeg");
					intent.setAction(Intent.ACTION_SEND);
					// The gallery item is its cursor row, read for the file's uri column and for
					// data4 as the share subject.
					Cursor gItem = (Cursor) gallery
							.getItemAtPosition(position);
					Uri fileUri = Uri.parse(gItem.getString(gItem
							.getColumnIndex("uri")));
					String subject = gItem.getString(gItem
							.getColumnIndex("data4"));
					if (!TextUtils.isEmpty(subject)) {
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					// The image URI travels under a custom extra, which IntentsSelectorTask
					// receives with the intent.
					intent.putExtra("net.velvero.dromoris.extra.share.image.uris",
							new Uri[] { fileUri });
					new IntentsSelectorTask(deligate(), null)
							.execute(new Intent[] { intent });
				}
			} catch (Exception ex) {
				Util.error("Error preparing image for sharing", ex);
				Util.toast(this, R.string.error_share_image);
			}
			r = true;
			break;
		}
		}
		return r;
	}

	/**
	 * Opens the editor to reply with the memo's uuid URI, its flow and its creation time; request
	 * code 8 makes onActivityResult move to the new reply.
	 */
	public void onComment(View view) {
		Memories.Memo memo = getCurrentMemo();
		if (memo != null) {
			Intent intent = new Intent("net.velvero.dromoris.action.ACTION_REPLY",
					Memories.Memo.getUri(memo.uuid),
					getApplicationContext(), MemoEditor.class);
			if (memo.flow != null)
				intent.putExtra("memory.flow", memo.flow);
			intent.putExtra("memory.created", memo.created);
			startActivityForResult(intent, 8);
		}
	}

	public void onEdit(View view) {
		Memories.Memo memo = getCurrentMemo();
		if (memo != null) {
			deligate()
					.onCommand(
							R.string.lbl_edit_memo,
							memo,
							new Filter(memo.getUri().getQuery()),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
		}
	}

	/**
	 * Builds the page's command menu. Comment and edit appear only when App.FORM_FACTOR is below
	 * 7; share and delete always appear; image and location actions appear only when the memo has
	 * them. Every choice goes to the delegate.
	 */
	public void onSelectCommand(View view) {
		Resources res = getResources();
		MemoViewAdapter.Holder holder = getCurrentHolder();

		if (holder != null) {
			final Memories.Memo memo = holder.memo;
			AdapterView<ImagesAdapter> gallery = holder.gallery();
			QuickAction quickAction = new QuickAction(this, 1);

			if (App.FORM_FACTOR < 7) {
				quickAction
						.addAction(
								R.string.lbl_comment_in_thread,
								res.getString(R.string.lbl_comment_in_thread),
								res.getDrawable(R.drawable.comments_add))
						.addAction(R.string.lbl_edit_memo,
								res.getString(R.string.lbl_edit_memo),
								res.getDrawable(R.drawable.book_edit));
			}
			quickAction
					.addAction(R.string.lbl_share_memory,
							res.getString(R.string.lbl_share_memory),
							res.getDrawable(R.drawable.group))
					.addAction(R.string.lbl_delete_memo,
							res.getString(R.string.lbl_delete_memo),
							res.getDrawable(R.drawable.bin))
					.setOnActionItemClickListener(
							new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source,
										int pos, int actionId) {
									deligate().onCommand(
											actionId,
											memo,
											new Filter(memo.getUri()
													.getQuery()),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int actionId) {
													// Only commenting and deleting are acted on when the
													// delegate calls back; for other ids nothing happens
													// here.
													switch (actionId) {
													case R.string.lbl_comment_in_thread: {
														onComment(null);
														break;
													}
													case R.string.lbl_delete_memo: {
														new DeleteTask()
																.execute(new Long[] { ContentUris
																		.parseId(memo
																				.getUri()) });
														break;
													}
													}
												}

											});
								}
							});

			if (gallery != null && gallery.getCount() > 0) {
				quickAction.addAction(R.string.lbl_view_images,
						res.getString(R.string.lbl_view_images),
						res.getDrawable(R.drawable.photos));
			}

			if (memo.location != null) {
				quickAction
						.addAction(R.string.lbl_show_location,
								res.getString(R.string.lbl_show_location),
								res.getDrawable(R.drawable.map_magnify))
						.addAction(R.string.lbl_navigate,
								res.getString(R.string.lbl_navigate),
								res.getDrawable(R.drawable.navigate));
			}

			quickAction.show(view);
		}
	}

	/**
	 * Opens the attachment in GalleryActivity with the memo as data; clearing mStopPlayback keeps
	 * music playing while the gallery is open.
	 */
	private void onViewPicture(long memoId, long imageId) {
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("memoires.image-uri",
				ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, imageId));
		intent.setData(Uri.withAppendedPath(Memories.Memo.CONTENT_URI,
				Long.toString(memoId)));
        mStopPlayback = false;
		startActivityForResult(intent, 1);
		deligate().overridePendingTransition(R.anim.zoom_in_enter,
				R.anim.zoom_in_exit);
	}

	/**
	 * Unless the viewer was started with ACTION_PICK, the main Dromoris activity is brought back
	 * with CLEAR_TOP before this one finishes.
	 */
	public void onBack(View v) {
		deligate().overridePendingTransition(R.anim.zoom_out_enter,
				R.anim.zoom_out_exit);
		String intentAction = getIntent().getAction();
		if (!Intent.ACTION_PICK.equals(intentAction)) {
			Intent intent = new Intent();
			intent.setClass(this, Dromoris.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
		finish();
	}

	public void onGotoRefNext(View view) {
		onGotoRef(view, R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onGotoRefPrev(View view) {
		onGotoRef(view, R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The view's tag must be the Long memo id set in initUIbase. The target opens in a new
	 * single-memo viewer launched with ACTION_PICK, so its back button does not restart the main
	 * screen, and this viewer finishes.
	 */
	private void onGotoRef(View view, int enterAnim, int exitAnim) {
		if (view.getTag() != null) {
			long refId = (Long) view.getTag();
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, refId), this,
					MemoViewer.class);
			intent.putExtra(KEY_EXTRA_EXTENDED_VIEW, false);
			startActivity(intent);
			deligate().overridePendingTransition(enterAnim, exitAnim);
			finish();
		}
	}

	/**
	 * The flow id from the tag becomes a filter URI for the flow activity, started with request
	 * code 12.
	 */
	public void onGotoThread(View view) {
		if (view.getTag() != null) {
			Filter filter = new Filter();
			filter.flow = (Long) view.getTag();
			Intent intent = new Intent();
			intent.setClass(this, DromorisFlowActivity.class);
			Uri uri = filter.updateUri(Memories.Memo.CONTENT_URI);
			intent.setData(uri);
			deligate().overridePendingTransition(R.anim.zoom_in_enter,
					R.anim.zoom_in_exit);
			startActivityForResult(intent, 12);
		}
	}

	/**
	 * Without a location only a toast is shown. A NoClassDefFoundError from the map activity shows
	 * a missing-maps toast instead of crashing.
	 */
	public void onMapStart(View v) {
		Memories.Memo memo = getCurrentMemo();
		Location location = memo.location;
		if (location == null) {
			Context ctx = getApplicationContext();
			String msg = String
					.format(String.format(ctx.getResources().getString(
							R.string.txt_no_location)));
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, null, this,
						MemoMapActivity.class);
				if (location != null) {
					intent.putExtra("latitude", location.getLatitude());
					intent.putExtra("longitude", location.getLongitude());
				}
                mStopPlayback = false;
				startActivityForResult(intent, 7);
			} catch (NoClassDefFoundError ex) {
				Util.error("No Google Maps API", ex);
				Util.toast(this, R.string.no_google_maps);
			}
			deligate().overridePendingTransition(R.anim.zoom_in_enter,
					R.anim.zoom_in_exit);
		}
	}

	/**
	 * Opens the AMR recordings list for a stored memo; an id of 0 or below is ignored.
	 */
	public void onShowRecordings(View v) {
		Memories.Memo memo = getCurrentMemo();
		if (memo != null && memo.id > 0) {
			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("audio/amr");
			intent.putExtra(
					"net.velvero.playback.record.uri",
					memo.getUri());
			startActivityForResult(intent, 9);
		}
	}

	/**
	 * Same as onShowRecordings, but asks the playback screen to play all recordings.
	 */
	public void onRecordingsCommand(View v) {
		Memories.Memo memo = getCurrentMemo();
		if (memo != null && memo.id > 0) {
			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("audio/amr");
			intent.putExtra(
					"net.velvero.playback.record.uri",
					memo.getUri());
			intent.putExtra("net.velvero.playback.play_all", true);
			startActivityForResult(intent, 9);
		}
	}

	/**
	 * mPopup is reset by the dismiss listener installed in onWeatherDetails, not here.
	 */
	private void closeWeatherDetails(boolean destroy) {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	/**
	 * Toggles the popup: it opens only when none is open and the weather bar is visible; any other
	 * call closes it.
	 */
	public void onWeatherDetails(View view) {
		MemoViewAdapter.Holder holder = getCurrentHolder();
		if (mPopup == null && holder.cWeatherBar != null
				&& holder.cWeatherBar.getVisibility() == View.VISIBLE) {

			mPopup = deligate().getWeatherPopup(holder.memo.weather, null);
			if (mPopup != null)
				mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mPopup = null;
					}
				});

			if (mPopup != null && !mPopup.isShowing()) {
				mPopup.showAsDropDown(holder.cWeatherBar
						.findViewById(R.id.weatherDetails));
			}
		} else {
			closeWeatherDetails(true);
		}
	}

	/**
	 * Flips the map toggle, applies it to the current page and stores it with a synchronous
	 * commit. A tile is loaded if none is present. The pages at mPosition-1 and mPosition+1 are
	 * updated too, since the pager keeps neighbouring pages built.
	 */
	public void onToggleMap(View v) {
		mIsMapVisible = !mIsMapVisible;
		setMap(getCurrentHolder());

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit()
				.putBoolean(getResources().getString(R.string.key_show_map),
						mIsMapVisible).commit();

		if (mIsMapVisible) {
			MemoViewAdapter.Holder holder = getCurrentHolder();
			if (holder.cImgMapTile.getTag() == null)
				updateLocation(holder);
		}

		if (mAdapter != null) {
			View item = mAdapter.getItemAt(mPosition - 1);
			if (item != null) {
				MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) item.getTag();
				setMap(holder);
			}
			item = mAdapter.getItemAt(mPosition + 1);
			if (item != null) {
				MemoViewAdapter.Holder holder = (MemoViewAdapter.Holder) item.getTag();
				setMap(holder);
			}
		}
	}

	public void onViewTrack(View v) {
        mStopPlayback = false;
		Music.startViewTrack(this, (Track) getCurrentHolder().cTrackBar.getTag());
	}

	/**
	 * Asks the user to install the music service when it is missing. Otherwise it toggles playback
	 * of the page's track, first stopping a different track that is playing.
	 */
	public void onPlayTrack(View view) {
		if (!Music.isServiceInstalled(getApplicationContext())) {
			Music.advertise(getApplicationContext());
		} else {
			Track track = (Track) getCurrentHolder().cTrackBar.getTag();
			if (track != null) {
				if (mPlayback != null && !mPlayback.equals(track)) {
					Music.request(this, "net.velvero.music.service.stop", mPlayback);
					mPlayback = null;
				}
				if (mPlayback == null) {
					Music.request(this, "net.velvero.music.service.play", track);
					// While waiting for the service, a theme-tinted spinner replaces the button;
					// setPlaybackState, run from the broadcast receiver, hides the spinner and
					// shows the button again.
					ProgressBar bar = (ProgressBar) getCurrentView()
							.findViewById(R.id.progressBar);
					bar.setVisibility(View.VISIBLE);
					int value = Visuals.resolveAttr(this,
							R.attr.src_atop_invertor, 0);
					bar.getIndeterminateDrawable().setColorFilter(value,
							PorterDuff.Mode.SRC_ATOP);
					view.setVisibility(View.INVISIBLE);
				} else {
					Music.request(this, "net.velvero.music.service.stop", track);
					mPlayback = null;
				}
			}
		}
	}

	public void onStopTrack(View v) {
		if (mPlayback != null) {
			Music.request(this, "net.velvero.music.service.stop", mPlayback);
			mPlayback = null;
			setPlaybackState(getCurrentHolder(), false);
		}
	}

	/**
	 * Shows pause for a playing track and play otherwise. The spinner hidden is the current
	 * view's, which may differ from the holder's page.
	 */
	private void setPlaybackState(MemoViewAdapter.Holder holder, boolean state) {
		ImageButton btn = (ImageButton) holder.cTrackBar
				.findViewById(R.id.btnPlayTrack);
		int resource = state ? deligate().getThemeResource(R.attr.ico_pause,
				R.drawable.ico_av_pause_light) : deligate().getThemeResource(
				R.attr.ico_play, R.drawable.ico_av_play_light);
		btn.setImageResource(resource);

		View c = getCurrentView();
		if (c != null)
			c.findViewById(R.id.progressBar).setVisibility(View.GONE);
		btn.setVisibility(View.VISIBLE);
	}

	private boolean getPlaybackState(Track track) {
		return mPlayback != null && mPlayback.equals(track);
	}

	/**
	 * Feeds the pager's cursor adapter. The loader sorts by created DESC, the same order
	 * SearchTask uses, so its positions match the pager's.
	 */
	private class CursorLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = Memories.Memo.CONTENT_URI;
			if (!mExtendedView)
				uri = mStartingUri;
			return new CursorLoader(getApplicationContext(), uri, MEMO_PROJECTION,
					(mFilter != null) ? mFilter.extendQuery(null) : null, null,
					"created DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			// An empty result closes the viewer. Otherwise the cursor is swapped in, which fires
			// the adapter observer, the old cursor is closed, and the pager moves to the page
			// captured before the swap, using 0 for -2.
			if (cursor.getCount() == 0) {
				finish();
			} else {
				int position = mPosition;
				Cursor old = mAdapter.getAdapter().swapCursor(cursor);
				DataStoreManager.closeCursor(old);
				if (position == -2)
					position = 0;
				mViewPager.setCurrentItem(position, false);
				mProgress.setVisibility(View.GONE);
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {

			// Drops and closes the cursor so the adapter holds nothing the loader has released.
			Cursor old = mAdapter.getAdapter().swapCursor(null);
			DataStoreManager.closeCursor(old);
			mProgress.setVisibility(View.GONE);
		}

	}

	/**
	 * Deletes one memo by id in the background while the delegate shows a blocking message, then
	 * reports the count and closes the viewer when nothing is left to page through.
	 */
	private class DeleteTask extends ActivityDeligate.BlockingTask<Long, Integer, Integer> {

		private Uri mDeleteUri;
		private int mMessage;

		public DeleteTask() {
			this(R.string.deleting);
		}

		public DeleteTask(int messageResId) {
			super(MemoViewer.this);
			mMessage = messageResId;
		}

		@Override
		public void onPreExecute() {
			deligate().onTaskStarted(this, null, getString(mMessage));
		}

		@Override
		protected Integer doInBackground(Long... params) {
			mDeleteUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI,
					params[0]);
			Integer result = deligate().getDatabaseManager()
					.deleteMemory(getApplicationContext(), params[0]);
			// Encryption updates are committed right after the delete, still off the UI thread.
			EncryptionService.commitUpdates(getApplicationContext());
			return result;
		}

		@Override
		protected void onPostExecute(Integer count) {
			deligate().onTaskFinished(this);
			
			// The deleted-count toast appears only for the default message.
			if (mMessage == R.string.deleting) {
				Util.toast(getApplicationContext(), String.format(getResources().getString(R.string.txt_memos_deleted_msg, count)));			
			}

			if (!mExtendedView || mAdapter == null || mAdapter.getCount() == 0) {
				Intent intent = new Intent(Intent.ACTION_DELETE, mDeleteUri);
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

	/**
	 * Finds the pager index for a timestamp or an id passed as two parameters; the timestamp is
	 * used when it is not null. Its onPostExecute stores the index and moves the pager.
	 */
	private class SearchTask extends AsyncTask<Object, Double, Integer> {

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("resource")
		@Override
		protected Integer doInBackground(Object... params) {
			int result = 0;
			Long timeStamp = (Long) params[0];
			Long id = (Long) params[1];

			if (timeStamp != null) {
				try {
					// The count runs over all memos without mFilter; a failed count leaves 0.
					result = mDB.count(getApplicationContext(),
							Memories.Memo.CONTENT_URI, "created>=" + timeStamp, null);
				} catch (Exception ex) {
					Util.error(ex, "Error searching for timestamp %s", timeStamp);
				}

			} else if (id != null) {

				Cursor cursor = null;
				try {
					// The pager's rows in its order; -2 when the id is not among them, 0 when the
					// query fails.
					cursor = mDB.query(getApplicationContext(),
							Memories.Memo.CONTENT_URI,
							new String[] { "_id" }, mFilter.extendQuery(null), null,
							"created DESC");
					// With rows ordered as ids 9, 4, 7, looking for 4 gives position 1, and the
					// loop stops at the first match.
					result = -2;
					while (result == -2 && cursor.moveToNext())
						if (cursor.getLong(0) == id)
							result = cursor.getPosition();
				} catch (Exception ex) {
					Util.error(ex, "Error searching for ID %s", id);
				} finally {
					IO.close(cursor);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mPosition = result;
			try {
				if (mAdapter != null) {
					mViewPager.setCurrentItem(mPosition, false);
				}
			} catch (Exception ex) {
				Util.warn("Activity is closed (!?");
			}
			try {
				mProgress.setVisibility(View.GONE); // hide progress bar
			} catch (Exception ex) {
				Util.warn("Error hiding progress bar. Activity already closed (?!): %s", activeContext);
			}
		}
	}
}
