/*
 * Shows the memo list for the current filter and is the hub for creating, viewing, editing and
 * deleting memos. onCreate hands setup to ActivityDeligate, loads stored ad and feed state, and
 * calls setUp, which picks the row wrapper class and layout from the card-size preference.
 * onResume works out whether leaving should log out, builds a Filter and mQueryUri from the
 * intent, and calls initialize. initialize replaces mCursor and either binds MemoItemAdapter at
 * once or first runs a background binary search for a calendar timestamp. The three start-activity
 * overrides clear mLogoutEnabled, which tryLogout reads. onActivityResult sends captured media to
 * MemoEditor and turns calendar picks into mStartTimestamp for the next initialize.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Loader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.CommandSelector;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.preferences.Preferences;
import net.velvero.dromoris.preferences.RestoreActivity;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.FontManager;
import net.velvero.dromoris.util.LicenseDisplay;
import net.velvero.dromoris.util.ProgressDialog;
import net.velvero.dromoris.util.SystemLog;
import net.velvero.dromoris.util.Utility;
import net.velvero.ui.AnimationListenerImpl;
import net.velvero.ui.FeedBanner;
import net.velvero.ui.widget.Listable;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * Displays list of memories
 **/
public class Dromoris extends Activity implements LicenseDisplay.OnLicenseAgreed {
	/**
	 * Main activity URL
	 */
	public static final String ACTIVITY_URL = "memoires://net.velvero.dromoris/memos";

	/**
	 * Update form server flag
	 */
	private static boolean DO_RETRIEVE_UPDATES = true;
	/**
	 * Calendar object that will optimize date formatting
	 */
	private static final Calendar CALENDAR = Calendar.getInstance();
	/**
	 * Fixed update from feeds interval
	 */
	private static final long FEED_UPDATE_INTERVAL = Util.FULL_DAY_MSEC;
	/**
	 * Adds update interval
	 */
	private static final long AD_UPDATE_INTERVAL = 3L * Util.FULL_DAY_MSEC;
	/**
	 * Start displaying feeds at that time of the day
	 */
	private static final int GOOD_TIME_START = 15;
	/**
	 * Stop displaying feeds at that time of the day
	 */
	private static final int GOOD_TIME_END = 23;
	/**
	 * Preference keys read in onCreate and updated by onRemoveAd and AdvertisementTask, so the ad
	 * bar and feed timing persist between runs. The values are a flag that suppresses the bar, the
	 * time the widget ad was last shown, and the time the feed was last cached.
	 */
	private static final String KEY_AD_BAR_DISABLED = "dromoris.add.disabled";
	private static final String KEY_AD_LAST_SHOWN = "dromoris.add.last_shown";
	private static final String KEY_FEED_LAST_READ = "dromoris.feed.last_read";
	/**
	 * Result codes of AdvertisementTask.doInBackground. onPostExecute uses them to choose between
	 * fetching the feed from the network, reading the cached copy, or falling back to the widget
	 * ad text or a hidden bar.
	 */
	private static final int BANNER_OFF = -1;
	private static final int BANNER_LOAD_FEED = 0;
	private static final int BANNER_READ_CACHE = 1;
	/**
	 * Both animations are loaded in onCreate and shared between the ad bar and the quick-edit
	 * panel. Each hide path sets its own listener on animBottomDown before starting it, so the
	 * listener always belongs to the most recent caller.
	 */
	private Animation animBottomDown;
	private Animation animBottonUp;
	/**
	 * cFlowName is set only when the flow toolbar is inflated, and the rename-flow command writes
	 * the new name into it. cToolbar is inflated once, and while it is non-null initialize and
	 * onResume leave the toolbar alone.
	 */
	private TextView cFlowName;
	private View cToolbar;

	/**
	 * Created on first use by deligate(), so any lifecycle method may be the first to touch it.
	 */
	private ActivityDeligate deligate;

	/*
	 * Crash indicator status of the activity
	 */
	private AsyncTask.Status mActivityStatus;

	/**
	 * The single dialog this activity tracks. While it is non-null, onResume shows no crash-report
	 * dialog and checkVersion shows no second license dialog. onPause dismisses it and sets it
	 * back to null.
	 */
	protected AlertDialog mAlertDialog;

	/**
	 * Data cursor
	 */
	private Cursor mCursor;

	/**
	 * Date format string which is initalized based on list view
	 * 
	 * @see #setUp(SharedPreferences)
	 */
	private String mDateFormat;

	protected BroadcastReceiver mEncryptionEventHandler;

	/**
	 * Theme-resolved icon ids read by RowWrapper.expand and collapse. An expanded row shows
	 * mIcoCollapse and a collapsed row shows mIcoExpand, so the icon offers the opposite action.
	 */
	private Integer mIcoCollapse;

	private Integer mIcoExpand;

	/**
	 * List of rows
	 */
	protected Listable mList;

	/**
	 * Set in initialize and shown by RowWrapper.fill in place of a locality that AddressHelper
	 * reports as empty.
	 */
	public String mLocalityErrorMessage;

	/**
	 * Locality display format specified as string resource locality_time
	 */
	public String mLocalityTimeFormat;

	/**
	 * Enables logout then click on "back" is pressed
	 */
	private boolean mLogoutEnabled;

	/**
	 * Current constructor for row view types. Currently supported:
	 * {@link RowWrapper}, {@link RowImageWrapper} and {@link RowCompactWrapper}
	 * 
	 */
	private Constructor<?> mRowViewConstructor;

	/**
	 * Height of a text line in pixels
	 */
	public int mTextHeightInPixels;

	/**
	 * Columns loaded for each memo row
	 */
	final String[] MEMO_PROJECTION = { "_id", "header", "created",
			"modified", "emotion", "locality", "location",
			"tags", "data1", "data3", "data4", "people",
			"(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime like '%image%') as image_count",
			"(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime = 'audio/amr') as record_count",
			"note" };
	/**
	 * Query is set from outside of the activity and may be {@code null}. So it
	 * depends from the action type
	 */
	private Uri mQueryUri = null;

	/**
	 * Async task is to be canceled on {@link KeyEvent#KEYCODE_BACK}
	 */
	private AsyncTask<Object, Integer, Object> mAsyncTask = null;

	/**
	 * Task that shows feed banner
	 * 
	 * @see AdvertisementTask
	 */
	private AdvertisementTask mAdvertisementTask = null;

	/**
	 * Created and dismissed only through the synchronized showProgress and closeProgress, which
	 * keep at most one progress dialog open during the position search.
	 */
	protected ProgressDialog mProgressDialog = null;

	/**
	 * Timestamp selected in the calendar; the list is positioned to it
	 */
	private Long mStartTimestamp = null;

	/**
	 * Defines a timestamp of the calendar window
	 */
	private Long mCalendarBackTime = null;

	/**
	 * Using that font for views
	 */
	private Typeface mFont = Typeface.DEFAULT;

	/**
	 * Using that font size for views
	 */
	private int mFontSize = FontManager.DEFAULT_FONT_SIZE;

	/**
	 * Feeds are only read once per day and cached
	 */
	private long mFeedLastRead = 0;

	/**
	 * Ad bar is not shown frequent
	 */
	private long mAdLastShown = 0;

	/**
	 * Set to true by onRemoveAd and by a version upgrade in checkVersion. AdvertisementTask sets
	 * it back to false when the feed is due for a network load or the widget ad is to be shown.
	 */
	private boolean mAdBarDisabled = false;
	
	/**
	 * Layout passed to MemoItemAdapter. setUp always chooses it together with mRowViewConstructor
	 * so that the wrapper finds the views it expects.
	 */
	private int mRowLayout = R.layout.memo_row;
	
	/**
	 * Created with the activity and used to post work to the UI thread: the delayed autosync, the
	 * delayed closing of the cursor, and the hide animations of the quick-edit panel.
	 */
	private Handler mHandler = new Handler();
	

	/**
	 * Remembers the first visible position of the list
	 */
	private int mFirstVisiblePosition = -1;

	/**
	 * Remembers the position of selected item (not swiped)
	 */
	protected int mLastSelectedPosition = -1;
	
	/**
	 * But still remember positions of a date history
	 */
	private int positionHistory = -1;
	
	/**
	 * Custom toolbar layout
	 */
	private int mToolbarId = -1;
	
	/**
	 * In grid view we leave a blank space for list item view
	 */
	private int mHiddenVisibility = View.GONE;

	/**
	 * Set by onCaptureImage and written to and read from the instance state bundle. This lets the
	 * request_capture_image result still find the image after the activity has been recreated
	 * while the camera was open.
	 */
	private Uri mCapturedImageUri = null;
	
	/**
	 * Lazy accessor. Every lifecycle forward goes through it, so the delegate exists even if the
	 * first call is onDestroy or onSaveInstanceState.
	 */
	private ActivityDeligate deligate(){
		if (deligate == null){
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		// The rest of onCreate, including setContentView, runs only when the delegate reports that
		// it accepted the start.
		if (deligate().onCreate(inState)){
			
			// Each icon comes from a theme attribute, with the given drawable used when the theme
			// does not define it.
			mIcoCollapse = Visuals.resolveResourceId(this, R.attr.ico_collapse, R.drawable.ico_collapse);
			mIcoExpand = Visuals.resolveResourceId(this, R.attr.ico_expanded, R.drawable.ico_expanded);
			
			// The saved position is -1 when none was stored, and initList then leaves the list at
			// its default top position.
			if (inState != null){
				mFirstVisiblePosition = inState.getInt("first-visible-position", -1);
			}
			
			// Animation for layouts
			animBottonUp = AnimationUtils.loadAnimation(this, R.anim.bottom_input_show);
			animBottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_input_hide);
	
			setContentView(R.layout.main);
	
			// Listable hides whether the layout holds a plain list or a GridView. setUp and the
			// adapter check the column count or the GridView type to size rows.
			mList = (Listable) findViewById(android.R.id.list);
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	
			// These values are loaded into fields here so that AdvertisementTask can compare
			// timestamps without reading preferences again.
			mAdBarDisabled = prefs.getBoolean(KEY_AD_BAR_DISABLED, false);
			mAdLastShown = prefs.getLong(KEY_AD_LAST_SHOWN, 0L);
			
			mFeedLastRead = prefs.getLong(KEY_FEED_LAST_READ, 0L);
	
			setUp(prefs);
	
			// Warning if application has less then 3*dbsize storage space
			// available
			App app = deligate().getApplication();
			// The storage check and the version check run only for a logged-in user.
			if (app.isLoggedIn()) {
				try {
					String fileName = Utility.getApplicationFolder(true) + "memories.db3";
	
					long free = IO.getBytesAvailable(Utility.getApplicationFolder(true));
	
					// A free-space value of zero or less is treated as unknown, and no warning is
					// shown.
					if (free > 0) {
						File f = new File(fileName);
	
						// The warning fires when the database file needs more than a third of the
						// free space. For example, a 200 MB file with 500 MB free gives 600 > 500,
						// so the toast appears. A missing file has length 0 and never warns.
						if (f.length() * 3 > free) {
							Util.toast(this, getString(R.string.storage_low_memory), Toast.LENGTH_LONG);
						}
					}
				} catch (Exception ex) {
					Util.warn(ex, "Error calculating available memory size");
				}
	
				// Check version
				checkVersion(prefs);
			}
		}
	}

	/**
	 * Check if license for the version is agreed
	 * 
	 * @param prefs
	 */
	private void checkVersion(SharedPreferences prefs) {
		// The stored code defaults to -1, so a first install always counts as an upgrade and goes
		// through the license path.
		int vc = App.getVersionCode(this);
	
		int prefVC = prefs.getInt("application.version", -1);
	
		// On upgrade, license acceptance is reset both in preferences and in the static App and
		// CameraActivity flags, and the ad bar is disabled.
		if (vc > prefVC) {
			// reset license acceptance and disable the ad bar
			prefs.edit().putBoolean("net.velvero.dromoris.license.accepted", false)
					.putBoolean(KEY_AD_BAR_DISABLED, true).commit();
	
			App.LICENSE_ACCEPTED = false;
			CameraActivity.RESET = true;
	
			// A secured database with no stored signature means the user must sign in again.
			// RestoreActivity is started and this activity finishes, so the license dialog waits
			// until a later start.
			String signatureHash = prefs.getString(getString(R.string.key_signature), null);
	
			// Check if we need to login
			boolean isSecured = deligate().getDatabaseManager().isSecured(this);
	
			if (isSecured && TextUtils.isEmpty(signatureHash)) {
				// launch log in
				Intent login = new Intent(this, RestoreActivity.class);
	
				startActivity(login);
				finish();
			} else {
				// The null check stops a second license dialog from stacking when checkVersion
				// runs again from onActivityResult.
				if (mAlertDialog == null) {
					mAlertDialog = LicenseDisplay.build(this);
	
					if (mAlertDialog != null) {
						mAlertDialog.show();
					} else {
						// When LicenseDisplay.build returns no dialog, the license is treated as
						// agreed straight away, which goes directly to showing the version
						// history.
						onLicenseAgreed();
					}
				}
			}
		}
	}

