/*
 * Wraps the ContentResolver calls for memos, attachments, tags, flows and a name/value properties
 * table, and creates and restores zip backups of the app's data folder. The constructor stores the
 * newest object in the static instance field. fullBackup may serialize the preferences into the
 * data folder, renumbers the existing archives, zips the whole data folder and adds a
 * backup.properties entry carrying the signature preference. fullRestore needs that entry: it
 * sends an action=close update to the memo URI, deletes the database and attachments, extracts the
 * archive, restores the preferences and sends action=open. Both report progress through one shared
 * SyncEvent passed to the caller's Observer.
 */
package net.velvero.dromoris.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.SyncEvent;
import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 * The only state is the progress event; every data call goes through the ContentResolver of the
 * Context passed in.
 */
@SuppressWarnings("rawtypes")
public class DataStoreManager {
	public static final String KEY_BACKUP_FOLDER = "backup.folder";
	public static final String KEY_DROPBOX_UPLOAD = "backup.dropbox.upload";
	/**
	 * Stored in the properties table through setProperty, so it comes back as a Boolean rebuilt
	 * from its class name.
	 */
	public static final String DB_PROP_SECURED = "memoires.db.secured";
	
	/**
	 * Archives are named "<BACKUP_NAME>.<n>.zip", and getFileIndex recovers n from such a name.
	 */
	private static final String BACKUP_NAME = "memoires_backup";
	
	public static final String COL_RECORD_COUNT = "record_count";
	/**
	 * Per-memo subquery counting audio/amr attachments; the alias lets makeMemo find the column by
	 * COL_RECORD_COUNT.
	 */
	public static final String SQL_RECORD_COUNT_SELECT = "(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime = 'audio/amr') as record_count";
	
	public static final String COL_IMAGE_COUNT = "image_count";
	/**
	 * Unlike getImages, which asks for image/jpeg only, this counts every mime type containing
	 * "image".
	 */
	public static final String SQL_IMAGE_COUNT_SELECT = "(select count(attachement._id) from attachement where attachement.memo_id = memo._id AND attachement.mime like '%image%') as image_count";
	
	/**
	 * Has the record count but no image count, so makeMemo does not assign amountOfImages for
	 * memos read with it.
	 */
	private static final String[] MEMO_PROJECTION = new String[] { "_id", "note",
			"created", "modified", "emotion",
			"tags", "address", "location", "locality",
			"data2", "data1", "remote_etag",
			"data3", "data4", "data5",
			"weather", "uuid", "people",
			SQL_RECORD_COUNT_SELECT };

	/**
	 * Adds the track column and the image count subquery to the basic projection.
	 */
	private static final String[] MEMO_PROJECTION_EXT = new String[] { "_id", "note",
		"created", "modified", "emotion",
		"tags", "address", "location", "locality",
		"data2", "data1", "remote_etag",
		"data3", "data4", "data5",
		"weather", "uuid", "people", 
		"track",
		SQL_RECORD_COUNT_SELECT,
		SQL_IMAGE_COUNT_SELECT };
	
	/**
	 * Computed once, when the class is initialised, from App's external storage directory.
	 */
	private static final String BACKUP_FOLDER = App.getExternalStorageDirectory() + File.separator + "backups"
			+ File.separator + "memoires" + File.separator;
	
	private static final int IO_BUFFER_SIZE = 65536;

	/**
	 * Set by the constructor, so it refers to the most recently constructed manager.
	 */
	public static DataStoreManager instance = null;
	
	/**
	 * Event to report backup and restore progress
	 */
	private final SyncEvent<String> event = new SyncEvent<String>(SyncEvent.EventType.INFO, this);

	/**
	 * The app argument is not used; construction only registers this object in instance.
	 */
	public DataStoreManager(App app) {
		instance = this;
	}

	/**
	 * A null value becomes an explicit NULL for the column instead of leaving the key out of the
	 * values.
	 */
	public static void putValue(ContentValues vals, String name, String value) {
		if (value == null) {
			vals.putNull(name);
		} else {
			vals.put(name, value);
		}
	}
	
	public boolean isSecured(Context context) {
		// getProperty rebuilds the value from its stored class name; a value stored with a type
		// other than Boolean would make this cast throw ClassCastException.
		return (Boolean) getProperty(context, DB_PROP_SECURED, Boolean.FALSE);
	}

	public void secure(Context context) {
		setProperty(context, DB_PROP_SECURED, Boolean.TRUE);
	}

	public void unsecure(Context context) {
		setProperty(context, DB_PROP_SECURED, Boolean.FALSE);
	}
	
