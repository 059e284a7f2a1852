/*
 * Application object that prepares process-wide state at start and keeps it in step with the
 * default shared preferences. onCreate installs a crash handler, sets up logging, migrates and
 * defaults preferences in one batched commit, picks the theme, and registers the broadcast
 * receivers. The storage receiver is run once directly when storage is available, so the
 * signature, database state and logoff timeout exist before any login. login, logout and
 * isLoggedIn guard the session Crypto held in a static field. onSharedPreferenceChanged mirrors
 * later setting changes into cached fields. Static helpers build folder paths under external
 * storage and decide whether automatic sync may run; several of them depend on sInstance, which is
 * set during onCreate.
 */
package net.velvero.dromoris;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.crypto.Crypto;
import net.velvero.crypto.CryptoException;
import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.service.task.GSyncTask;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.FontManager;
import net.velvero.dromoris.util.LocaleChangedListener;
import net.velvero.dromoris.util.Timeout;
import net.velvero.dromoris.util.Utility;
import net.velvero.geo.GeocoderImpl;
import net.velvero.ui.calendar.MonthView;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own preference listener in onCreate, so every cached flag below is refreshed
 * when its key changes.
 */
public class App
	extends Application
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Public Constants */
	public static final String			SCHEMA				= "http://schemas.android.com/apk/res/net.velvero.dromoris";
	/**
	 * Folder name placed under the external storage root; mDataFolder and the temp and attachment
	 * folders are built from it.
	 */
	public static final String 			APP_HOME_PATH 		= ".memoires";
	public static final String 			MEMOIRES_NAME 		= "Memoires";
	public static final String			KEY_PREF_VERSION	= "application.version";
	public static final String			KEY_PREF_DRIVE_FOLDER_ID = "memoires.drive.folder.id";
	public static final String			KEY_PREF_GOOGLE_TABLE_KEY = "google-table-key";
	public static final String 			KEY_PREF_GDATA_TOKEN			= "memoires.gdata-token";
	public static final String 			KEY_PREF_GDATA_PICASA_ALBUMID	= "memoires.picasa-album.id";
	public static final String			KEY_MAX_BACKUPS				= "application.backup.max";
	public static final String			KEY_TAG_SEARCH_MODE			= "filter.tags.mode";
	/**
	 * Compared with the parsed value of the sync schedule preference; the stored default "0" means
	 * once a day.
	 */
	public final static int				SYNC_SCHEDULE_ONCE_A_DAY	= 0;
	public final static int				SYNC_SCHEDULE_ON_START_UP	= 1;
	public final static String 			LOG_TAG 						= "dromoris";
	public static String 				TEMP_ACCESS_KEY 				= null;

	/** Map of rules binding a folder to a mime type */
	private static final HashMap<String, String> mimeMap 				= new HashMap<String, String>(10);

	public final static String			IMAGES_FOLDER					= "images";
	public final static String			AUDIO_FOLDER					= "records";
	public final static String			EXPORT_TEMP_FOLDER				= "export";

	/** Date and time variables */
	private static TimeZone				mCurrentTimeZone 				= TimeZone.getDefault();	
	/**
	 * Day-only pattern, so two timestamps that format equally fall on the same local day;
	 * isAutoSyncEnabledImpl relies on this.
	 */
	private static SimpleDateFormat		sdf 							= new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	/**
	 * Used only to show the last and current sync times in debug output.
	 */
	private static SimpleDateFormat		dtf 							= new SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault());

	/** Encryption handler */
	private static Crypto				crypto							= null;

	/** Settings keys */
	public static String				keyLanguage						= "key_lang";
	/**
	 * Reuses the calendar view's own preference key, so the calendar and the settings read and
	 * write the same entry.
	 */
	public static String 				keyFirstDayOfWeek				= MonthView.KEY_PREFERENCE;
	public static String				keyShowMoon						= "key_show_moon";
	/**
	 * These keys are loaded from string resources in onCreate and stay null until then;
	 * onSharedPreferenceChanged matches incoming keys against them.
	 */
	private static String				keySignature;
	private static String				keyTimeout;
	private static String				keyTheme;
	private static String				keyUseEmotions;
	private static String				keyRequestWeather;
	private static String				keyWeatherScale;
	private static String				keyUseSystemCamera;
	private static String				keyCameraKeepInGallery;
	private static String				keyAutoPlayback;

	/**
	 * These defaults are used as fallbacks when onCreate reads preferences that are not yet
	 * stored.
	 */
	private static boolean				useEmotions 					= true;
	private static boolean				useSystemCamera 				= true;
	private static boolean				keepGalleryPhoto 				= false;
	/**
	 * Null means not read yet; syncOnWiFiOnly() fills it lazily, and the preference listener
	 * overwrites it.
	 */
	private static Boolean				syncOnWiFiOnly 					= null;
	/**
	 * Null until isOnWIFI() asks Util; after that the connectivity receiver sets it to true on
	 * Wi-Fi connect and to false on Wi-Fi disconnect.
	 */
	private static Boolean				isWiFiOn 						= null;

	/**
	 * Set by setTheme: 170 for the dark neon theme (about two thirds opaque) and 255 for every
	 * other theme.
	 */
	public static int					MAP_ALPHA						= 255;
	/**
	 * Read from an integer resource in onCreate, so it can differ per resource qualifier.
	 */
	public static int					FORM_FACTOR						= 0;
	/**
	 * Set in onCreate to a square of 32 density-independent pixels converted to pixels.
	 */
	public static Size					BUTTON_SIZE						= null;
	private static int					apiLevel 						= Build.VERSION.SDK_INT;
	/**
	 * Set in onCreate and cleared in onTerminate; isAutoSyncEnabledImpl and getAutoSyncSchedule
	 * treat null as "environment not ready".
	 */
	private static App					sInstance						= null;

	/** Application flags */
	public static boolean				LICENSE_ACCEPTED				= false;
	public static boolean				CONTACTS_AVAILABLE				= false;
	public static boolean				AUTO_PLAYBACK					= false;
	public static boolean				SYNC_DETAILED_NOTIFICATIONS		= false;
	/**
	 * True when a ".safe" file exists inside the data folder at start; it forces the smallest card
	 * size.
	 */
	public static boolean				IS_IN_SAFE_MODE					= false;

	/** Lock guarding password modification */
	private static Semaphore			pwdChangeLock					= new Semaphore(1, true);

	/** Register supported mime-types */
	static {
		// Runs once at class load, before any instance exists.
		Util.DEMO_MODE = false;
		mimeMap.put("image/jpeg", IMAGES_FOLDER);
		mimeMap.put("image/*", IMAGES_FOLDER);
		mimeMap.put("audio/amr", AUDIO_FOLDER);
	}

	// crypto status
	private String						signatureHash					= null;
	/**
	 * Set in onCreate and by the storage receiver; read through the synchronized isCardMounted.
	 */
	private boolean						cardMounted						= false;
	/**
	 * The logoff timeout; read in minutes, kept in milliseconds
	 */
	private long						logoffTimeout					= 300;  

	// device broadcast receivers
	private BroadcastReceiver 			mCardWatcher;
	private BroadcastReceiver 			mGeneralReceiver;
	private BroadcastReceiver 			mConnectivityReceiver;
	private BroadcastReceiver 			mBroadcastReceiver;

	/**
	 * Resource id of the active style, chosen in onCreate and replaced when the theme preference
	 * changes.
	 */
	private int 						theme							= R.style.Theme_SchoolSheet;
	private SharedPreferences 			prefs 							= null;

	/**
	 * Bundle read from the private file data.temp in onCreate; getRestoreBundle hands it out once.
	 */
	private Bundle						mRestoreBundle;

	/** Database storage directory */
	private static String				mDataFolder						= Environment.getExternalStorageDirectory() + File.separator + APP_HOME_PATH + File.separator;
	private static File					mExternalStorageDirectory		= Environment.getExternalStorageDirectory();

	/** Requests weather information from network when an entry is found */
	private Boolean 					requestWeather 					= true;
	/** Weather scale setting */
	private int							weatherScale					= 0;

	/** Keeps the user logged on while the encryption service is working */ 
	private boolean 					keepLoggedOn					= false;

	/** Returns a reference to a semaphore lock */
	public static Semaphore getPwdChekLock() {
		// Gives access to the shared password-change semaphore described at its field.
		return pwdChangeLock;
	}

	/** Current database version */
	public static int					DATABASE_VERSION					= -1;

	private boolean						confirmDelete;
	private boolean 					confirmDiscard;
	private boolean						logOutOnExit;

	/**
	 * Reports true only while a Crypto with a non-empty password is held, so after logout it
	 * reports false even when a signature is stored.
	 */
	public boolean isPasswordProtected() {
		return (crypto != null && !TextUtils.isEmpty(crypto.getPassword()));
	}

	public static final String getDataFolder() {                
		return mDataFolder; 
	}

	/**
	 * Determine if auto of periodic backup is enabled.<br/>
	 * Schedule value tells us whether the function is invoked while application
	 * is initializing or it's just some background work that runs too frequently 
	 *  
	 * @param ignoreSchedule -- <code>true</code> when called by stating application
	 */
	public static boolean isAutoSyncEnabled(boolean ignoreSchedule) {
		// Wraps the check only to log the final result.
		boolean enabled_final = isAutoSyncEnabledImpl(ignoreSchedule);
		Util.debug("Autosync: %s", (enabled_final) ? "ENABLED" : "DISABLED");
		return enabled_final;
	}

	/**
	 * Determine if autosync is enabled by calculating schedule and checking
	 * various application parameters. Most of them are preferences, but there
	 * are some global application parameters that we can make use of.
	 * 
	 * @param ignoreSchedule -- <code>true</code> when checking the schedule is of minor 
	 * importance
	 */
	private static boolean isAutoSyncEnabledImpl(boolean ignoreSchedule) {
		// Runs its checks in order and returns at the first one that fails: environment,
		// preference, spreadsheet key, Wi-Fi, then schedule.
		boolean enabled = false;

		// Both the App instance and the database manager must exist, because the schedule check
		// reads the last import time from the database.
		if (sInstance == null || DataStoreManager.instance == null) {
			// application environment is not established
			Util.warn("Autosync: Disabled. App:%s, DB:%s",  sInstance, DataStoreManager.instance);
			return false;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
		// read the auto sync preference
		enabled = prefs.getBoolean(sInstance.getString(R.string.key_auto_sync), false);
		Util.debug("Autosync: Preferences %s", (enabled) ? "enabled" : "disabled");
		if (!enabled) {
			return enabled;
		}

		// determine if sheet exists
		boolean isSheetExists = !TextUtils.isEmpty(prefs.getString(KEY_PREF_GOOGLE_TABLE_KEY, null));
		Util.warn("Autosync: Sheet:%s", isSheetExists);
		// enabled is already true at this point, so the result equals isSheetExists.
		if (!(enabled &= isSheetExists))
			return enabled;

		// check if we need to wait for WiFi
		if (syncOnWiFiOnly()) {
			enabled &= Util.isOnWIFI(sInstance);
			Util.debug("Autosync: WiFi Only result: %s", enabled);
			if (!enabled) 
				return enabled;
		}

		// check for the set schedule
		if (!ignoreSchedule) {
			// Only the once-a-day schedule adds limits; any other schedule value passes this stage
			// unchanged.
			int schedule = getAutoSyncSchedule();
			if (schedule == SYNC_SCHEDULE_ONCE_A_DAY) {
				// synchronize once a day: the last sync must be on another day
				// and more than 8 hours ago
				long lastSync = GSyncTask.getLastAutoImportTime(sInstance, prefs, DataStoreManager.instance);
				long current = System.currentTimeMillis();
				// Elapsed time in whole hours, truncated: 8 h 59 min gives 8.
				long elapsed = (current - lastSync) / (Util.HOUR_MSEC);

				enabled &= !TextUtils.equals(sdf.format(lastSync), sdf.format(current));
				// Both rules must hold. With the last sync at 23:00 and the time now 08:30 the
				// next day, the days differ and elapsed is 9, so sync runs. At 06:00 elapsed is 7,
				// so it is too early. Two syncs on the same day never pass.
				enabled &= (elapsed > 8);
				Util.debug("Autosync: Once a day: (last: %s, current: %s, %s) %s",
						        dtf.format(lastSync), dtf.format(current), elapsed, (enabled) ? "on time" : "too early");
			}
		}

		return enabled;
	}

	/**
	 * Lazily caches the preference, which defaults to true; the preference listener keeps the
	 * cache current afterwards.
	 */
	public static boolean syncOnWiFiOnly() {
		if (syncOnWiFiOnly == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
			syncOnWiFiOnly = prefs.getBoolean(sInstance.getString(R.string.key_sync_on_wifi_only), true);
		}
		return syncOnWiFiOnly;
	}

	/**
	 * Returns the flag indicating that application is on WiFi connection<br/>
	 * We need to find out whether the current application session is on WiFi or
	 * not. This knowledge is essential when application needs to know whether 
	 * it's time to synchronize data or no 
	 */
	public static boolean isOnWIFI() {
		// Queried once and then served from the cache that the connectivity receiver keeps up to
		// date.
		if (isWiFiOn == null) {
			isWiFiOn = Util.isOnWIFI(sInstance);
		}
		return isWiFiOn;
	}

	/**
	 * Returns -1 before the App exists. Otherwise it parses the stored string, so a non-numeric
	 * value makes parseInt throw.
	 */
	public static int getAutoSyncSchedule() {
		int schedule = -1;

		if (sInstance != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
			schedule = Integer.parseInt(prefs.getString(sInstance.getString(R.string.key_sync_schedule), "0"));
		}

		return schedule;
	}

	public static final File getExternalStorageDirectory() {
		return mExternalStorageDirectory;
	}

	@Override
	public void onCreate() 
			throws CryptoException {
		super.onCreate();

		Resources res = getResources();
		// Checked before anything else, so safe mode can affect the preference migration below.
		IS_IN_SAFE_MODE = new File(getDataFolder() + ".safe").exists();

		Thread.UncaughtExceptionHandler defExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler releases any encryption wake locks, marks the crash indicator, and writes a
		// dump. It then passes on to the previous handler, so the platform's normal crash handling
		// still runs.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, final Throwable ex) {
				try {
					// Releases one wake lock per pass until the count drops to zero, so nested
					// acquisitions are all undone.
					while (EncryptionService.getWakeLockCount() > 0) {
						EncryptionService.releaseWakeLock(getApplicationContext());
					}
				} catch (Throwable e) {
					Util.error("Error releasing application wake locks", e);
				}
				Context ctx = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				// commit() writes synchronously, so the RUNNING mark is stored before the process
				// dies.
				prefs.edit().putString("memoires.crash-indicator", AsyncTask.Status.RUNNING.toString()).commit();
				Util.dump(getApplicationContext(), t, ex, new File(getDataFolder() + "/dump.txt"));
				defExceptionHandler.uncaughtException(t, ex);
			}
		});

		// Must be set before any static helper that reads sInstance, such as the auto-sync checks,
		// is called.
		sInstance = this;
		Util.LOG_TAG = LOG_TAG;
		FORM_FACTOR = res.getInteger(R.integer.form_factor);
		Util.info("Starting Dromoris Application on API level %s with form factor %s", apiLevel, FORM_FACTOR);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Check if we need to change logging settings
		try {
			// A missing preference parses as level 0; an unparsable one is logged and also falls
			// back to 0.
			Util.configureLogging(Integer.parseInt(prefs.getString(getString(R.string.key_log_level), "0")), true);
		}
		catch(Exception e) {
			Util.error("Error converting logging value", e);
			Util.configureLogging(0, true);
		}

		// we've got to check stuff every boot
		String keyViewCompact	= getString(R.string.key_view_compact);
		String keyCardSize		= getString(R.string.key_card_size);

		boolean isCompact = false;
		// All writes below are batched in this editor and committed once near the end, so reads in
		// between still see the old values.
		SharedPreferences.Editor editor = prefs.edit();

		// migrate old entries
		if (prefs.contains(keyViewCompact)) {
			isCompact = prefs.getBoolean(getString(R.string.key_view_compact), Boolean.FALSE);
			// remove the old entry
			editor.remove(keyViewCompact);
		}

		// must migrate
		if (!prefs.contains(keyCardSize)) {
			if (isCompact) {
				// we know user preference
				editor.putString(keyCardSize, "1");
			} else {
				if (apiLevel > 11) {
					// newer platform
					editor.putString(keyCardSize, "3");
				} else {
					// average/non-specified device
					editor.putString(keyCardSize, "2");
				}
			}
		}

		// Safe mode forces the smallest card size on every start, overriding any stored choice.
		if (IS_IN_SAFE_MODE) {
			editor.putString(keyCardSize, "1");
		}

		LICENSE_ACCEPTED = prefs.getBoolean("net.velvero.dromoris.license.accepted", false);
		Filter.TAG_SEARCH_MODE = prefs.getString(KEY_TAG_SEARCH_MODE, " AND ");

		// create keys
		keySignature 			= res.getString(R.string.key_signature);
		keyTimeout 				= getString(R.string.key_logout_timeout);
		keyTheme 				= getString(R.string.key_theme);
		keyUseEmotions			= getString(R.string.key_show_emo);
		keyRequestWeather		= getString(R.string.key_lookup_weather);
		keyWeatherScale			= getString(R.string.key_weather_scale);
		keyUseSystemCamera		= getString(R.string.key_use_system_camera);
		keyCameraKeepInGallery	= getString(R.string.key_camera_keep_in_gallery);
		keyAutoPlayback			= getString(R.string.key_auto_playback);

		// Decides whether registerReceivers runs the storage receiver once before registering it.
		cardMounted = DataStoreManager.isAvailable();
		// A missing indicator reads as PENDING and is turned into FINISHED; a RUNNING value left
		// by the crash handler is kept.
		String status = prefs.getString("memoires.crash-indicator", AsyncTask.Status.PENDING.toString());
		if (TextUtils.equals(AsyncTask.Status.PENDING.toString(), status)) {
			editor.putString("memoires.crash-indicator", AsyncTask.Status.FINISHED.toString());
		}

		// initialize preferences if application runs at the first time
		if (!prefs.getBoolean("installed", false)) {
			editor.putBoolean("installed", true);
			// clear all filters in preferences
			editor.putString("filter.address", null);
			editor.putString("filter.tags", null);
			editor.remove("filter.from");
			editor.remove("filter.to");
			editor.putString(keySignature, "");
		}

		// The token is cleared on every start.
		editor.putString(KEY_PREF_GDATA_TOKEN, null);

		// register broadcast receivers
		registerReceivers();

		// setup application theme
		theme = R.style.Theme_SchoolSheet;
		try {
			String name = prefs.getString(keyTheme, null);
			if (name == null) {
				if (Build.MANUFACTURER != null && Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC")) {
					theme = R.style.Theme_Sense;
					editor.putString(keyTheme, "Theme_Sense");
				} else {
					if (getApiLevel() <= 4) {
						theme = R.style.Theme_Classic;
						editor.putString(keyTheme, "Theme_Classic");
					} else {
						editor.putString(keyTheme, "Theme_SchoolSheet");
					}
				}
			} else {
				Field attr = R.style.class.getDeclaredField(name);
				theme = attr.getInt(null);
			}
		} catch(Exception e) {
			// use default theme
			Util.error("Error setting theme", e);
			theme = R.style.Theme_SchoolSheet;
		}

		// set default theme
		setTheme(theme); 

		AUTO_PLAYBACK			= prefs.getBoolean(keyAutoPlayback, AUTO_PLAYBACK);
		confirmDelete			= prefs.getBoolean(getString(R.string.key_confirmation_delete), true);
		confirmDiscard			= prefs.getBoolean(getString(R.string.key_confirmation_discard), true);
		logOutOnExit			= prefs.getBoolean(getString(R.string.key_logout_on_exit), true);
		// Stored as a string: Boolean.parseBoolean gives true only for "true", ignoring case, and
		// false for anything else.
		useSystemCamera			= Boolean.parseBoolean(prefs.getString(keyUseSystemCamera, Boolean.toString(useSystemCamera)));
		keepGalleryPhoto		= prefs.getBoolean(keyCameraKeepInGallery, keepGalleryPhoto);
		useEmotions				= prefs.getBoolean(keyUseEmotions, useEmotions);
		requestWeather			= prefs.getBoolean(keyRequestWeather, requestWeather);
		weatherScale			= Integer.parseInt(prefs.getString(keyWeatherScale, Integer.toString(weatherScale)));

		// Copies these settings into Utility's static fields, where code outside this class reads
		// them.
		Utility.useEmotions		= useEmotions;
		Utility.requestWeather	= requestWeather;
		Utility.weatherScale	= weatherScale;
		Utility.showMoonPhase	= prefs.getBoolean(keyShowMoon, true);

		String locale = null;
		Utility.SYSTEM_LOCALE	= Locale.getDefault();
		locale					= prefs.getString(keyLanguage, null);
		// On first run an empty language string is stored, while setLanguage below still receives
		// null for this start.
		if (locale == null) {
			try {
				editor.putString(keyLanguage, "");
			} catch(Exception e) {
				Util.error("Error setting default locale", e);
			}
		}
		Utility.setLanguage(locale);
		// Registered before the batched commit, so the keys that commit changes (theme, language,
		// signature and others) are also delivered to onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// register font manager
		FontManager.register(getApplicationContext(), prefs);
		// register locale change listener
		LocaleChangedListener.register(getApplicationContext(), prefs);

		// check if we can use concacts
		CONTACTS_AVAILABLE = Contacts.isServiceInstalled(getApplicationContext());

		try {
			// The thumbnail mode is parsed from a string preference; on any failure mode 1 is used
			// instead.
			ImageCache.instance().setMode(Integer.parseInt(prefs.getString("key_photo_thumb", String.valueOf(0))));
			prefs.registerOnSharedPreferenceChangeListener(ImageCache.instance());
		} catch (Exception ex) {
			Util.error("Error obtaining thumbnails representation settings", ex);
			ImageCache.instance().setMode(1);
		}

		// When auto sync has never been set, it defaults to on only if a spreadsheet key is
		// already stored.
		if (!prefs.contains(sInstance.getString(R.string.key_auto_sync))) {
			boolean sheetExist = !TextUtils.isEmpty(prefs.getString(KEY_PREF_GOOGLE_TABLE_KEY, null));
			editor.putBoolean(sInstance.getString(R.string.key_auto_sync), sheetExist);
		}
		// Writes every change queued in the editor since the migration step.
		editor.commit();

		// check buttons size
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, Visuals.resolveResourceId(this, R.attr.weather, R.drawable.weather), opt);
		// The size is fixed at 32 dip on each side and does not depend on the bounds decoded just
		// above.
		BUTTON_SIZE = new Size(Visuals.dipToPixels(this, 32), Visuals.dipToPixels(this, 32));

		Parcel parcel = null;
		try {
			// Restores state saved in the private file data.temp, if it exists, by unmarshalling
			// its bytes into a Parcel and reading a Bundle from it. Any failure leaves no restore
			// bundle.
			if (getFileStreamPath("data.temp").exists()) {
				FileInputStream is = openFileInput("data.temp");
				byte[] buffer = IO.toByteArray(is);

				parcel = Parcel.obtain();
				parcel.unmarshall(buffer, 0, buffer.length);
				// Rewinds the parcel to the start, because unmarshall leaves the read position at
				// the end of the data.
				parcel.setDataPosition(0);

				mRestoreBundle = new Bundle();
				mRestoreBundle.readFromParcel(parcel);
			}
		} catch (Exception e) {
			mRestoreBundle = null;
		} finally {
			if (parcel != null) {
				// Recycled in finally, so the parcel goes back to the pool on both success and
				// failure.
				parcel.recycle();
			}
		}

		SYNC_DETAILED_NOTIFICATIONS = prefs.getBoolean("sync_notifications", SYNC_DETAILED_NOTIFICATIONS);
	}

	/**
	 * Hands out the bundle only once; a second call returns null.
	 */
	public Bundle getRestoreBundle() {
		Bundle bundle = mRestoreBundle;
		mRestoreBundle = null;
		return bundle;
	}

	/**
	 * Removes private data file <code>data.temp</code> from the file system
	 */
	public void recycleRestoreBundle() {
		// Drops the in-memory bundle and deletes the backing file, so the next start finds nothing
		// to restore.
		mRestoreBundle = null;
		IO.deletePrivateFile(this, "data.temp");
	}

	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
		switch (resid) {
		case R.style.Theme_NeonDark:
			MAP_ALPHA = 170;
			break;
		default:
			MAP_ALPHA = 255;
		}
	}

	/**
	 * Creates and registers four receivers: storage, encryption service, time zone, and
	 * connectivity. The storage receiver is also run once directly when storage is already
	 * available.
	 */
	private void registerReceivers() {

		/**
		 * Global receiver watching the external storage state.<br/>
		 * When the storage is mounted the database and crypto are initialized,
		 * when it is taken off the application is blocked.
		 */
		IntentFilter filter = new IntentFilter();
		// Media mount broadcasts carry a file: URI, so the filter must declare this scheme to
		// match them.
		filter.addDataScheme("file");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);

		mCardWatcher = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.warn("External sorage state change event: %s", intent);
				// A null intent marks the direct call from registerReceivers; it follows the same
				// path as a real mount event.
				if (intent == null || Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
					// storage mounted or initial check
					cardMounted = DataStoreManager.isAvailable();
					if (cardMounted) {
						// SD card is mounted. Initialize application
						Util.warn("External storage state mounted. Initializing application: %s", intent);
						// the very first step is restoring crypto and initialize
						// database.
						signatureHash = prefs.getString(keySignature, null);
						DataStoreManager dbManager = new DataStoreManager(App.this);
						// With no signature, an unsecured database gets a Crypto with no password.
						// The session is therefore logged in without a password prompt.
						if (TextUtils.isEmpty(signatureHash)) {
							signatureHash = null;
							if (!dbManager.isSecured(App.this)) {
								try {
									crypto = new Crypto(null);
									dbManager.unsecure(App.this);	
								} catch(Exception e) {
									// onCreate overrides a method that declares no checked
									// exceptions, so CryptoException has to be unchecked; it
									// propagates out of the first direct run.
									throw new CryptoException(e);
								}
							}
						} else {                                        
							try {
								// With a signature stored, the database is opened in secured mode.
								// If that fails, the crash indicator is set to FINISHED, the
								// timeout is cancelled, and the process is killed.
								dbManager.secure(App.this);
							} catch (SQLiteException e) {
								// TODO: _Security_ Prompt user the service is not available
								Util.warn("Database access failed. Blocking application: %s", intent);

								prefs.edit().putString("memoires.crash-indicator", AsyncTask.Status.FINISHED.toString()).commit();
								Timeout.cancel(getApplicationContext());
								android.os.Process.killProcess(android.os.Process.myPid());						
								return;
							}
						}
						// now we are ready to work with database
						// determine if we should use a timeout
						if (signatureHash == null) {
							logoffTimeout = -1;
						} else {
							try {
								logoffTimeout = Integer.parseInt(prefs.getString(keyTimeout, Long.toString(300L)));
							}
							catch(Exception e) {
								Util.error("Error reading timeout value", e);
							}
							logoffTimeout = logoffTimeout * 60 * 1000;
						}
					}
				} else {
					try {
						// Marks storage as gone only when the data folder lies under the affected
						// path. For example, mount path /mnt/sdcard matches the data folder
						// /mnt/sdcard/.memoires/. Any exception, such as an intent with no data,
						// also counts as gone.
						Uri mountPath = intent.getData();
						Uri dataUri = Uri.parse(getDataFolder());
						if (dataUri.toString().contains(mountPath.getPath())) {
							cardMounted = false;
						}
					} catch (Exception e) {
						cardMounted = false;
					}

					// The block also runs when cardMounted was already false, even if the event
					// concerned another volume.
					if (!cardMounted) {
						// SD card is removed
						// TODO: _Security_ Prompt user the service is not available
						Util.warn("External storage state unmounted. Blocking application: %s", intent);

						prefs.edit().putString("memoires.crash-indicator", AsyncTask.Status.FINISHED.toString()).commit();
						Timeout.cancel(getApplicationContext());
					}
				}
			}    	
		};

		// Runs the mount logic once up front, because a storage that is already mounted sends no
		// new broadcast.
		if (cardMounted) {
			// really call the intent
			mCardWatcher.onReceive(getApplicationContext(), null);
		}
		registerReceiver(mCardWatcher, filter);            

		/**
		 * Global receiver for encryption service event<br/>
		 * Keeps the user logged on while the encryption job is running.
		 */
		filter = new IntentFilter();
		filter.addAction("net.velvero.dromoris.Encoder.ENCODE");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the status extra matters: STARTED and PROGRESS keep the session alive,
				// FINISHED allows logout, and any other value leaves the flag unchanged.
				if ("net.velvero.dromoris.Encoder.ENCODE".equals(intent.getAction())) {
					String status = intent.getStringExtra("net.velvero.dromoris.Encoder.STATUS");
					if ("net.velvero.dromoris.Encoder.STATUS.STARTED".equals(status)) {
						// encryption process has started
						Util.warn("Encryption service indicates job start. Status: %s", status); 
						keepLoggedOn = true;
					} else if ("net.velvero.dromoris.Encoder.STATUS.PROGRESS".equals(status)) {
						// encryption process is running
						keepLoggedOn = true;
					} else if ("net.velvero.dromoris.Encoder.STATUS.FINISHED".equals(status)) {
						// encryption service has finished
						Util.warn("Encryption service indicates job finish. Status: %s", status); 
						keepLoggedOn = false;
					}
				}
			}
		};

		// register encryption service broadcast receiver
		registerReceiver(mBroadcastReceiver, filter);

		/**
		 * General purpose broadcast receiver for Android OS intents
		 */
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		mGeneralReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
					try {
						// Uses the zone id from the broadcast when it is present.
						// TimeZone.getTimeZone returns GMT for an id it does not know.
						if (intent.hasExtra("time-zone")) {
							String id = intent.getExtras().getString("time-zone");
							mCurrentTimeZone = TimeZone.getTimeZone(id);
						} else {
							mCurrentTimeZone = TimeZone.getDefault();
						}
					} catch (Exception ex) {
						Util.error("Error obtaining changed time zone by id. Using default", ex);
						mCurrentTimeZone = TimeZone.getDefault();
					}
				}
			}    	
		};

		// register general purpose broadcast receiver
		registerReceiver(mGeneralReceiver, filter);


		/**
		 * Network connectivity state listener
		 */
		filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Wi-Fi connect and disconnect arrive on different actions. The Wi-Fi state action
				// only sets the flag to true, and the connectivity action only sets it to false.
				if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
					NetworkInfo info = intent.getParcelableExtra("networkInfo");
					if (info.isConnectedOrConnecting()) {
						Util.info("Wifi is connected: %s", info);
						isWiFiOn = true;
					}

				} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					NetworkInfo info = intent.getParcelableExtra("networkInfo");
					// type 1 is a WiFi connection
					if ((info.getType() == 1) && (!info.isConnectedOrConnecting())) {
						Util.info("Wifi is disconnected: %s", info);
						isWiFiOn = false;
					}
				}
			}
		};

		registerReceiver(mConnectivityReceiver, filter);
	}

	@Override
	public void onLowMemory(){
		// Frees cached contacts and images; both caches can refill on demand.
		super.onLowMemory();
		Contacts.clearCache();
		Contacts.unbind(this.getApplicationContext());
		ImageCache.instance().clearCache();
	}

	/**
	 * Returns current time zone
	 */
	public static TimeZone getTimeZone() {
		return mCurrentTimeZone;
	}

	/**
	 * Returns null before onCreate runs and after onTerminate.
	 */
	public static App instance() {
		return sInstance;
	}

	/** Determined in settings */
	public static boolean useSystemCamera() {
		return useSystemCamera;
	}

	public static int getApiLevel() { return apiLevel; }

	public static String getVersionNumber(Context context) {
		// Returns "?" when the package cannot be found.
		String version = "?";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}

	public static int getVersionCode(Context context) {
		// Returns -1 when the package cannot be found.
		int version = -1;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}

	/**
	 * Returns the crypto object of the current session, or <code>null</code>
	 * when the user is not logged in.
	 */
	public static Crypto getCrypto() {
		return crypto;
	}

	/**
	 * Obtains database manager instance
	 */
	public DataStoreManager getDatabaseManager() {
		return DataStoreManager.instance;
	}

	/**
	 * Performs an attempt to logout.
	 * 
	 * @return true if logout was successful, or false otherwise
	 */
	public synchronized boolean logout() {
		boolean finished = true;
		if (crypto != null) {
			if (keepLoggedOn) {
				finished = false; // cannot logout
				Timeout.start(getApplicationContext(), Util.MINUTE_MSEC);
			} else if (!TextUtils.isEmpty(crypto.getPassword())) {
				// TODO: _Security_ We need to clear crypto object through binary overwrite
				crypto = null;
			}
		}
		return finished;
	}

	/**
	 * An empty password is turned into null before it is checked against signatureHash. A match
	 * creates a new session Crypto; a mismatch or an exception leaves no session.
	 */
	public synchronized boolean login(String password) {
		boolean result = false;
		boolean unsecured = TextUtils.isEmpty(password);
		try {
			if (unsecured) {
				password = null;
			}
			if (Crypto.checkPassword(password, signatureHash)) {
				crypto = new Crypto(password);
				result = true;
			} else {
				crypto = null;
			}
		} catch (Exception e) {
			// TODO: _Security_ We need to clear crypto object through binary overwrite
			crypto = null;
			Util.error("Error logging in to application", e);
		}

		// determine if the application is secured
		if (Build.VERSION.SDK_INT <= 10) {
			prefs.edit().putBoolean("key_secured_screen", false).commit();
		} else if (!prefs.contains("key_secured_screen")) {
			prefs.edit().putBoolean("key_secured_screen", isPasswordProtected()).commit();
		}

		// Updates the screen protection flag used by activities, according to the stored setting.
		ActivityDeligate.SECURED_SCREEN = prefs.getBoolean("key_secured_screen", isPasswordProtected());

		return result;
	}

	public synchronized boolean isLoggedIn() {
		return crypto != null;
	}

	public synchronized boolean isCardMounted() {
		return cardMounted;
	}

	/**
	 * Obtain the timeout value in milliseconds
	 */
	public long getLogoffTimeout() {
		return logoffTimeout;
	}

	public boolean logOutOnExit() {
		return logOutOnExit;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// make sure system locale is always up to date
		Utility.SYSTEM_LOCALE = newConfig.locale;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		Utility.setLanguage(p.getString(App.keyLanguage, null));
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// A signature change drops the current Crypto, so the next access needs a login with the
		// new password. An empty signature also clears the timeout.
		if (TextUtils.equals(key, keySignature)) {
			signatureHash = prefs.getString(keySignature, null);
			if (TextUtils.isEmpty(signatureHash)) {
				signatureHash = null;
				logoffTimeout = -1;
			}
			crypto = null;
			Util.warn("Signature has been changed");

			// Releases only when no permit is free, so the count never rises above one even if the
			// signature changes twice.
			if (pwdChangeLock.availablePermits() == 0) {
				Util.warn("Releasing password modification lock... :: " + pwdChangeLock.availablePermits());
				// release the lock
				pwdChangeLock.release();
			}
		} else if (TextUtils.equals(key, keyTheme)) {
			// An unknown theme name falls back to the classic style. Cached theme resources are
			// reset before the new style is applied to both this object and the application
			// context.
			String name = prefs.getString(key, "Theme_Classic");
			try {
				Field attr = R.style.class.getDeclaredField(name);
				theme = attr.getInt(null);
			} catch(Exception e) {
				theme = R.style.Theme_Classic;
			}
			ActivityDeligate.resetThemeResources();
			setTheme(theme);
			getApplicationContext().setTheme(theme);
		} else if (TextUtils.equals(key, keyTimeout)) {
			// Resets to -1 so the final block reads the new minutes value, provided a signature is
			// set.
			logoffTimeout = -1;
		} else if (TextUtils.equals(key, getString(R.string.key_confirmation_delete))) {
			confirmDelete = prefs.getBoolean(getString(R.string.key_confirmation_delete), true);
		} else if (TextUtils.equals(key, getString(R.string.key_logout_on_exit))) {
			logOutOnExit = prefs.getBoolean(getString(R.string.key_logout_on_exit), true);
		} else if (TextUtils.equals(key, getString(R.string.key_confirmation_discard))) {
			confirmDiscard = prefs.getBoolean(getString(R.string.key_confirmation_discard), true);
		} else if (TextUtils.equals(key, keyUseEmotions)) {
			useEmotions = prefs.getBoolean(keyUseEmotions, true);
			Utility.useEmotions = useEmotions;
		} else if (TextUtils.equals(key, keyRequestWeather)) {
			requestWeather = prefs.getBoolean(keyRequestWeather, true);
			Utility.requestWeather = requestWeather;
		} else if (TextUtils.equals(key, keyShowMoon)) {
			Utility.showMoonPhase = prefs.getBoolean(keyShowMoon, true);
		} else if (TextUtils.equals(key, keyUseSystemCamera)) {
			useSystemCamera = Boolean.parseBoolean(prefs.getString(keyUseSystemCamera, "true"));
		} else if (TextUtils.equals(key, keyWeatherScale)) {
			Utility.weatherScale = Integer.parseInt(prefs.getString(keyWeatherScale, Integer.toString(0)));
		} else if (TextUtils.equals(key, keyCameraKeepInGallery)) {
			keepGalleryPhoto = prefs.getBoolean(keyCameraKeepInGallery, keepGalleryPhoto);
		} else if (TextUtils.equals(key, getString(R.string.key_sync_on_wifi_only))) {
			// process new on wifi setting
			syncOnWiFiOnly = prefs.getBoolean(getString(R.string.key_sync_on_wifi_only), true);
		} else if (TextUtils.equals(key, keyAutoPlayback)) {
			AUTO_PLAYBACK = prefs.getBoolean(keyAutoPlayback, AUTO_PLAYBACK);
		} else if (TextUtils.equals(key, "key_secured_screen")) {
			ActivityDeligate.SECURED_SCREEN = prefs.getBoolean(key, ActivityDeligate.SECURED_SCREEN);
		} else if ("key_map_cache".equals(key)) {
			// user changed map cache preferences
			GeocoderImpl.useCache = prefs.getBoolean("key_map_cache", true);
			if (!GeocoderImpl.useCache) {
				// user chose to use tiles from web only. attempt to clean cache in background
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							GeocoderImpl.clearTileCache();
						} catch (Exception ex) {
							Util.error("Error cleaning map tile cache", ex);
						}
					}
				}).start();
			}
		} else if (TextUtils.equals(key, keyLanguage)) {
			Utility.setLanguage(prefs.getString(keyLanguage, null));
		} else if (TextUtils.equals(key, "sync_notifications")) {
			SYNC_DETAILED_NOTIFICATIONS = prefs.getBoolean("sync_notifications", SYNC_DETAILED_NOTIFICATIONS);
		}

		// For example, a stored "10" gives 600000 ms. If parsing fails, the value 300 is used and
		// then multiplied, giving 18000000 ms.
		if ((signatureHash != null) && (logoffTimeout == -1)) {
			try {
				logoffTimeout = Integer.parseInt(prefs.getString(keyTimeout, Long.toString(300L)));
			}
			catch(Exception e) {
				Util.error("Error reading timeout value", e);
				logoffTimeout = 300;
			}
			logoffTimeout = logoffTimeout * 60 * 1000;
		}
	}

	@Override
	public void onTerminate() {
		FontManager.register(getApplicationContext(), prefs);
		// Clearing the instance makes the auto-sync checks report disabled from now on.
		sInstance = null;
		super.onTerminate();
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mCardWatcher);
		unregisterReceiver(mGeneralReceiver);
		unregisterReceiver(mConnectivityReceiver);
	}

	/**
	 * The export folder sits directly under the storage root, not in the app home folder. mkdirs
	 * creates any missing parents.
	 */
	public static final String getExportFolder() throws IOException {
		final String folder = getExternalStorageDirectory() + File.separator + EXPORT_TEMP_FOLDER;
		final File f = new File(folder);
		if (!f.exists() && !f.mkdirs()) {
			Util.error("Error creating temp folder", null);
			throw new IOException("Error creating temp folder");
		}
		return folder;
	}

	/**
	 * Uses mkdir, which creates only the last level, so the app home folder must already exist.
	 */
	public static final String getTempFolder() throws IOException {
		final String folder = getExternalStorageDirectory() + File.separator + APP_HOME_PATH + File.separator + "temp";
		final File f = new File(folder);
		if (!f.exists() && !f.mkdir()) {
			Util.error("Error creating temp folder", null);
			throw new IOException("Error creating temp folder");
		}
		return folder;
	}

	/**
	 * Builds on getTempFolder, so the temp folder is created first; the subfolder may be nested,
	 * because mkdirs is used.
	 */
	public static final String getTempFolder(String subFolder) throws IOException {
		String folder = getTempFolder() + File.separator + subFolder;
		final File f = new File(folder);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				Util.error("Error creating temp folder", null);
				throw new IOException("Error creating temp folder for " + subFolder);
			}
		}
		return folder;
	}

	/**
	 * Creates the attachments root under the app home folder if needed, throwing IOException if it
	 * cannot.
	 */
	public static final String getAttachementsFolder() throws IOException {
		String folder = getExternalStorageDirectory() + File.separator + APP_HOME_PATH + File.separator + "attachements";
		final File f = new File(folder);
		if (!f.exists() && !f.mkdirs()) {
			Util.error("Error creating temp folder", null);
			throw new IOException("Error creating attachements folder");
		}
		return folder;
	}

	public static final String getMimeFolder(String mimeType) throws IOException {
		String subfolder = mimeMap.get(mimeType);
		if (subfolder == null) {
			subfolder = "files";
		}
		return getAttachementFolder(subfolder);
	}

	/**
	 * Returns the thumb path inside the attachment subfolder, which getAttachementFolder has
	 * already created.
	 */
	public static final String getThumbPathFor(String folder) throws IOException {
		return  getAttachementFolder(folder) + File.separator + "thumb";
	}

	/**
	 * Creates the subfolder together with its thumb child in one mkdirs call, but returns the
	 * subfolder path without the thumb part.
	 */
	public static final String getAttachementFolder(String subFolder) throws IOException {
		String folder = getAttachementsFolder() + File.separator + subFolder;
		String fullPath = getAttachementsFolder() + File.separator + subFolder + File.separator + "thumb";
		final File f = new File(fullPath);
		if (!f.exists() && !f.mkdirs()) {
			Util.error("Error creating attachements folder", null);
			throw new IOException("Error creating temp folder for " + subFolder);
		}
		return folder;
	}

	/**
	 * Returns a stored filter
	 */
	public Filter getFilter() {
		// Rebuilds the filter from stored preferences. The date bounds are set only when their
		// keys exist, and a malformed stored contact leaves the contact unset.
		Filter filter	= new Filter();
		filter.locality = prefs.getString("filter.address", null);
		filter.tags 	= prefs.getString("filter.tags", null);
		if (prefs.contains("filter.from")) {
			filter.from = prefs.getLong("filter.from", Long.MIN_VALUE);
		}
		if (prefs.contains("filter.contact")) {
			try {
				JSONObject object = new JSONObject(prefs.getString("filter.contact", null));
				filter.contact = Contact.fromJSON(object);
			} catch (JSONException e) {
				// TODO: display error message and do nothing. reset contact filter?
			}
		}
		if (prefs.contains("filter.to")) {
			filter.to = prefs.getLong("filter.to", Long.MIN_VALUE);
		}
		return filter;
	}

	/**
	 * Determine if user options suggests to ask for discard confirmation
	 */
	public boolean isConfirmDiscard() {
		return confirmDiscard;
	}

	/**
	 * Determine if photos shot by the camera are kept in the Android Gallery
	 */
	public boolean keepPhotoInGallery() {
		return keepGalleryPhoto;
	}

	/**
	 * Determine if entity deletion is confirmed
	 */
	public boolean isConfirmDelete() {
		return confirmDelete;
	}

	@TargetApi(7)
	public final static boolean isCameraAvailable(Context ctx) {
		// Above API 4, the hasSystemFeature method is looked up by reflection, and any failure
		// reports no camera. On older versions the camera is opened and released, and any
		// exception reports no camera.
		boolean bRet = false;
		if (App.getApiLevel() > 4) {
			final PackageManager ph = ctx.getPackageManager();
			try {
				Method m = PackageManager.class.getMethod("hasSystemFeature", String.class);
				bRet =  ((Boolean) m.invoke(ph, "android.hardware.camera")).booleanValue();
			} catch (Exception e) {
			}
		} else {
			try {
				Camera cam = Camera.open();
				bRet = (cam != null);
				cam.release();
			} catch (Exception e) {
				bRet = false;
			}
		}
		return bRet;
	}

	public int getThemeId() {
		// Returns the style resource id chosen in onCreate or by the latest theme preference
		// change.
		return theme;
	}
}