	private void setUp(SharedPreferences prefs) {
		// setUp applies preference-driven display settings. It is called from onCreate and again
		// when the preferences screen returns without a theme or language change.
		mList.setFastScrollEnabled(prefs.getBoolean(getString(R.string.key_show_thumb), Boolean.FALSE));
		
		mFont = FontManager.defaultFont();
		// Row text is 4 units smaller than the FontManager base size. Tags use a further 4 less,
		// set in the RowCompactWrapper constructor.
		mFontSize = FontManager.fontBaseSize() - 4;
		
		// In a grid, hidden row buttons become INVISIBLE so that cards keep equal height. In a
		// list they become GONE.
		mHiddenVisibility = mList instanceof GridView ? View.INVISIBLE : View.GONE;
		
		try {
			// The preference is a string. "1" selects the compact wrapper, "3" the image wrapper,
			// and anything else, including the default "2", the full RowWrapper. A value that does
			// not parse throws and is caught below, leaving the previous constructor and layout in
			// place.
			final int cardSize = Integer.parseInt(prefs.getString(getString(R.string.key_card_size), "2"));
			switch(cardSize){
			case 1:
				// Constructors of inner classes take the outer Dromoris instance as a leading
				// parameter, which is why Dromoris.class comes first in each lookup.
				mRowViewConstructor = RowCompactWrapper.class
					.getConstructor(Dromoris.class, Context.class, View.class, int.class);
				mRowLayout = R.layout.memo_row_compact;
				mDateFormat = getString(R.string.view_date_format_compact); 
				break;
			case 3:
				mRowViewConstructor = RowImageWrapper.class
					.getConstructor(Dromoris.class, Context.class, View.class, int.class);

				mRowLayout = R.layout.memo_row;
				mDateFormat = getString(R.string.view_date_format);
				break;
			default:
				mRowViewConstructor = RowWrapper.class
					.getConstructor(Dromoris.class, Context.class, View.class, int.class);

				mRowLayout = R.layout.memo_row;
				mDateFormat = getString(R.string.view_date_format);
			}
		} catch (Exception e) {
			Util.error("View constructor has not bee found", e);
		}
		
		Util.info("View constructor %s with layout %d initialized", mRowViewConstructor, mRowLayout);
		
		// The crash indicator is stored as an AsyncTask.Status name and defaults to RUNNING when
		// nothing is stored.
		mActivityStatus = AsyncTask.Status.valueOf(prefs.getString("memoires.crash-indicator",
				AsyncTask.Status.RUNNING.toString()));
	}

	@Override
	public void onLicenseAgreed() {
		// The field is cleared first so that this agreement no longer blocks other dialogs. The
		// history dialog then clears it again when clicked.
		mAlertDialog = null;
	
		AlertDialog dialog = Utility.displayHistory(deligate(), App.getVersionCode(this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
					}
				});
	
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleanup is forwarded to the delegate after the platform has run its own onDestroy.
		deligate().onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The captured-image URI and the list position are restored here as well as in onCreate,
		// so both restart paths agree.
		deligate().onRestoreInstanceState(inState);
		
		mCapturedImageUri = (Uri) inState.getParcelable("captured-image");
		mFirstVisiblePosition = inState.getInt("first-visible-position", -1);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		deligate().onSaveInstanceState(outState);
		outState.putParcelable("captured-image", mCapturedImageUri);
		
