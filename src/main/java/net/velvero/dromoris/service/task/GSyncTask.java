package net.velvero.dromoris.service.task;

import static net.velvero.util.Util.error;
import static net.velvero.util.Util.info;
import static net.velvero.util.Util.warn;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.dromoris.provider.ValueConverter.Converter;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.Batch;
import net.velvero.gdata.FlowStrategy;
import net.velvero.gdata.LocalStrategy;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.RowCustomizer;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SpreadsheetService.Worksheet;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.SyncStrategy;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import android.util.Pair;
import net.velvero.util.Util;

/**
 * Synchronizes memories with Google Document spreadsheet
 * 
 */
@SuppressWarnings("deprecation")
public class GSyncTask extends Observable implements ExportTask, Observer, RowCustomizer {
	
	public static final String KEY_PREF_AUTO_COMMIT_TIMESTAMP = "auto-sync-commit-timestamp";
	public static final String KEY_PREF_AUTO_IMPORT_TIMESTAMP = "auto-sync-import-timestamp";
	
	public static final String KEY_PREF_GOOGLE_SYNC_TIMESTAMP = "google-sync-timestamp";
	public static final String KEY_PREF_SHEET_ETAG = "sync-sheet-etag";
	public static final String KEY_PREF_SHEET_MEMO_ETAG = "sync-sheet-memo-etag";
	public static final String KEY_PREF_SHEET_FLOWS_ETAG = "sync-sheet-flows-etag";

    public static final String PATTERN_RFC_3339 = "yyyy-M-ddTHH:mm:ss.SZ";
    public static final String PATTERN_LOG = "yyyy-M-dd HH:mm:ss.S";
    
    public static final String SHEET_MEMOS = "memo";
    public static final String SHEET_FLOWS = "flow";
	
    private static final String STRATEGY_CLASS_PACKAGE = "net.velvero.gdata.";

	
	// static name of the online database, combined with the device identification
	private static final String MEMOIRES_ONLINE_DB_NAME =
			String.format("%s (%s-%s)", "Memoires", Build.MANUFACTURER, Build.PRODUCT);
	
	public static final String SHEET_TITLE = "title";
	
	public static final String[] DATA_PROJECTION = new String[] {
		"note", "tags", "emotion", "created",
		"modified", "locality", "address", "location",
		"_id", "remote_etag", "remote_id", "remote_updated",
		"data1", "data2", "data3", "data4",
		"data5", "weather",
		"uuid", "modified", "people", "track"
	};


	public static final String[] DATA_PROJECTION_FLOW = new String[] {
		"name", "created",
		"modified", "_id",
		"remote_etag", "remote_id",
		"remote_updated"
	};

	// columns to be sent to Google Docs
	public static final String[] COLUMN_PROJECTION = new String[] {
		"created", "note",
		"tags", "emotion",
		"locality", "address",
		"location", "data1",
		"data2", "weather",
		"ilinks", "alinks",
		"uuid", "tag",
		"people", "track"
	};

	// column that are allowed to put data into
	public static final String[] COLUMN_MODIFIABLE = new String[] {
		"created", "note",
		"tags", "emotion",
		"locality", "address",
		"location"
	};

	public static final String[] COLUMN_MODIFIABLE_FLOW = new String[] {
		"name"
	};
	// system columns
	public static final String[] COLUMN_SYSTEM = new String[] {
		"data1", "data2",
	};

	protected String key = null;

	private SimpleDateFormat defaultDTFormat = new SimpleDateFormat("M/dd/yyyy HH:mm:ss", Locale.US);
	private SimpleDateFormat defaultDFormat = new SimpleDateFormat("M/dd/yyyy", Locale.US);
	private SimpleDateFormat defaultTFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private SimpleDateFormat dtFormat;
    private SimpleDateFormat dFormat;
    private SimpleDateFormat tFormat;
    private ValueConverter valueConverter;
    
    private Locale locale = Locale.getDefault();
    
	/**
	 * Interrupts current synchronization on demand
	 */
	protected Interrupt mInterrupt;

	/**
	 * last used etag of whole <code>Spreadsheet</code> to determine if
	 * spreadsheet has been changed
	 */
	protected String lastSheetEtag;

	protected String lastSheetMemoEtag;

	/**
	 * sync progress measured in percents
	 */
	protected float progress;

	/**
	 * <code>true</code> when the last memo synchronization ran through all its steps
	 */
	private boolean memoSyncCompleted;

	public GSyncTask(Context ctx) throws IOException {
		mInterrupt = new Interrupt();
		progress = 0;
		lastSheetEtag = null;
		lastSheetMemoEtag = null;

		valueConverter = createMemoValuesConverter(ctx);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		key = prefs.getString("google-table-key", key);
		Resources res = ctx.getResources();
		Map<String, Pair<String, String>> dtFormats = new HashMap<String, Pair<String, String>>();
		TypedArray aDateTimeFormats = res.obtainTypedArray(R.array.date_time_formates);
		for (int i = 0; i < aDateTimeFormats.length(); i++) {
			 // Each resource entry must hold at least three ';'-separated parts, in the order
			 // locale key, date pattern, time pattern. Fewer parts throw
			 // ArrayIndexOutOfBoundsException here.
			 String[] lines = aDateTimeFormats.getString(i).split(";");
			 dtFormats.put(lines[0], new Pair<String, String>(lines[1], lines[2]));
		}
		aDateTimeFormats.recycle();
		String lang = new StringBuilder(locale.getLanguage())
				.append("-").append(locale.getCountry()).toString();
		// The format lookup runs from most specific to least: "language-COUNTRY" first, then the
		// language alone, then en-US. If the resources have no en-US entry either,
		// remoteTimePattern stays null and building dtFormat fails.
		Pair<String, String> remoteTimePattern = dtFormats.get(lang);
		if (remoteTimePattern == null) {
			// no pattern for the full locale, trying the language only
			remoteTimePattern = dtFormats.get(locale.getLanguage());
			if (remoteTimePattern == null) {
				// locale not matching at all
				lang = "en-US"; // default language
				// In this case the locale also switches to en-US, so parsing and formatting use
				// the same locale as the chosen pattern.
				locale = new Locale("en", "US");
				remoteTimePattern = dtFormats.get(lang);
			}
		}
		warn("Sync: Date/Time pattern for %s: %s (%s)", new StringBuilder(locale.getLanguage())
				.append("-").append(locale.getCountry()).toString(), remoteTimePattern, lang);
		dtFormat = new SimpleDateFormat(String.format("%s %s", remoteTimePattern.first, remoteTimePattern.second), locale);
		dFormat = new SimpleDateFormat(remoteTimePattern.first, locale);
		tFormat = new SimpleDateFormat(remoteTimePattern.second, locale);
	}
	