	public Uri insert(Context context, Uri uri, ContentValues values) {
		ContentResolver r = context.getContentResolver();		
		return r.insert(uri, values);
	}
	
	public int count(Context context, Uri contentUri, String selection, String[] selectionArgs) {
		return count(context, contentUri, selection, selectionArgs, null);
	}
	
	/**
	 * Queries "count(_id)" as the only column and reads the first row; a cursor with no rows gives
	 * 0.
	 */
	public int count(Context context, Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
		int result = 0;
		String[] projection = new String[] { "count(_id) as _count" };
		ContentResolver r = context.getContentResolver();
		
		Cursor cursor = r.query(contentUri, projection, selection, selectionArgs, sortOrder);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		IO.close(cursor);
		return result;
	}	
    
	public int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		ContentResolver r = context.getContentResolver();
		return r.update(uri, values, where, selectionArgs);
	}

	/**
	 * Updates first and inserts the same values only when no row matched. Returns the number of
	 * rows updated, or 1 when the insert returned a URI, or 0 when it returned null.
	 */
	public int updateOrInsert(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		int result = 0;
		ContentResolver r = context.getContentResolver();
        int cnt = r.update(uri, values, where, selectionArgs);
        if (cnt == 0) {
            Uri nUri = r.insert(uri, values);
            if (nUri != null) {
                result = 1;
            }
        } else {
            result = cnt;
        }
        return result;
	}
	
	/**
	 * The ACTION_REPORT_DELETE broadcast carries the URI and goes out only when at least one row
	 * was removed.
	 */
	public int delete(Context context, Uri uri, String where, String[] selectionArgs) {
		ContentResolver r = context.getContentResolver();
		int count = r.delete(uri, where, selectionArgs);
		if (count > 0) {
			Intent intent = new Intent();
			intent.putExtra("uri", uri);
			intent.setAction("net.velvero.dromoris.action.ACTION_REPORT_DELETE");
			context.sendBroadcast(intent);
		}
		return count;
	}

	public Cursor getTags(Context context) {
		return getTags(context, new String[] { "_id", "name" }, null, null);
	}
	
	/**
	 * Rows always come sorted by name ascending, whatever the caller passes.
	 */
	public Cursor getTags(Context context, String[] projection, String whereClause, String[] whereParams) {
		return context.getContentResolver().query(
				Memories.Tag.CONTENT_URI,
				projection,
				whereClause,
				whereParams,
				"name ASC");		
	}
	
	/**
	 * The selection comes from the URI's own query string through Filter, and no selection
	 * arguments are passed.
	 */
	public Cursor query(Context context, Uri uri, String[] projectionIn, String sortOrder) {
		Filter filter = new Filter(uri.getQuery());
		return context.getContentResolver().query(uri, projectionIn, filter.getQuerySelection(), null, sortOrder);
	}

	public Cursor query(Context context, Uri uri, String[] projectionIn) {
		return query(context, uri, projectionIn, null);
	}

	public Cursor query(Context context, Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query(uri, projectionIn, selection, selectionArgs, sortOrder);
	}

	public Cursor query(Context context, Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs) {
		return context.getContentResolver().query(uri, projectionIn, selection, selectionArgs, null);
	}

	public Cursor getMemories(Context contxt, String[] projection, String whereClause,
			String[] whereParams) {
		return contxt.getContentResolver().query(
				Memories.Memo.CONTENT_URI,
				projection,
				whereClause,
				whereParams,
				null);		
			}
	
	public Cursor getMemory(Context context, long id, String[] projection, String selection,
			String[] selectionArgs) {
		// Matches the id against both _id and uuid, and appends any caller selection in
		// parentheses. Example: id 42 with selection "tags like ?" gives "(_id = 42 OR uuid = 42)
		// AND (tags like ?)".
		String qSelection = String.format("(%s = %s OR %s = %s)%s",
				"_id",
				id,
				"uuid",
				id,
				(TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"));
		return context.getContentResolver().query(
				Memories.Memo.CONTENT_URI,
				projection,
				qSelection,
				selectionArgs,
				null);

	}

	public Memo getMemory(Context context, Uri uri, boolean loadAll) {
		// parseId reads the last path segment as the id; a null URI gives null without a query.
		return uri == null ? null : getMemory(context, ContentUris.parseId(uri), loadAll);
	}
	
	public Memo getMemory(Context context, long id, boolean loadAll) {
		Cursor cursor = null;

		try {
			// The finally block closes the cursor even if makeMemo throws; null is returned when
			// no row matches.
			cursor = getMemory(context, id, MEMO_PROJECTION, null, null);
			return makeMemo(context, cursor, loadAll);
			
		} finally {
			closeCursor(cursor);
		}
	}

	public Memo getMemoryExt(Context context, Uri uri, boolean loadAll) {
		return uri == null ? null : getMemoryExt(context, ContentUris.parseId(uri), loadAll);
	}
	
	public Memo getMemoryExt(Context context, long id, boolean loadAll) {
		Cursor cursor = null;

		try {
			// Same as getMemory but with the extended projection, so the track and both attachment
			// counts get filled in.
			cursor = getMemory(context, id, MEMO_PROJECTION_EXT, null, null);
			return makeMemo(context, cursor, loadAll);
			
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Only the first row is used. Each count column is read only when the projection contains it,
	 * since getColumnIndex returns -1 for a missing column.
	 */
	private Memo makeMemo(Context context, Cursor cursor, boolean loadAll) {
		Memo memo = null;
        if (cursor.moveToFirst()) {
        	memo = Memo.create(context, cursor);

        	int col_idx = cursor.getColumnIndex(COL_IMAGE_COUNT);
        	if (col_idx >= 0) {
        		memo.amountOfImages = cursor.getInt(col_idx);
        	}
        	if (cursor.getColumnIndex(COL_RECORD_COUNT) >= 0) {
        		memo.amountOfRecordings = cursor.getInt(cursor.getColumnIndex(COL_RECORD_COUNT));
        	}
        }
		return memo;
	}
	
	/**
	 * Does nothing for a null or already closed cursor, so finally blocks can call it
	 * unconditionally.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public Cursor getImages(Context context, long memoId, String[] projection, String whereClause, String[] whereParams) {
		return getAttachements(context, memoId, "image/jpeg", projection, whereClause, whereParams);
	}

	public Cursor getImages(Context context, String[] projection, String whereClause, String[] whereParams) {
		// Passing -1 makes getAttachements query the URI for all attachments instead of one
		// memo's.
		return getAttachements(context, -1, "image/jpeg", projection, whereClause, whereParams);
	}

	public Cursor getAudioRecordings(Context context, long memoId, String[] projection, String whereClause, String[] whereParams) {
		return getAttachements(context, memoId, "audio/amr", projection, whereClause, whereParams);
	}

	/**
	 * A positive memoId selects the nested URI memo/<id>/attachement; any other id selects all
	 * attachments. A mime filter is put first, so it takes parameter 0 and the caller's parameters
	 * shift by one. Example: "size>?" with {"10"} and image/jpeg becomes "mime=? AND (size>?)"
	 * with {"image/jpeg","10"}.
	 */
	public Cursor getAttachements(Context context, long memoId, String mime, String[] projection, String whereClause, String[] whereParams) {
		Uri myAttachementsUri;
		if (memoId > 0) {
			myAttachementsUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memoId)
			.buildUpon().appendPath("attachement").build();
		} else {
			myAttachementsUri = Memories.Attachement.CONTENT_URI;
		}
		ContentResolver cr = context.getContentResolver();
		if (mime != null) {
			if (whereClause == null) {
				whereClause = "mime=?";
				whereParams = new String[] {mime};
			} else {
				whereClause = "mime=? AND (" + whereClause + ")";
				if (whereParams == null) {
					// A clause without parameters gets a one-element array holding only the mime
					// value.
					whereParams = new String[1];
				} else {
					String[] t = new String[whereParams.length + 1];
					System.arraycopy(whereParams, 0, t, 1, whereParams.length);
					whereParams = t;
				}
				whereParams[0] = mime;
			}
		}
		return cr.query(myAttachementsUri, projection, whereClause, whereParams, null);
	}
	
	public Cursor getAttachement(Context context,
                                 long id,
                                 String[] projection,
                                 String selection,
                                 String[] selectionArgs) {
		// Looks up one attachment by id; the caller must close the returned cursor.
		Uri uri = ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, id);
		ContentResolver r = context.getContentResolver();
        Cursor cursor = r.query(uri, projection, selection, selectionArgs, null);

        return cursor;
	}
	
	public int encrypt(Context context, String token, String crc) {
		ContentResolver r = context.getContentResolver();
        // Sends an update with action=convert to the memo URI. Token and crc are added as query
        // parameters only when both are non-empty, and the provider's row count is returned.
        Uri.Builder b = Memories.Memo.CONTENT_URI.buildUpon().appendQueryParameter("action", "convert");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(crc)) {
            b.appendQueryParameter("net.velvero.dromoris.token", token)
                .appendQueryParameter("net.velvero.dromoris.crc", crc);
        }
	    Uri uri = b.build();
        return r.update(uri, null, null, null);
	}

	public int getImageCount(Context context, long id) {
		// Counts rows of the jpeg-only query, so other image types are not counted here.
		Cursor c = getImages(context, id, new String[] {"_id"}, null, null);
		int result = c.getCount();
		closeCursor(c);
		return result;
	}
	
	/**
	 * Returns the number of deleted rows. An Exception is logged and gives 0, while any other
	 * Throwable is logged and rethrown wrapped in a RuntimeException.
	 */
	public Integer deleteMemory(Context context, long id) {
        try {
            int result = delete(context, ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, id), null, null);
            if (result == 0) {
                Util.warn("Memory is not deleted from " + context.getClass().getName());
            }
            return result;
        } catch (Exception ex) {
            Util.error("Error deleting memory from " + context.getClass().getName(), ex);
        } catch (Throwable t) {
            Util.error("Critical error deleting memory  from " + context.getClass().getName(), t);
            throw new RuntimeException(t);
        }
        return 0;
	}

	public int deleteFlowThoughts(Context context, Long flowId) {
		ContentValues vals = new ContentValues();
		vals.putNull("data1");
		int result = 0;
		// Deletes every memo whose data1 equals the flow id, then the flow row whose created
		// column equals it. Only the memo count is returned.
		if (flowId != null) {
			result = delete(context,
					Memories.Memo.CONTENT_URI,
					"data1=" + Long.toString(flowId),
					null);
			delete(context,
					Memories.Flow.CONTENT_URI,
					"created=" + flowId,
					null);
		}
		return result;
	}

	public void deleteFlow(Context context, Long flowId) {
		// Unlike deleteFlowThoughts, the memos are kept: their data1 and data2 are set to NULL
		// before the flow row is deleted.
		if (flowId != null) {
			ContentValues vals = new ContentValues();
			vals.putNull("data1");
			vals.putNull("data2");
			update(context, Memories.Memo.CONTENT_URI, vals, "data1=" + Long.toString(flowId), null);
			delete(context, 
					Memories.Flow.CONTENT_URI,
					"created=" + flowId,
					null);
					
		}
	}

	/**
	 * Get property from the SQLite database
	 * 
	 * @param name Property name in the database;
	 * @param defaultValue The default value of the property;
	 * @return Stored property or default value when it's not stored in the database.
	 */
	public Object getProperty(Context context, String name, Object defaultValue) {
		// Values are stored as text together with a class name and rebuilt through that class's
		// single-String constructor. Example: ptype java.lang.Boolean with pvalue "true" gives
		// Boolean.TRUE. A missing class, a missing constructor or any other failure leaves the raw
		// string as the result.
		Cursor cursor = query(context, Memories.Properties.CONTENT_URI, new String[] {
				"pvalue",
				"ptype" },
				"pname=?",
				new String[] {name});
		
		Object result = null;
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("pvalue"));
			if (result != null) {
				String propClsName = null;
				try {
					propClsName = cursor.getString(cursor.getColumnIndex("ptype"));
					if (propClsName != null) {
						Class<?> propClass = Class.forName(propClsName);
						Constructor<?> constructor = propClass.getConstructor(new Class[]{String.class});
						result = constructor.newInstance(new Object[]{(String)result});
					} else {
						Util.warn("Property class not specified. String returned %s", result);
					}

				} catch (ClassNotFoundException ex) {
					Util.warn("Incorrect property class %s. String returned %s", propClsName, result);
				} catch (NoSuchMethodException ex) {
					Util.warn("No string constructor found for property class %s. String returned %s", propClsName, result);
				} catch (Exception ex) {
					Util.error("Error instantiating property. String returned " + result, ex);
				}
			}
		}
		
		closeCursor(cursor);
		
		// A missing row or a NULL pvalue both yield defaultValue, so a stored null cannot be told
		// apart from an absent property.
		if (result == null) {
			result = defaultValue;
		}
		Util.debug("DB property read: %s = %s", name, result);
		return result;
	}

	/**
	 * Get property from the SQLite database
	 * 
	 * @param name Property name in the database;
	 * @return Stored property or null when it's not stored in the database.
	 */
	public String getPropertyAsString(Context context, String name) {
		Object result = getProperty(context, name, null);
		return result != null ? result.toString() : null;
	}

	/**
	 * Write property into the SQLite database
	 * 
	 * @param name Property name in the database;
	 * @param value Value to store (class must implement toString method).
	 */
	public void setProperty(Context context, String name, Object value) {
		// Keeps the runtime class name with the toString text so getProperty can rebuild the
		// value. A null value stores NULL in both columns, which reads back as the default.
		ContentValues v = new ContentValues();
		v.put("pname", name);
		if (value != null) {
			v.put("ptype", value.getClass().getName());
			v.put("pvalue", value.toString());
		} else {
			v.putNull("ptype");
			v.putNull("pvalue");
		}
		Cursor cursor = query(context, Memories.Properties.CONTENT_URI, new String[] {
				"_id",
				"pvalue" },
				"pname=?",
				new String[] {name});
		// Updates the existing row by its _id when the name is found and inserts otherwise, so
		// writes made here keep one row per name.
		if (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			update(context, Memories.Properties.CONTENT_URI, v, "_id=" + id, null);
		} else {
			insert(context, Memories.Properties.CONTENT_URI, v);
		}
		closeCursor(cursor);
		Util.debug("DB property set: %s = %s", name, value);
	}	
	
	/**
	 * Convenient method to retrieve a map of fields from the cursor using projection columns.
	 * 
	 * @param cursor Query cursor
	 * @param projection Projection which contains desired fields
	 * @param customData Whether the data3 and data4 columns are left out of the map
	 * 
	 * @return Fields map
	 */
	public static Map<String, Integer> getFieldMap(Cursor cursor, String[] projection, boolean customData) {
		Map<String, Integer> fieldMap = new HashMap<String, Integer>();
		for (String field : projection) {
			// A field missing from the cursor maps to -1 because that is what getColumnIndex
			// returns.
			fieldMap.put(field, cursor.getColumnIndex(field));
		}
		if (customData) {
			fieldMap.remove("data3");
			fieldMap.remove("data4");
		}
		return fieldMap;
	}

	public static Map<String, Integer> getFieldMap(Cursor cursor, String[] projection) {
		// Defaults to customData true, so data3 and data4 are always dropped.
		return getFieldMap(cursor, projection, true);
	}

	public void execute(Context context, String sql, String[] params, Uri[] notifyUris) {
		ContentResolver resolver = context.getContentResolver();
		// The SQL text and its parameters travel as the selection arguments of an update on the
		// SQL statement URI. The listed URIs are then notified so their observers hear of the
		// change.
		resolver.update(MemoProvider.CONTENT_URI_SQL_STATEMENT, new ContentValues(), sql, params);
		if (notifyUris != null) {
			for (Uri uri : notifyUris) {
				resolver.notifyChange(uri, null);
			}
		}
	}
	
	public static boolean isAvailable() {
		// Logs the state at warn level on every call; only MEDIA_MOUNTED counts as available.
		Util.warn("External storage state: %s", Environment.getExternalStorageState());
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static File getDefaultBackupFolder(Context context) {
		// A folder that cannot be created is only logged, and the File is returned either way.
		File f = new File(BACKUP_FOLDER);
		try {
			if (!f.exists() && !f.mkdirs()) {
				Util.warn("Error creating backup folder %s", BACKUP_FOLDER);
			}
		} catch (Exception ex) {
			Util.warn("Error creating backup folder %s", BACKUP_FOLDER);
		}
		return f;
	}
	
	public static boolean deleteFiles(String path) {
		File f = new File(path);
		// Deletes depth-first, because a directory can only be deleted once it is empty; the
		// result is only that of the top-level delete.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File file : files) {
				deleteFiles(file.getAbsolutePath());
			}
		}
		return f.delete();
	}
	
	private static final int getFileIndex(String fileName) {
		int result = -1;
		try {
			// replaceFirst takes regular expressions, so each "." matches any character. Example:
			// "memoires_backup.3.zip" gives 3, while a name that does not parse, such as
			// "notes.txt", gives -1.
			result = Integer.parseInt(fileName
					.replaceFirst(BACKUP_NAME + ".", "")
					.replaceFirst(".zip", ""));
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Steps run in a fixed order. The provider is closed, the archive is checked for a signature,
	 * the old data is deleted, the entries are extracted, the preferences are restored, the
	 * provider is reopened and the signature is saved. Restores run in a fixed order; note that
	 * only an IOException reopens the provider early.
	 */
	public void fullRestore(Context context, Uri fileName, Observer observer) throws IOException {
		Util.info("Performing full database restore from %s", fileName);
		ZipEntry entry;
		BufferedOutputStream out = null;
		String signst = null;
		ZipInputStream zis = null;
		ContentResolver r = context.getContentResolver();
        Uri uri = Memories.Memo.CONTENT_URI.buildUpon()
				.appendQueryParameter("action", "close").build();
        // Closes the provider before its database file is deleted and overwritten.
        r.update(uri, null, null, null);
        
		try {
			File f;
			int cnt = 1;
			int total;
			try {
				f = new File(new URI(fileName.toString()));
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
				// The first pass only looks for backup.properties and reads its MD5 value; the
				// files are extracted in the second pass.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.getName().contains("backup.properties")) {
						Properties props = new Properties();
						props.load(zis);
						if (props != null) {
							signst = props.getProperty("MD5");
						}
					}
				}
				IO.close(zis);
				// An archive without a signature is rejected before anything is deleted, so the
				// current data stays in place.
				if (signst == null) {
					throw new IOException(String.format("Wrong or corrupted backup file %s", f));
				}
				new File(App.getDataFolder() + "memories.db3").delete();
				deleteFiles(App.getAttachementsFolder());
				// The total counts every entry, including backup.properties, which is not
				// extracted. Example: with 5 entries the four files report 20, 40, 60 and 80, and
				// the final report gives 100.
				total = new ZipFile(f).size();
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
				
			} catch (Exception ex) {
				Util.error("Error restoring from backup", ex);
				throw new IOException(ex.getMessage());
			}
			try { 
				String dataPath = new File(App.getDataFolder()).getCanonicalPath();
				while ((entry = zis.getNextEntry()) != null) {
					if (!entry.getName().contains("backup.properties")) {
					File target = new File(App.getDataFolder() + entry.getName());
					// Names are resolved under the data folder, and an entry whose canonical path
					// falls outside it, such as one with ".." segments, is skipped.
					if (!isInsideFolder(dataPath, target)) {
						Util.warn("Skipping entry %s located outside of %s", entry.getName(), dataPath);
						continue;
					}
					Util.info("Extracting: %s", entry);
					int count;
					byte data[] = new byte[IO_BUFFER_SIZE];
					// Creates any subfolders an entry needs, for example under the attachments
					// folder.
					new File(target.getParent()).mkdirs();
					FileOutputStream fos = new FileOutputStream(target);
					out = new BufferedOutputStream(fos, IO_BUFFER_SIZE);
					while ((count = zis.read(data, 0, IO_BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
					IO.close(out);
					event.progress = Math.round(100.0f * cnt++ / total);
					observer.update(null, event);
					}
				}
			} catch (Exception ex) {
				Util.error("Error restoring from backup", ex);
				throw new IOException(ex.getMessage());
			} finally {
				IO.close(out);
				IO.close(zis);
			}
			Util.info("Full database restore from %s has been done successfully", f);
		} catch (IOException ex) {
			// Every IOException from validation or extraction reopens the provider before it is
			// rethrown, so the app is not left with a closed database.
			r.update(Memories.Memo.CONTENT_URI.buildUpon()
					.appendQueryParameter("action", "open").build(), null, null, null);
			throw ex;
		} finally {
			IO.close(out);
			IO.close(zis);
		}
		
		final String key_signature = context.getString(R.string.key_signature);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are restored only when the current preferences have key_save_preferences
		// enabled.
		if (prefs.getBoolean("key_save_preferences", false)) {
			ObjectInputStream sin = null;
			try {
				sin = new ObjectInputStream(new FileInputStream(new File(App.getDataFolder() + "preferences.dat"))) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Deserialization is limited to this list of map, set, string and boxed
						// number types; any other class aborts reading with InvalidClassException.
						if (!Arrays.asList("java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
								"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number").contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in preferences");
						}
						return super.resolveClass(desc);
					}
				};
				Map<String, ?> map = (Map<String, ?>) sin.readObject();
				SharedPreferences.Editor editor = prefs.edit();
				for (Map.Entry<String, ?> mapItem : map.entrySet()) {
				  Object v = mapItem.getValue();
				  String key = mapItem.getKey();
					// The signature key and the crash indicator are never restored. Values of
					// types without a branch here, such as sets, are skipped.
					if (v != null && !key_signature.equals(key)) {
						if ("memoires.crash-indicator".equals(key)) continue;
						if (v instanceof Boolean) {
							editor.putBoolean(key, ((Boolean) v).booleanValue());
						} else if (v instanceof Integer) {
							editor.putInt(key, ((Integer) v).intValue());
						} else if (v instanceof Float) {
							editor.putFloat(key, ((Float) v).floatValue());
						} else if (v instanceof Long) {
							editor.putLong(key, ((Long) v).longValue());
						} else if (v instanceof String) {
							editor.putString(key, ((String) v));
						}
					}
				}
				editor.commit();
			} catch (Exception ex) {
				Util.warn("Error reading preferences", ex);
			} finally {
				IO.close(sin);
			}
		}        	
		// The provider is reopened only after the files and preferences are in place.
		uri = Memories.Memo.CONTENT_URI.buildUpon()
				.appendQueryParameter("action", "open").build();
		r.update(uri, null, null, null);
		if (signst != null) {
			// The signature read from the archive becomes the stored signature, replacing the
			// current one.
			prefs.edit().putString(key_signature, signst).commit();
		}
		
		event.progress = 100f;
		observer.update(null, event);
	}

	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		// Adds a trailing separator so a sibling such as "/data/app2" is not taken as inside
		// "/data/app".
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return target.getCanonicalPath().startsWith(prefix);
	}

	public static String[] getBackups(File folder) {
		if (!folder.exists())
			folder.mkdirs();
		// Creates the folder if needed and keeps only names whose parsed index is above 0.
		String[] files = folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fileName) {
				return getFileIndex(fileName) > 0;
			}
		});
		
		// Sorts by numeric index, so "…9.zip" comes before "…10.zip", which plain text order would
		// reverse.
		Arrays.sort(files, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return getFileIndex(o1) - getFileIndex(o2);
			}});
		
		return files;
	}
	
	public Uri fullBackup(Context context, int maxBackups, Uri dir, Observer observer) {
		// Stale copies are removed first, because backupFolder zips everything in the data folder
		// and backup.properties is added separately at the end.
		File p = new File(App.getDataFolder() + "backup.properties");
		try {
			if (p.exists()) {
				p.delete();
			}
		} catch (Exception ex) {
			Util.warn("Error deleting backup.properties", ex);
		}

		p = new File(App.getDataFolder() + "preferences.dat");
		try {
			if (p.exists()) {
				p.delete();
			}
		} catch (Exception ex) {
			Util.warn("Error deleting preferences.dat", ex);
		}			

		File backupFolder = IO.uri2file(dir);
		
		// Falls back to the default backup folder when IO.uri2file gives no file for dir.
		if (backupFolder == null) {
			backupFolder = getDefaultBackupFolder(context);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("key_save_preferences", false)) {
			ObjectOutputStream sout = null;
			try {
				try {
					// The preferences snapshot is written into the data folder so it is zipped
					// with the data.
					sout = new ObjectOutputStream(new FileOutputStream(new File(App.getDataFolder() + "preferences.dat")));
					sout.writeObject(prefs.getAll());
				} catch (Exception ex) {
					Util.warn("Error saving preferences", ex);
				}
			} finally {
				IO.close(sout);
			}
		}	

		int v = 0;
		
		try {
			String[] files = getBackups(backupFolder);
			
			// Keeps maxBackups-1 old archives and renumbers them from 1. Example: maxBackups 5
			// with six archives gives n=2, so archives 1 and 2 are deleted, 3 to 6 become 1 to 4,
			// and the new backup gets index 5.
			if (files.length >= (maxBackups - 1)) {
				int n = files.length - (maxBackups - 1);
				if (n < 0) n = 0;
				for (int i = 0; i < n; i++) {
					Util.warn("Delete old backup %s: %s", files[i], new File(backupFolder + File.separator + files[i]).delete());
				}

				for (int i = n; i < files.length; i++) {
					File f = new File(backupFolder + File.separator + files[i]);
					v++;
					File f1 = new File(backupFolder + File.separator + BACKUP_NAME + "." + v + ".zip");
					Util.warn("Renaming %s to %s", f, f1);
					f.renameTo(f1);
				}
				v++; // index for the new backup
			} else {
				if (files.length > 0) {
					// Below the limit, the new archive takes the highest existing index plus one;
					// a negative result is reset to 1.
					v = getFileIndex(files[files.length - 1]);
					v++;
					if (v < 0) {
						v = 1;
					}
				} else {
					v = 1;
				}
			}

		} catch (Exception ex) {
			Util.error("Error re-ordering backups", ex);
			// After a failure the archive gets index 0, which the getBackups filter excludes from
			// later listings.
			v = 0;
		}
		
		File destFile = IO.buildFullName(backupFolder, BACKUP_NAME + "." + v + ".zip");
		BufferedInputStream in = null;
		try {
			Util.info("Performing full database backup to %s", destFile);
			FileOutputStream dest = new FileOutputStream(destFile);
			ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
			try {
				byte data[] = new byte[IO_BUFFER_SIZE];
				File f = new File(App.getDataFolder());
				// Zips the data folder recursively; the backup.properties entry is written after
				// all data files.
				backupFolder(f, zipOut, data, observer);
				Util.info("Full database backup to %s has been successfully done", destFile);
				java.util.Properties props = new Properties();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Stores the current signature preference as MD5, which fullRestore requires to
				// accept the archive.
				props.put("MD5", prefs.getString(context.getString(R.string.key_signature), ""));
				props.store(baos, "Do not change Memoires archive or edit this file to keep data consistent.");
				in = new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()), IO_BUFFER_SIZE);
				ZipEntry entry = new ZipEntry("backup.properties");
				zipOut.putNextEntry(entry);
				int count;
				while ((count = in.read(data, 0, data.length)) != -1) {
					zipOut.write(data, 0, count);
				}
				// The finally block runs before the URI reaches the caller, and closing zipOut
				// there completes the archive.
				return Uri.fromFile(destFile);
			} finally {
				IO.close(in);
				IO.close(zipOut);
			}
		} catch (Exception e) {
			Util.error("Error creating database backup", e);
		}
		// Any failure is logged and gives null instead of an exception.
		return null;
	}
	
	private void backupFolder(File folder, ZipOutputStream zipOut, byte[] data, Observer observer) throws IOException {
		BufferedInputStream in = null;
		String[] files = folder.list();
		// Entry names are canonical paths with the first match of the data folder path (used as a
		// regex) removed, so they can be resolved under the data folder again on restore.
		Util.info("Backing up folder %s", folder.getCanonicalPath());
		int i = 0;
		try {
			for (; i < files.length; i++) {
				File src = new File(folder.getCanonicalPath() + File.separator + files[i]);
				// Subfolders are recursed into, so only files get entries and empty folders are
				// not stored.
				if (!src.isDirectory()) {
					Util.info("Backing up %s", src.getCanonicalPath());
					FileInputStream fi = new FileInputStream(src);
					in = new BufferedInputStream(fi, IO_BUFFER_SIZE);
					ZipEntry entry = new ZipEntry(src.getCanonicalPath().replaceFirst(App.getDataFolder(), ""));
					zipOut.putNextEntry(entry);
					int count;
					while ((count = in.read(data, 0, data.length)) != -1) {
						zipOut.write(data, 0, count);
					}
					IO.close(in);
					// Progress is relative to the current folder's listing. Each folder's finally
					// block also reports 100, so the value returns to 100 each time a subfolder is
					// finished.
					event.progress = Math.round(100.0f * i / files.length);
					observer.update(null, event);
				} else {
					backupFolder(src, zipOut, data, observer);
				}
			}
		} finally {
			IO.close(in);
			event.progress = 100;
			observer.update(null, event);
		}
	}

	public void backupMemories() {
		BufferedOutputStream bakOut = null;
		// Copies memories.db3 to a .bak file beside it in the .memoires folder on external
		// storage; failures are only logged.
		String srcName = App.getExternalStorageDirectory() + File.separator + ".memoires" + File.separator + "memories.db3";
		try {
			String bakName = App.getExternalStorageDirectory() + File.separator + ".memoires" + File.separator + "memories.db3.bak";
			Util.info("Backing up database to %s", bakName);
			bakOut = new BufferedOutputStream(new FileOutputStream(new File(bakName)));
			IO.copy(new FileInputStream(new File(srcName)), bakOut);
		} catch (Exception e) {
			Util.error("Error creating database backup", e);
		} finally {
			IO.close(bakOut);
		}
	}

	public String getFlowName(Context ctx, Long flowId) {
		String result = null;
        // Flows are matched on their created column. A null or non-positive id, a missing row or
        // an empty name all give the R.string.thread text.
        if (flowId != null && flowId > 0) {
	    	Cursor c = query(ctx, Memories.Flow.CONTENT_URI, new String[] {"name"}, "created=?",
	        		new String[] {String.valueOf(flowId)});
	    	try {
	        	if (c.moveToFirst()) {
		        	result = c.getString(0);
		    	}
	    	} catch (Exception ex) {
	    		Util.error("Error fetching flow name", ex);
	    	} finally {
	    		DataStoreManager.closeCursor(c);
	    	}
        }
        if (TextUtils.isEmpty(result)) {
        	result = ctx.getString(R.string.thread);
        }
        return result;
	}	
}