		// The position is recomputed with the selection-adjusted getFirstVisiblePosition before it
		// is saved, so the saved value matches what onPause would store.
		mFirstVisiblePosition = getFirstVisiblePosition();
		outState.putInt("first-visible-position", mFirstVisiblePosition);
	}

	/**
	 * Sets up the list according to the intent
	 * 
	 * @see #onSaveInstanceState
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing the last selected row stops getFirstVisiblePosition from adjusting by a row the
		// user opened earlier.
		mLastSelectedPosition = -1;

		Utility.setLanguage(this);
	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		// Converts the font size from sp to pixels. For example, 12 sp at a scaled density of 2.0
		// gives 24 px. RowImageWrapper uses this to size the grid image and the text anchor.
		mTextHeightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                mFontSize,
                getResources().getDisplayMetrics());
			
		final Intent intent = getIntent();
		final String action = intent.getAction();
	
		// getCallingActivity is non-null only when this activity was started for a result. If the
		// caller belongs to this package, leaving must not log out. Otherwise logout on back is
		// enabled only for the MAIN, VIEW and INSERT_OR_EDIT entry actions.
		final ComponentName callingActivity = getCallingActivity();
		if (callingActivity != null
				&& TextUtils.equals(getCallingActivity().getPackageName(), getApplication().getPackageName())) {
			mLogoutEnabled = false;
		} else {
			mLogoutEnabled = Intent.ACTION_MAIN.equals(action) || Intent.ACTION_VIEW.equals(action)
					|| Intent.ACTION_INSERT_OR_EDIT.equals(action);
		}
		
		// An empty bundle replaces missing extras so that the lookups below need no null checks.
		Bundle extras = intent.getExtras();
		if (extras == null){
			extras = new Bundle();
		}
		
		//reset toolbar because filter may have changed
		if ( cToolbar == null && extras.containsKey("net.velvero.dromoris.timeline.header.id")){
			mToolbarId  = extras.getInt("net.velvero.dromoris.timeline.header.id");
		}
		
		// set data from previous stage
		if (deligate().onResume()){
			
			App app = deligate().getApplication();
			// A memo bundle kept from an earlier stage is consumed once: it is recycled before
			// MemoEditor opens it, so the next resume does not reopen it.
			Bundle b = app.getRestoreBundle();
			if (b != null){
				app.recycleRestoreBundle();	
				Intent i = new Intent(Intent.ACTION_EDIT, null, this, MemoEditor.class);
		
				i.putExtra("memo_bundle", b);
				startActivityForResult(i, R.id.request_create_memo);
			} else {
				// The delegate's crash status replaces the value read from preferences in setUp.
				mActivityStatus = deligate().getCrashStatus();
		
				mQueryUri = intent.getData();
		
				if (mAlertDialog == null) {
					// A stored RUNNING status with auto-report enabled shows the log collector
					// dialog. On such a resume the ad task, the backup check and autosync are all
					// skipped.
					if (mActivityStatus == AsyncTask.Status.RUNNING
							&& prefs.getBoolean(getString(R.string.key_auto_report), true)) {
						Util.warn("CRASH REPORT: MEMOIRES CRASH HAS BEEN DETECTED");
						mAlertDialog = LogCollectorTask.show(deligate(), new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mAlertDialog = null;
							}
						}, null);
					} else {
						// A new task starts on every resume that shows no dialog. onPause cancels
						// it, so there is at most one task per visible session.
						mAdvertisementTask = new AdvertisementTask();
						mAdvertisementTask.execute();
						
						//checkBackup
						Utility.checkLastBackup(this,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Only the positive button opens the import/export screen; any
									// other choice just closes the reminder.
									if(which == DialogInterface.BUTTON_POSITIVE){
										Uri uri = Uri.parse("memoires://net.velvero.dromoris/imex/*");
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(uri);
										startActivity(intent);
									}
								}
							});
	
						// launch synchronization once
						if (DO_RETRIEVE_UPDATES) {
							DO_RETRIEVE_UPDATES = false;
	
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									EncryptionService.autosync(getApplicationContext());
								}
							}, 2000);
						}
					}
				}
	
				Filter filter = deligate().getFilter();
				// The delegate's filter is copied before the URI query is merged into it, so the
				// stored filter is not changed by a per-intent query.
				if (mQueryUri != null) {
					filter = new Filter(filter);
					filter.extendFrom(mQueryUri.getQuery());
				}
	
				// Start view/edit flow
				if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
					View v = findViewById(R.id.main_edit_layout);
	
					if (v != null) {
						String subject = extras.getString(Intent.EXTRA_SUBJECT);
						String text = extras.getString(Intent.EXTRA_TEXT);
	
						v.setVisibility(View.VISIBLE);
	
						Memories.Memo m = new Memories.Memo();
						m.note = ((subject != null ? subject + "\n" : "") + (text != null ? text : ""));
						m.tags = extras.getString("tag");
						m.created = System.currentTimeMillis();
	
						// Check if contact was transfered
						if (filter.contact != null) {
							m.setContacts(new Contact [] { filter.contact });
						}
	
						// The draft memo travels in the panel's tag. saveNewMemo reads it back,
						// and the save, edit and delete handlers clear it.
						v.setTag(m);
	
						EditText memoTextEdit = (EditText) v.findViewById(R.id.memo_edit_text);
						memoTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
						memoTextEdit.setTypeface(mFont);
	
						memoTextEdit.setText(m.note);
						memoTextEdit.setSelection(m.note.length());
					}
				}
	
				// The query URI is rebuilt from the merged filter on the memo content URI. Every
				// later query, menu and child activity uses this value.
				mQueryUri = filter.updateUri(Memories.Memo.CONTENT_URI);
	
				initialize(prefs, filter);
			}
		} else {
			// When the delegate declines the resume, an empty adapter keeps the list blank instead
			// of showing stale rows.
			mList.setAdapter(new ArrayAdapter<String>(this, R.layout.memo_row, new String[0]));
	
			// Check if auto report in enabled
			if (mActivityStatus == AsyncTask.Status.RUNNING
					&& prefs.getBoolean(getString(R.string.key_auto_report), true)) {
				// PENDING makes onPause write RUNNING to the crash-indicator preference and keep
				// the field at RUNNING.
				mActivityStatus = AsyncTask.Status.PENDING;
			}
		}
	}

	/**
	 * 
	 * @param prefs
	 * @param filter
	 */
	private void initialize(final SharedPreferences prefs, final Filter filter) {
		// These strings are read once per initialize and used by RowWrapper.fill for every row.
		mLocalityErrorMessage = getString(R.string.txt_no_address);
		mLocalityTimeFormat = getString(R.string.locality_time);
	
		DataStoreManager db = deligate().getDatabaseManager();
	
		View warningBar = findViewById(R.id.warning_bar);
		String title = deligate().updateWarning(warningBar, filter);
		Intent intent = getIntent();
		// A caller can hide the filter controls. The filter button becomes GONE, while the cancel
		// button becomes INVISIBLE and keeps its space.
		if (intent.hasExtra("net.velvero.dromoris.timeline.warning.filter.controls.visibility")){
			boolean visibility = intent.getExtras()
					.getBoolean("net.velvero.dromoris.timeline.warning.filter.controls.visibility", true);
			//disable filter cancel button if we are not interested in changing filter
			View v =  warningBar.findViewById(R.id.btn_filter);
			if (v != null){
				v.setVisibility(visibility ? View.VISIBLE : View.GONE);	
			}
			v =  warningBar.findViewById(R.id.btn_cancel);
			if (v != null){
				v.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		// The toolbar is inflated once, in this order of preference: a layout id from the caller,
		// the flow toolbar titled with the flow name, then the main toolbar. The flow toolbar
		// label carries the flow id in its tag.
		if (cToolbar == null){
			//we should not reference main frame layout ever
			//More to that it will never work when activity is recreated on 
			//orientation change in timeline mode
			ViewGroup main = (ViewGroup)findViewById(R.id.toolbar_placeholder);
			LayoutInflater inflater = LayoutInflater.from(this);
			
			if (mToolbarId != -1){
				cToolbar = inflater.inflate(mToolbarId, main);
			} else if (filter != null && filter.flow != null) {
				cToolbar = inflater.inflate(R.layout.flow_toolbar, main);
				cToolbar.setTag(title);
				
				cFlowName = (TextView) cToolbar.findViewById(R.id.headerText);
				if (cFlowName != null && title != null){
					cFlowName.setText(title);
					cFlowName.setTag(filter.flow);
				}
			} else {
				cToolbar = inflater.inflate(R.layout.main_toolbar, main);
			}
		}
		

		// In flow views the toolbar already names the flow, so the filter warning bar is hidden.
		if (filter != null && filter.isFlow()) {
			warningBar.setVisibility(View.GONE);
		}
	
		// The old cursor is unmanaged before it is closed, so the activity does not later try to
		// requery or close it.
		if (mCursor != null && !mCursor.isClosed()) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}

		mCursor = null;
		try {
			// If the query fails, the stored filter is dropped so the next start runs unfiltered,
			// and the error is rethrown.
			mCursor = db.query(this, mQueryUri, MEMO_PROJECTION);
		} catch (Throwable t) {
			Filter.dropFilter(prefs);
	
			throw new RuntimeException(t);
		}
	
		// The managed cursor follows the activity lifecycle until the next initialize or the imex
		// command releases it.
		startManagingCursor(mCursor);
	
		final int rowLayout = mRowLayout;
		/**
		 * If we are coming from calendar perform async task of resolving position; 
		 */
		if (mStartTimestamp != null) {
			// request to get position for that timestamp
			//we will block UI with progress dialog
			//cursor hast to be set otherwise
			//nothing is displayed
			mList.setAdapter(new ArrayAdapter<String>(this, rowLayout, new String[0]));

			// With a calendar timestamp pending, an empty adapter is shown while the search runs,
			// and the cursor is bound only when the task ends. Clearing mStartTimestamp keeps the
			// next resume from searching again. The non-null mAsyncTask lets the back key cancel
			// the search.
			mAsyncTask = getPositionSearchTask(rowLayout, filter).execute(mStartTimestamp);
			mStartTimestamp = null;

		} else {
			initList(rowLayout, filter);
		}

	}
	
	private void initList(final int rowLayout, final Filter f) {
		// The adapter also serves as click and long-click listener, so every row click goes
		// through MemoItemAdapter.
		MemoItemAdapter adapter = new MemoItemAdapter(this, mCursor, rowLayout, f);
		
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(adapter);
		mList.setOnItemLongClickListener(adapter);
		
		registerForContextMenu(mList.getView());
		
		final Listable list = mList;
		// A remembered position of -1 leaves the list where the adapter puts it.
		if (mFirstVisiblePosition >= 0){
			list.setSelection(mFirstVisiblePosition);
		}
		
		// A defined filter that matches no rows gets a toast, so an empty list is not mistaken for
		// a failed load.
		if (f != null && f.isDefined() && mCursor.getCount() == 0) {
			Util.toast(this, R.string.err_no_memo_found, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Both progress methods are synchronized on the activity, so repeated calls never open two
	 * dialogs.
	 */
	private synchronized void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this);
		}
	}

	private synchronized void closeProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private int getFirstVisiblePosition() {
		final Listable list = mList;
		// Returns the first visible row, moved when the last opened row lies at or past the last
		// visible one. For example, with first 10, last 15 and selected 18, the result is 10 − (18
		// − 15 − 1) = 8. With selected 15 it is 10 − (−1) = 11.
		int result = list.getFirstVisiblePosition();
		final int lastVisiblePosition = list.getLastVisiblePosition();
		
		// A last visible position of 0 or less, as in an empty or unlaid list, leaves the first
		// visible position unchanged.
		if (lastVisiblePosition > 0 && mLastSelectedPosition >= lastVisiblePosition){
			result -= mLastSelectedPosition - lastVisiblePosition - 1;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved before the dialog, the ad task and the delegate are torn down.
		mFirstVisiblePosition = getFirstVisiblePosition();
		
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	
		if (mAdvertisementTask != null) {
			// A pending ad task is cancelled, so its callbacks cannot touch the ad bar views after
			// the pause.
			mAdvertisementTask.cancel(true);
			mAdvertisementTask = null;
		}
		
		deligate().onPause();
	
		if (mActivityStatus == AsyncTask.Status.PENDING) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the RUNNING marker is stored before the activity
			// goes to the background.
			prefs.edit().putString("memoires.crash-indicator", AsyncTask.Status.RUNNING.toString()).commit();
			mActivityStatus = AsyncTask.Status.RUNNING;
		}
	}
	
	
	public void onBack(View v){
		// tryLogout must run before startActivity, because the startActivity override clears
		// mLogoutEnabled. The activity then reopens itself with CLEAR_TOP and VIEW and finishes
		// this instance.
		tryLogout();
		Intent intent = new Intent();
		intent.setClass(this, Dromoris.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        
        startActivity(intent);
        finish();
	}

	private void tryLogout() {
		App app = deligate().getApplication();
		
		// The contact cache is cleared on every call. Logging out additionally needs both the app
		// setting and mLogoutEnabled.
		Contacts.clearCache();
		
		if (app.logOutOnExit() && mLogoutEnabled) {
			app.logout();
		}
	
		if (mLogoutEnabled) {
			DO_RETRIEVE_UPDATES = true;
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	
		// The back key first cancels a running position search; the task's onCancelled still binds
		// the list. If there is no search but a calendar date is remembered, the calendar reopens
		// and the key is consumed without reaching super. Otherwise the user may be logged out,
		// and the key then goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAsyncTask != null) {
				mAsyncTask.cancel(true);
			} else if (mCalendarBackTime != null) {
				onChooseCalendarView(mCalendarBackTime);
				mCalendarBackTime = null;
				return result;
			} else {
				tryLogout();
			}
		}
	
		result = super.onKeyDown(keyCode, event);
	
		return result;
	}

	@Override
	public void startActivity(Intent intent) {
		// leaving to another activity should not log out
		mLogoutEnabled = false;
	
		try {
			super.startActivity(intent);
		} catch (Exception e) {
			Util.error(e, "Error calling activity %s", intent);
			// If the direct start throws, the same intent is offered again through a chooser.
			super.startActivity(Intent.createChooser(intent, getString(R.string.choose)));
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// leaving to another activity should not log out
		mLogoutEnabled = false;
	
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			// On failure mLogoutEnabled is set to true whatever it was before, and the log
			// collector dialog is offered.
			mLogoutEnabled = true;
	
			Util.error(ex, "Error starting intent %s", intent);
	
			LogCollectorTask.show(deligate(), null, null);
		}
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		// leaving to another activity should not log out
		mLogoutEnabled = false;
	
		return super.startActivityIfNeeded(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The delegate handles the request codes it knows and returns true for them. Request code
		// 10 with RESULT_OK then runs the version check again. Every other code is handled by the
		// switch below.
		if (deligate().onActivityResult(requestCode, resultCode, data)){
			if (requestCode == 10 && resultCode == Activity.RESULT_OK){
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				checkVersion(prefs);
			}
		} else {
			switch (requestCode) {
			case 6: {
				// Request code 6 passes the returned URI on to this activity's caller as an
				// ACTION_DELETE result and finishes.
				Intent result = new Intent(Intent.ACTION_DELETE, data.getData());
				setResult(Activity.RESULT_OK, result);
				finish();
				break;
			}
			case 8:
				if (resultCode == Activity.RESULT_CANCELED) {
					// A cancelled request 8, the reply started from a row's command selector,
					// scrolls the list back to the top on the next bind.
					mFirstVisiblePosition = 0;
				}
				break;
			case R.id.request_capture_image:
				if (resultCode == Activity.RESULT_OK) {
					App app = deligate().getApplication();
					// Restore login because restoring crypt context is still
					// missing on some platforms
					if (!app.isLoggedIn() && App.TEMP_ACCESS_KEY != null) {
						app.login(App.TEMP_ACCESS_KEY);
						App.TEMP_ACCESS_KEY = null;
					}
	
					Uri uri = null;
					
					// The in-app camera returns the image URI in the result. The system camera
					// wrote to mCapturedImageUri, which is turned into a file, and the user is
					// told to check the gallery.
					if(!App.useSystemCamera()){
						uri = data.getData();
					} else {
						Toast
						.makeText(
								this,
								String.format(String.format(getResources().getString(
										R.string.check_gallery))),
								Toast.LENGTH_LONG).show();
						
						File file = null;
						try {
							file = CameraActivity.convertImageUriToFile(mCapturedImageUri, this);
						} catch (IOException e) {
							Toast
							.makeText(
									this,
									String.format(String.format(getResources().getString(
											R.string.error_camera_access))),
									Toast.LENGTH_SHORT).show();
							
							break;
						}
						
						uri = Uri.fromFile(file);
					}
					
					// If the user is still logged out, the captured file is deleted and no memo is
					// created.
					if(!app.isLoggedIn()){
						Util.toast( this, R.string.logoff);
						IO.deleteResource(uri);
						
						break;
					}

	
					// The editor receives the image as an ACTION_SEND stream, together with the
					// gallery URI, whether to keep the original, and the current query URI.
					Intent intent = new Intent(Intent.ACTION_SEND, Memories.Memo.CONTENT_URI, this, MemoEditor.class);
	
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra("gallery-uri", mCapturedImageUri);
					intent.putExtra("keep-source", ((App) getApplication()).keepPhotoInGallery());
					intent.putExtra("query-uri", mQueryUri);
	
					startActivityForResult(intent, R.id.request_create_memo);
				}
				break;
			case R.id.request_capture_audio:
				if (resultCode == Activity.RESULT_OK) {
					// The recorder's title and recording length are forwarded with the audio
					// stream, and the note text is the audio-memo label.
					Uri uri = data.getData();
	
					Intent intent = new Intent(Intent.ACTION_SEND, Memories.Memo.CONTENT_URI, this, MemoEditor.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setType("audio/amr");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TITLE, data.getExtras().getString(Intent.EXTRA_TITLE));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.audio_memo));
					intent.putExtra("net.velvero.recorder.recording.length",
							data.getExtras().getLong("net.velvero.recorder.recording.length"));
					intent.putExtra("query-uri", mQueryUri);
	
					startActivityForResult(intent, R.id.request_create_memo);
				}
				break;
			case R.id.request_create_memo:
				// A memo saved in MemoEditor, meaning any result other than cancel, scrolls the
				// list to the top.
				if (resultCode != Activity.RESULT_CANCELED) {
					// Created a memo in MemoEditor
					// lets scroll to top of the list
					mFirstVisiblePosition = 0;
				}
				break;
			case R.id.calendar_layout: {
				// RESULT_OK with select-by-time stores the day in mStartTimestamp for the search
				// in the next initialize, and in mCalendarBackTime so that back reopens the
				// calendar. Any other result restores the position remembered in positionHistory
				// when onChooseCalendarView opened the calendar.
				Bundle extras = data.getExtras();
	
				mCalendarBackTime = null;
				mStartTimestamp = null;
	
				if (extras != null && extras.containsKey("select-by-time")) {
					if (resultCode == Activity.RESULT_OK) {
						mStartTimestamp = (Long) extras.get("select-by-time");
						// on back navigat back to calendar
						mCalendarBackTime = mStartTimestamp;
					} else if (positionHistory >= 0){
						mFirstVisiblePosition = positionHistory;
						Util.debug("POSITION history: %s", positionHistory);
					}
				}
				break;
			}
			case R.id.imex:
			case R.id.preferences: {
				try {
					// A theme or language change restarts the activity: it finishes and then
					// starts a copy of its own intent. Without a change, setUp applies the new
					// preferences.
					if (deligate().getThemeId() != deligate().getApplication().getThemeId()) {
						finish();
	
						final Intent intent = new Intent(getIntent());
						startActivity(intent);
						break;
					} else if (!deligate().getCurrentLocale().getLanguage()
							.equals(Locale.getDefault().getLanguage())) {
						finish();
	
						final Intent intent = new Intent(getIntent());
						startActivity(intent);
						break;
					}
				} catch (Exception ex) {
					Util.error("Error restarting activity on theme/locale change", ex);
				}
	
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				setUp(prefs);
				break;
			}
			}
	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	
		// Flow views get the thread menu, or the empty-thread menu when the list has no rows. All
		// other views get the main menu.
		if (mQueryUri != null) {
			Filter f = new Filter(mQueryUri.getQuery());
	
			if (f.flow != null) {
				if (mList.getCount() == 0) {
					inflater.inflate(R.menu.empty_thread_menu, menu);
	
					return true;
				}
				inflater.inflate(R.menu.thread_menu, menu);
	
				return true;
			}
		}
	
		inflater.inflate(R.menu.main_menu, menu);
	
		return true;
	}

	/**
	 * Fires when search button is clicked
	 * 
	 * @param view
	 */
	public void onSearch(View view) {
		onSearchRequested();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return executeOptionsItemSelected(item.getItemId());
	}
	
	/**
	 * Executes the command of a menu or quick action item.
	 * 
	 * @param id
	 *            Identifier of the selected command.
	 */
	public boolean executeOptionsItemSelected(final int id) {
		// Menu items and quick-action items share these ids, so both paths run the same code. The
		// method returns true for any id, including unknown ones.
		switch (id) {
		case R.id.manage_tags:
			// Launch Used Tags activity.
			Intent intent = new Intent(Intent.ACTION_VIEW, null, this, TagsActivity.class);
	
			startActivityForResult(intent, R.id.request_tag_activity);
	
			break;
		case R.id.manage_filter:
			intent = new Intent(this, FilterActivity.class);
			startActivityForResult(intent, 11);
	
			break;
		case R.id.imex:
			// The intent's query is merged into a copy of the filter, so import/export works on
			// the same memo set the list shows.
			String query = ActivityDeligate.getQueryString(getIntent());
			Filter filter = deligate().getFilter();
			Uri uri;
			if (query != null) {
				uri = Uri.parse("memoires://net.velvero.dromoris/imex/*?" + query);
				filter = new Filter(filter);
				filter.extendFrom(query);
			} else {
				uri = Uri.parse("memoires://net.velvero.dromoris/imex/*");
			}
			uri = filter.updateUri(uri);
			
			Intent imexIntent = new Intent(Intent.ACTION_VIEW);
			imexIntent.setData(uri);
			startActivityForResult(imexIntent, R.id.imex);
	
			// The cursor is released from management and mCursor is cleared, so the next
			// initialize does not close it again. The actual close is posted 500 ms later.
			stopManagingCursor(mCursor);
			final Cursor c = mCursor;
			mCursor = null;
	
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (c != null) {
						DataStoreManager.closeCursor(c);
					}
				}
			}, 500);
	
			break;
		case R.id.rename_flow:
			deligate().showInputDialog(getString(R.string.flow_of_thoughts),
					getString(R.string.give_a_flow_name),
					new ActivityDeligate.onInputListener() {
						@Override
						public void onInput(DialogInterface dialog, Map<Integer, Object> result) {
							// An empty name is ignored. A flow is identified by its created value:
							// when no flow row matches, a new one is inserted with that created
							// value and the entered name.
							final String name = (String) result.get(R.id.input);
	
							if (!TextUtils.isEmpty(name)) {
								final Filter f = new Filter(mQueryUri.getQuery());
	
								if (f.flow != null) {
									ContentValues v = new ContentValues();
									v.put("name", name);
	
									try {
										DataStoreManager db = deligate().getDatabaseManager();
										if (db.update(Dromoris.this, Memories.Flow.CONTENT_URI, v,
												"created=" + f.flow, null) == 0) {
											v.put("created", f.flow);
											db.insert(Dromoris.this, Memories.Flow.CONTENT_URI, v);
										}
	
										// Changes are committed to the encryption service, and
										// only then is the toolbar title updated.
										EncryptionService.commitUpdates(getApplicationContext());
	
										cFlowName.setText(name);
									} catch (Exception ex) {
										Util.error("Error updating flow name", ex);
									}
								} else {
									Util.error("Somehow flow of thoughts is undefined (?!)", null);
								}
							}
						}
	
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
	
			break;
		case R.id.delete_thread:
			if (mQueryUri != null) {
				deligate().showConfirmationDialog(R.string.delete_thread, R.string.delete_thread_msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int witch) {
								if (witch == DialogInterface.BUTTON_POSITIVE) {
									// After confirmation the flow is deleted if the query names
									// one. The activity finishes in either case.
									final Filter f = new Filter(mQueryUri.getQuery());
	
									if (f.flow != null) {
										deligate().getDatabaseManager().deleteFlow(Dromoris.this, f.flow);
										EncryptionService.commitUpdates(getApplicationContext());
									}
	
									finish();
								}
							}
						});
			}
			break;
		case R.id.search:
			onSearchRequested();
			break;
		case R.id.preferences:
			intent = new Intent(this, Preferences.class);
			startActivityForResult(intent, R.id.preferences);
	
			break;
		case R.id.feedback:
			onFeedback();
	
			break;
		case R.id.delete_thread_thoughts:
			if (mQueryUri != null) {
				final Filter f = new Filter(mQueryUri.getQuery());
	
				if (f.flow != null) {
					deligate().showConfirmationDialog(R.string.delete_thread_thoughts,
							R.string.delete_thread_memo_msg,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int witch) {
									if (witch == DialogInterface.BUTTON_POSITIVE) {
										// Deleting the thread's memos runs in the background, and
										// the task finishes the activity when it is done.
										new DeleteThreadToughts().execute(f.flow);
									}
								}
	
							});
				}
			}
			break;
		}
		return true;
	}
	
	public void onLogoClick(View v){
		// Tapping the logo jumps to the first row, but only when there are rows.
		if (mList.getCount() > 0){
			mList.setSelection(0);
		}
	}

	/**
	 * Shows feedback options
	 * 
	 */
	private void onFeedback() {
		CommandSelector selector = new CommandSelector(getString(R.string.feedback),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// The selector reports the string resource id passed to addCommand, so the
						// switch compares against those ids. The intent starts as ACTION_SEND, and
						// each case changes the action and data it needs.
						final Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
	
						switch (index) {
						case R.string.donate:
							// The four link commands each open a URL from string resources with
							// ACTION_VIEW and NO_HISTORY.
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse( getString(R.string.paypal_link) ));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							
							startActivity(intent);
							break;
						case R.string.follow_it:
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse( getString(R.string.twitter_link) ));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							
							startActivity(intent);
							break;
						case R.string.google_plus:
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse( getString(R.string.google_plus_link) ));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							
							startActivity(intent);
							break;
						case R.string.rate_it:
							
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse( getString(R.string.memoires_link) ));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							
							startActivity(intent);
							break;
						case R.string.send_recommend:
							intent.setType("text/plain");
							intent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.recommendation_subject));
							intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.recommendation_body));
							startActivity( Intent.createChooser( intent, getString(R.string.feedback)));
							break;
						case R.string.send_feedback:
							intent.setAction(Intent.ACTION_SENDTO);
							intent.setData( Uri.parse("mailto:" + getString(R.string.report_email)));
							intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
							intent.putExtra(Intent.EXTRA_TEXT,
								"\n\n" + SystemLog.getDeviceInformationShort(getApplicationContext()));
	
							Util.toast( getApplicationContext(), R.string.feedback_text, Toast.LENGTH_LONG);
							startActivity(intent);
							
							break;
						case R.string.send_report:
							Util.warn("CRASH REPORT: USER INITIATED CRASH REPORT");
							// We will prompt and collect log as well
							mAlertDialog = deligate().showConfirmationDialog(R.string.send_report,
									R.string.collect_log, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// If the user agrees to collect the log, the log
											// collector runs. Otherwise the shared intent becomes
											// a plain SENDTO email with the application-error
											// subject.
											if (which == DialogInterface.BUTTON_POSITIVE) {
												new LogCollectorTask(deligate()).execute();
											} else {
												intent.setAction(Intent.ACTION_SENDTO);
												intent.setData(Uri.parse("mailto:"
														+ getString(R.string.report_email)));
												intent.putExtra(Intent.EXTRA_SUBJECT,
														getString(R.string.application_error));
												startActivity(intent);
											}
										}
									}, R.string.yes, R.string.no);
							break;
						}
					}
				});
	
		selector.addCommand(R.string.send_feedback, getString(R.string.send_feedback),
				R.drawable.email_edit);
		selector.addCommand(R.string.send_report, getString(R.string.send_report),
				R.drawable.email_error);
		selector.addCommand(R.string.send_recommend, getString(R.string.send_recommend),
				R.drawable.email_go);
		selector.addCommand(R.string.rate_it, getString(R.string.rate_it),
				R.drawable.star);
		selector.addCommand(R.string.follow_it, getString(R.string.follow_it),
				R.drawable.twitter_bird_blue);
		selector.addCommand(R.string.google_plus, getString(R.string.google_plus),
				R.drawable.googleplus32);
		selector.addCommand(R.string.donate, getString(R.string.donate),
				R.drawable.paypal);
	
		selector.show(Dromoris.this);
	}

	/**
	 * On new memo select option from activity menu
	 * 
	 * @param view
	 *            is not used, just kept for now
	 */
	public void onCreateNewMemo(View view) {
		// The editor opens in SINGLE_TOP mode with the memo item type and the current query URI,
		// so the new memo can take the active filter into account.
		Intent intent = new Intent(this, MemoEditor.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setType("vnd.android.cursor.item/vnd.velvero.dromoris.memo");
		intent.setData(Memories.Memo.CONTENT_URI);
		intent.putExtra("query-uri", mQueryUri);
	
		startActivityForResult(intent, R.id.request_create_memo);
	}
	
	public void onCaptureImage(View v) {
		// The URI is cleared first, so a failed camera start leaves no stale target for
		// onActivityResult.
		mCapturedImageUri = null;

		try {
			Crypto c = App.getCrypto();
			if (c != null){
				// The current password is kept in a static field, so onActivityResult can log the
				// user back in if the login was lost while the camera was open.
				App.TEMP_ACCESS_KEY = c.getPassword();
			}
			mCapturedImageUri = CameraActivity.openCamera(this, R.id.request_capture_image);
		} catch (IOException ex) {
			Toast
					.makeText(
							this,
							String.format(String.format(getResources().getString(
									R.string.error_camera_access))),
							Toast.LENGTH_SHORT).show();
			
			mCapturedImageUri = null;
		}
	}

	public void onCaptureAudio(View v) {
		RecorderActivity.openRecorder(this, R.id.request_capture_audio);
	}
	
	public void onClearFilter(View v) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The filter parameters are removed from the URI and the stored filter is dropped.
		// Whatever query remains is merged back in, and the intent is updated so that a later
		// resume uses the cleared URI before the list is rebuilt.
		mQueryUri = Filter.clearFilterFrom(mQueryUri);
	
		// Invalidate timeline title
		Filter filter = Filter.dropFilter(prefs);
	
		if (mQueryUri != null) {
			filter.extendFrom(mQueryUri.getQuery());
		}
	
		final Intent intent = getIntent();
		intent.setData(mQueryUri);
		setIntent(intent);
	
		initialize(prefs, filter);
	}

	public void onSaveNewMemo(View view) {
		final View v = findViewById(R.id.main_edit_layout);
	
		try {
			// saveNewMemo runs first. If it throws, the panel stays open and a toast is shown.
			saveNewMemo(v);
		
			if (v.getVisibility() != View.GONE) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Visibility is checked again inside the posted runnable, because the
						// panel may have been hidden between posting and running.
						if (v.getVisibility() != View.GONE) {
							animBottomDown.setAnimationListener(new AnimationListenerImpl(){
								@Override public void onAnimationEnd(Animation animation) {
									v.setVisibility(View.GONE);
							}});
							v.startAnimation(animBottomDown);
						}
					}
				});
			}
	
			final Intent intent = getIntent();
			// The intent's action is switched to VIEW, so the next onResume does not reopen the
			// quick-edit panel for ACTION_INSERT_OR_EDIT.
			intent.setAction(Intent.ACTION_VIEW);
			setIntent(intent);
		} catch (Exception ex) {
			Toast.makeText(
							this,
							String.format(String.format(
									getString(R.string.error_handling_content),
									getString(R.string.lbl_memory))),
							Toast.LENGTH_SHORT)
					.show();
	
			Util.error(ex, "Error saving memo %s", ex);
		} finally {
			// The draft is removed from the panel whether the save succeeded or not.
			v.setTag(null);
		}
	}

	public void onEditNewMemo(View view) {
		Intent intent = new Intent();
	
		final View v = findViewById(R.id.main_edit_layout);
	
		try {
			// The draft is inserted first, then opened in MemoEditor for editing. The panel is
			// hidden without animation.
			Uri uri = saveNewMemo(v);
		
			intent.setData(uri);
			intent.setAction(Intent.ACTION_EDIT);
			intent.setClass(this, MemoEditor.class);
		
			if (intent != null) {
				startActivityForResult(intent, R.string.lbl_edit_memo);
			}
		
			v.setVisibility(View.GONE);
	
			intent = getIntent();
			intent.setAction(Intent.ACTION_VIEW);
			setIntent(intent);
		} catch (Exception ex) {
			Toast.makeText(
							this,
							String.format(String.format(
									getString(R.string.error_handling_content),
									getString(R.string.lbl_memory))),
							Toast.LENGTH_SHORT)
					.show();
	
			Util.error(ex, "Error executing intent %s", intent);
		} finally {
			v.setTag(null);
		}
	}

	public void onDeleteNewMemo(View view) {
		final View v = findViewById(R.id.main_edit_layout);
	
		// The draft is discarded without saving; only the panel animation and the intent action
		// change.
		if (v.getVisibility() != View.GONE) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (v.getVisibility() != View.GONE) {
						animBottomDown.setAnimationListener(new AnimationListenerImpl(){
							@Override
							public void onAnimationEnd(Animation animation) {
								v.setVisibility(View.GONE);
							}
						});
						
						v.startAnimation(animBottomDown);
					}
				}
			});
		}
	
		final Intent intent = getIntent();
		intent.setAction(Intent.ACTION_VIEW);
		setIntent(intent);
	
		v.setTag(null);
	}
	
	
	private Uri saveNewMemo(View v) {
		// The note comes from the edit field, while tags and contacts come from the memo stored in
		// the panel tag. The content URI of the inserted row is returned.
		final Memories.Memo m = (Memories.Memo) v.getTag();
	
		Util.debug("Inserting memo: %s", m);
	
		ContentValues values = new ContentValues();
		EditText edit = (EditText) v.findViewById(R.id.memo_edit_text);
		values.put("note", edit.getText().toString());
		values.put("tags", m.tags);
		values.put("people", m.getContactsAsJSON().toString());
	
		DataStoreManager db = deligate().getDatabaseManager();
		return db.insert(getApplicationContext(), Memories.Memo.CONTENT_URI, values);
	}

	public void onChooseView(final View v) {
		final Resources res = getResources();
		// The action ids are string resource ids, and the listener's switch compares against the
		// same ids.
		final QuickAction quickAction = new QuickAction(this, 1);
	
		quickAction
				.addActionItem(
						new ActionItem(R.string.calendar, getString(R.string.calendar),
								res.getDrawable(R.drawable.calendar)))
				.addActionItem(
						new ActionItem(R.string.album, getString(R.string.album),
								res.getDrawable(R.drawable.pictures)))
				.addActionItem(
						new ActionItem(R.string.map, getString(R.string.map),
								res.getDrawable(R.drawable.map_magnify)))
				.addActionItem(
						new ActionItem(R.string.lbl_manage_fows, getString(R.string.lbl_manage_fows),
								res.getDrawable(R.drawable.comments)))
				.addActionItem(
						new ActionItem(R.string.lbl_search, getString(R.string.lbl_search),
								res.getDrawable(R.drawable.magnifier)))
	
				.setOnActionItemClickListener(
						new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos, int actionId) {
								switch (actionId) {
								case R.string.map:
									onChooseMapView(v);
									break;
								case R.string.album:
									onChooseAlbumView(v);
									break;
								case R.string.calendar:
									onChooseCalendarView(v);
									break;
								case R.string.lbl_manage_fows:
									onChooseFlowView(v);
									break;
								case R.string.lbl_search:
									onSearch(v);
									break;
								}
							}
						});
	
		quickAction.show(v);
	}

	public void onOptionsMenu(final View v) {
		final Resources res = getResources();
		final QuickAction quickAction = new QuickAction(this, 1);
	
		quickAction
				.addActionItem(
						new ActionItem(R.id.manage_tags, getString(R.string.lbl_manage_tags), res
								.getDrawable(R.drawable.tag_orange)))
				.addActionItem(
						new ActionItem(R.id.manage_filter, getString(R.string.lbl_manage_filter),
								res.getDrawable(R.drawable.filter)))
	
				.addActionItem(
						new ActionItem(R.id.imex, getString(R.string.imex),
								res.getDrawable(R.drawable.arrow_refresh)))
	
				.setOnActionItemClickListener(
						new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos, int actionId) {
								executeOptionsItemSelected(actionId);
							}
						});
	
		// A fresh filter is filled from the current query, so flow-specific commands appear only
		// when the URI names a flow.
		Filter f = new Filter();
		
		if (mQueryUri != null){
			f.extendFrom(mQueryUri.getQuery());
		}
		
		if (f.flow != null) {
			quickAction
					.addActionItem(
							new ActionItem(R.id.rename_flow, getString(R.string.rename_flow),
									res.getDrawable(R.drawable.comment_edit)))
					.addActionItem(
							new ActionItem(R.id.delete_thread, getString(R.string.delete_empty_thread),
									res.getDrawable(R.drawable.comments_delete)));
	
			// The command to delete the thread's memos is added only when the list currently has
			// no rows.
			if (mList.getCount() == 0) {
				quickAction
						.addActionItem(
								new ActionItem(R.id.delete_thread_thoughts,
										getString(R.string.delete_thread_thoughts), res
												.getDrawable(R.drawable.bin)));
			}
		} else {
			quickAction
					.addActionItem(
							new ActionItem(R.id.preferences, getString(R.string.lbl_preferences),
									res.getDrawable(R.drawable.cog)))
					.addActionItem(
							new ActionItem(R.id.feedback, getString(R.string.feedback),
									res.getDrawable(R.drawable.email_go)))
					.addActionItem(
							new ActionItem(R.id.search, getString(R.string.lbl_search),
									res.getDrawable(R.drawable.magnifier)));
		}
	
		quickAction.show(v);
	}

	public void onChooseMapView(View v) {
		Intent map;
		// Building the intent can fail when the map classes are not available. The user then gets
		// a toast and no map opens.
		try {
			map = new Intent(this, MemoMapActivity.class);
		} catch (NoClassDefFoundError ex) {
			Util.error("No Google Maps API", ex);
	
			Util.toast(this, R.string.no_google_maps);
			return;
		}
	
		map.setAction("net.velvero.dromoris.Intent.ACTION_SUMMARY");
	
		// Try find location in the timeline
		try {
			// The map is centred on the first visible memo when its data3 and data4 columns hold
			// coordinates. Without coordinates the map.area extra is null. Any adapter error only
			// logs a warning.
			final ListAdapter adapter = mList.getAdapter();
	
			if (adapter.getCount() > 0) {
				int pos = mList.getFirstVisiblePosition();
	
				Cursor cursor = (Cursor) adapter.getItem(pos);
	
				Location l = null;
	
				if (!cursor.isNull(cursor.getColumnIndex("data3"))
						&& !cursor.isNull(cursor.getColumnIndex("data4"))) {
					int lat = cursor.getInt(cursor.getColumnIndex("data3"));
					int lon = cursor.getInt(cursor.getColumnIndex("data4"));
	
					Double alt = null;
					if (!cursor.isNull(4)) {
						alt = cursor.getDouble(4);
					}
	
					l = AddressHelper.parseLocation(
							cursor.getString(cursor.getColumnIndex("location")),
							lat, lon, alt);
				}
	
				map.putExtra("map.area", l);
			}
		} catch (Exception ex) {
			Util.warn("Unexpected apadter", ex);
		}
	
		// The map gets the same query URI, so it shows the same filtered memos as the list.
		map.setData(mQueryUri);
	
		try {
			startActivityForResult(map, 7);
		} catch (NoClassDefFoundError ex) {
			Util.error("No Google Maps API", ex);
			Util.toast(this, R.string.no_google_maps);
		}
	}

	/**
	 * On select calendar view. This method will launch calendar activity. There
	 * will be back forth navigation so that application remembers last calendar
	 * date. Main activity will extract the date from intent extras and start
	 * searching for the first memory for it.
	 * 
	 * @param timestamp
	 */
	public void onChooseCalendarView(final Long timestamp) {
		// Without a timestamp, the calendar starts at the first visible memo's created time. The
		// adjusted position is kept in positionHistory, so a cancelled calendar restores it.
		Long ts = timestamp;
		
		// Initialize calendar from first visible list item
		if (ts == null){
			final ListAdapter adapater = mList.getAdapter();
	
			try {
				if (adapater.getCount() > 0) {
					int pos = mList.getFirstVisiblePosition();
	
					Cursor cursor = (Cursor) adapater.getItem(pos);
					ts = cursor.getLong(cursor.getColumnIndex("created"));
					positionHistory = getFirstVisiblePosition();
				}
			} catch (Exception ex) {
				Util.warn("Unexpected apadter", ex);
			}
		}
	
		Intent calendar = new Intent(this, CalendarActivity.class);
		
		calendar.setData(mQueryUri);
		
		if (ts != null) {
			calendar.putExtra("select-by-time", ts);
			// The date and the current position go to the calendar only when a timestamp exists.
			// An empty list opens the calendar with no preselection.
			calendar.putExtra("selected-item-to-return",
					mFirstVisiblePosition);
		}
	
		startActivityForResult(calendar, R.id.calendar_layout);
	}

	public void onChooseCalendarView(View v) {
		onChooseCalendarView((Long) null);
	}
	
	public void onChooseFlowView(View v){
		final Intent intent = new Intent(Intent.ACTION_VIEW, null, this, FlowActivity.class);
		
		startActivityForResult(intent, R.string.lbl_manage_fows);
	}

	public void onChooseAlbumView(View v) {
		final Listable lv = mList;
		
		// The gallery starts at the first image of the first visible memo. If there is none, or
		// the lookup fails, it opens with no start image.
		final long memoId = lv.getItemIdAtPosition( mList.getFirstVisiblePosition());
		Intent gallery = new Intent(this, GalleryActivity.class);
		
		DataStoreManager db = deligate().getDatabaseManager();
		Cursor c = null;
		try {
			c = db.getImages(this, memoId, new String [] {"_id"}, null, null);
			if (c.moveToFirst()){
				long id = c.getLong(c.getColumnIndex("_id"));
				gallery.putExtra("memoires.image-uri", 
						ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, id));
			}
		} catch (Exception e){
			Util.warn(e, "Error obtaining starting image");
		} finally {
			// The cursor is closed in finally, even when getImages threw.
			DataStoreManager.closeCursor(c);
		}
		
		startActivityForResult(gallery, R.id.imgPhoto);
	}

	public void onRemoveAd(View v) {
		// The bar is hidden, the disabled flag is stored, and the running ad task is cancelled.
		hideAdBar();
	
		try {
			mAdBarDisabled = true;
	
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(KEY_AD_BAR_DISABLED, mAdBarDisabled);
	
			if (mAdvertisementTask != null) {
				mAdvertisementTask.cancel(true);
				mAdvertisementTask = null;
			}
	
			long now = System.currentTimeMillis();
			long diff = now - mAdLastShown;
	
			//move last shown timestamp forward if the interval has just passed
			if (diff > AD_UPDATE_INTERVAL && diff < AD_UPDATE_INTERVAL + 2L * Util.HOUR_MSEC){
				mAdLastShown = now; 
				editor.putLong(KEY_AD_LAST_SHOWN, mAdLastShown);
			}
	
			editor.commit();
		} catch (Exception e) {
			Util.error("Error hiding feeds bar", e);
		}
	}

	public void onNotification(View v) {
		try {
			// The notification page opens for a result with request code adLine. Any failure is
			// only logged.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.notifications_link)));
			startActivityForResult(intent, R.id.adLine);
		} catch (Exception ex) {
			Util.error("Error openning notification page", ex);
		}
	}

	private AsyncTask<Object, Integer, Object> getPositionSearchTask(final int rowLayout, final Filter f) {
		return new AsyncTask<Object, Integer, Object>() {
			// Binary search over mCursor, which it treats as ordered newest first, for the first
			// row created before the end of the chosen day. For example, with created values
			// 80,70,60,50,40,30,20,10 and t = 45, it probes positions 4, 2 and 3, stops at 3
			// (value 50 > t) and returns 4, the row holding 40.
			@Override
			protected Object doInBackground(Object... params) {
				// The resource is closed
				if (mCursor == null) {
					// Execution continues after cancel. The null cursor makes the next access
					// throw, the catch below handles it, and the cancelled task ends through
					// onCancelled.
					cancel(true);
				}
	
				long t = (Long) params[0];
	
				// Stamp is from calendar and denotes 00:00 of the day
				// therefore we should add DAY time
				t += Util.FULL_DAY_MSEC;
	
				/**
				 * This is the result
				 */
				Integer result = null;
	
				try {
					// Column of the creation time
					int idx = mCursor.getColumnIndex("created");
	
					int left = 0;
					int right = mCursor.getCount();
	
					// too few rows to search
					if (right < 2) {
						// With fewer than two rows there is nothing to search, so the result is 0.
						result = 0;
					} else {
						// Lets find the middle
						int pos = right / 2;
	
						if (mCursor.moveToFirst()) {
							long memo_ts = 0L;
	
							for (;;) {
								// Position is the same so most likely this is
								// a search vector timestamp
								if (mCursor.getPosition() == pos) {
									break;
								}
	
								mCursor.moveToPosition(pos);
								memo_ts = mCursor.getLong(idx);
								// Right branch
								if (memo_ts < t) {
									// Set rigth position to current and move to
									// the left of average
									right = pos;
									// if pos already is on the left of average
									pos -= (pos - left) / 2;
								} else if (memo_ts > t) {
									// move left of the average
									left = pos;
									// if stamp is after initial position than
									// move to right to the new position
									pos += (right - pos) / 2;
								} else {
									// Found the position
									return pos;
								}
							}
	
							// The first row older than the day's end is the day's latest memo;
							// row 0 may not have been compared yet
							if (memo_ts > t) {
								// Worked edge case with two rows, 40 and 30, and t = 45: pos
								// starts at 1, finds 30 < t and stays at 1. Row 0 also holds 40 <
								// t, so the result becomes 0.
								++pos;
							} else if (pos == 1 && mCursor.moveToFirst() && mCursor.getLong(idx) < t) {
								pos = 0;
							}
	
							result = pos;
						} else {
							// If moveToFirst fails, the list keeps the position it already had.
							result = mFirstVisiblePosition;
						}
					}
				} catch (Exception e) {
					Util.warn(e, "Error positioning by time %s", t);
					result = mFirstVisiblePosition;
				}
	
				return result;
			}
	
			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Even a cancelled search binds the adapter, so the placeholder list is always
				// replaced.
				closeProgress();
				mAsyncTask = null;
	
				initList(rowLayout, f);
			}
	
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				int r = (Integer) result;
	
				// An out-of-range result leaves the remembered position unchanged, and the list is
				// then bound.
				if (r >= 0 && r < mCursor.getCount()) {
					mFirstVisiblePosition = r;
				}
	
				closeProgress();
				mAsyncTask = null;
				
				initList(rowLayout, f);
			}
	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress();
			}
		};
	}
	
	private boolean showAdBar() {
		boolean result = false;
	
		// The bar appears only while the ad task is still referenced and the quick-edit panel is
		// hidden. The result is true only when the bar was actually made visible.
		if (mAdvertisementTask != null) {
			try {
				if (findViewById(R.id.main_edit_layout).getVisibility() == View.GONE) {
					View v = findViewById(R.id.adLayout);
					if (v.getVisibility() != View.VISIBLE) {
						v.setVisibility(View.VISIBLE);
	
						v.setAnimation(animBottonUp);
						animBottonUp.start();
	
						result = true;
					}
				}
			} catch (Exception e) {
				Util.error("Error displaying feeds bar", e);
			}
		}
	
		return result;
	}

	public void hideAdBar() {
		try {
			View v = findViewById(R.id.adLayout);
			
			if (v.getVisibility() == View.VISIBLE) {
				// The listener on the shared animation is replaced here, so the view is set to
				// GONE only when this hide animation ends.
				animBottomDown.setAnimationListener(new AnimationListenerImpl(){
					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.adLayout).setVisibility(View.GONE);
					}
				});
	
				v.setAnimation(animBottomDown);
				animBottomDown.start();
			}
		} catch (Exception e) {
			Util.error("Error hiding feeds bar", e);
		}
	}

	public void onGoLinkClick(View v) {
		// The link button opens the article currently shown in the feed banner.
		FeedBanner banner = (FeedBanner) findViewById(R.id.adLine);
		onFeedArticleClick(banner);
	}

	public void onFeedArticleClick(View v) {
		try {
			FeedBanner banner = (FeedBanner) v;
			Entry article = banner.getCurrentArticle();
			if (article != null) {
				// Articles with empty content open no dialog. Otherwise the content is unescaped
				// into a buffer, shown as HTML with clickable links, and the buffer is emptied
				// afterwards.
				String content = article.content();
	
				Util.debug("%s", article.content());
	
				if (!TextUtils.isEmpty(content)) {
					View view = LayoutInflater.from(this).inflate(R.layout.feed_article, null, false);
					TextView message = (TextView) view.findViewById(android.R.id.message);
	
					StringBuffer b = new StringBuffer();
					Encoder.unescape(content, b);
					message.setText(Html.fromHtml(b.toString()));
					b.delete(0, b.length());
	
					message.setMovementMethod(LinkMovementMethod.getInstance());
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(article.title());
					builder.setCancelable(true);
	
					builder.setView(view);
	
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		} catch (Exception ex) {
			Util.error("Error displaying feed article", ex);
		}
	}

	/**
	 * Shows the feed banner or the widget advertisement at a good time of the day
	 */
	private class AdvertisementTask extends AsyncTask<Object, Void, Integer> {
		/**
		 * AdvertisementTask shows the feed banner or the widget ad at certain hours. onPreExecute
		 * cancels it outside those hours, doInBackground picks a BANNER_* result, and
		 * onPostExecute loads, reads or hides the banner. The cache file lives in the app's cache
		 * directory.
		 */
		private static final String CACHE_FILE = "feed.xml";

		private long mTimestamp;

		/**
		 * Advertisement text, set if widgets are not installed
		 */
		private String mAdvertisement = null;

		public AdvertisementTask() {
		}

		@Override
		public void onPreExecute() {
			// The timestamp taken here is shared by every later step, so the feed age, the ad age
			// and the saved times all agree.
			mTimestamp = System.currentTimeMillis();

			TimeZone tz = App.getTimeZone();
			// The local time of day in the app's time zone at this instant, DST included.
			long[] time = Util.extractHoursMinSec(mTimestamp + tz.getOffset(mTimestamp));

			// The first element of the local time is compared with the window. 14:30 is cancelled
			// because 14 < 15, while 23:59 runs because 23 is not greater than 23.
			if (time[0] < GOOD_TIME_START || time[0] > GOOD_TIME_END) {
				Util.debug("Not a good time for notifications... %s", Arrays.toString(time));
				cancel(true);
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			int result = BANNER_OFF;

			Util.debug("Last feed update was made on %s at %s. Ad bar is %s",
					Util.dateShort(getApplicationContext(), mFeedLastRead),
					Util.time(getApplicationContext(), mFeedLastRead),
					mAdBarDisabled ? "disabled" : "enabled");

			// The widget package is looked up only on API level 7 and above, and only when the ad
			// was last shown more than AD_UPDATE_INTERVAL ago. If the package is missing, the ad
			// text is built and the bar is re-enabled.
			if (App.getApiLevel() > 6 && mTimestamp - mAdLastShown > AD_UPDATE_INTERVAL) {
				PackageManager pm = getPackageManager();
				PackageInfo info = null;

				try {
					info = pm.getPackageInfo("net.velvero.dromoris.widget", PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					Util.warn("Widgets are not installed");
				} catch (Exception e) {
					Util.error("Error obtaining package information", e);
				}

				if (info != null && info.applicationInfo != null) {
					Util.debug("%s. Update from feed since %s",
							App.getApiLevel() > 6 ? "Widgets are installed"
									: "Widgets could not be installed on API level <= 6",
							Util.date(getApplicationContext(), mFeedLastRead));
				} else {
					mAdvertisement = "<a href=\"http://market.android.com/details?id=net.velvero.dromoris.widget\">"
							+ getString(R.string.ad) + "</a>";

					Util.debug("Widgets are not installed. Update from feed since %s",
							Util.date(getApplicationContext(), mFeedLastRead));

					mAdBarDisabled = false;
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					prefs.edit().putBoolean(KEY_AD_BAR_DISABLED, mAdBarDisabled).commit();
				}
			}

			// d is the age of the cached feed. A value from 0 up to the interval, or being
			// offline, selects the cache, unless ad text exists, in which case BANNER_OFF lets
			// onPostExecute show the ad. A negative age counts as stale. For example, a feed read
			// 10 hours ago with a one-day interval is read from cache.
			long d = mTimestamp - mFeedLastRead;

			// read cached feed if it is fresh or we are offline
			if ((d <= FEED_UPDATE_INTERVAL && d >= 0) || !Util.isOnline(getApplicationContext())) {
				if (mAdvertisement == null) {
					Util.debug("Next update from feed in %s",
							Util.daysHoursMinFrom("%s days %s:%s", FEED_UPDATE_INTERVAL - mTimestamp + mFeedLastRead));
					result = BANNER_READ_CACHE;
				}
			} else {
				Util.debug("Scheduled update from feed since %s",
						Util.date(getApplicationContext(), mFeedLastRead));

				// A stale feed while online re-enables the bar and asks for a network load.
				mAdBarDisabled = false;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putBoolean(KEY_AD_BAR_DISABLED, mAdBarDisabled).commit();

				result = BANNER_LOAD_FEED;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			try {
				// One callback serves both the network load and the cache read, and result tells
				// them apart.
				final FeedBanner feedBanner = (FeedBanner) findViewById(R.id.adLine);

				FeedBanner.OnLoadCallback callback = new FeedBanner.OnLoadCallback() {
					@Override
					public void onLoad(Feed feed) {
						// The bar stays up only when the feed has entries; an empty or missing
						// feed hides it.
						if (feed != null && feed.entriesAvailable() != 0) {
							showAdBar();
						} else {
							hideAdBar();
						}

						// cache the freshly loaded feed
						if (result.intValue() == BANNER_LOAD_FEED && feed != null) {
							OutputStreamWriter out = null;
							String cacheFile = null;

							try {
								cacheFile = getCacheFileName();

								if (cacheFile != null) {
									out = new OutputStreamWriter(new FileOutputStream(cacheFile));
									out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
									out.write(feed.toXML(true));

									mFeedLastRead = mTimestamp;
									final SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getApplicationContext());
									prefs.edit().putLong(KEY_FEED_LAST_READ, mFeedLastRead).commit();
								}
							} catch (FileNotFoundException e) {
								Util.error("File not found " + cacheFile, e);
							} catch (IOException e) {
								Util.error("I/O error on " + cacheFile, e);

								// After an I/O error the partial cache file is deleted, so a later
								// read cannot pick it up.
								IO.close(out);
								if (cacheFile != null) {
									IO.deleteResource(new File(cacheFile));
								}
							} catch (Exception e) {
								Util.error("General error displaying feeds", e);
							} finally {
								IO.close(out);
							}
						}
					}

					@Override
					public void onError(Throwable t) {
						try {
							// cache is broken, force reload next time
							if (result.intValue() == BANNER_READ_CACHE) {
								String cacheFile = getCacheFileName();
								IO.deleteResource(new File(cacheFile));

								final SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								prefs.edit().putLong(KEY_FEED_LAST_READ, mTimestamp - FEED_UPDATE_INTERVAL).commit();
							}

							// When the feed fails and ad text exists, the ad is shown instead. The
							// last-shown time moves to now only if it is older than the interval
							// plus four hours.
							if (mAdvertisement != null) {
								feedBanner.setText(Html.fromHtml(mAdvertisement));
								showAdBar();

								if (mTimestamp - mAdLastShown > Util.HOUR_MSEC * 4L + AD_UPDATE_INTERVAL) {
									mAdLastShown = mTimestamp;
								}

								final SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								prefs.edit().putLong(KEY_AD_LAST_SHOWN, mAdLastShown).commit();
							}
						} catch (Exception e) {
							Util.warn("Error handling feed error", e);
						}
					}
				};

				// A network load runs even when the bar is disabled. A cache read or the ad is
				// shown only when the bar is enabled, and otherwise the bar is hidden.
				if (result.intValue() == BANNER_LOAD_FEED) {
					feedBanner.loadFeed(getString(R.string.feed_link), mFeedLastRead, callback);
				} else if (!mAdBarDisabled) {
					if (result.intValue() == BANNER_READ_CACHE) {
						feedBanner.readFeed(getCacheFileName(), callback);
					} else if (mAdvertisement != null) {
						feedBanner.resetText(Html.fromHtml(mAdvertisement));
						showAdBar();

						// On this path the last-shown time moves only after the interval plus two
						// hours; the value is then stored.
						if (mTimestamp - mAdLastShown > Util.HOUR_MSEC * 2L + AD_UPDATE_INTERVAL) {
							mAdLastShown = mTimestamp;
						}

						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putLong(KEY_AD_LAST_SHOWN, mAdLastShown).commit();
					} else {
						hideAdBar();
					}
				}
			} catch (Exception ex) {
				Util.error("Error showing advertisement", ex);
				// Any failure here deletes the cache file, so the next run reloads the feed.
				IO.deleteResource(new File(getCacheFileName()));
			}
		}

		private String getCacheFileName() {
			File cache = getCacheDir();
			return cache.getAbsolutePath() + File.separator + CACHE_FILE;
		}
	}

	/**
	 * Deletes a single memory by its identifier
	 */
	private class DeleteTask extends ActivityDeligate.BlockingTask<Long, Integer, Integer>{
		/**
		 * deletedUri is built in doInBackground and used in onPostExecute. msg chooses the
		 * progress text, and only the default deleting message also ends with a count toast.
		 */
		private Uri deletedUri;
		
		private int msg;
		
		public DeleteTask() {
			this(R.string.deleting);
		}

		public DeleteTask(int messageResId){
			super(Dromoris.this);
			msg = messageResId;
		}
		
		/**
		 * Showing delete in progress
		 */
		@Override
		public void onPreExecute() {
			// The delegate shows the progress message while the blocking task runs.
			deligate().onTaskStarted(this, null, getString(msg));
		}
		
		@Override
		protected Integer doInBackground(Long ... params) {
			deletedUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, params[0]);
			// The memo is deleted by id on the background thread, and the change is then committed
			// through the encryption service.
			Integer result = deligate().getDatabaseManager().deleteMemory(Dromoris.this, params[0]);
			
			EncryptionService.commitUpdates(getApplicationContext());
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			deligate().onTaskFinished(this);
			
			// The caller receives an ACTION_DELETE result with the deleted memo's URI.
			Intent intent = new Intent(Intent.ACTION_DELETE, deletedUri);
			setResult(Activity.RESULT_OK, intent);
	
			if (mQueryUri != null) {
				Filter f = new Filter(mQueryUri.getQuery());
	
				final ListAdapter adapter = mList.getAdapter();
	
				// Finish flow activity if flow is empty
				if (f.flow != null && adapter.getCount() == 0) {
					Util.toast(getApplicationContext(), R.string.empty_thread);
					finish();
				}
			}
			
			if (msg == R.string.deleting)
				Util.toast(getApplicationContext(), 
					String.format(getResources().getString(R.string.txt_memos_deleted_msg,count)));
		}
	}
	
	/**
	 * Delete task for thread toughs is executed against all item that belongs to
	 * a flow
	 */
	private class DeleteThreadToughts extends DeleteTask{
		
		@Override
		protected Integer doInBackground(Long... params) {
			// Deletes every memo of the flow whose id is passed in, instead of a single memo.
			int result = deligate().getDatabaseManager().deleteFlowThoughts(Dromoris.this, params[0]);
			
			EncryptionService.commitUpdates(getApplicationContext());
	
			return result;
		}
	
		@Override
		protected void onPostExecute(Integer count) {
			deligate().onTaskFinished(this);
	
			// An id of -1 in the result URI stands for the whole flow being deleted. The activity
			// always finishes afterwards.
			Uri deletedUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, -1);
			Intent intent = new Intent(Intent.ACTION_DELETE, deletedUri);
			setResult(Activity.RESULT_OK, intent);
	
			Util.toast(getApplicationContext(), String.format(getResources().getString(R.string.txt_memos_deleted_msg, count)));
			
			finish();
		}
	}

	/**
	 * Used to render memo list items on the screen.
	 * 
	 */
	class MemoItemAdapter extends SimpleCursorAdapter implements
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
		/**
		 * MemoItemAdapter binds rows itself through wrappers kept in each row's tag, which is why
		 * it passes empty column mappings to SimpleCursorAdapter. mOpenedMemo maps an expanded
		 * memo's id to the text shown before it was expanded.
		 */
		private static final int MAX_LINES = 3;
		Drawable mBackground;
		
		private final String [] PHOTO_PROJECTION = new String [] {
				 			"uri",
				 			"mime",
				 			"data1",
				 			"data2",
				 			"_id",
				 			"memo_id",
				 			"data8"   
	    };
		
		HashMap<Long, CharSequence> mOpenedMemo = new HashMap<Long, CharSequence>();
		
		/**
		 * mCardSize starts as match-parent by wrap-content and is turned into a fixed card size
		 * only for grid layouts.
		 */
		private Size mCardSize = new Size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		private long mScreenArea;
		int mLayout;
		private DataStoreManager mDb;

		/**
		 * Filter of the view
		 */
		Filter mFilter;
		
		private Picasso mPicasso;
		
		MemoItemAdapter(Activity context, Cursor cursor, int layout, final Filter filter) {
			super(context, layout, cursor, new String[] {}, new int[] {});
			
			final Resources res = context.getResources();
			
			// The display size is ordered to match the orientation resource: landscape puts the
			// larger side in width. With more than one column and the full layout, each card is
			// width/cols wide and 0.7 of that high. For example, 1280×800 with 3 columns gives
			// 426×298.
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display d = wm.getDefaultDisplay();
			mCardSize.height = d.getHeight();
			mCardSize.width = d.getWidth();
			
			if ( res.getInteger(R.integer.orientation) == Configuration.ORIENTATION_LANDSCAPE ){
				mCardSize.width = Math.max( d.getWidth(), d.getHeight());
				mCardSize.height = Math.min( d.getWidth(), d.getHeight());
			} else {
				mCardSize.width = Math.min( d.getWidth(), d.getHeight());
				mCardSize.height = Math.max( d.getWidth(), d.getHeight());
			}
			
			// The area is taken before the column split, so it covers the whole screen.
			// loadThumbinal compares image size against it.
			mScreenArea = mCardSize.area();
			
			mTextHeightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
	                mFontSize,
	                getResources().getDisplayMetrics());
			
			final int cols = mList.getColumnCount();
			if ( cols > 1 && layout == R.layout.memo_row){
				mCardSize.width = mCardSize.width / cols;
				mCardSize.height = Math.round(mCardSize.width * .7f);
			} else {
				mCardSize.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mCardSize.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			mLayout = layout;
			mDb = ((App) getApplication()).getDatabaseManager();
			
			mFilter = filter;
			
			final Context ctx = context.getApplicationContext();
			
	        // Picasso's loader receives a memo URI and parses the memo id from it. It then loads
	        // one randomly chosen image of that memo as a decrypted thumbnail.
	        mPicasso = new Picasso.Builder(ctx)
	            .loader(new Loader(){
    				@Override
					public Response load(String url, boolean localCacheOnly) throws IOException {
						Cursor c = null;
						Bitmap result = null;
						
						try {
							Uri uri = Uri.parse(url);
		
							c = mDb.getImages(ctx, ContentUris.parseId(uri),
							 		PHOTO_PROJECTION, null, null);
							
							int n = c.getCount();
							
							if (n > 0){
								//pick random image for grid view
								n = (int) Math.round(Math.random()* n);
								
								if (!c.moveToPosition(n)){
									if (!c.moveToFirst()){
										n = -1;
									}
								}
		 						
								if (n >= 0){
									result = loadThumbinal(ctx, new Memories.Attachement(c));
								}
							}
		
						} catch (Throwable t) {
							Util.error("Error processing image " + url, t);
							if (result != null){
								result.recycle();
							}
							result = null;
						} finally {
							IO.close( c );
						}
						
						// A memo without images, or a failed decode, produces a response with a
						// null bitmap.
						return new Response(result, false);
					}
	        		}).build();
		}

		/**
		 * Return number of pixels in the screen
		 * 
		 * @return
		 */
		public long getSquare() {
			return mScreenArea;
		}

		private Bitmap loadThumbinal(Context context, Memories.Attachement image) throws Throwable {
			Bitmap thumbinal = null;
	
			Crypto crypto = App.getCrypto();
	
			// Without a crypto context the encrypted images cannot be read, so no thumbnail is
			// produced.
			if (crypto == null) {
				return thumbinal;
			}
			
			// Overall scaling, image should never be more than 4 time greater than
			// screen dimensions
			int sampleSize = (int) ( 4L * (image.width * image.height ) / getSquare() );
			
			// Rotation
			Uri uri = image.uri;
			InputStream is = null;
							
			try {
				if (sampleSize > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					options.inSampleSize = Util.getNearestp2(sampleSize );
					options.inScaled = true;
				}
				
				is = App.getCrypto().getInputStream(
						context.getContentResolver().openInputStream(uri));
				
				Matrix matrix = new Matrix();
				// A rotation stored with the image is applied through the matrix. A rotation of 0
				// keeps the identity matrix.
				if (image.rotation != 0) {
					matrix = new Matrix();
					matrix.postRotate(image.rotation);
				}
				
				thumbinal = Visuals.getBitmap(context, is, mCardSize,  
					new Size(image.width, image.height), matrix);
	
			} catch (Throwable ex) {
				Util.error("Error processing image", ex);
			} finally {
				IO.close( is );
			}
	
			return thumbinal;
		}

		/**
		 * Inflates the row layout and creates its wrapper
		 * 
		 * @see SimpleCursorAdapter#newView(Context, Cursor, ViewGroup)
		 * @see #bindView
		 */
		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
	
			final View view = inflater.inflate(mLayout, parent, false);
			View lv = view.findViewById(R.id.Layout01);
			
			Visuals.fixBackgroundRepeat(lv);
			RowCompactWrapper row;
			
			// The wrapper is built reflectively with this activity as outer instance. It falls
			// back to RowWrapper when no constructor was found or the call fails.
			if (mRowViewConstructor != null){
				try {
					row = (RowCompactWrapper) mRowViewConstructor.newInstance(Dromoris.this, context, view, cursor.getPosition());
				} catch (Exception e) {
					Util.error("Error invoking view constructor", e);
					
					row = new RowWrapper(context, view, cursor.getPosition());
				}
			} else {
				row = new RowWrapper(context, view, cursor.getPosition());
			}
	
			row.setOnClickListener(this);
			
			final int cols = mList.getColumnCount();
			// In a grid, every card gets the fixed height computed in the constructor, and layout
			// params are created if the inflated view has none.
			if ( cols > 1 ){
				ViewGroup.LayoutParams p = view.getLayoutParams();
				if (p == null) {
					p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					view.setLayoutParams(p);
				}
				
				p.height = mCardSize.height;
			}
			
			view.setTag(row);
	
			// Have to do this outside
			bindView(view, context, cursor);
	
			return view;
		}

		/**
		 * Here we set data form DB cursor
		 * 
		 * @see SimpleCursorAdapter#newView(Context, Cursor, ViewGroup)
		 * @see #newView
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final RowCompactWrapper row = (RowCompactWrapper) view.getTag();
			
			// fill sets the row contents. The expanded state is then applied afresh on every bind,
			// so a reused view does not keep the previous memo's state.
			row.fill(context, cursor, mFilter, mPicasso);
			
			//check if row was expanded
			final long id = row.getId();
			
			if (mOpenedMemo.containsKey(id)){
				// An expanded memo shows its full note with no line limit or ellipsis. A collapsed
				// one shows the wrapper's line limit with an ending ellipsis.
				row.mMemoView.setText(Visuals.fromHtml(cursor.getString(cursor.getColumnIndex("note"))));
				
				row.mMemoView.setMaxLines(Integer.MAX_VALUE);
				row.mMemoView.setEllipsize(null);
			
				row.expand(context);
				
			} else {
				row.mMemoView.setMaxLines(row.mMaxLines);
				row.mMemoView.setEllipsize(TextUtils.TruncateAt.END);
			
				row.collapse(context);
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			RowCompactWrapper row = (RowCompactWrapper) view.getTag();
			// The opened row's position is kept for getFirstVisiblePosition when returning.
			mLastSelectedPosition = row.mPosition;
			
			long memoId = row.getId();
			Intent intent = new Intent();
	
			// The memo id is appended to the filtered query URI, so the viewer can page through
			// the same memo set. The creation time and position go along as extras.
			Uri uri = ContentUris.withAppendedId(mQueryUri, memoId);
	
			intent.setData(uri);
			intent.setAction(Intent.ACTION_PICK);
			intent.setClass(Dromoris.this, MemoViewer.class);
			intent.putExtra("memo.view.extended", true);
			intent.putExtra("memo.view.position", row.mPosition);
			intent.putExtra("memo.view.timestamp", (Long)row.mDateCreatedView.getTag());
			
			startActivityForResult(intent, 2);
			deligate().overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_in_exit);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A long click opens the memo in MemoEditor with request code 5.
			RowCompactWrapper row = (RowCompactWrapper) view.getTag();
			long memoId = row.getId();
	
			Intent intent = new Intent();
			intent.setData(Uri.withAppendedPath(Memories.Memo.CONTENT_URI,
					Long.toString(memoId)));
			intent.setAction(Intent.ACTION_EDIT);
			intent.setClass(Dromoris.this, MemoEditor.class);
			startActivityForResult(intent, 5);
	
			return true;
		}

		@Override
		public void onClick(final View view) {
			int id = view.getId();
			
			// Expand and collapse clicks reach the adapter through the wrapper's listener. If the
			// memo is already expanded, its saved text is restored and it collapses. Otherwise the
			// current text is saved, the full note from the tag is formatted, and it expands.
			if (id == R.id.layoutExpandable || id == R.id.imgExpand){
				RowCompactWrapper row = (RowCompactWrapper)view.getTag();
				final long memoId = row.getId();
				
				CharSequence text = mOpenedMemo.get(memoId);
				if (text != null){
					row.mMemoView.setText(mOpenedMemo.remove(memoId));
					
					row.mMemoView.setMaxLines(row.mMaxLines);
					row.mMemoView.setEllipsize(TextUtils.TruncateAt.END);
								
					row.collapse(getApplicationContext());
				} else {
					mOpenedMemo.put(memoId, row.mMemoView.getText());
					row.formatText(row.mMemoView, (String)row.mMemoView.getTag());
					
					row.mMemoView.setMaxLines(Integer.MAX_VALUE);
					row.mMemoView.setEllipsize(null);
					
					row.expand(getApplicationContext());
				}
				
			}
		}
	}

	/**
	 * Listview row wrapper for Compact mode
	 *
	 */
	private class RowCompactWrapper implements View.OnClickListener{
		/**
		 * Attachment counts are set by fill and read by subclasses. mCurrentId starts at -1 so
		 * that the first fill always binds.
		 */
		int imageCount;
		ImageButton mFlowButton, mImageButton; 
		
		long mCurrentId = -1;

		Long mFlowId = null;

		/**
		 * Row position
		 */
		private int mPosition = -1;
		protected View.OnClickListener mListener;
		
		/**
		 * Number of lines shown in the collapsed text view.
		 */
		protected int mMaxLines = MemoItemAdapter.MAX_LINES;
		/**
		 * Collapsed rows show this many lines. The subclasses lower it to 1 for grid images or
		 * raise it to unlimited when there is no expandable area.
		 */
		ImageView mImgEmotionView;
		
		View mHeaderView;
		/*
		 * View items
		 */
		TextView mMemoView, mDateCreatedView, mTagsView;
		
		ImageButton mSelectButton;
		ImageButton mRecordButton;
		int recordCount;
		
		ImageView mImageCount;
		ImageView mRecordCount;
		
		ImageView mImgExpand;

		private View mShadow01;
		
		
		
		public RowCompactWrapper(Context context, View view, int position) {
			// All child views are looked up once per inflated row. The command button reports to
			// this wrapper, and the fonts come from the activity settings.
			mImgEmotionView = (ImageView)view.findViewById(R.id.imgMemoEmotion);
			mHeaderView = view.findViewById(R.id.row_header_layout);
			if (mHeaderView != null){
				mHeaderView.setTag(this);
			}
			
			mMemoView = (TextView)view.findViewById(R.id.txtMemoNote);
			mDateCreatedView = (TextView)view.findViewById(R.id.txtMemoTimeCreated);
			mTagsView = (TextView)view.findViewById(R.id.txtMemoTags);
			mSelectButton = (ImageButton) view.findViewById(R.id.btnItemCommandSelector);

			mImageCount = (ImageView)view.findViewById(R.id.image_icon);
			mRecordCount = (ImageView)view.findViewById(R.id.record_icon);
			
			mImgExpand = (ImageView) view.findViewById(R.id.imgExpand);
			
			mSelectButton.setOnClickListener(this);

			mMemoView.setTag(null);
	
			mMemoView.setTypeface(mFont);
			mMemoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
			
			mTagsView.setTypeface(mFont);
			mTagsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize - 4);
			
			mShadow01 = view.findViewById(R.id.shadow01);
		}
		
		/**
		 * To be overriden in extended classes
		 * @param context
		 */
		public void collapse(final Context context){
			
		}
		
		/**
		 * To be overriden in extended classes
		 * @param context
		 */
		public void expand(final Context context){
			
		}

		public void setOnClickListener(final View.OnClickListener listener){
			// The adapter registers itself here, so expand clicks from subclasses go to
			// MemoItemAdapter.onClick.
			mListener = listener;
		}
		
		public long getId(){
			return mCurrentId;
		}
		
		/**
		 * @param context
		 * @param millis
		 * @return
		 */
		protected String formatDateCreated(final Context context, final long millis) {
			// The shared static CALENDAR is reset on each call, so day and year come from millis.
			// The format arguments are weekday, day of month, month, year and time, in that order.
			CALENDAR.setTimeInMillis(millis);
	
			String month = DateUtils.formatDateTime(context, millis,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
							| DateUtils.FORMAT_ABBREV_MONTH);
	
			String time = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
	
			String weekDay = DateUtils.formatDateTime(context,
					millis, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY);
	
			return String.format(mDateFormat, weekDay,
					CALENDAR.get(Calendar.DAY_OF_MONTH), month,
					CALENDAR.get(Calendar.YEAR), time);
		}
		
		/**
		 * Sets the text for the display. Override this method if you want a
		 * different content display.
		 * 
		 * @param text
		 * @see #fill(Context, Cursor, Filter, Picasso)
		 */
		protected CharSequence formatText(TextView view, String text) {
			// The text is trimmed, parsed as HTML, placed in the view and returned to the caller.
			CharSequence s = Visuals.fromHtml(text.trim());
			view.setText(s);
			
			return s;
		}

		public void fill(final Context context, final Cursor cursor, Filter filter, Picasso picasso){
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			// Binding is skipped when the view already shows this memo id; the position is
			// recorded on every bind, as the same memo may come back at another position.
			mPosition = cursor.getPosition();
			if ( id != mCurrentId){
				mCurrentId = id;
				
				//Initialize row elements
				final String tags = cursor.getString(cursor.getColumnIndex("tags"));
				mTagsView.setText(tags);
					
				if(mShadow01 != null){
					// The shadow under the tags is shown only when the memo has tags.
					mShadow01.setVisibility(TextUtils.isEmpty(tags) ? View.GONE : View.VISIBLE);
				}
				
				final long created = cursor.getLong(cursor.getColumnIndex("created"));
				
				mDateCreatedView.setText(Html.fromHtml(formatDateCreated(context, created)));
				// The creation time is kept in the view's tag for the viewer extras and for
				// replies.
				mDateCreatedView.setTag(created);
				
				//Flow
				int flowIdx = cursor.getColumnIndex("data1");
				// The data1 column holds the memo's flow id, or null when the memo belongs to no
				// flow.
				if (!cursor.isNull(flowIdx)){
					mFlowId = cursor.getLong(flowIdx);
				} else {
					mFlowId = null;
				}
				
				//Emotion
				int emo_id = Utility.getEmotionResource(context,
						cursor.getString(cursor.getColumnIndex("emotion")), false);
	
				// The emotion icon is hidden for no_emo and shown otherwise, so a recycled view
				// gets the right visibility.
				if (emo_id == R.drawable.no_emo){
					mImgEmotionView.setVisibility(View.GONE);
				} else {
					mImgEmotionView.setVisibility(View.VISIBLE);
				}
				
				mImgEmotionView.setImageResource(emo_id);

				// Both counts come from the subqueries in MEMO_PROJECTION, so fill makes no extra
				// queries.
				imageCount = cursor.getInt(cursor.getColumnIndex("image_count"));
				recordCount = cursor.getInt(cursor.getColumnIndex("record_count"));
				
				if (mImageCount != null){
					// The attachment icons become INVISIBLE rather than GONE, so the row layout
					// does not shift.
					mImageCount.setVisibility(imageCount > 0 ? View.VISIBLE : View.INVISIBLE);
				}

				if (mRecordCount != null){
					mRecordCount.setVisibility(recordCount > 0 ? View.VISIBLE : View.INVISIBLE);
				}
				
				setTextNote(cursor);
			}
		}
		
		/**
		 * Sets the header text of the memo
		 * @param cursor
		 */
		protected void setTextNote(Cursor cursor){
			formatText(mMemoView, cursor.getString(cursor.getColumnIndex("header")));
		}
		
		@Override
		public void onClick(View view) {
			// The memo is loaded from the database on every click, before the clicked view is
			// examined.
			final DataStoreManager db = ((App) getApplication()).getDatabaseManager();
			final Memories.Memo m = db.getMemory(Dromoris.this, getId(), false);
			
			switch (view.getId()) {
				case R.id.btnItemCommandSelector:
					
					final Resources res = getResources();
					
					final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case R.string.lbl_comment_in_thread: {
								// start actvity for result to add comment
								Intent intent = new Intent(
										"net.velvero.dromoris.action.ACTION_REPLY",
										Memories.Memo.getUri(m.uuid), Dromoris.this, MemoEditor.class);

								// The reply opens MemoEditor with the memo's URI, its flow id if
								// any, and its creation time. It uses request code 8, which
								// onActivityResult handles.
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								// Use data field and put flow ID
								// here
								if (mFlowId != null) {
									intent.putExtra("memory.flow", mFlowId);
								}

								intent.putExtra("memory.created",
										(Long) mDateCreatedView.getTag());

								startActivityForResult(intent, 8);
								break;
							}
							case R.string.lbl_delete_memo:
								// delete memo
								new DeleteTask().execute(m.id);
								break;
							}
						}
					};
					
					// Small portrait screens get a CommandSelector dialog, and other screens a
					// QuickAction popup anchored on the button. Both list the same commands:
					// images only when the memo has images, and location commands only when it has
					// a location.
					if (App.FORM_FACTOR <= 4 && res.getInteger(R.integer.orientation) != Configuration.ORIENTATION_LANDSCAPE){
						CommandSelector selector =
								new CommandSelector(null, onClickListener);
	
						selector.addCommand(R.string.lbl_view_memo,
								res.getString(R.string.lbl_view_memo), R.drawable.book_open);
						selector.addCommand(R.string.lbl_edit_memo,
								res.getString(R.string.lbl_edit_memo), R.drawable.book_edit);
						
						if (db.getImageCount(Dromoris.this, m.id) > 0) {
							selector.addCommand(R.string.lbl_view_images,
									res.getString(R.string.lbl_view_images), R.drawable.photos);
						}
						
						selector.addCommand(R.string.lbl_comment_in_thread,
								res.getString(R.string.lbl_comment_in_thread), R.drawable.comments_add);
						selector.addCommand(R.string.lbl_delete_memo,
								res.getString(R.string.lbl_delete_memo), R.drawable.bin);
	
						if (m.location != null) {
							selector.addCommand(R.string.lbl_show_location,
									res.getString(R.string.lbl_show_location), R.drawable.map_magnify);
							selector.addCommand(R.string.lbl_navigate,
									res.getString(R.string.lbl_navigate), R.drawable.navigate);
						}
	
						selector.addCommand(R.string.lbl_share_memory,
								res.getString(R.string.lbl_share_memory), R.drawable.group);
	
						selector.show(deligate(), m, new Filter(mQueryUri.getQuery()));
					} else {
						final QuickAction selector = new QuickAction(deligate().getActivity(), 0);
	
						selector.addAction(R.string.lbl_view_memo,
								res.getString(R.string.lbl_view_memo), res.getDrawable(R.drawable.book_open));
						selector.addAction(R.string.lbl_edit_memo,
								res.getString(R.string.lbl_edit_memo), res.getDrawable(R.drawable.book_edit));
						if (db.getImageCount(Dromoris.this, m.id) > 0) {
							selector.addAction(R.string.lbl_view_images,
									res.getString(R.string.lbl_view_images), res.getDrawable(R.drawable.photos));
						}
						selector.addAction(R.string.lbl_comment_in_thread,
								res.getString(R.string.lbl_comment_in_thread), res.getDrawable(R.drawable.comments_add));
						selector.addAction(R.string.lbl_delete_memo,
								res.getString(R.string.lbl_delete_memo), res.getDrawable(R.drawable.bin));
	
						if (m.location != null) {
							selector.addAction(R.string.lbl_show_location,
									res.getString(R.string.lbl_show_location), res.getDrawable(R.drawable.map_magnify));
							selector.addAction(R.string.lbl_navigate,
									res.getString(R.string.lbl_navigate), res.getDrawable(R.drawable.navigate));
						}
	
						selector.addAction(R.string.lbl_share_memory,
								res.getString(R.string.lbl_share_memory), res.getDrawable(R.drawable.group));
	
						selector.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos, int actionId) {
								// Popup choices go to the delegate with the memo, the current
								// filter and the same listener, which handles reply and delete.
								deligate().onCommand(actionId, m, new Filter(mQueryUri.getQuery()), onClickListener);
							}
						});
						
						selector.show(view);
					}
					break;
			}
		}
	}
	
	/**
	 * RowImageWrapper adds a photo to the full row, loaded through Picasso and scaled and cropped
	 * to the column width. mShadow01 is shown only once the image is complete.
	 */
	private final class RowImageWrapper extends RowWrapper implements Picasso.RequestListener{

		ImageView mPhoto;
		View mShadow01;
		View mAnchorView;
		
		public RowImageWrapper(Context context, View view, int position) {
			super(context, view, position);
			
			mPhoto = (ImageView)view.findViewById(R.id.img_photo);
			mShadow01 = view.findViewById(R.id.shadow01);
			mAnchorView = view.findViewById(R.id.anchor_layout);
		}
	
		@Override
		protected void setTextNote(Cursor cursor){
			//show only title
			mMaxLines  = MemoItemAdapter.MAX_LINES;
			//but collapse/expand suppose to work
			mMemoView.setTag(cursor.getString(cursor.getColumnIndex("note")));
			formatText(mMemoView, cursor.getString(cursor.getColumnIndex("header")));	
		}
		
		@Override
		public void fill(final Context context, final Cursor cursor, Filter filter, Picasso picasso){
			
			// The base fill runs first, so imageCount is current before the photo is handled.
			super.fill(context, cursor, filter, picasso);
			if (mShadow01 != null){
				mShadow01.setVisibility(View.GONE);
			}
			
			if (mPhoto != null){
				// The old bitmap is cleared, so a reused view never shows another memo's photo
				// while loading.
				mPhoto.setImageBitmap(null);
				
				if (imageCount > 0) {
					mPhoto.setVisibility(View.VISIBLE);
					
					final Uri uri = Memories.Memo.getUri(cursor.getLong(cursor.getColumnIndex("_id")));
					// The memo URI gets the memoires scheme, which the adapter's loader parses
					// back to a memo id.
					final String url = uri.buildUpon().scheme("memoires").build().toString();
					final int cols = mList.getColumnCount();
					final int w = mList.getMeasuredWidth() / cols;
					final int ch = mList.getMeasuredHeight();

					if(cols == 1){
						// With one column the photo is 0.6 of the width, capped at 0.7 of the list
						// height. For example, w = 720 and ch = 1000 give 432. With ch = 500 the
						// cap of 350 applies.
						int h = Math.round( w * .6f );
						h = Math.min(h, Math.round(ch * 0.7f));
						
						mPhoto.getLayoutParams().height = h;
						
						final int height = h;
						picasso.load(url.toString())
						.transform(new Transformation(){
							@Override
							public Bitmap transform(Bitmap source) {
								Bitmap result = null;
								try {
									result = Visuals.scaleAndCrop(source, w, height, Visuals.CropArea.center);
								} catch (Throwable e) {
									Util.warn("Error scaling image to %sx%s", w, height);	
								}

								// The source bitmap is recycled only when scaling produced a
								// different bitmap.
								if (result != source && source != null && !source.isRecycled()){
									source.recycle();
								}
								
								return result;
							}

							@Override
							public String key() {
								return url;
							}
						})
						.setListener(this)
						.into(mPhoto);
					} else {
						// In a grid the photo takes the memo text's measured height minus one text
						// line. The anchor keeps that one line, and the text is limited to one
						// line.
						int h = mMemoView.getMeasuredHeight() - mTextHeightInPixels;
						
						if (mAnchorView != null){
							ViewGroup.LayoutParams p = mAnchorView.getLayoutParams();
							if (p == null){
								p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								((RelativeLayout.LayoutParams)p).addRule(RelativeLayout.BELOW, R.id.row_header_layout);
								mAnchorView.setLayoutParams(p);
							}
							
							mAnchorView.getLayoutParams().height = mTextHeightInPixels;
						}
						
						mPhoto.getLayoutParams().height = h;
						mMaxLines  = 1;
						
						final int height = h;
						picasso.load(url.toString())
						.transform(new Transformation(){
							@Override
							public Bitmap transform(Bitmap source) {
								Bitmap result = null;
								try {
									result = Visuals.scaleAndCrop(source, w, height, Visuals.CropArea.center);
								} catch (Throwable e) {
									Util.warn("Error scaling image to %sx%s", w, height);	
								}

								if (result != source && source != null && !source.isRecycled()){
									source.recycle();
								}
								
								return result;
							}

							@Override
							public String key() {
								return url;
							}
						})
						.setListener(this)
						.into(mPhoto);
					}
				} else {
					mPhoto.setVisibility(View.GONE);
					
					// Without images, a row with no expandable area shows the full note with no
					// line limit.
					if (mExpandableView == null){
						formatText(mMemoView, (String)mMemoView.getTag());
						
						mMaxLines = Integer.MAX_VALUE;
					} else {
						mMaxLines = MemoItemAdapter.MAX_LINES;
					}
				}
			}
		}
		
		@Override
		public void onClick(View view) {
			// Flow, image and recording buttons open their screens. The expand area goes to the
			// adapter's listener, and any other view goes to the base handler.
			switch (view.getId()) {
			case R.id.btn_flow:
				if (mFlowId != null){
					Filter filter = new Filter();
					filter.flow = mFlowId;
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), DromorisFlowActivity.class);
					
					Uri uri = filter.updateUri(Memories.Memo.CONTENT_URI);
					intent.setData(uri);
					
					startActivityForResult(intent, R.id.btn_flow);
				}
				
				break;
			case R.id.btn_images:
				final Intent intent = new Intent(Intent.ACTION_VIEW, Memories.Memo.getUri(getId()),
						Dromoris.this.getApplicationContext(), GalleryActivity.class);
				startActivityForResult(intent, R.id.btn_images);
				break;

			case R.id.btn_recordings:
				final Intent recorder = new Intent(Dromoris.this.getApplicationContext(), PlaybackActivity.class);
				recorder.setAction(Intent.ACTION_VIEW);
				recorder.setType("audio/amr");
				recorder.putExtra("net.velvero.playback.record.uri", Memories.Memo.getUri(getId()));
				recorder.putExtra("net.velvero.playback.play_all", true);
				startActivityForResult(recorder, R.id.btn_recordings);

				break;
			case R.id.layoutExpandable:
				mListener.onClick(view);
				break;
			default:
				super.onClick(view);
			}
		}

		@Override
		public void onBeforeProcessing(ImageView view) {}

		@Override
		public void onComplete(ImageView view) {
			// The tag shadow appears after the photo loads, and only when the photo is visible and
			// the memo has tags.
			if(mShadow01 != null && view.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mTagsView.getText())){
				mShadow01.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Listview row wrapped used for regular full view mode
	 *
	 */
	private class RowWrapper extends RowCompactWrapper {
		/**
		 * RowWrapper is the full row. It adds location, modified time, attachment and flow
		 * buttons, and an expandable note area.
		 */
		TextView mLocationView, mDateModifiedView;
		
		View mExpandableView;
		ImageView mUserButton;
		
		public RowWrapper(Context context, View view, int position){
			super(context, view, position);
			
			mLocationView = (TextView)view.findViewById(R.id.txtMemoLocation);
			mDateModifiedView = (TextView) view.findViewById(R.id.txtMemoTimeModified);
			
			// The expandable area carries this wrapper in its tag, so MemoItemAdapter.onClick can
			// find the row.
			mExpandableView = view.findViewById(R.id.layoutExpandable);
			if (mExpandableView != null){
				mExpandableView.setTag(this);
			}
			
			mImageButton = (ImageButton) view.findViewById(R.id.btn_images);
			mRecordButton = (ImageButton) view.findViewById(R.id.btn_recordings);
			mUserButton = (ImageView) view.findViewById(R.id.btn_user);
			mFlowButton = (ImageButton) view.findViewById(R.id.btn_flow);
			
			// Each button is optional in the layout. Present buttons report to this wrapper's
			// onClick.
			if (mFlowButton != null){
				mFlowButton.setOnClickListener(this);
			}
			
			if (mRecordButton != null){
				mRecordButton.setOnClickListener(this);
			}

			if (mImageButton != null){
				mImageButton.setOnClickListener(this);
			}
			
			if (mExpandableView != null){
				mExpandableView.setOnClickListener(this);
			}
			
			View lv = view.findViewById(R.id.toolbar_layout);
			Visuals.fixBackgroundRepeat(lv);
		}

		@Override
		public void collapse(final Context context){
			// The icon shows the action available next: a collapsed row shows mIcoExpand.
			if( mImgExpand != null){
				mImgExpand.setImageResource(mIcoExpand);
			}
		}
		
		@Override
		public void expand(final Context context){
			if( mImgExpand != null){
				mImgExpand.setImageResource(mIcoCollapse);
			}
		}
		
		@Override
		protected String formatDateCreated(final Context context, final long millis) {
			// The same steps and argument order as the base class are used with mDateFormat.
			CALENDAR.setTimeInMillis(millis);
	
			String month = DateUtils.formatDateTime(context, millis,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
							| DateUtils.FORMAT_ABBREV_MONTH);
	
			String time = DateUtils.formatDateTime(context, millis,
					DateUtils.FORMAT_SHOW_TIME);
	
			String weekDay = DateUtils.formatDateTime(context, millis,
					DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY);
	
	
			return String.format(mDateFormat, weekDay,
					CALENDAR.get(Calendar.DAY_OF_MONTH), month,
					CALENDAR.get(Calendar.YEAR), time);
		}
		
		@Override
		protected CharSequence formatText(TextView view, String text) {
			CharSequence s = super.formatText(view, text);
			// The formatted note is linkified after the base formatting.
			Visuals.linkify(view, Linkify.ALL, false);
			
			return s;
		}
		
		@Override
		protected void setTextNote(Cursor cursor){
			mMemoView.setTag(cursor.getString(cursor.getColumnIndex("note")));
			
			// Without an expandable area the whole note is shown with no line limit. Otherwise the
			// header is shown with MAX_LINES, and the full note is kept in the tag for expand.
			if (mExpandableView == null){
				formatText(mMemoView, (String)mMemoView.getTag());
				
				mMaxLines = Integer.MAX_VALUE;
			} else {
				//Full view will show first MAX_LINES lines before the text is expandable
				//populate but do not expand
				mMaxLines = MemoItemAdapter.MAX_LINES;
				super.setTextNote(cursor);
			}
		}
		
		@Override
		public void fill(Context context, Cursor cursor, Filter filter, Picasso picasso){
						
			// The base fill skips a memo that is already shown. The location, modified time and
			// button visibility below are refreshed on every bind.
			super.fill(context, cursor, filter, picasso);
			
			final String sLocality = cursor.getString(cursor
					.getColumnIndex("locality"));
			
			final long created = cursor.getLong(cursor
					.getColumnIndex("created"));
			
			// The time and the locality are joined with the locality format. An empty locality
			// shows the no-address text instead.
			mLocationView.setText(
					String.format( mLocalityTimeFormat,
						new Object [] {Util.time(context, created), 
							AddressHelper.isEmpty(sLocality) == true ? 
									mLocalityErrorMessage: sLocality} ).trim());
			
			final long mofified = cursor.getLong(cursor
					.getColumnIndex("modified"));

			mDateModifiedView.setText( Util.date(Dromoris.this, mofified) + " " + Util.time(Dromoris.this, mofified));
	
			// Setting button visibility is we got some memories
			if (mImageButton != null){
				mImageButton.setVisibility( imageCount > 0 ? View.VISIBLE : mHiddenVisibility);
			}
			
			if (mRecordButton != null){
				mRecordButton.setVisibility(recordCount > 0 ? View.VISIBLE : mHiddenVisibility);
			}
			
			if (mUserButton != null){
				String s = cursor.getString(cursor.getColumnIndex("people"));
				// The people column holds the contacts as JSON. An empty array "[]" has two
				// characters, so the user button appears only for three characters or more.
				mUserButton.setVisibility(s != null && s.length() >= 3 ? View.VISIBLE : mHiddenVisibility);
			}

			// The flow button appears only when the memo belongs to a flow and the list is not
			// already filtered to a flow.
			if (mFlowId != null && (filter == null || filter.flow == null)){
				mFlowButton.setVisibility(View.VISIBLE);
			} else {
				mFlowButton.setVisibility(mHiddenVisibility);
			}
		}
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_flow:
				
				if (mFlowId != null){
					// A new filter holding only this memo's flow id builds the URI that
					// DromorisFlowActivity opens.
					Filter filter = new Filter();
					filter.flow = mFlowId;
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), DromorisFlowActivity.class);
					
					Uri uri = filter.updateUri(Memories.Memo.CONTENT_URI);
					intent.setData(uri);
					
					startActivityForResult(intent, R.id.btn_flow);
				}
				break;
			case R.id.btn_images:
				final Intent intent = new Intent(Intent.ACTION_VIEW, Memories.Memo.getUri(getId()),
						Dromoris.this.getApplicationContext(), GalleryActivity.class);
				startActivityForResult(intent, R.id.btn_images);
				
				break;
			case R.id.btn_recordings:
				final Intent recorder = new Intent(Dromoris.this.getApplicationContext(), PlaybackActivity.class);
				recorder.setAction(Intent.ACTION_VIEW);
				recorder.setType("audio/amr");
				// Playback gets the memo URI and plays all of its recordings.
				recorder.putExtra("net.velvero.playback.record.uri", Memories.Memo.getUri(getId()));
				recorder.putExtra("net.velvero.playback.play_all", true);
				startActivityForResult(recorder, R.id.btn_recordings);
	
				break;
			case R.id.layoutExpandable:
				mListener.onClick(view);
				break;
			default:
				super.onClick(view);
			}
		}
	}
}