	/**
	 * Updates worksheet with named <code>sheetName</code> {@link Worksheet} if it
	 * does not exists, creates new
	 * @param ctx application context for internal use
	 * @param sheet application context that allows hiting {@link SpreadsheetService service}
	 * @param sheetName name of the worksheet to update or create
	 * @param columnProjection requested features of the worksheet
	 * @return <code>true</code> if the worksheet was created or new columns were added
	 */
	private boolean updateWorksheet(Context ctx, SpreadsheetService sheet, String sheetName, String[] columnProjection) throws OnlineServiceException {
		boolean needRecalculation = false;
		Worksheet worksheet = sheet.getWorksheet(sheetName);
        if (worksheet == null || worksheet.getMeta() == null) {
        	sheet.createWorksheet(ctx, sheetName, columnProjection);
        	needRecalculation = true;
        } else {
    		Entry worksheetMeta = worksheet.getMeta();
    		int colCount = Integer.parseInt(
    				worksheetMeta.element("colCount", "http://schemas.google.com/spreadsheets/2006").content);
    		List<String> newColumns = new ArrayList<String>(Arrays.asList(columnProjection));
    		// The sheet is only checked when it has no more columns than requested. Header names
    		// present in row 1 are removed from the request, and whatever remains is appended
    		// after the existing colCount.
    		if (colCount <= newColumns.size()) {
    			// it means that update is needed if only one of columns are missing
    			Feed columnHeaders = worksheet.getCells(1, 1, 1, colCount);
    			if (columnHeaders != null && columnHeaders.entriesAvailable() > 0) {
    				for (Element columnHeader : columnHeaders.entries()) {
    					if ("http://www.w3.org/2005/Atom".equals(columnHeader.namespace)) {
    						newColumns.remove(columnHeader.contentOf("content", "http://www.w3.org/2005/Atom"));
    					}
    				}
    			}
    			if (newColumns.size() > 0) {
    				// there are new columns requested
    	    		worksheetMeta.element("colCount", "http://schemas.google.com/spreadsheets/2006").content = Integer.toString(columnProjection.length);
    				worksheet = sheet.updateWorksheet(worksheetMeta);
    				int col = 1;
    				for (String newColumn : newColumns) {
    					worksheet.updateCell(1, colCount + col++, newColumn);
    				}
    				needRecalculation = true;
    			}
    		}
        }
        
        return needRecalculation;
	}

	/**
	 * Returns time of last successful worksheet synchronization
	 * @param ctx application context
	 * @param prefs preferences, where the time is reset if it cannot be read
	 * @param db data provider layer the time is taken from
	 * @return time of last successful worksheet synchronization
	 */
	public static long getLastSyncTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			// A value that is missing or of the wrong type raises an exception. In that case the
			// timestamp stored in preferences is reset to 0, which forces a full synchronization.
			result = (Long)db.getProperty(ctx, GSyncTask.KEY_PREF_GOOGLE_SYNC_TIMESTAMP, 0L);
        } catch (Exception e) {
        	prefs.edit().putLong(GSyncTask.KEY_PREF_GOOGLE_SYNC_TIMESTAMP, result).commit();
        }
		warn("Sync: Last synchronization time: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns time of last synchronization used by Google Picasa full sync
	 * @param ctx application context
	 * @param prefs Preferences of the application and current account
	 * @param db data provider layer the time is taken from
	 * @return time of last synchronization used by Google Picasa full sync
	 */
	public static long getLastPicasaSyncTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, "picasa-sync-timestamp", 0L);
        } catch (Exception e) {
        }
		warn("Sync: Last synchronization time used by Google Picasa full sync: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns time of last successful synchronization with Google Drive
	 * @param ctx application context
	 * @param prefs Preferences of the application and current account
	 * @param db data provider layer the time is taken from
	 * @return time of last successful synchronization with Google Drive
	 */
	public static long getLastDriveSyncTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, "drive-sync-timestamp", 0L);
        } catch (Exception e) {
        }
		warn("Sync: Last synchronization time used by Google Drive full sync: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns time to be set for Picasa repeating full synchronization
	 * @param ctx application context
	 * @param prefs Preferences of the application and current account
	 * @param db data provider layer the time is taken from
	 * @return time to be set for Picasa repeating full synchronization
	 */
	public static long getPicasaModificationTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, "picasa-clean-start-timestamp", 0L);
        } catch (Exception e) {
        }
		warn("Sync: Last synchronization time used by Google Drive full sync: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns time to be set for Google Drive repeating full synchronization
	 * @param ctx application context
	 * @param prefs Preferences of the application and current account
	 * @param db data provider layer the time is taken from
	 * @return time to be set for Google Drive repeating full synchronization
	 */
	public static long getDriveModificationTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, "drive-clean-start-timestamp", 0L);
        } catch (Exception e) {
        }
		warn("Sync: Last synchronization time used by Google Drive full sync: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns the time of last auto synchronization
	 * @param ctx application context
	 * @param prefs application preferences
	 * @param db data provider layer
	 * @return the time the autosync import tracker was running last time
	 */
	public static long getLastAutoImportTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, KEY_PREF_AUTO_IMPORT_TIMESTAMP, 0L);
        } catch (Exception e) {
        }
        // When no auto-import time has been recorded yet, the last full sync time is used instead.
        if (result == 0L) {
        	result = getLastSyncTime(ctx, prefs, db);
        }
		warn("Autosync: Last auto synchronization time: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}

	/**
	 * Returns the time of last auto synchronization witch export commit round is started
	 * @param ctx application context
	 * @param prefs application preferences
	 * @param db data provider layer
	 * @return the time of last auto synchronization witch export commit round is started
	 */
	public static long getLastAutoCommitTime(Context ctx, SharedPreferences prefs, DataStoreManager db) {
		long result = 0L;
		try {
			result = (Long)db.getProperty(ctx, KEY_PREF_AUTO_COMMIT_TIMESTAMP, 0L);
        } catch (Exception e) {
        }
        // When no auto-commit time has been recorded yet, the last full sync time is used instead.
        if (result == 0L) {
        	result = getLastSyncTime(ctx, prefs, db);
        }
		warn("Autosync: Last auto synchronization time: %s, (%s)", new Date(result).toLocaleString(), result);
		return result;
	}
	
	/**
	 * Makes internal preparations against last sync time and checks worksheet.
	 * If worksheets do not exist, they are created, otherwise they are checked
	 * if they need recalculation (if new columns were added)
	 * @param ctx application context
	 * @param sheet {@link Spreadsheet} to check
	 * @param prefs user preferences
	 * @param db data provider layer
	 * @return last sync time, or 0 if full synchronization is required
	 * @throws OnlineServiceException if something went wrong with Google Docs
	 */
	protected long validateSheet(Context ctx, SpreadsheetService sheet, SharedPreferences prefs, DataStoreManager db) throws OnlineServiceException {
		long lastSyncTime = GSyncTask.getLastSyncTime(ctx, prefs, db);
        boolean needRecalculation = false;
		Worksheet worksheet = sheet.getWorksheet(SHEET_MEMOS);
        if (worksheet == null || worksheet.getMeta() == null) {
			// required resources do not exists
        	// no use validating date and spreadsheet structure
			createSpreadsheet(ctx, db, sheet);
        	worksheet = sheet.getWorksheet(SHEET_MEMOS);
        } else {
        	needRecalculation = updateWorksheet(ctx, sheet, SHEET_MEMOS, COLUMN_PROJECTION);
        	// Both worksheets are always checked; the ordering of the || keeps the flows update
        	// from being skipped. Adding columns to either one forces a full sync.
        	needRecalculation = updateWorksheet(ctx, sheet, SHEET_FLOWS, FlowStrategy.COLUMN_PROJECTION_FLOW) || needRecalculation;
        }

        if (needRecalculation) {
        	// enforce full synchronization
        	lastSyncTime = 0;
        }
		return lastSyncTime;
	}
	
	/**
	 * Creates synchronization strategy by managing names of possible
	 * {@link SyncStrategy} constructors
	 * @param ctx application context
	 * @param sheet {@link Spreadsheet} to be used
	 * @param prefs user preferences
	 * @param lastSyncTime last successful sync time
	 * @return initialized sync strategy
	 */
	@SuppressWarnings("unchecked")
	protected SyncStrategy getStrategy(Context ctx, SpreadsheetService sheet, SharedPreferences prefs, long lastSyncTime)
			throws OnlineServiceException {
		String strategyClassName = prefs.getString(ctx.getString(R.string.key_sync_strategy), "LocalStrategy");
		// The preference may hold either a simple or a fully qualified class name. Simple names
		// are resolved inside the gdata package, and an unknown class falls back to LocalStrategy.
		if (!strategyClassName.startsWith(STRATEGY_CLASS_PACKAGE)) {
			strategyClassName = STRATEGY_CLASS_PACKAGE + strategyClassName;
		}
		Class strategy = null;
		try {
			strategy = Class.forName(strategyClassName);
		} catch (ClassNotFoundException e) {
			error(e, "Sync: Strategy class %s not found", strategyClassName);
			strategy = LocalStrategy.class;
		}
		
		// first try with the basic constructor, then with the extended one
		SyncStrategy result = null;
		try {
			// The three-argument constructor is tried first. The variant that also takes image
			// columns is used only when that constructor does not exist.
			Constructor<SyncStrategy> ctor = (Constructor<SyncStrategy>) strategy.getConstructor(
					new Class[] {Worksheet.class, long.class, ValueConverter.class});
			result = ctor.newInstance(sheet.getWorksheet(SHEET_MEMOS), lastSyncTime, valueConverter);
		} catch (NoSuchMethodException ex) {
			try {
				Constructor<SyncStrategy> ctor = (Constructor<SyncStrategy>) strategy.getConstructor(
						new Class[] {Worksheet.class, long.class, ValueConverter.class, String[].class});
				String[] imageColumns = new String[] {
					"note", "tags"
				};
				result = ctor.newInstance(sheet.getWorksheet(SHEET_MEMOS), lastSyncTime, valueConverter, imageColumns);
			} catch (Exception e) {
				error(ex, "Sync: Constructor %s not found", strategyClassName);
			}
		} catch (Exception e) {
			error(e, "Sync: Error instantiating Strategy class %s. Default is used", strategyClassName);
		}
		if (result == null) {
			// falling back to the default strategy
			result = new LocalStrategy(sheet.getWorksheet(SHEET_MEMOS), lastSyncTime, valueConverter);
		}
		return result;
	}

	/**
	 * Synchronizes memories with the worksheet of Google Document {@link Spreadsheet}
	 * @param ctx application context used for combined database operations
	 * @return <code>URI</code> of memory spreadsheet part
	 * or <code>null</code> if errors occured during operation
	 */
	@Override
	public Uri execute(Context ctx, DataStoreManager db, Filter filter) throws InterruptedException {
		mInterrupt.assertInterrupted();
		progress = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		Authorizator auth = Authorizator.getAuth(ctx);
		SpreadsheetService sheet = new SpreadsheetService(auth, key);
		
		// it is ok to read or connot be read
		lastSheetEtag = db.getPropertyAsString(ctx, KEY_PREF_SHEET_ETAG);
		lastSheetMemoEtag = db.getPropertyAsString(ctx, KEY_PREF_SHEET_MEMO_ETAG);

		SyncEvent<SpreadsheetService> syncEvent = new SyncEvent<SpreadsheetService>(SyncEvent.EventType.START, this);
		syncEvent.data = sheet;
		update(this, syncEvent);
		try {
			try {
				long lastSyncTime = validateSheet(ctx, sheet, prefs, db);
				mInterrupt.assertInterrupted();
				
				// selection if is to be synchronized or not depending on selected strategy
				Filter query = null;
				// Selection mode "0" synchronizes everything and ignores the filter. Any other
				// number restricts the sync to the filter passed in.
				if (Integer.parseInt(prefs.getString(
		        		ctx.getString(R.string.key_sync_selection), "0")) == 0) {
					// full sync is enabled by default
				} else {
					query = filter;
				}
				
				SyncStrategy memoSync = getStrategy(ctx, sheet, prefs, lastSyncTime);

				warn("Sync: %s sync strategy selected", memoSync.getClass().getName());
				memoSync.setRowCustomizer(this);
				((Observable) memoSync).addObserver(new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						SyncEvent<Object> syncEvent = (SyncEvent<Object>)data;
						if (syncEvent.type == SyncEvent.EventType.REMOTE_DELETED) {
							// A remote deletion also removes the extra records bound to that
							// target, so no stale link lists are left behind. The event is then
							// passed on to this task's observers.
							if (syncEvent.data != null) {
								// removing extra records bound to the remotely deleted target
								db.delete(ctx, Memories.Extra.CONTENT_URI,
										"sync_target=?",
										new String[] {String.valueOf(syncEvent.data)});
							}
						}
						delegateUpdate(observable, data);
					}
				});
				mInterrupt.assertInterrupted();
				// synchronizing memories by reading from the selected worksheets (with the memos synchronization)
				Uri resultId = synchronizeMemories(ctx, db, sheet, memoSync, query);
				// synchronizing flows
				mInterrupt.assertInterrupted();
				synchronizeFlows(ctx, db, sheet, new FlowStrategy(
						sheet.getWorksheet(SHEET_FLOWS), lastSyncTime, createFlowValuesConverter(ctx)));
				mInterrupt.assertInterrupted();
				if (memoSyncCompleted && isUpdateTimeRequired()) {
					// push actual sync time in case time on sync server is different from time on Android
					db.setProperty(ctx, KEY_PREF_GOOGLE_SYNC_TIMESTAMP, memoSync.getExpectedSyncTime());
					// shifting picasa check time while synchronization
					db.setProperty(ctx, "picasa-sync-timestamp", memoSync.getExpectedSyncTime());
					// shifting drive check time while synchronization
					db.setProperty(ctx, "drive-sync-timestamp", memoSync.getExpectedSyncTime());
					// setting initial picasa check (start) time
					db.setProperty(ctx, "picasa-clean-start-timestamp", lastSyncTime);
					// setting initial drive check (start) time
					db.setProperty(ctx, "drive-clean-start-timestamp", lastSyncTime);
					// updating auto synchronization time to allow iterative changes catching
					db.setProperty(ctx, KEY_PREF_AUTO_IMPORT_TIMESTAMP, lastSyncTime);
					db.setProperty(ctx, KEY_PREF_AUTO_COMMIT_TIMESTAMP, lastSyncTime);
					warn("Sync: Last synchronization time fixed: " + new Date(lastSyncTime).toLocaleString());
					warn("Sync: Picasa synchronization check time: " + new Date(lastSyncTime).toLocaleString());
				} else {
					warn("Sync: Synchronization check time is not required to be updated");
				}
				SyncEvent<SpreadsheetService> finishSyncEvent = new SyncEvent<SpreadsheetService>(SyncEvent.EventType.FINISH, this);
				finishSyncEvent.data = sheet;
				update(this, finishSyncEvent);
				return resultId;
			} catch (OnlineServiceException e) {
				String redirectUrl;
				error("Sync: Error synchronizing with Google Docs", e);
				redirectUrl = e.getRedirectUrl();
	    		SyncEvent<SpreadsheetService> errorSyncEvent = new SyncEvent<SpreadsheetService>(SyncEvent.EventType.ERROR, this);
	    		errorSyncEvent.data = null;
	    		update(this, errorSyncEvent);
				// An error event is always sent. A message URI is returned only when the exception
				// carries an http redirect; otherwise execution falls through to the generic docs
				// URI.
				if (redirectUrl != null && redirectUrl.startsWith("http")) {
					return ServiceActivity.build(ServiceActivity.MessageType.ERROR,
							ctx.getString(R.string.error_job_exec, ctx.getString(R.string.imex_sheet_synch)),
							Util.getDisplayRepresentation(e));
				}
			} catch (InterruptedException e) {
				// When interrupted, a FINISH event is still sent so that observers can stop
				// showing progress, and the interrupt is then thrown again.
				SyncEvent<SpreadsheetService> finishSyncEvent = new SyncEvent<SpreadsheetService>(SyncEvent.EventType.FINISH, this);
				update(this, finishSyncEvent);
				throw e;
			}
		} finally {
			mInterrupt.assertInterrupted();
		}
		return Uri.parse("http://docs.google.com/m");
	}
	
	/**
	 * Most cases agree with true. This flag can be overriden by
	 * subclass to disable update (say, readonly access)
	 * @return <code>true</code> if update is required to be done
	 * by default, <code>false</code> if is not allowed
	 */
	protected boolean isUpdateTimeRequired() {
		return true;
	}
	
    /**
     * Creates new Google Document Spreadsheet with correct headers and stores
     * its identifier in the preferences
     * @param ctx application context for internal use
     * @param sheet {@link Spreadsheet} to be created
     * @return Spreadsheet as returned from Google Docs (creates it and sets its identifier)
     * @throws OnlineServiceException if eny Google Docs errors occur on interface level
     */
    private Entry createSpreadsheet(Context ctx, DataStoreManager db, SpreadsheetService sheet) throws OnlineServiceException {
    	// resetting all remote_ids to seamlessly export data into new spreadsheet
    	ContentValues values = new ContentValues();
    	// Clearing the remote columns on every memo makes each one look unsynchronized, so all of
    	// them are exported into the new spreadsheet.
    	values.put("remote_etag", (String)null);
    	values.put("remote_id", (String)null);
    	values.put("remote_updated", (String)null);
    	db.update(ctx, Memories.Memo.CONTENT_URI, values, null, null);
    	db.update(ctx, Memories.Flow.CONTENT_URI, values, null, null);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		Entry spreadsheetMeta = sheet.getSpreadsheetMeta();

		if (spreadsheetMeta == null) {
			// filling worksheet with helpful and up to date information
			Worksheet fws;
			try {
				spreadsheetMeta = sheet.createSpreadsheet(SpreadsheetService.getSpreadsheetDefinitionFeed(ctx, MEMOIRES_ONLINE_DB_NAME));
				Worksheet[] wss = sheet.getWorksheets();
				// A newly created spreadsheet normally comes with one worksheet, which is renamed.
				// A worksheet of 100 by 20 is created only when none exists.
				if (wss.length > 0) {
					fws = wss[0]; 
					// renaming the first worksheet
					fws.setTitle(SHEET_TITLE);
				} else {
					fws = sheet.createWorksheet(ctx, SHEET_TITLE, 100, 20);
				}
			} catch (OnlineServiceException e) {
				throw e;
			} catch (Exception e) {
				error("Sync: Error creating worksheet", e);
				String url = "http://docs.google.com/m";
				if (spreadsheetMeta != null) {
					String href = spreadsheetMeta.link("alternate");
					if (href != null) {
						url = href;
					}
				}
				throw new OnlineServiceException(url, url,
						ctx.getString(R.string.error_creating_spreadsheet), e);
			}
			if (fws != null) {
				try {
					fws.updateCell(1, 1, escape(ctx.getString(R.string.sync_worksheet_header)));
					fws.updateCell(2, 1, escape(ctx.getString(R.string.sync_docu_link)));
					fws.updateCell(4, 1, escape(ctx.getString(R.string.sync_worksheet_description)));
					fws.updateCell(4, 3, escape(ctx.getString(R.string.sync_worksheet_rules)));
				} catch (OnlineServiceException e) {
					throw e;
				} catch (Exception e) {
					error("Sync: Error preparing worksheet", e);
					String url = "http://docs.google.com/m";
					if (spreadsheetMeta != null) {
						String href = spreadsheetMeta.link("alternate");
						if (href != null) {
							url = href;
						}
					}
					throw new OnlineServiceException(url, url,
							ctx.getString(R.string.error_creating_spreadsheet), e);
				}
				// Failures while filling the help cells are only logged. The help text is optional
				// and must not stop the spreadsheet from being created.
				try {
					Batch batch = fws.createBatch();
					batch.add(6, 1, escape(ctx.getString(R.string.sync_worksheet_modifiable_fiedls)));
					batch.add(6, 2, escape(ctx.getString(R.string.sync_worksheet_system_fiedls)));
					batch.add(6, 3, escape(ctx.getString(R.string.sync_worksheet_emotions)));
					for (int i = 0; i < COLUMN_MODIFIABLE.length; i++) {
						batch.add(i + 8, 1, COLUMN_MODIFIABLE[i]);
					}
					for (int i = 0; i < COLUMN_SYSTEM.length; i++) {
						batch.add(i + 8, 2, COLUMN_SYSTEM[i]);
					}
					String[] emotions = Utility.getEmotionNames(ctx);
					for (int i = 0; i < emotions.length; i++) {
						batch.add(i + 8, 3, escape(emotions[i]));
					}
					batch.execute();
				} catch (Exception e) {
					error("Sync: Error preparing worksheet", e);
				}
			}
		}
		sheet.createWorksheet(ctx, SHEET_MEMOS, COLUMN_PROJECTION);
		sheet.createWorksheet(ctx, SHEET_FLOWS, FlowStrategy.COLUMN_PROJECTION_FLOW);
		// The new key is saved and the sync timestamp is reset to 0, so the next run is treated as
		// a first sync.
		prefs.edit().putString("google-table-key", sheet.getKey())
    		.putLong(KEY_PREF_GOOGLE_SYNC_TIMESTAMP, 0L).commit();
		return spreadsheetMeta;
    }
    
    private StringBuffer buffer = new StringBuffer();
    private String escape(String text) {
    	// The shared buffer is cleared and filled under a lock, so concurrent calls do not mix
    	// their output.
    	synchronized(buffer) {
    		buffer.delete(0, buffer.length());
    		Encoder.escape(text, buffer);
    		text = buffer.toString();
    	}
    	return text;
    }

    /**
     * Creates value converter class that knows how to convert memo columns
     * to text representation and back
     */
    private ValueConverter createMemoValuesConverter(Context context) {
    	ValueConverter result = new ValueConverter(context);
		result.add("emotion", new Converter<String, String>() {
					@Override
					public String toString(String value) {
						return TextUtils.isEmpty(value) ? Utility.getEmotionName(context, null) : value;
					}
					@Override
					public String toBinary(String value) {
						return TextUtils.isEmpty(value) ? Utility.getEmotionName(context, null) : value;
					}
				});
		result.add("created", new Converter<Object, Long>() {
			@Override
			public Long toBinary(Object dateValue) {
				Long date = null;
				if (dateValue != null) {
					String dt = dateValue.toString();
					dt = dt.trim();
					// Empty cells and cells holding only a single "." are treated as having no
					// date.
					if (!TextUtils.isEmpty(dt) && !".".equals(dt)) {
						try {
							// Parsing tries three formats in order: the locale date-time format,
							// then the locale date alone set to noon (12 hours), then the fixed US
							// format M/dd/yyyy HH:mm:ss. If all three fail, the result is null.
							date = dtFormat.parse(dt).getTime();
						} catch (Exception ex) {
							// invalid date specified
							warn("Sync: Unparsable date/time: %s !~ %s. Local locale: %s",
									dateValue, dtFormat.toLocalizedPattern(), locale.getDisplayName());
							try {
								// trying with date only
								date = dFormat.parse(dt).getTime() + 12 * Util.HOUR_MSEC;
							} catch (Exception ex2) {
								// invalid date specified
								warn("Sync: Unparsable date: %s !~ %s. Local locale: %s",
										dateValue, dtFormat.toLocalizedPattern(), locale.getDisplayName());
								try {
									// trying with the default date/time format
									date = defaultDTFormat.parse(dt).getTime();
								} catch (Exception ex3) {
									// invalid date specified
									date = null;
									warn("Sync: Unparsable default date/time: %s !~ %s. Local locale: %s",
											dateValue, defaultDTFormat.toLocalizedPattern(), locale.getDisplayName());
								}
							}
						}
					}
				}
				
				return date;
			}
			@Override
			public String toString(Object value) {
				// using local format (local versions affected)
				return dtFormat.format(Long.parseLong(value.toString()));
			}
		});
		result.add("data1", new Converter<String, Long>() {
			@Override
			public Long toBinary(String value) {
				Long i = null;
				try {
					i = Long.parseLong(value);
				} catch (Exception ex) {
					// value cannot be parses (invalid)
				}
				return i;
			}
			@Override
			public String toString(String value) {
				if (value != null) {
					value = value.trim();
				}
				return value;
			}
		});
		return result;
    }

    /**
     * Creates value converter class that knows how to convert flow columns
     * to text representation and back
     */
    protected ValueConverter createFlowValuesConverter(Context context) {
    	ValueConverter result = new ValueConverter(context);
		result.add("created", new Converter<String, Long>() {
			@Override
			public Long toBinary(String value) {
				Long i = null;
				try {
					i = Long.parseLong(value);
				} catch (Exception ex) {
					// value cannot be parses (invalid)
				}
				return i;
			}
			@Override
			public String toString(String value) {
				if (value != null) {
					value = value.trim();
				}
				return value;
			}
		});
		return result;
    }

    private void delegateUpdate(Observable observable, Object data) {
    	update(observable, data);
    }

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof SyncEvent<?>) {
			SyncEvent<?> se = (SyncEvent<?>)data;
			if (se.type == SyncEvent.EventType.INFO) {
				if (se.progress >= 0) {
					// Only INFO events with a non-negative progress are rescaled: the strategy's
					// own 0..100 is squeezed to a quarter and added to the current phase base. For
					// example, with progress at 50 and an event at 60, the result is 50 + round(60
					// * 0.25 * 100) / 100 = 50 + 1500 / 100 = 65.
					se.progress = progress + Math.round(se.progress * .25f * 100f) / 100;
				}
			}
			setChanged();
			notifyObservers(data);
		}
	}
	
 	protected void synchronizeFlows(Context ctx, DataStoreManager db, SpreadsheetService sheet, SyncStrategy sync) throws OnlineServiceException {
 		Cursor localCursor = null;
 		warn("Sync: Memories Flows synchronization started");

 		progress = 0;
 		SyncEvent<String> syncEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
		syncEvent.message = ctx.getString(R.string.sync_flows);
		update(this, syncEvent);

		String selection = null;
 		try {
 			// Local flows are pushed when they were modified after the last sync or have never
 			// been uploaded, meaning they have no remote_id.
 			selection = String.format("(%s > %d OR %s IS NULL)",
 					"modified", sync.getLastSyncTime(),
 					"remote_id");

 			localCursor = db.query(ctx, Memories.Flow.CONTENT_URI,
 					DATA_PROJECTION_FLOW, selection, null);
 			sync.syncLocalModifications(ctx, db, localCursor, Memories.Flow.CONTENT_URI, FlowStrategy.COLUMN_PROJECTION_FLOW);
 		} catch (Exception ex) {
 			error("Sync: Local modifications check error occured (interrupting sync)", ex);
 			throw new OnlineServiceException(
 					"http://docs.google.com/m", "http://docs.google.com/m",
 					ctx.getString(R.string.error_job_exec, ctx.getString(R.string.imex_sheet_synch)), ex);
 		} finally {
 			DataStoreManager.closeCursor(localCursor);
 		}

 		progress = 25;
		String lastSheetFlowsEtag = db.getPropertyAsString(ctx, KEY_PREF_SHEET_FLOWS_ETAG);
 		
 		// Remote deletions and modifications are processed only when the worksheet etag differs
 		// from the one stored. The new etag is saved afterwards, whether or not that branch ran.
 		if (sheet.isChanged(SHEET_FLOWS, lastSheetFlowsEtag)) {
 			try {
 				selection = String.format("(%s < %d AND %s NOT NULL)",
 						"modified",
 						sync.getLastSyncTime(),
 						"remote_id");
 				localCursor = db.query(ctx, Memories.Flow.CONTENT_URI,
 						DATA_PROJECTION_FLOW, selection, null);
 				sync.syncRemotelyDeleted(ctx, db, localCursor, Memories.Flow.CONTENT_URI);
 			} catch (Exception ex) {
 				error("Sync: Remote deletion check error occured (interrupting sync)", ex);
 				throw new OnlineServiceException("http://docs.google.com/m",
 						"http://docs.google.com/m",
 						ctx.getString(R.string.error_job_exec, ctx.getString(R.string.imex_sheet_synch)), ex);
 			} finally {
 				DataStoreManager.closeCursor(localCursor);
 			}

 			progress = 50;
 			
 	 		try {
 				sync.syncRemoteModifications(ctx, db, Memories.Flow.CONTENT_URI, DATA_PROJECTION_FLOW, FlowStrategy.COLUMN_PROJECTION_FLOW, null);
 			} catch (Exception ex) {
 				throw new OnlineServiceException("http://docs.google.com/m",
 						"http://docs.google.com/m",
 						"Online Memoires data might be corrupted", ex);
 			}
 		} else {
 			warn("Sync: No need to check remote flow changes. Spreadsheet has not been changed: %s",
 					lastSheetEtag);
 		}
 		Entry meta = sheet.getWorksheetMeta(SHEET_FLOWS, true);
 		if (meta != null) {
 			db.setProperty(ctx, KEY_PREF_SHEET_FLOWS_ETAG, meta.etag());
 		}
    	progress = 100;
		syncEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
    	syncEvent.message = ctx.getString(R.string.sync_flows);
    	update(this, syncEvent);
 	}
 	
 	/**
 	 * Synchronizes local and remote memories
 	 * @param ctx application context
 	 * @param db application database easy to use interface
 	 * @param sheet {@link Spreadsheet}
 	 * @param sync used sync strategy
 	 * @param filter filter applied when synchronizing, or null
 	 * otherwise
 	 * @throws OnlineServiceException if any errors occur while getting information
 	 * from Google Docs service
 	 * @throws InterruptedException if the synchronization is interrupted
 	 */
 	protected Uri synchronizeMemories(Context ctx, DataStoreManager db, SpreadsheetService sheet, SyncStrategy sync, Filter filter) throws OnlineServiceException, InterruptedException {
		memoSyncCompleted = false;
		Uri resultId = GDocExportTask.updateStatus(
				ctx, db, null, sheet.getSpreadsheetMeta(), 0, System.currentTimeMillis());

 		Cursor localCursor = null;
 		warn("Sync: Memories synchronization started");
 		Uri uri;
 		String query = null;
 		if (filter != null) {
 			query = filter.getQuerySelection();
 		}

 		mInterrupt.assertInterrupted();
 		try {
 			// delete from server only records that are marked to be deleted in Extra table
 			String selection = String.format("%s = ? AND %s LIKE '%s%%'",
 					"operation", "sync_target",
 					"https://spreadsheets.google.com");
 			localCursor = db.query(ctx, Memories.Extra.CONTENT_URI,
 					new String[] {"operation", "sync_target", "sync_etag", "sync_update"},
 					selection, new String[] {String.valueOf(Memories.Extra.OPERATION_DELETE)});
 			sync.syncLocallyDeleted(ctx, db, localCursor);
 			db.delete(ctx, Memories.Extra.CONTENT_URI, selection,
 					new String[] {String.valueOf(Memories.Extra.OPERATION_DELETE)});
 		} catch (Exception ex) {
 			error("Sync: Error deleting server rows (interrupting sync)", ex);
 			throw new OnlineServiceException("http://docs.google.com/m",
 					"http://docs.google.com/m",
 					"Online Memoires data might be corrupted", ex);
 		} finally {
 			DataStoreManager.closeCursor(localCursor);
 		}
 		progress = 25;
		update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));

		mInterrupt.assertInterrupted();
 		try {
 			// The filter, when one is given, is added with AND to the selection, so only filtered
 			// memos are pushed.
 			String selection = String.format("(%s > %d OR %s IS NULL)",
 					"modified", sync.getLastSyncTime(),
 					"remote_id");
 			if (query != null) {
 				selection += " AND (" + filter.getQuerySelection() + ")";
 			}
 			localCursor = db.query(ctx, Memories.Memo.CONTENT_URI,
 					DATA_PROJECTION, selection, null, "created ASC");
 			sync.syncLocalModifications(ctx, db, localCursor, Memories.Memo.CONTENT_URI, COLUMN_PROJECTION);
 		} catch (OnlineServiceException ex) {
 			long memoId = 0;
 			// The cursor is read only when it is positioned on a row; otherwise id 0 is used for
 			// the view URI.
 			if (!(localCursor.isClosed() || localCursor.isBeforeFirst() || localCursor.isAfterLast())) {
 				// acutally we are on that record as exception is thrown
 				memoId = localCursor.getLong(
 						localCursor.getColumnIndex("_id"));
 			}
 			Uri memoUri = Memories.Memo.getViewUri(memoId, filter);
 			String errorMsg = Util.getDisplayRepresentation(ex);
			return ServiceActivity.build(
					ServiceActivity.MessageType.ERROR,
					ctx.getString(R.string.error_job_exec, ctx.getString(R.string.imex_sheet_synch)),
					errorMsg, memoUri);
 		} catch (Exception ex) {
 			error("Sync: Local modifications check error occured (interrupting sync)", ex);
 			return null;
 		} finally {
 			DataStoreManager.closeCursor(localCursor);
 		}
 		progress = 50;
		update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));

		mInterrupt.assertInterrupted();

		if (sheet.isChanged(SHEET_MEMOS, lastSheetMemoEtag)) {
 			try {
 				// Rows that were uploaded and not changed since the last sync are checked for
 				// deletion on the server.
 				String selection = String.format("(%s < %d AND %s NOT NULL)",
 						"modified",
 						sync.getLastSyncTime(),
 						"remote_id");
 				if (query != null) {
 					selection += " AND (" + filter.getQuerySelection() + ")";
 				}
 				localCursor = db.query(ctx, Memories.Memo.CONTENT_URI,
 						DATA_PROJECTION, selection, null,
 						"created ASC");
 				sync.syncRemotelyDeleted(ctx, db, localCursor, Memories.Memo.CONTENT_URI);
 			} catch (OnlineServiceException ex) {
 				error("Sync: Remote deletion check error occured (interrupting sync)", ex);
 				Uri memoUri = null;
 				long memoId = 0;
 				if (!(localCursor.isClosed() || localCursor.isBeforeFirst() || localCursor.isAfterLast())) {
 					// acutally we are on that record as exception is thrown
 					memoId = localCursor.getLong(
 							localCursor.getColumnIndex("_id"));
 				}
 				memoUri = Memories.Memo.getViewUri(memoId, filter);
 				String errorMsg = ctx.getString(R.string.connection_error, Util.getDisplayRepresentation(ex));
				return ServiceActivity.build(
						ServiceActivity.MessageType.ERROR,
						ctx.getString(R.string.error_job_exec, ctx.getString(R.string.imex_sheet_synch)),
						errorMsg, memoUri);
 			} catch (Exception ex) {
 				error("Sync: Remote deletion check error occured (interrupting sync)", ex);
 				return null;
 			} finally {
 				DataStoreManager.closeCursor(localCursor);
 			}
 			progress = 75;
 			update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));
 			
 			mInterrupt.assertInterrupted();
 	 		try {
 				sync.syncRemoteModifications(ctx, db, Memories.Memo.CONTENT_URI, DATA_PROJECTION, COLUMN_PROJECTION, filter);
 			} catch (Exception ex) {
 				throw new OnlineServiceException("http://docs.google.com/m",
 						"http://docs.google.com/m",
 						"Online Memoires data might be corrupted", ex);
 			}
 		} else {
 			warn("Sync: No need to check remote changes. Spreadsheet has not been changed: %s",
 					lastSheetEtag);
 		}
 		memoSyncCompleted = true;
 		progress = 100;
		SyncEvent<String> syncEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
		syncEvent.message = ctx.getString(R.string.imex_sheet_synch);
		update(this, syncEvent);
		mInterrupt.assertInterrupted();

		// The status of the run is recorded as 1 along with the expected sync time, and only after
		// the link to the spreadsheet has been read successfully.
		info("Sync: Memories synchronization finished. Last sync time: " + new Date(sync.getExpectedSyncTime()).toLocaleString());

		try {
			String alternated = sheet.getSpreadsheetMeta()
					.elementBy("link",
							"http://www.w3.org/2005/Atom",
							"rel",
							"http://www.w3.org/2005/Atom",
							"alternate")
					.attributeValue("href", "http://www.w3.org/2005/Atom");
			uri = Uri.parse(alternated);
			
			Entry spreadsheetMeta = sheet.getSpreadsheetMeta();
			GDocExportTask.updateStatus(
					ctx, db, resultId, spreadsheetMeta, 1, sync.getExpectedSyncTime());
			return uri;
 		} catch (Exception ex) {
 			error("Sync: Error parsing link alternate URL", ex);
 			uri = Uri.parse("http://docs.google.com/m");
 		}
 		return uri;
	}
	
	@Override
	public String buildValueFromColumn(String columnName, Cursor localRecord,	Context ctx) {
		String value;
		// The tag value is the record's modified time in milliseconds, written out as a decimal
		// string.
		if ("tag".equals(columnName)) {
			// the tag column carries the modification time of the record
			long modified = localRecord.getLong(
					localRecord.getColumnIndex("modified"));
			value = String.valueOf(modified);
		} else {
			// there is not such field for the row, since trying to get it from images
			long memo_id = localRecord.getLong(localRecord.getColumnIndex("_id"));
			
			Cursor attach = null;
			int idx = localRecord.getColumnIndex("remote_id");
			// A record that already has a remote_id reuses the link list stored in its extra
			// records with operation 3. Any column other than ilinks or alinks gets null here.
			if (!localRecord.isNull(idx)) {
				// this is a server record, trying to get embedded links
				String selection = "operation=? AND sync_target=?";
				if ("ilinks".equals(columnName)) {
					selection += " AND data5 LIKE 'image/%'";
				} else if ("alinks".equals(columnName)) {
					selection += " AND data5 NOT LIKE 'image/%'";
				} else {
					return null;
				}
				String memoTargetId = localRecord.getString(idx);
				attach = DataStoreManager.instance.query(ctx,
						Memories.Extra.CONTENT_URI, new String[] {"data6"},
						selection, new String[] {
								String.valueOf(Memories.Extra.OPERATION_INSERT),
								memoTargetId
						});
			}
			// When no stored link list exists, the value is built from the local attachments as a
			// list of data5 values, each followed by a ';'.
			if (attach != null && attach.getCount() > 0) {
				try {
					if (attach.moveToFirst()) {
						value = attach.getString(0);
					} else {
						throw new IllegalStateException("Error obtaining list of images for record from database");
					}
				} finally {
					DataStoreManager.closeCursor(attach);
				}
			} else {
				// collecting links of the local attachments
				String selection = "data5 NOT NULL";
				if ("ilinks".equals(columnName)) {
					selection += " AND mime LIKE 'image/%'";
				} else if ("alinks".equals(columnName)) {
					selection += " AND mime NOT LIKE 'image/%'";
				}

				DataStoreManager.closeCursor(attach);
				attach = DataStoreManager.instance.getAttachements(ctx, memo_id, null,
						new String[] {
								"data3",
								"data5"
						}, selection, null);
				
				if (attach != null) {
					StringBuffer sb = new StringBuffer();
					try {
						idx = attach.getColumnIndex("data5");
						if (idx >= 0) {
							while (attach.moveToNext()) {
								sb.append(attach.getString(idx)).append(";");
							}
						} else {
							// Null is returned when the attachment cursor has no data5 column. An
							// empty string is returned when there is no attachment cursor at all.
							return null;
						}
					} finally {
						DataStoreManager.closeCursor(attach);
					}
					value = sb.toString();
				} else {
					value = ""; // no embeed links or attachements
				}
			}
		}
		return value;
	}
	
	@Override
	public void prepareValues(Context ctx, DataStoreManager db, Entry entry,
			ContentValues entryValues, ValueConverter valueConverter) {
		// The tag column only carries the local modification time out to the sheet, so it must not
		// be written back into the memo.
		entryValues.remove("tag");
		String linkList = (String)entryValues.get("ilinks");
		String alinks = (String)entryValues.get("alinks");
		
		// storing remote links as extra records
		ContentValues imageLinks = new ContentValues();
		if (!TextUtils.isEmpty(linkList)) {
			DataStoreManager.putValue(imageLinks, "data6", linkList);
			DataStoreManager.putValue(imageLinks, "data5", "image/jpeg");
		}
		// updating, or inserting extra (image imks) ID setting self ID, operation insert
		if (imageLinks.size() > 0) {
			// A remote record keeps at most one image-link extra and one audio-link extra, keyed
			// by the entry id together with the data5 type. updateOrInsert replaces that row
			// instead of adding duplicates.
			DataStoreManager.putValue(imageLinks, "sync_target", entry.id());
			imageLinks.put("operation", Memories.Extra.OPERATION_INSERT);
			imageLinks.putNull("data4");
			db.updateOrInsert(ctx, Memories.Extra.CONTENT_URI,
					imageLinks, "sync_target=? AND data5=?",
					new String[] {entry.id(), "image/jpeg"});
		}

		ContentValues attlinks = new ContentValues();
		if (!TextUtils.isEmpty(alinks)) {
			DataStoreManager.putValue(attlinks, "data6", alinks);
			DataStoreManager.putValue(attlinks, "data5", "audio/amr");
		}
		if (attlinks.size() > 0) {
			DataStoreManager.putValue(attlinks, "sync_target", entry.id());
			attlinks.put("operation", Memories.Extra.OPERATION_INSERT);
			attlinks.putNull("data4");
			db.updateOrInsert(ctx, Memories.Extra.CONTENT_URI,
					attlinks, "sync_target=? AND data5=?",
					new String[] {entry.id(), "audio/amr"});
		}
		entryValues.remove("ilinks");
		entryValues.remove("alinks");
		
		// in case there is no note column sent (say, attachments only)
		if (!entryValues.containsKey("note")) {
			// The note column is always present in the values, even when a remote row carries only
			// attachment links.
			entryValues.put("note", "");
		}
		// getting and resetting location
		if (entryValues.containsKey("location")) {
			String sCoordinates = (String)entryValues.get("location");
			Double[] loc = AddressHelper.parseLocation(sCoordinates);
			entryValues.remove("location");
			if (loc[0] != null && loc[1] != null) {
				// Latitude and longitude are stored as degrees times 1E6, so 48.123456 becomes
				// 48123456.0. prepareRow reads them back with getInt and multiplies by 1E-6.
				entryValues.put("data3", loc[0] * 1E6);
				entryValues.put("data4", loc[1] * 1E6);
				if (loc[2] != null) {
					entryValues.put("data5", loc[2]);
				} else {
					entryValues.putNull("data5");
				}
			} else {
				entryValues.putNull("data3");
				entryValues.putNull("data4");
				entryValues.putNull("data5");
			}
		}
	}
	
	@Override
	public void prepareRow(Context ctx, Cursor localRecord,
			Entry target, Entry original, ValueConverter valueConverter) {
		Element field = target.element("location", "http://schemas.google.com/spreadsheets/2006/extended");
		String value = null;
		if (field == null) {
			field = new Element("location", "http://schemas.google.com/spreadsheets/2006/extended");
			target.add(field);
		}
		int lat_idx = localRecord.getColumnIndex("data3");
		int lon_idx = localRecord.getColumnIndex("data4");
		int alt_idx = localRecord.getColumnIndex("data5");
		if (lat_idx >= 0 && lon_idx >= 0 && !localRecord.isNull(lat_idx) && !localRecord.isNull(lon_idx)) {
			// The coordinates are stored as integers scaled by 1E6, the inverse of prepareValues.
			// For example, 48123456 becomes 48.123456.
			double lat = (double)localRecord.getInt(lat_idx) * 1E-6;
			double lon = (double)localRecord.getInt(lon_idx) * 1E-6;
			value = lat + ", " + lon;
			if (alt_idx >= 0 && !localRecord.isNull(alt_idx)) {
				double alt = localRecord.getDouble(alt_idx);
				value += ", " + alt;
			}
		}
		// If there are no usable coordinates, the row falls back to the raw location column when
		// the cursor has one.
		if (value == null && localRecord.getColumnIndex("location") >= 0) {
			value = localRecord.getString(localRecord.getColumnIndex("location"));
		}
		String location = valueConverter.toString("location", value);
		field.content = location;

		if (original != null) {
			field = original.element("ilinks", "http://schemas.google.com/spreadsheets/2006/extended");
			if (field != null) {
				target.add(field);
			}
			field = original.element("alinks", "http://schemas.google.com/spreadsheets/2006/extended");
			if (field != null) {
				target.add(field);
			}
		}
	}
	
}
