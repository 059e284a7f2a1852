/*
 * Stores memos, tags, attachments, flows, properties and extra rows in a SQLite file in the app's
 * storage folder, and serves them through content URIs. Memo note, header and emotion, and
 * attachment comments (data4), are encrypted with the app-wide cipher on write; a wrapping cursor
 * decrypts them on read. A nested helper opens the file, backs it up, upgrades it one version at a
 * time from SQL asset scripts, runs patch scripts once and keeps a property table. query, insert,
 * update and delete dispatch on the URI match code. update also reads an action parameter that
 * closes, reopens or re-encrypts the whole store. Writes notify the content resolver so observers
 * refresh.
 */
package net.velvero.dromoris.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 * Each query, insert and update call first refreshes the shared crypto field from App.getCrypto(),
 * so encryption always uses the cipher current at the time of the call.
 */
public class MemoProvider extends ContentProvider
{
	public static final String			DATABASE_NAME		= "memories.db3";
	/**
	 * Target schema version. The helper upgrades one step at a time until the file's own version
	 * equals this; for example, a file at version 7 runs ddl.7.8.sql and then ddl.8.9.sql.
	 */
	private static final int			DATABASE_VERSION	= 9;

 	/**
 	 * URI matched as SQL_STATEMENT; update compiles its selection argument as a single statement
 	 * and runs it.
 	 */
 	public static final Uri CONTENT_URI_SQL_STATEMENT = Uri.parse("content://net.velvero.dromoris/statement");
	public static final String KEY_EXTRA_RESULT_COUNT = "db.statement.result.count";
	/**
	 * Name of the query parameter whose value (close, open or convert) lets update run a
	 * maintenance action instead of a row update, whatever the URI path.
	 */
	public static final String URI_QUERY_PARAM_ACTION = "action";
	public static final String URI_QUERY_ACTION_CLOSE = "close";
	public static final String URI_QUERY_ACTION_OPEN = "open";
	public static final String URI_QUERY_ACTION_CONVERT = "convert";
	/**
	 * These two names serve both as query parameters that reEncode reads from the URI and as
	 * property names under which it stores those values.
	 */
	public static final String TOKEN = "net.velvero.dromoris.token";
	public static final String CRC = "net.velvero.dromoris.crc";

	
	/**
	 * Projection maps translate client column names into table-qualified names, so joined tables
	 * do not yield ambiguous columns. The query builder rejects a requested column that is missing
	 * from the map it was given.
	 */
	private static HashMap<String,String>	sMemoProjectionMap;
	private static HashMap<String,String>	sTagProjectionMap;
	private static HashMap<String,String>	sAttProjectionMap;
	private static HashMap<String,String>	sMemoProjectionMapExt;
	
	/**
	 * Queues a delete operation in the extra table. The operation code is formatted in as a
	 * literal, and the four placeholders bind sync_target, sync_etag, data5 and data7 in that
	 * order. Callers bind mime third and url fourth, so those land in data5 and data7.
	 */
	private final String SQL_INSERT_FOR_DELETE_REMOTELY = String.format("INSERT into %s (%s,%s,%s, %s, %s) VALUES (%s,?,?,?,?)",
																						"extra",
																						"operation",
																						"sync_target",
																						"sync_etag",
																						"data5", "data7",
																						Memories.Extra.OPERATION_DELETE);
	
	/**
	 * URI match codes. The numbers only need to be distinct, because every switch below dispatches
	 * on them.
	 */
	private static final int			MEMOS				= 1;
	private static final int			MEMO				= 2;
	private static final int			TAGS				= 4;
	private static final int			TAG					= 5;
	private static final int			MEMO_ATTACHEMENTS	= 7;
	private static final int			MEMO_ATTACHEMENT	= 8;
	private static final int			EXTRAS				= 9;
	private static final int			EXTRA				= 13;
	private static final int			PROPS				= 10;
	private static final int			FLOWS				= 11;
	private static final int			SQL_STATEMENT		= 12;
	private static final int			ATTACHEMENTS		= 14;
	private static final int	  		PHOTO               = 15;
	private static final int	  		AUDIO               = 16;
	private static final int			RAW_SQL				= 19;
	private static final int			SEARCH_SUGGEST					= 17;
	private static final int			SHORTCUT_REFRESH				= 18;
	private static final int			MEMOS_EXT				= 20;
	private static final int			MEMO_REFERENCES		= 21;
	private static final int			FLOW				= 22;
	
	/**
	 * A note longer than this many characters, counted after HTML parsing, gets a separate
	 * truncated header; a shorter note reuses the encrypted note as its header.
	 */
	private final int MAX_HEADER_LENGTH = 256;
	
	/**
	 * Holds the cipher in effect for the most recent call. update copies the previous value before
	 * refreshing it and passes that copy to re-encryption as the old cipher.
	 */
	private Crypto crypto;

	private static final UriMatcher		sUriMatcher;

	/**
	 * Created in onCreate or lazily by helper(), and set to null by the close action; most code
	 * paths go through helper() so that a null value is rebuilt.
	 */
	private DatabaseHelper				mOpenHelper;

	/**
	 * Registers every path once. In a pattern, '#' matches a numeric segment and '*' matches any
	 * text.
	 */
	static
	{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("net.velvero.dromoris", "query", RAW_SQL);
		sUriMatcher.addURI("net.velvero.dromoris", "memos", MEMOS);
		sUriMatcher.addURI("net.velvero.dromoris", "memos/#", MEMO);
		sUriMatcher.addURI("net.velvero.dromoris", "tags", TAGS);
		sUriMatcher.addURI("net.velvero.dromoris", "tags/#", TAG);
		sUriMatcher.addURI("net.velvero.dromoris", "memos/#/attachement", MEMO_ATTACHEMENTS);
		sUriMatcher.addURI("net.velvero.dromoris", "attachement/#", MEMO_ATTACHEMENT);
		sUriMatcher.addURI("net.velvero.dromoris", "extra", EXTRAS);
		sUriMatcher.addURI("net.velvero.dromoris", "extra/#", EXTRA);
		sUriMatcher.addURI("net.velvero.dromoris", "properties", PROPS);
		sUriMatcher.addURI("net.velvero.dromoris", "flow", FLOWS);
		sUriMatcher.addURI("net.velvero.dromoris", "statement", SQL_STATEMENT);
		sUriMatcher.addURI("net.velvero.dromoris", "attachement", ATTACHEMENTS);
		sUriMatcher.addURI("net.velvero.dromoris", "photo", PHOTO);
		sUriMatcher.addURI("net.velvero.dromoris", "audio", AUDIO);
		// Suggestion and shortcut paths are registered both bare and with a trailing segment, so a
		// search URI with or without a query string maps to the same code.
		sUriMatcher.addURI("net.velvero.dromoris", SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		sUriMatcher.addURI("net.velvero.dromoris", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		sUriMatcher.addURI("net.velvero.dromoris", SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		sUriMatcher.addURI("net.velvero.dromoris", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		sUriMatcher.addURI("net.velvero.dromoris", "attachements", MEMOS_EXT);
		sUriMatcher.addURI("net.velvero.dromoris", "memos/#/reference", MEMO_REFERENCES);
		sUriMatcher.addURI("net.velvero.dromoris", "flow/#", FLOW);


		// Every memo column is prefixed with memo. so the same map stays valid when memo is joined
		// with attachement.
		sMemoProjectionMap = new HashMap<String, String>();
		sMemoProjectionMap.put("_id", "memo._id");
		sMemoProjectionMap.put("header", "memo.header");
		sMemoProjectionMap.put("note", "memo.note");
		sMemoProjectionMap.put("created", "memo.created");
		sMemoProjectionMap.put("modified", "memo.modified");
		sMemoProjectionMap.put("emotion", "memo.emotion");
		sMemoProjectionMap.put("private", "memo.private");
		sMemoProjectionMap.put("tags", "memo.tags");
		sMemoProjectionMap.put("address", "memo.address");
		sMemoProjectionMap.put("locality", "memo.locality");
		sMemoProjectionMap.put("location", "memo.location");
		sMemoProjectionMap.put("data1", "memo.data1");
		sMemoProjectionMap.put("data2", "memo.data2");
		sMemoProjectionMap.put("remote_id", "memo.remote_id");
		sMemoProjectionMap.put("remote_etag", "memo.remote_etag");
		sMemoProjectionMap.put("remote_updated", "memo.remote_updated");
		sMemoProjectionMap.put("data3", "memo.data3");
		sMemoProjectionMap.put("data4", "memo.data4");
		sMemoProjectionMap.put("data5", "memo.data5");
		sMemoProjectionMap.put("weather", "memo.weather");
		sMemoProjectionMap.put("uuid", "memo.uuid");
		sMemoProjectionMap.put("people", "memo.people");
		sMemoProjectionMap.put("track", "memo.track");
		sTagProjectionMap = new HashMap<String, String>();
		// The tag table is only ever queried alone, so its names stay unqualified.
		sTagProjectionMap.put("_id", "_id");
		sTagProjectionMap.put("name", "name");
		sAttProjectionMap = new HashMap<String, String>();
		sAttProjectionMap.put("_id", "attachement._id");
		sAttProjectionMap.put("memo_id", "attachement.memo_id");
		sAttProjectionMap.put("mime", "attachement.mime");
		sAttProjectionMap.put("uri", "attachement.uri");
		sAttProjectionMap.put("data1", "attachement.data1");
		sAttProjectionMap.put("data2", "attachement.data2");
		sAttProjectionMap.put("data3", "attachement.data3");
		sAttProjectionMap.put("data4", "attachement.data4");
		sAttProjectionMap.put("data5", "attachement.data5");
		sAttProjectionMap.put("data6", "attachement.data6");
		sAttProjectionMap.put("data7", "attachement.data7");
		sAttProjectionMap.put("data8", "attachement.data8");
		// These three entries resolve to memo columns. They work only when the table clause joins
		// memo, as the ATTACHEMENTS query does; against attachement alone, requesting them fails
		// in SQL.
		sAttProjectionMap.put("tags", "memo.tags");
		sAttProjectionMap.put("location", "memo.location");
		sAttProjectionMap.put("locality", "memo.locality");
		// Starts from a copy of the memo map. _id, data3 and data5 are then overridden with
		// attachement columns, and memo_id, mime, uri and data6 are added, so in a joined row _id
		// means the attachment's id.
		sMemoProjectionMapExt = new HashMap<String, String>(sMemoProjectionMap);
		sMemoProjectionMapExt.put("_id", "attachement._id");
		sMemoProjectionMapExt.put("memo_id", "attachement.memo_id");
		sMemoProjectionMapExt.put("mime", "attachement.mime");
		sMemoProjectionMapExt.put("uri", "attachement.uri");
		sMemoProjectionMapExt.put("data3", "attachement.data3");
		sMemoProjectionMapExt.put("data5", "attachement.data5");
		sMemoProjectionMapExt.put("data6", "attachement.data6");
	}

	/**
	 * Wraps a query cursor and decrypts the marked columns inside getString. The
	 * CrossProcessCursor methods delegate to the wrapped cursor so it can still be windowed across
	 * processes. The constructor casts, so the wrapped cursor must implement CrossProcessCursor,
	 * which SQLite query cursors do.
	 */
	private class CryptoCursor extends CursorWrapper implements CrossProcessCursor
	{
		private CrossProcessCursor	mCursor;

		/**
		 * Indexed by column position; a non-null entry marks that column for decryption, so
		 * getString decides with one array lookup.
		 */
		private String[]			mEncryptedColumns;
		
		private Crypto				mCrypto;

		/**
		 * Position of the data1 column, or -1 when the result has none.
		 */
		private int flowIdx = -1;
		
		public CryptoCursor(Cursor cursor, String[] encryptedColumns, Crypto crypto)
		{
			super(cursor);
			mCursor = (CrossProcessCursor) cursor;
			mCrypto = crypto;
			// The array is sized to the actual result. Requested names absent from it get index -1
			// and are skipped; for example, a projection of _id and header marks only header.
			mEncryptedColumns = new String[getColumnCount()];
			for (int i = 0; i < encryptedColumns.length; i++)
			{
				int index = getColumnIndex(encryptedColumns[i]);
				if (index >= 0)
				{
					mEncryptedColumns[index] = encryptedColumns[i];
				}
			}
			flowIdx = cursor.getColumnIndex("data1");
		}

		@Override
		public String getString(int columnIndex)
		{
			String result = null;
			// Unmarked columns pass straight through. If decryption fails, a localized error text
			// is returned instead of throwing, so a list still renders.
			if (mEncryptedColumns[columnIndex] != null)
			{
				try
				{
					result = mCrypto.decrypt(super.getString(columnIndex));
				}
				catch (Exception ex)
				{
					Util.error("Error decrypting data. Reason:"+ex.getMessage(), ex);
					result = getContext().getString(R.string.msg_decryption_error);
				}
			}
			else
			{
				result = super.getString(columnIndex);
			}
			return result;
		}

		@Override
		public boolean isNull(int columnIndex)
		{
			// A data1 value of 0 is reported as null, so readers treat a zero link the same as a
			// missing one; a SQL NULL still reports null because getLong returns 0 for it.
			if (flowIdx == columnIndex && getLong(flowIdx) == 0) {
				return true;
			}
			return super.isNull(columnIndex);
		}

		

		/**
		 * The three window and move methods are forwarded so cross-process filling uses the
		 * wrapped cursor's own window.
		 */
		public void fillWindow(int position, CursorWindow window)
		{
			mCursor.fillWindow(position, window);
		}

		public CursorWindow getWindow()
		{
			return mCursor.getWindow();
		}

		public boolean onMove(int oldPosition, int newPosition)
		{
			return mCursor.onMove(oldPosition, newPosition);
		}
	}

	/**
	 * Plays the role of an open helper without extending one. The constructor does all creation,
	 * backup, upgrade and patch work and then closes the file; getReadableDatabase and
	 * getWritableDatabase reopen it lazily. The property statements and the database field are
	 * shared state that every reopen refreshes.
	 */
	private final class DatabaseHelper
	{
		/**
		 * Asset names are assembled from these parts, for example ddl.1.sql for creation and
		 * ddl.7.8.sql for a step from 7 to 8.
		 */
		private static final String DDL						= "ddl";
		private static final String SQL_EXT					= ".sql";
		
		/**
		 * Compiled against the current handle by initStatements, cleared on close and recompiled
		 * on every reopen; setProperty needs them to be set.
		 */
		private SQLiteStatement insertProperty;
		private SQLiteStatement updateProperty;
		private SQLiteDatabase database = null;
		/**
		 * Lock for the double-checked reopen in the two get*Database methods.
		 */
		private final Object mutex = new Object();
		
		public DatabaseHelper(Context context) throws IOException, SQLException
		{
			try
			{
				String fileName = Utility.getApplicationFolder(true) + DATABASE_NAME;
				database = initDatabase(fileName, null, 0);
				int dbVersion = database.getVersion();
				// A file that was just created reports version 0, so patch scripts run only for
				// databases that already existed.
				boolean needPatches = dbVersion != 0;
				Util.debug("Database Version: " + dbVersion);
				
				// Before upgrading, the file is closed and copied to a backup named with a .v
				// suffix plus the current version, and the backup for the previous version is
				// deleted; at version 7, memories.db3.v6 is removed and memories.db3.v7 written. A
				// failed backup is only logged, and the upgrade goes on.
				if (database.needUpgrade(DATABASE_VERSION))
				{
					database.close();
					String oldVersionFileName = App.getExternalStorageDirectory()+File.separator+".memoires"+File.separator+DATABASE_NAME+".v"+(dbVersion-1);
					IO.deleteResource(new File(oldVersionFileName));
					BufferedOutputStream out = null;
					try {
						String backupFileName = App.getExternalStorageDirectory()+File.separator+".memoires"+File.separator+DATABASE_NAME+".v"+dbVersion;
						Util.info("Backing up database to %s", backupFileName);
						out = new BufferedOutputStream(new FileOutputStream(new File(backupFileName)));
						IO.copy(new FileInputStream(new File(fileName)), out);
					} catch (Exception ex) {
						Util.error("Error creating database backup", ex);
					} finally {
						IO.close(out);
					}
					
					// Reopened because the handle was closed for the copy.
					database = initDatabase(fileName, null, 0);
					// Runs one onUpgrade per version step. A fresh file at 0 first runs onCreate
					// (ddl.1.sql and data.1.sql) and is set to 1, then climbs 1 to 2 and onward up
					// to DATABASE_VERSION.
					while (dbVersion < DATABASE_VERSION)
					{
						onUpgrade(database, dbVersion, dbVersion + 1);
						dbVersion++;
						// saved filters are reset after each upgrade step
						try {
							// Clears the saved address, tag and date filter preferences after each
							// step; a failure here is logged and does not stop the upgrade.
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
							editor.putString("filter.address", null);
							editor.putString("filter.tags", null);
							editor.remove("filter.from");
							editor.remove("filter.to");
							editor.commit();
						}catch (Exception ex) {
							Util.warn(ex, "Error cleaning filter on upgrade");
						}
					}
					// After an upgrade the patch scripts are not run; the else branch below only
					// records each one as applied.
					needPatches = false;
				}
				// Must come before getProperty and setProperty, which use the compiled statements
				// and the open handle.
				initStatements(database);
				
				AssetManager assetMgr = getContext().getAssets();
				// Each file in the assets patches folder is also a property name; a stored value
				// of 1 marks it as applied.
				String[] patches = assetMgr.list("patches");
				if (needPatches) 
				{
					for (String patchName : patches)
					{
						BufferedReader buff = null;
						try
						{
							// getProperty returns a Long here, rebuilt from the stored type name;
							// a missing row yields the 0L default, so the patch runs.
							boolean isPatched = ((Long) getProperty(patchName, 0L)).longValue() != 0;
							if (isPatched)
							{
								Util.debug("Ignoring installed patch from " + patchName);
								continue;
							}
							Util.debug("Patching from " + patchName);
							InputStream ddl = assetMgr.open("patches/" + patchName);
							buff = new BufferedReader(new InputStreamReader(ddl));
							executeSQL(buff, database);
							// Recorded only after the script ran without error. A failure
							// rethrows, so construction fails and the provider's onCreate returns
							// false.
							setProperty(patchName, 1L);
							Util.debug("Database patched from " + patchName);
						}
						catch (SQLException ex)
						{
							Util.error("Error executing patch "+patchName + ". Reason: "+ex.getMessage(), ex);
							throw ex;
						}
						catch (IOException ex)
						{
							Util.error("Error opening patch "+patchName + ". Reason: "+ex.getMessage(), ex);
							throw ex;
						}
						finally
						{
							IO.close(buff);
						}
					}
				}
				else
				{
					for (String patchName : patches)
					{
						Util.debug("Ignoring patch for new/previous database forever: "+ patchName);
						try	{
							setProperty(patchName, 1L);
						} 
						catch (SQLException ex) 
						{
							Util.error("Error updating patch info for " + patchName + ". Reason: " + ex.getMessage(), ex);
							throw ex;
						}
					}
				}
			}
			catch (IllegalStateException ex)
			{
				Util.error("Error accessing external storage", ex);
				throw new RuntimeException(ex);
			} finally {
				disposeStatements();
				closeDatabase(database);
			}
			
		}
		
		/**
		 * Reads a script line by line, drops blank lines and lines starting with --, and joins the
		 * rest with spaces. A statement runs once the joined text ends with the current
		 * terminator, minus its final semicolon. The terminator becomes END; after a CREATE
		 * TRIGGER line, so the lines BEGIN, UPDATE x SET y=1; and END; run as one trigger
		 * statement. Text after the last terminator never runs, and nothing runs if the reader is
		 * not ready at the start.
		 */
		private void executeSQL(BufferedReader buff, SQLiteDatabase db) throws IOException
		{
			if (buff.ready())
			{
				String sql = "";
				String line;
				String EOL = ";";
				while ((line = buff.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("--")) continue;
					// The pattern is tried after trimming and upper-casing, and needs a single
					// space (plus optional tabs) between CREATE and TRIGGER.
					if (line.toUpperCase().matches("\t*CREATE \t*TRIGGER.*")) {
						EOL = "END;";
					}
					sql += " " + line;
					try {
						if (sql.endsWith(EOL) && sql.endsWith(";")) 
						{
							db.execSQL(sql.substring(0, sql.length() - 1));
							sql = "";
							EOL = ";";
						}
					}
					catch (SQLException ex)
					{
						Util.error("Error creating database. Reason:" + ex.getMessage(), ex);
						throw ex;
					}
				}
			}
		}

		/**
		 * Builds schema version 1 from ddl.1.sql, then loads data.1.sql, each in its own
		 * transaction. A missing schema or data file rethrows. Any other error from the data
		 * script is only logged, and since the transaction was not marked successful, that data is
		 * rolled back.
		 */
		private void onCreate(SQLiteDatabase db) throws IOException
		{
			AssetManager assets = getContext().getAssets();
			String fileName = null;
			InputStream ddl = null;
			BufferedReader buff = null;
			int version = 1;
			fileName = DDL + "." + version + SQL_EXT;
			Util.debug("Creating Database from " + fileName);
			db.beginTransaction();
			try
			{
				ddl = assets.open(fileName);
				buff = new BufferedReader(new InputStreamReader(ddl));
				executeSQL(buff, db);
				db.setTransactionSuccessful();
				Util.debug("Database created from " + fileName);
			} catch (IOException ex) {
				Util.error("Error opening DDL " + fileName + ". Reason: " + ex.getMessage(), ex);
				throw ex;
			} finally {
				db.endTransaction();
				IO.close(buff);
			}
			
			fileName = "data." + version + SQL_EXT;
			Util.debug("Reading data from " + fileName);
			db.beginTransaction();
			try
			{
				ddl = assets.open(fileName);
				buff = new BufferedReader(new InputStreamReader(ddl));
				executeSQL(buff, db);
				db.setTransactionSuccessful();
				Util.debug("Data inserted from " + fileName);
			} catch (IOException ex) {
				Util.warn("No data provided for database " + fileName + ". Reason: " + ex.getMessage(), ex);
				throw ex;
			} catch (Exception ex)  {
				Util.warn("Error inserting data into database from " + fileName + ". Reason: " + ex.getMessage(), ex);
			}
			finally
			{
				db.endTransaction();
				IO.close(buff);
			}
		}
		
		/**
		 * For a nonzero old version, runs ddl.<old>.<new>.sql and then data.<new>.sql in separate
		 * transactions; for 8 to 9, that is ddl.8.9.sql and data.9.sql. A missing data file is
		 * only warned about here. A schema script error rolls back and propagates before the
		 * version is set. Version 0 builds the schema through onCreate instead.
		 */
		private void onUpgrade(SQLiteDatabase db, int oldVersion, int newVerion) throws IOException
		{
			if (oldVersion != 0)
			{
				String fileName = DDL + "." + oldVersion + "." + newVerion + SQL_EXT;
				Util.debug("Upgrading database from " + fileName);
				AssetManager assets = getContext().getAssets();
				InputStream ddl = null;
				BufferedReader buff = null;
				db.beginTransaction();
				try {
					ddl = assets.open(fileName);
					buff = new BufferedReader(new InputStreamReader(ddl));
					executeSQL(buff, db);
					db.setTransactionSuccessful();
					Util.debug("Database upgraded from " + fileName);
				}
				catch (IOException ex)
				{
					Util.error("Error opening DDL " + fileName + ". Reason: " + ex.getMessage(), ex);
					throw ex;
				}
				finally
				{
					db.endTransaction();
					IO.close(buff);
				}
				
				fileName = "data." + newVerion + SQL_EXT;
				Util.debug("Reading data from " + fileName);
				db.beginTransaction();
				try
				{
					ddl = assets.open(fileName);
					buff = new BufferedReader(new InputStreamReader(ddl));
					executeSQL(buff, db);
					db.setTransactionSuccessful();
					Util.debug("Data inserted from " + fileName);
				} catch (IOException ex) {
					Util.warn("No data provided for upgraded database " + fileName + ". Reason: " + ex.getMessage(), ex);
				} catch (Exception ex)  {
					Util.warn("Error inserting data into database from " + fileName + ". Reason: " + ex.getMessage(), ex);
				}
				finally
				{
					db.endTransaction();
					IO.close(buff);
				}
			}
			else
			{
				onCreate(db);
			}
			// Set after the data step even when that step was only logged as failed, so the loop
			// in the constructor moves on.
			db.setVersion(newVerion);
		}
		
		public void closeCursor(Cursor cursor)
		{
			if (cursor != null) cursor.close();
		}
		
		/**
		 * Closes the handle passed in, which need not be the current field, and always drops the
		 * compiled statements.
		 */
		public void closeDatabase(SQLiteDatabase database)
		{
			if (database != null) {
				database.close();
			}
			disposeStatements();
		}
		
		private void disposeStatements()
		{
			insertProperty = null;
			updateProperty = null;
		}
		
		private void initStatements(SQLiteDatabase db)
		{
			insertProperty = db.compileStatement(String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
															"properties",
															"pname",
															"pvalue",
															"ptype"));
			updateProperty = db.compileStatement(String.format("UPDATE %s SET %s=? WHERE _id=?", 
															"properties",
															"pvalue"));
		}
		
		/**
		 * Opens an existing file with the given flags. If opening fails and the file does not
		 * exist, it retries with CREATE_IF_NECESSARY; a failure on an existing file propagates.
		 */
		private SQLiteDatabase initDatabase(String fileName, SQLiteDatabase.CursorFactory factory, int flags) {
			Util.info("Initializing database from %s", fileName);
			try {
				return SQLiteDatabase.openDatabase(fileName, null, flags);
			} catch (SQLException ex) {
				if (new File(fileName).exists()) {
					Util.error("Error initializing Memoires database...", ex);
					throw ex;
				} else {
					return SQLiteDatabase.openDatabase(fileName, null, flags|SQLiteDatabase.CREATE_IF_NECESSARY);
				}
			} finally {
				Util.info("Memoires database has been initialized from %s", fileName);
			}
		}
		
		/**
		 * Besides opening, publishes the file's version to App.DATABASE_VERSION and compiles the
		 * property statements for the new handle.
		 */
		private SQLiteDatabase openDatabase(String fileName, SQLiteDatabase.CursorFactory factory, int flags) {
			Util.info("Opening database from %s", fileName);
			SQLiteDatabase result = SQLiteDatabase.openDatabase(fileName, null, flags);
			App.DATABASE_VERSION = result.getVersion();
			initStatements(result);
			Util.info("Database v%s from %s is opened", App.DATABASE_VERSION, fileName);
			return result;
		}
		
		public void close() {
			closeDatabase(database);
		}
		
		/**
		 * Double-checked under the mutex. It first tries the writable path; only on
		 * SQLiteException does it fall back to a read-only handle. If the folder lookup fails, the
		 * field ends up null and null is returned.
		 */
		public SQLiteDatabase getReadableDatabase()
		{
			if (database == null || !database.isOpen()) {
				synchronized (mutex) {
					if (database == null || !database.isOpen()) {
						try {
							return getWritableDatabase();
						} catch (SQLiteException ex) {
							Util.error("Error openning database memories.db3 for writting. Try to return read-only. Reason:" + ex.getMessage(), ex);
							SQLiteDatabase newValue = null;
							try {
								newValue = openDatabase(Utility.getApplicationFolder(true) + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
							} catch (IOException ex1) {
								Util.error("Error accessing external storage. Reason:" + ex1.getMessage(), ex1);
							} finally {
								// Closes the old handle and recompiles the statements only when a
								// different handle was actually obtained.
								if (newValue != null && newValue != database) {
									closeDatabase(database);
									initStatements(newValue);
								}
								database = newValue;
							}
						}
					}
				}
			}
			return database;
		}

		/**
		 * Reopens when there is no handle, when it is closed, or when it is read-only, so a
		 * read-only fallback is replaced by the next writable request. If the folder lookup fails,
		 * the field becomes null and null is returned.
		 */
		public SQLiteDatabase getWritableDatabase()
		{
			if (database == null || !database.isOpen() || database.isReadOnly()) {
				synchronized (mutex) {
					if (database == null || !database.isOpen() || database.isReadOnly()) {
						if (database != null) {
							closeDatabase(database);
						}
						SQLiteDatabase newValue = null;
						try {
							newValue = openDatabase(Utility.getApplicationFolder(true) + DATABASE_NAME, null, 0);
						} catch (IOException ex) {
							Util.error("Error accessing external storage. Reason:" + ex.getMessage(), ex);
						} finally {
							if (newValue != null && newValue != database) {
								closeDatabase(database);
								initStatements(newValue);
							}
							database = newValue;
						}
					}
				}
			}
			return database;
		}

		/**
		 * Reads pvalue and ptype for the name and rebuilds a typed value with the single-String
		 * constructor of the class named in ptype; a stored "1" with java.lang.Long gives Long 1.
		 * If reflection fails, the raw string is returned. A missing row or null value gives the
		 * default. It queries the database field directly, so a handle must be open.
		 */
		public Object getProperty(String property, Object defaultValue)
		{
			Object result = null;
			Cursor c = database.query(	"properties", new String[] { "pvalue",
					"ptype" },
					"pname=?", new String[] { property }, null, null, null);
			if (c.moveToFirst())
			{
				result = c.getString(c.getColumnIndex("pvalue"));
				if (result != null)
				{
					try
					{
						Class<?> clazz = Class.forName(c.getString(c.getColumnIndex("ptype")));
						Constructor<?> ct = clazz.getConstructor(String.class );
						result = ct.newInstance(result);
					} catch (Exception ex)
					{
						Util.error("Error instantiating property. String returned "+result, ex);
					}
				}
			}
			closeCursor(c);
			return result != null ? result : defaultValue;
		}
		
		/**
		 * Updates pvalue of an existing row by id and leaves its stored type as is; otherwise it
		 * inserts the name, value text and value class name. setProperty("memoires.db.secured",
		 * true) on a new name stores "true" with java.lang.Boolean. It returns the row id in both
		 * cases.
		 */
		public long setProperty(String name, Object value)
		{
			long result;
			Cursor c = database.query(	"properties", new String[] { "_id" },
					"pname=?", new String[] { name }, null, null, null);
			try
			{
				if (c.moveToFirst())
				{
					long id = c.getLong(0);
					if (value == null) {
						updateProperty.bindNull(1);
					} else {
						updateProperty.bindString(1, value.toString());
					}
					updateProperty.bindLong(2, id);
					updateProperty.execute();
					result = id;
				}
				else
				{
					insertProperty.bindString(1, name);
					if (value == null) {
						insertProperty.bindNull(2);
						insertProperty.bindNull(3);
					} else {
						insertProperty.bindString(2, value.toString());
						insertProperty.bindString(3, value.getClass().getName());
					}
					result = insertProperty.executeInsert();
				}
			}
			finally
			{
				closeCursor(c);
			}
			return result;
		}
		
	}
	
	public MemoProvider()
	{
	}

	/**
	 * Returns false if the helper cannot be built; helper() tries again on the first data call.
	 */
	@Override
	public boolean onCreate()
	{
		Util.debug("Starting Content Provider...");
		try {
			mOpenHelper = new DatabaseHelper(getContext());
			return true;	
		} catch (Exception ex) {
			Util.error("Error creating database helper. Reason: " + ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Lazily builds the helper with double-checked locking on the provider. A construction failure
	 * is rethrown as IllegalStateException, so a caller gets an exception rather than a null
	 * helper.
	 */
	private DatabaseHelper helper()
	{
		if (mOpenHelper == null) {
			synchronized (this) {
				if (mOpenHelper == null) {
					try {
						mOpenHelper = new DatabaseHelper(getContext());
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
		}
		return mOpenHelper;
	}
	
	/**
	 * Returns dir types for list URIs and item types for single rows. Codes not listed, including
	 * EXTRAS, EXTRA, PROPS, FLOWS, FLOW and SQL_STATEMENT, throw like unknown URIs.
	 */
	@Override
	public String getType(Uri uri)
	{
		String result = null;
		switch (sUriMatcher.match(uri))
		{
			case MEMOS:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo";
				break;
			case MEMO:
				result = "vnd.android.cursor.item/vnd.velvero.dromoris.memo";
				break;
			case TAGS:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.tag";
				break;
			case TAG:
				result = "vnd.android.cursor.item/vnd.velvero.dromoris.tag";
				break;
			case MEMO_ATTACHEMENTS:
			case MEMO_REFERENCES:
			case ATTACHEMENTS:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.attachement";
				break;
			case MEMO_ATTACHEMENT:
				result = "vnd.android.cursor.item/vnd.velvero.dromoris.memo.attachement";
				break;
			case MEMOS_EXT:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo";
				break;
			case PHOTO:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.photo";
				break;
			case AUDIO:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.audio";
				break;
			case RAW_SQL:
				result = "vnd.android.cursor.dir/vnd.velvero.dromoris.data";
				break;
            case SEARCH_SUGGEST:
                result = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case SHORTCUT_REFRESH:
                result = SearchManager.SHORTCUT_MIME_TYPE;
                break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result; 
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Util.debug("Query for " + uri + ". Selection [" + selection + "]. Args [" + Arrays.toString(selectionArgs) + "]");
		String[] encryptedColumns = null;
		crypto = App.getCrypto();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		final SQLiteDatabase db = helper().getReadableDatabase();
		String[] projectionValues = null;
		String groupBy = null;
		int groupByIdx = -1;
		// a trailing "GROUP BY" in the selection is split off into the group by clause
		if (selection != null) {
			groupByIdx = selection.toUpperCase().indexOf("GROUP BY");
			if (groupByIdx >= 0) {
				groupBy = selection.substring(groupByIdx+8).trim();
				selection = selection.substring(0, groupByIdx).trim();
			}
		}
		switch (sUriMatcher.match(uri))
		{
			// Restricts to the id in the path. When a projection is given, private is appended so
			// a single-memo cursor always carries it; then the code continues into the memo list
			// query.
			case MEMO:
			{
				qb.appendWhere("_id="+uri.getPathSegments().get(1));
				if (projection != null) {
					projectionValues = new String[projection.length+1];
					System.arraycopy(projection, 0, projectionValues, 0, projection.length);
					projectionValues[projection.length] = "private";
				}
			}
			// falls through to the memo list query
			case MEMOS:
			{
				qb.setTables("memo");
				qb.setProjectionMap(sMemoProjectionMap);
				// header, note and emotion are decrypted through CryptoCursor. Without a sort
				// order, memos come newest created first.
				encryptedColumns = new String []{
														"header",
														"note",
														"emotion",
												};
				Cursor result = qb.query(db, projectionValues != null ? projectionValues : projection, selection, selectionArgs,
						groupBy,
											null, TextUtils.isEmpty(sortOrder) ? "created DESC" : sortOrder);
				c = new CryptoCursor(result, encryptedColumns, crypto);
				break;
			}
			case TAGS:
			{
				qb.setTables("tag");
				qb.setProjectionMap(sTagProjectionMap);
				// Tag rows carry nothing encrypted and are returned unwrapped.
				c = qb.query(db, projection, selection, selectionArgs, null, null,
											TextUtils.isEmpty(sortOrder) ? "name ASC" : sortOrder);
				break;
			}
			case MEMO_REFERENCES:
			case MEMO_ATTACHEMENTS:
			{
				// The memo id from the path is ANDed onto any caller selection;
				// memos/5/attachement with "mime=?" queries "mime=? AND (memo_id=5)". References
				// share this path.
				final String memoId = uri.getPathSegments().get(1);
				qb.setTables("attachement");
				qb.setProjectionMap(sAttProjectionMap);
				if (selection != null)
				{
					selection += String.format(" AND (%s=%s)", "memo_id", memoId);
				}
				else
				{
					selection = String.format("%s=%s", "memo_id", memoId);
				}
				encryptedColumns = new String[] {
						"data4",
					};
				Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "memo_id DESC" : sortOrder);
				c = new CryptoCursor(result, encryptedColumns, crypto);
				break;
			}
			case MEMO_ATTACHEMENT:
			{
				final String attId = uri.getPathSegments().get(1);
				qb.setTables("attachement");
				qb.setProjectionMap(sAttProjectionMap);
				encryptedColumns = new String[] {
						"data4",
					};
				// The caller's selection and arguments are replaced by a match on the id in the
				// path.
				Cursor result = qb.query(db, projection, "_id = ?", new String[] { attId }, null, null, TextUtils.isEmpty(sortOrder) ? "memo_id DESC" : sortOrder);
				c = new CryptoCursor(result, encryptedColumns, crypto);
				break;
			}
			case EXTRAS:
			{
				// Extra, property and flow list queries go straight to the table without a
				// projection map, so column names pass through as given.
				c = db.query("extra", projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "sync_target ASC" : sortOrder);
				break;
			}
			case PROPS:
			{
				c = db.query("properties", projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "pname ASC" : sortOrder);
				break;
			}
			case FLOW:
			{
				qb.setTables("flow");
				// The path id is appended as a where clause alongside the caller's selection.
				qb.appendWhere("_id="+uri.getPathSegments().get(1));
				c = qb.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "name ASC" : sortOrder);
				break;
			}
			case FLOWS:
			{
				c = db.query("flow", projection, selection, selectionArgs, 
								null, null, TextUtils.isEmpty(sortOrder) ? "name ASC" : sortOrder);
				break;
			}
			case RAW_SQL:
			{
				// The selection is the whole SQL text. Any header, note or emotion column in its
				// result is decrypted.
				Cursor result1 = db.rawQuery(selection, selectionArgs);
				c = new CryptoCursor(result1, new String[] { "header", "note", "emotion"}, crypto);	
				break;
			}
			case ATTACHEMENTS:
			{
				// memo is joined so the tags, location and locality entries of the attachment map
				// resolve.
				qb.setTables("attachement INNER JOIN memo ON attachement.memo_id=memo._id");
				qb.setProjectionMap(sAttProjectionMap);
				encryptedColumns = new String[] {
						"data4",
					};
				Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "memo_id DESC" : sortOrder);
				c = new CryptoCursor(result, encryptedColumns, crypto);
				break;
			}
			case MEMOS_EXT:
			{
				// The left join keeps memos that have no attachment. No projection map is set, so
				// the caller must qualify ambiguous columns such as _id.
				qb.setTables("memo LEFT OUTER JOIN attachement ON memo._id=attachement.memo_id");
				encryptedColumns = new String[] {
						"data4",
					};
				Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "memo_id DESC" : sortOrder);
				c = new CryptoCursor(result, encryptedColumns, crypto);
				break;
			}
            // Suggestion requests return before the notification URI is set. An empty final
            // segment yields null, and a failure reading the path returns the still-null cursor.
            case SEARCH_SUGGEST: {
            	try {
            		if (uri.getPathSegments().size() > 1) {
            			String query = uri.getLastPathSegment();
            			if (TextUtils.isEmpty(query)) return null;
            			query = query.toLowerCase();
            		}
            	} catch (Exception ex) {
            		return c;
            	}
            	c = getSuggestions(c);
            	return c;
            }
            case SHORTCUT_REFRESH: return null;
			default:
				throw new IllegalArgumentException("Unknown URI " +uri);
		}
		// Registers the cursor for changes to this URI, so notifyChange from the write methods
		// makes observers re-query.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	private Cursor getSuggestions(Cursor c) {
		return null;
	}

	/**
	 * Splits a comma list, trims each name and skips empty ones; " work, ,home" inserts work and
	 * home. INSERT OR IGNORE skips a row that breaks a table constraint instead of failing. The
	 * statement is closed only after the loop completes.
	 */
	private void updateTags(SQLiteDatabase db, String tags) {
		if (tags != null) {
    		String[] splitted = tags.split(",");
    		String TAGS_INSERT_SQL = "insert or ignore into tag(name) values (?)";
    		SQLiteStatement st = db.compileStatement(TAGS_INSERT_SQL);
    		for (String tag: splitted) {
    			tag = tag.trim();
    			if (TextUtils.isEmpty(tag)) continue;
    			st.bindString(1, tag.trim());
    			st.execute();
    		}
    		st.close();
    	}		
	}
	
	/**
	 * With no values, the label is used as a format string for the URI; otherwise the created,
	 * modified and remote_updated times are printed, or N/A where absent.
	 */
	private void logRecord(String what, Uri uri, ContentValues values) {
			if (values == null) {
				Util.debug(String.format(what, uri));
			} else {
				Long modified = values.getAsLong("modified");
				Long created = values.getAsLong("created");
				Long sync = values.getAsLong("remote_updated");
				Util.debug(what+" [c:%s m:%s u:%s] - %s", 
						created != null ? Util.format(new Date(created)) : "N/A",
						modified != null ? Util.format(new Date(modified)) : "N/A",
						sync != null ? Util.format(new Date(sync)) : "N/A",
						uri
				);
			}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Util.info("%s: Insert into %s", Util.format(new Date(System.currentTimeMillis())), uri);
		
		Uri insertedUri = null;
		Long value = null;
		Context context = getContext();
		crypto = App.getCrypto();
		// Makes sure mOpenHelper is set, since the branches below read the field directly.
		helper();
		// Flow rows get modified set to now when it is missing. The column name passed to insert
		// lets an empty values set still create a row.
		if (sUriMatcher.match(uri) == FLOWS)
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			value = values.getAsLong("modified");
			if (value == null)
			{
				values.put("modified", System.currentTimeMillis());
			}
			long rowId = db.insert("flow", "name", values);
			insertedUri = ContentUris.withAppendedId(Memories.Flow.CONTENT_URI, rowId);
		}
		else if (sUriMatcher.match(uri) == PROPS)
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowId = db.insert("properties", "pvalue", values);
			insertedUri = ContentUris.withAppendedId(Memories.Properties.CONTENT_URI, rowId);
		}
		else if (sUriMatcher.match(uri) == EXTRAS)
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowId = db.insert("extra", "sync_etag", values);
			insertedUri = ContentUris.withAppendedId(Memories.Extra.CONTENT_URI, rowId);
		}
		else if (sUriMatcher.match(uri) == MEMOS)
		{
			// Validate the requested uri
			if (values.containsKey("note") == false) {
				throw new IllegalArgumentException("note value must be provided with " + uri);
			} else {
				String no = values.getAsString("note");
				String em = values.getAsString("emotion");
				CharSequence summary = null;
				// The header is derived from the plain note. A note that is 300 characters after
				// HTML parsing keeps its first 256, turned back into HTML and encrypted; a shorter
				// note uses the encrypted note itself. An encryption failure aborts the insert
				// unchecked.
				if (no != null) {
					summary = Html.fromHtml(no);
					if (summary.length() > MAX_HEADER_LENGTH) {
						summary = summary.subSequence(0, MAX_HEADER_LENGTH);
						if (summary instanceof Spanned) summary = Html.toHtml((Spanned)summary);
					} else {
						summary = null;
					}
				}
				try {
					no = crypto.encrypt(no);
					values.put("note", no);
					values.put("emotion", crypto.encrypt(em));
					values.put("header", summary != null ? crypto.encrypt(summary.toString()) : no);
				} catch (Exception ex) {
					Util.error("Error encrypting memory's note. Reason: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			}
			// created and modified default to the current time independently, so the two can
			// differ by a few milliseconds.
			value = values.getAsLong("created");
			if (value == null) {
				value = System.currentTimeMillis();
				values.put("created", value);
			}
			value = values.getAsLong("modified");
			if (value == null) {
				value = System.currentTimeMillis();
				values.put("modified", value);
			}
			// uuid keeps a given value, otherwise the modified value read above
			if (values.containsKey("uuid")) {
				value = values.getAsLong("uuid");
			}
			values.put("uuid", value);
			
			// The memo row stores the cleaned tag string, while updateTags receives the string as
			// it was before cleaning.
			String tags = values.getAsString("tags");
			if (tags != null) {
				values.put("tags", Util.cleanInput(tags));
			}
			
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowId = db.insert("memo", "note", values);
			// A row id of 0 or less raises SQLException; otherwise the new memo URI is notified
			// and logged.
			if (rowId > 0) {
				updateTags(db, tags);
				insertedUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(insertedUri, null);
				logRecord("Inserted: ", insertedUri, values);
			}
			else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		else if (sUriMatcher.match(uri) == MEMO_ATTACHEMENTS) {
			String memoId = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(memoId)) throw new IllegalArgumentException("Memory id is not provided");
			values.put("memo_id", memoId);
			Uri fileUri = null;
			OutputStream  fileOutputStream = null;
			InputStream  fileInputStream = null;
			File file = null;
			try {
				fileUri = Uri.parse(values.getAsString("uri"));
				fileInputStream = context.getContentResolver().openInputStream(fileUri);
				String mime = values.getAsString("mime");
				String ext = "";
				if ("audio/amr".equals(mime)) {
					ext = ".amr";
				} else if ("image/jpeg".equals(mime) || "image/*".equals(mime)) {
					mime = "image/jpeg";
					values.put("mime", mime);
					ext = ".jpg";
				} 
				file = new File(App.getMimeFolder(mime) + File.separator + "a4" 
						+ memoId + "-" + System.currentTimeMillis() +ext);
				fileOutputStream = new FileOutputStream(file);
				Util.info("Start encrypting attachement to %s", file);
				crypto.encrypt(fileInputStream, fileOutputStream);
				Util.info("Attachement has been encrypted to %s", file);
				values.put("uri", Uri.fromFile(file).toString());
			} catch (IOException e) {
				throw new RuntimeException("Error accessing external storage", e);
			} catch (Exception e) {
				throw new RuntimeException("Error storing attachements",e);
			}  finally {
				IO.close(fileOutputStream);
				IO.close(fileInputStream);
			}
			
			// The thumbnail location is derived from the new file. The thumbnail is made from the
			// original source URI, and data8 is read as rotation degrees; 0 leaves an identity
			// matrix. Thumbnail errors are only logged and the row is still inserted.
			try 
			{
				Uri thumbUri = Utility.getThumbinalUri(Uri.fromFile(file), values.getAsString("mime"));
				if (thumbUri != null) {
					fileInputStream = context.getContentResolver().openInputStream(fileUri);
					fileOutputStream = context.getContentResolver().openOutputStream(thumbUri);
					Matrix transformation = null;
					if (values.containsKey("data8")) {
						int rotation = values.getAsInteger("data8");
						transformation = new Matrix();
						if (rotation != 0) {
							transformation.postRotate(rotation);
						}
					}
					try {
						Bitmap bitmap = Utility.createThumbinal(fileInputStream, crypto, fileOutputStream, Utility.getTumbnailSize(context), transformation);
						if (bitmap != null) {
							bitmap.recycle();
						}
					} catch (Throwable t) {
						Util.warn("Error creating/releasing thumbinal", t);
					}
				}
			} catch (Exception e) {
				Util.error("Error storing attachement's thumbinal", e);
			} finally {
				IO.close(fileInputStream);
				IO.close(fileOutputStream);
			}
			
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// data7 defaults to now, and a data4 comment is encrypted before storing.
			value = values.getAsLong("data7");
			if (value  == null) {
				values.put("data7", System.currentTimeMillis());
			}
			String comment = values.getAsString("data4");
			if (comment != null) values.put("data4", crypto.encrypt(comment));
			long rowId = db.insert("attachement", "uri", values);
			if (rowId > 0)
			{
				// The returned URI has the form memos/<memoId>/attachement/<rowId>. If the insert
				// fails, the encrypted file is deleted, or marked for deletion at exit if
				// immediate deletion fails.
				insertedUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, Long.parseLong(memoId)).buildUpon().appendPath("attachement").appendPath(Long.toString(rowId)).build();
				context.getContentResolver().notifyChange(insertedUri, null);
			}
			else
			{
				if (!file.delete()) {
					file.deleteOnExit();
				}
				throw new SQLiteConstraintException("Requested memory does not exist: " + uri);
			}
		}
		else if (sUriMatcher.match(uri) == MEMO_REFERENCES) {
			// References follow the attachment path without copying: the given uri is stored as
			// is, and only a thumbnail is generated from the referenced content.
			String memoId = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(memoId)) throw new IllegalArgumentException("Memory id is not provided");
			values.put("memo_id", memoId);
			Uri fileUri;
			try {
				fileUri = Uri.parse(values.getAsString("uri"));
			} catch (Exception e) {
				throw new RuntimeException("Error storing attachements", e);
			}
			InputStream fileInputStream = null;
			OutputStream fileOutputStream = null;
			try 
			{
				Uri thumbUri = Utility.getThumbinalUri(fileUri, values.getAsString("mime"));
				if (thumbUri != null) {
					fileInputStream = context.getContentResolver().openInputStream(fileUri);
					fileOutputStream = context.getContentResolver().openOutputStream(thumbUri);
					Matrix transformation = null;
					if (values.containsKey("data8")) {
						int rotation = values.getAsInteger("data8");
						transformation = new Matrix();
						if (rotation != 0) {
							transformation.postRotate(rotation);
						}
					}
					try {
						Bitmap bitmap = Utility.createThumbinal(fileInputStream, crypto, fileOutputStream, Utility.getTumbnailSize(context), transformation);
						if (bitmap != null) {
							bitmap.recycle();
						}
					} catch (Throwable t) {
						Util.warn("Error creating/releasing thumbinal", t);
					}
				}
			} catch (Exception e) {
				Util.error("Error storing attachement's thumbinal", e);
			} finally {
				IO.close(fileInputStream);
				IO.close(fileOutputStream);
			}
			
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			value = values.getAsLong("data7");
			if (value  == null) {
				values.put("data7", System.currentTimeMillis());
			}
			String comment = values.getAsString("data4");
			if (comment != null) values.put("data4", crypto.encrypt(comment));
			long rowId = db.insert("attachement", "uri", values);
			if (rowId > 0)
			{
				insertedUri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, Long.parseLong(memoId)).buildUpon().appendPath("attachement").appendPath(Long.toString(rowId)).build();
				context.getContentResolver().notifyChange(insertedUri, null);
			}
			else
			{
				throw new SQLiteConstraintException("Requested memory does not exist: " + uri);
			}
		}
		else throw new IllegalArgumentException("Unknown URI " + uri);
		return insertedUri;
	}
	
	/**
	 * In one transaction, decrypts every memo's note, emotion and header with the old cipher and
	 * re-encrypts them with the new one, does the same for attachment comments, and stores the
	 * token and crc properties. After commit it re-encrypts the image, thumbnail and record files.
	 * It broadcasts progress and returns the number of memos processed.
	 */
	private int reEncode(Uri oldUri, Crypto oldCrypto, Crypto newCrypto) {
		String token = oldUri.getQueryParameter(TOKEN);
		String crc = oldUri.getQueryParameter(CRC);
		// An empty token becomes null, and crc is cleared whenever the token is empty, so both
		// properties are then stored as null together.
		if (TextUtils.isEmpty(token)) token = null;
		if (TextUtils.isEmpty(token)) crc = null;
		SQLiteDatabase db = helper().getWritableDatabase();
		Context context = getContext();
		String jobTile = context.getString(R.string.msg_job_running, context.getString(R.string.msg_encryption_memo));
		EncryptionService.broadcastStatus(context, "net.velvero.dromoris.Encoder.ENCODE", 
				"net.velvero.dromoris.Encoder.STATUS.PROGRESS", jobTile, 0, true, true, "net.velvero.dromoris.Encoder.ENCODE");
		String[] columns = new String[] {
				"_id", 
				"note", 
				"header",
				"emotion", 
				"private", 
				"created"};
		String note, summary, emotion;
		String table = null;
		int count = 0;
		int id = -1;
		long created;
		Cursor c = null;
		String info = null;
		Util.debug("Start re-encoding database: "+System.currentTimeMillis());
		db.beginTransaction();
		try
		{
			SQLiteStatement update;
			SQLiteQueryBuilder mb;
			mb = new SQLiteQueryBuilder();
			table = "memo";
			mb.setTables(table);
			mb.setProjectionMap(sMemoProjectionMap);
			// Rows are read through the memo projection map, and one compiled update statement is
			// reused for every row.
			c = mb.query(db, columns, null, null, null, null, null);
			update = db.compileStatement("update memo set note=?, header=?, emotion=? where _id=?");
			int idxId = c.getColumnIndex("_id");
			int idxNote = c.getColumnIndex("note");
			int idxEmo = c.getColumnIndex("emotion");
			int idxHead = c.getColumnIndex("header");
			int idxCrea = c.getColumnIndex("created");
				
			int total = c.getCount();
			while (c.moveToNext())
			{
				id = c.getInt(idxId);
				created = c.getLong(idxCrea);
				info = String.format("Memo %s created at %s %s", id, Util.date(context, created), Util.time(context, created));
				note = c.getString(idxNote);
				note = oldCrypto.decrypt(note);
				note = newCrypto.encrypt(note);
				emotion = c.getString(idxEmo);
				emotion = oldCrypto.decrypt(emotion);
				emotion = newCrypto.encrypt(emotion);
				summary = c.getString(idxHead);
				summary = oldCrypto.decrypt(summary);
				summary = newCrypto.encrypt(summary);
				update.bindString(1, note);
				update.bindString(2, summary);
				if (emotion == null) update.bindNull(3);
				else update.bindString(3, emotion);
				update.bindLong(4, id);
				update.execute();
				// The percentage uses the count before it is incremented, so four memos report 0,
				// 25, 50 and 75; 100 is sent at the end. With no memos the loop body never runs,
				// so there is no division by zero.
				EncryptionService.broadcastStatus(context, "net.velvero.dromoris.Encoder.ENCODE", 
						"net.velvero.dromoris.Encoder.STATUS.PROGRESS", jobTile, Math.round(100.0F * count / total), true, true, "net.velvero.dromoris.Encoder.ENCODE");
				count++;
			}
			update.close();
			c.close();
				
			mb = new SQLiteQueryBuilder();
			table = "attachement";
			mb.setTables(table);
			mb.setProjectionMap(sAttProjectionMap);
			c = mb.query(db, new String[] { "_id", "data4", "memo_id", "data7", "mime"}, null, null, null, null, null);
			update = db.compileStatement("update attachement set data4=? where _id=?");
			// The index variables are reused with new meanings: idxNote holds mime, idxId memo_id,
			// idxEmo data4, idxCrea data7 and idxHead _id.
			idxNote = c.getColumnIndex("mime");
			idxId = c.getColumnIndex("memo_id");
			idxEmo = c.getColumnIndex("data4");
			idxCrea = c.getColumnIndex("data7");
			idxHead = c.getColumnIndex("_id");
			while (c.moveToNext())
			{
				String comment = c.getString(idxEmo);
				// Attachments without a comment are left untouched.
				if (comment != null) {
					id = c.getInt(idxHead);
					created = c.getLong(idxCrea);
					long memoId = c.getLong(idxId);
					info = String.format("Attachement %s (%s) for %s created at %s %s", id, c.getString(idxNote), memoId, Util.date(context, created), Util.time(context, created));
					comment = oldCrypto.decrypt(comment);
					comment = newCrypto.encrypt(comment);
					update.bindString(1, comment);
					update.bindLong(2, id);
					update.execute();
				}
			}
			// These writes use the same handle and transaction. The secured flag is written after
			// the transaction is marked successful but before it ends, so it commits with
			// everything else; its value is whether the new cipher has a password.
			mOpenHelper.setProperty(TOKEN, token);
			mOpenHelper.setProperty(CRC, crc);
			db.setTransactionSuccessful();
			mOpenHelper.setProperty("memoires.db.secured", newCrypto.getPassword() != null);
			Util.debug("Re-encoding database is finished successfully: "+System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			// Any failure rolls back every row change, broadcasts FINISHED at 0 and rethrows
			// unchecked.
			Util.error(ex, "Re-encoding has failed on %s @ %s at %s. INFO: %s", id, table, System.currentTimeMillis(), info);
			EncryptionService.broadcastStatus(context, "net.velvero.dromoris.Encoder.ENCODE", 
					"net.velvero.dromoris.Encoder.STATUS.FINISHED", jobTile, 0, true, true, "net.velvero.dromoris.Encoder.ENCODE");
			throw new RuntimeException(ex);
		}
		finally
		{
			Util.debug("Closing transaction: "+System.currentTimeMillis());
			db.endTransaction();
			mOpenHelper.closeCursor(c);
		}
		// File re-encryption happens after the database has committed; a failing file is logged
		// per file and does not undo the rows.
		try {
			reEncodeAttachements(App.getAttachementFolder("images"), oldCrypto, newCrypto);
			reEncodeAttachements(App.getAttachementFolder("images")+File.separator + "thumb", oldCrypto, newCrypto);
			reEncodeAttachements(App.getAttachementFolder("records"), oldCrypto, newCrypto);
		} catch (IOException ex) {
			Util.debug("Error accessing folder: images");
		}
		EncryptionService.broadcastStatus(context, "net.velvero.dromoris.Encoder.ENCODE", 
											"net.velvero.dromoris.Encoder.STATUS.FINISHED", jobTile, 100, true, true, "net.velvero.dromoris.Encoder.ENCODE");
		getContext().getContentResolver().notifyChange(Memories.Memo.CONTENT_URI, null);
		return count;
	}

	/**
	 * Decrypts the source into the shared temp file, deletes and recreates the source empty, then
	 * encrypts the temp data back into it. Any exception returns false. The source length is
	 * narrowed to int for the decrypt call.
	 */
	private boolean reEncodeFile(Crypto oldCrypto, Crypto newCrypto, File source, File target) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			oldCrypto.decrypt(fis, fos, (int)source.length());
			IO.close(fos);
			IO.deleteResource(source);
			source.createNewFile();
			fis = new FileInputStream(target);
			fos = new FileOutputStream(source);
			newCrypto.encrypt(fis, fos);
			return true;
		} catch (Exception ex) {
			Util.error("Error re-encoding file ", ex);
		} finally {
			IO.close(fos);
			IO.close(fis);
		}
		return false;
	}
	
	/**
	 * Re-encrypts each plain file in the folder through one shared temp file, which is deleted at
	 * the end; subfolders are skipped, so thumbnails need their own call. Progress is successes
	 * over all entries, so 2 of 4 entries re-encoded reports 50. If the temp folder cannot be
	 * resolved, nothing is done and 0 is returned.
	 */
	private int reEncodeAttachements(String folder, Crypto oldCrypto, Crypto newCrypto) {
		Util.debug("Starting re-encoding attachements: "+System.currentTimeMillis());
		File sourceFolder = null;
		File targetFile = null;
		int count = 0;
		Context context = getContext();
		String jobTile = context.getString(R.string.msg_job_running, context.getString(R.string.msg_encryption_memo));
		try {
			sourceFolder = new File(folder);
			targetFile = new File(App.getTempFolder("images") + File.separator + "temp.target");
		} catch (IOException ex) {
			Util.error("Error accessing attachement folders", ex);
		}
		if (sourceFolder != null && targetFile != null) {
			String fullPath = folder+File.separator;
			String[] fileList = sourceFolder.list();
			for (String fileName: fileList) {
				Util.debug("Re-encoding "+fileName+" : "+System.currentTimeMillis());
				File filePath = new File(fullPath + fileName);
				if (filePath.isFile()) {
					boolean result = reEncodeFile(oldCrypto, newCrypto, filePath, targetFile);
					if (result) count++;
					Util.debug("Re-encoded "+fileName+" : "+System.currentTimeMillis());
				}
				EncryptionService.broadcastStatus(context, "net.velvero.dromoris.Encoder.ENCODE", 
				"net.velvero.dromoris.Encoder.STATUS.PROGRESS", jobTile, Math.round(100.0F * count / fileList.length), true, true, "net.velvero.dromoris.Encoder.ENCODE");
			}
			IO.deleteResource(targetFile);
		}
		Util.debug(count+" attachements are re-encoded: "+System.currentTimeMillis());
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Util.info("Update at %s of %s. Selection [%s]. Args [%s].", Util.format(new Date(System.currentTimeMillis())), uri, selection, Arrays.toString(selectionArgs));
		int count = 0;
		Long value;
		String note;
		Context context = getContext();
		// Saves the cipher from the previous call before refreshing it; convert uses it as the old
		// cipher. If no call has run since the provider started, it is null.
		Crypto oldCrypto = crypto;
		crypto = App.getCrypto();
		// The action parameter is checked before any URI matching, so it works on any URI.
		if (URI_QUERY_ACTION_CONVERT.equals(uri.getQueryParameter(URI_QUERY_PARAM_ACTION))) {
			count = reEncode(uri, oldCrypto, crypto);
		} else if (URI_QUERY_ACTION_CLOSE.equals(uri.getQueryParameter(URI_QUERY_PARAM_ACTION))) {
			// Closes and drops the helper; the next data call rebuilds it through helper().
			if (mOpenHelper != null) {
				Util.warn("Database seems to be already closed");
				mOpenHelper.close();
			}
			mOpenHelper = null;
			Util.warn("Database is closed");
		} else if (URI_QUERY_ACTION_OPEN.equals(uri.getQueryParameter(URI_QUERY_PARAM_ACTION))) {
			Util.warn("Openning database...");
			if (mOpenHelper != null) {
				mOpenHelper.close();
				mOpenHelper = null;
			}
			try {
				mOpenHelper = new DatabaseHelper(getContext());
			} catch (Exception ex) {
				throw new RuntimeException("Error reseting database", ex);
			}
			Util.warn("Database is opened");
		} else {
			// Two switches follow. The first fully handles non-memo codes, or for memo codes only
			// prepares the values. The second runs the memo table updates and lets the other codes
			// pass. An unknown code gets memo value preparation and then throws in the second
			// switch.
			SQLiteDatabase db = helper().getWritableDatabase();
			int match = sUriMatcher.match(uri);
			switch (match)
			{
				case MEMO_ATTACHEMENT:
				{
					Uri oldFileUri = null;
					File newFile = null;
					long memoId = -1;
					long attId = ContentUris.parseId(uri);
					// The data4 comment is encrypted and data7 defaults to now, just as on insert.
					String path = values.getAsString("data4");
					if (path != null) {
						values.put("data4", crypto.encrypt(path));
					}
					value = values.getAsLong("data7");
					if (value  == null) {
						values.put("data7", System.currentTimeMillis());
					}
					File originalFile = null;
					// A uri value is treated as a plain file path to a new source. Only then is a
					// new encrypted copy and thumbnail made.
					String sourcePath = values.getAsString("uri");
					if (!TextUtils.isEmpty(sourcePath)) {
						originalFile = new File(sourcePath);
					}
					String oldThumb = null;
					if (originalFile != null) {
						// oldFileUri points at the incoming source file. After a successful update
						// that source is deleted, along with the previously stored file and its
						// thumbnail.
						Uri fileUri = Uri.fromFile(originalFile);
						oldFileUri = fileUri;
						Cursor c = null;
						try {
							// Uses this provider's own query; column 0 is memo_id and column 1 the
							// stored uri. A missing row returns 0 without updating.
							c = query(Memories.Attachement.getUri(attId), new String[] {"memo_id", "uri"}, null, null, null);
							c.moveToFirst();
							memoId = c.getLong(0);
							oldThumb = c.getString(1);
						} catch (Exception ex) {
							Util.error(ex, "Attachment %s not found", attId);
							return 0;
						} finally {
							IO.close(c);
						}
						OutputStream fileOutputStream = null;
						InputStream fileInputStream = null;
						try {
							fileInputStream = context.getContentResolver().openInputStream(fileUri);
							String mime = values.getAsString("mime");
							String ext = "";
							if ("audio/amr".equals(mime)) {
								ext = ".amr";
							} else if ("image/jpeg".equals(mime) || "image/*".equals(mime)) {
								mime = "image/jpeg";
								values.put("mime", mime);
								ext = ".jpg";
							} 
							newFile = new File(App.getMimeFolder(mime) + File.separator + "a4" 
									+ memoId + "-" + System.currentTimeMillis() +ext);
							fileOutputStream = new FileOutputStream(newFile);
							Util.info("Start encrypting attachement to %s", newFile);
							crypto.encrypt(fileInputStream, fileOutputStream);
							Util.info("Attachement has been encrypted to %s", newFile);
							values.put("uri", Uri.fromFile(newFile).toString());
						} catch (IOException e) {
							throw new RuntimeException("Error accessing external storage", e);
						}
						catch (Exception e) {
							throw new RuntimeException("Error storing attachements",e);
						} finally  {
							IO.close(fileOutputStream);
							IO.close(fileInputStream);
						}
						try 
						{
							Uri thumbUri = Utility.getThumbinalUri(Uri.fromFile(newFile), values.getAsString("mime"));
							if (thumbUri != null) {
								fileInputStream = context.getContentResolver().openInputStream(fileUri);
								fileOutputStream = context.getContentResolver().openOutputStream(thumbUri);
								Matrix transformation = null;
								if (values.containsKey("data8")) {
									int rotation = values.getAsInteger("data8");
									transformation = new Matrix();
									if (rotation != 0) {
										transformation.postRotate(rotation);
									}
								}
								try {
									Bitmap bitmap = Utility.createThumbinal(fileInputStream, crypto, fileOutputStream, Utility.getTumbnailSize(context), transformation);
									if (bitmap != null) {
										bitmap.recycle();
									}
								} catch (Throwable t) {
									Util.warn("Error creating/releasing thumbinal", t);
								}
							}
						} catch (Exception e) {
							Util.error("Error storing attachement's thumbinal", e);
						} finally {
							IO.close(fileInputStream);
							IO.close(fileOutputStream);
						}
					}
					
					// Matches the id from the path, ANDed with any caller selection. When no row
					// changes, the new encrypted copy is deleted.
					count = db.update("attachement", values, "_id=" + attId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
					if (count > 0) {
						IO.deleteResource(oldFileUri);
						if (oldThumb != null) {
							IO.deleteResource(oldThumb);
							try {
								IO.deleteResource(Utility.getThumbinalUri(Uri.parse(oldThumb), values.getAsString("mime")));
							} catch (Exception ex) {
								Util.warn("Error deleting thumbnails %s", oldThumb);
							}
						}
					} else {
						IO.deleteResource(newFile);
					}
					break;
				}
				case EXTRAS:
					{
						count = db.update("extra", values, selection, selectionArgs);
						break;
					}
				case PROPS:
				{
					count = db.update("properties", values, selection, selectionArgs);
					break;
				}
				case FLOWS:
				{
					value = values.getAsLong("modified");
					if (value == null)
					{
						values.put("modified", System.currentTimeMillis());
					}
					count = db.update("flow", values, selection, selectionArgs);
					break;
				}
				case SQL_STATEMENT:
				{
					// The selection is compiled as the statement, and each argument is bound by
					// position from 1, with null bound as NULL. count stays 0, because execute
					// reports no row total.
					SQLiteStatement stat = db.compileStatement(selection);
					if (selectionArgs != null)
					{
						int iSel = 1;
						for (String arg: selectionArgs)
						{
							if (arg == null)
							{
								stat.bindNull(iSel++);
							}
							else
							{
								stat.bindString(iSel++, arg);
							}
						}
					}
					stat.execute();
					break;
				}
				case EXTRA:
				{
					long extraId = ContentUris.parseId(uri);
					count = db.update("extra", values, "_id=" + extraId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
					break;
				}
				case ATTACHEMENTS: 
				{
					String comment = values.getAsString("data4");
					if (comment != null) {
						values.put("data4", crypto.encrypt(comment));
					}
					value = values.getAsLong("data7");
					if (value == null) {
						values.put("data7", System.currentTimeMillis());
					}
					count = db.update("attachement", values, selection, selectionArgs);
					break;
				}
				case FLOW:
				{
					long flowId = ContentUris.parseId(uri);
					value = values.getAsLong("modified");
					if (value == null)
					{
						values.put("modified", System.currentTimeMillis());
					}
					count = db.update("flow", values,
						"_id=" + flowId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
					break;
				}
				default:
				{
					// Memo values are prepared like insert: header derived from the plain note,
					// note and emotion encrypted only when present, modified defaulted to now, and
					// tags cleaned.
					note = values.getAsString("note");
					if (note != null) {
						CharSequence summary = Html.fromHtml(note);
						if (summary.length() > MAX_HEADER_LENGTH) {
							summary = summary.subSequence(0, MAX_HEADER_LENGTH);
							if (summary instanceof Spanned) summary = Html.toHtml((Spanned) summary);
						} else {
							summary = null;
						}
						note = crypto.encrypt(note);
						values.put("note", note);
						values.put("header", summary != null ? crypto.encrypt(summary.toString()) : note);
					}
					String emotion = values.getAsString("emotion");
					if (emotion != null) values.put("emotion", crypto.encrypt(emotion));
					value = values.getAsLong("modified");
					if (value == null)
					{
						values.put("modified", System.currentTimeMillis());
					}
					String tags = values.getAsString("tags");
					if (tags != null) {
						tags = Util.cleanInput(tags);
						values.put("tags", tags);
					}
				}
			}
			switch (match)
			{
				// Memo list updates use the caller's selection as given; single-memo updates AND
				// the path id onto it.
				case MEMOS:
				{
					count = db.update("memo", values, selection, selectionArgs);
					break;
				}
				case MEMO:
				{
					long rowId = ContentUris.parseId(uri);
					count = db.update("memo", values,
							"_id=" + rowId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
					
					break;
				}
				case MEMO_ATTACHEMENT:
				case EXTRAS:
				case PROPS:
				case FLOWS:
				case SQL_STATEMENT:
				case EXTRA:
				case ATTACHEMENTS:
				case FLOW:
					break;
				default:
				{
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			}
			// Runs for every routed code. Non-memo values usually carry no tags, so updateTags
			// then does nothing.
			logRecord("Updated: ", uri, values);
			updateTags(db, values.getAsString("tags"));
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
	
	/**
	 * Only file-scheme URIs are acted on; the file and its thumbnail are deleted, and any failure
	 * makes the result false. A null URI or another scheme returns true without touching anything,
	 * which leaves references alone.
	 */
	private boolean deleteAttachementResourse(Uri attUri, String mime) {
		Util.debug("Deleting attachement "+attUri);
		boolean result = true;
		if (attUri == null) {
			Util.debug("No attachement to delete ");
		} else if ("file".equals(attUri.getScheme())) {
			try {
				IO.deleteResource(new File(new URI(attUri.toString())));
			}
			catch (Exception ex) {
				Util.error("Error deleting attachement", ex);
				result = false;
			}
			try {
				String thumbName = Utility.getThumbinalUri(attUri, mime).toString();
				if (thumbName != null) {
					IO.deleteResource(new File(new URI(thumbName)));
				}
			}
			catch (Exception ex) {
				Util.error("Error deleting attachement's thumbinal", ex);
				result = false;
			}
		}
		return result;
	}

	/**
	 * For each memo matching the selection, deletes its attachment files, queues a remote delete
	 * for each attachment with a data5 target, and removes the attachment rows. It then queues a
	 * remote delete for the memo if it has a remote_id. It has to run before the memo rows are
	 * deleted, because it finds them with the same selection.
	 */
	private void deleteMemoriesAffiliates(SQLiteDatabase db, String selection, String[] selectionArgs) {
		Cursor c = db.query("memo", new String[] { "_id", "remote_id", "remote_etag" },
				selection, selectionArgs, null, null, null);
		Cursor ca = null;
		String id = null;
		Uri attUri = null;
		String target, etag;
		SQLiteStatement sql = db.compileStatement(SQL_INSERT_FOR_DELETE_REMOTELY);
		try
		{
			int colGId = c.getColumnIndex("remote_id");
			int colGEtag = c.getColumnIndex("remote_etag");
			int idx_id = c.getColumnIndex("_id");
			while (c.moveToNext())
			{
				id = Long.valueOf(c.getLong(idx_id)).toString();
				ca = db.query("attachement", new String[] { "uri", "mime",
						"data5", "data6" , "data3"}, "memo_id=?",
						new String[] { id }, null, null, null);
				int idx = ca.getColumnIndex("uri");
				int idx_mime = ca.getColumnIndex("mime");
				int idx_ent_id = ca.getColumnIndex("data5");
				int idx_ent_etag = ca.getColumnIndex("data6");
				int idx_ent_url = ca.getColumnIndex("data3");
				while (ca.moveToNext())
				{
					attUri = Uri.parse(ca.getString(idx));
					if (!deleteAttachementResourse(attUri, ca.getString(ca.getColumnIndex("mime")))) {
						Util.warn("Attachement files have not been clear deleted: "+attUri);
					}
					target = ca.getString(idx_ent_id);
					etag = ca.getString(idx_ent_etag);
					String mime = ca.getString(idx_mime);
					String url = ca.getString(idx_ent_url);
					if (!TextUtils.isEmpty(target)) {
						sql.bindString(1, target);
						if (TextUtils.isEmpty(etag)) {
							sql.bindNull(2);
						} else {
							sql.bindString(2, etag);
						}
						if (TextUtils.isEmpty(mime)) {
							sql.bindNull(3);
						} else {
							sql.bindString(3, mime);
						}
						if (TextUtils.isEmpty(url)) {
							sql.bindNull(4);
						} else {
							sql.bindString(4, url);
						}
							
						sql.execute();
					}
				}
				mOpenHelper.closeCursor(ca);
				db.delete("attachement", "memo_id=?", new String[] { id });
				target = c.getString(colGId);
				etag = c.getString(colGEtag);
				if (!TextUtils.isEmpty(target)) {
					// Resets all four placeholders to NULL, so a memo's queued row gets null mime
					// and url instead of values left over from its last attachment.
					sql.clearBindings();
					sql.bindString(1, target);
					if (TextUtils.isEmpty(etag)) {
						sql.bindNull(2);
					} else {
						sql.bindString(2, etag);
					}
					sql.execute();
				}
			}
		}
		finally
		{
			mOpenHelper.closeCursor(ca);
			mOpenHelper.closeCursor(c);
			sql.close();
		}
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Util.debug("Delete " + uri + ". Selection [" + selection + "]. Args [" + Arrays.toString(selectionArgs) + "]");
		SQLiteDatabase db = helper().getWritableDatabase();
		Cursor c;
		String id = null;
		String target, etag;
		Uri attUri = null;
		int count = 0;
		long memoId;
		Util.debug("Deleting "+uri);
		switch (sUriMatcher.match(uri))
		{
			case MEMOS:
			{
				// Related rows and files go first, using the same selection, then the memo rows.
				deleteMemoriesAffiliates(db, selection, selectionArgs);
				count = db.delete("memo", selection, selectionArgs);
				break;
			}
			case MEMO:
			{
				id = uri.getPathSegments().get(1);
				// Related rows are found by id alone, while the memo delete also ANDs the caller's
				// selection.
				deleteMemoriesAffiliates(db, "_id=?",  new String[] { id });
				count = db.delete("memo", "_id=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
				break;
			}
			case TAGS:
			{
				count = db.delete("tag", selection, selectionArgs);
				break;
			}
			case MEMO_ATTACHEMENT:
			{
				// Reads the row through this provider's query, which ignores the caller's
				// selection, then deletes its files and the row by id. If no row is found, memoId
				// stays -1.
				c = query(uri, new String[]{"uri", "memo_id", "mime", 
						"data5", "data6", "data3" }, null, null, null);
				attUri = null;
				memoId = -1;
				String mime = "";
				target = null;
				etag = null;
				String url = null;
				if (c.moveToFirst()) {
					attUri = Uri.parse(c.getString(c.getColumnIndex("uri")));
					memoId = c.getLong(c.getColumnIndex("memo_id"));
					mime = c.getString(c.getColumnIndex("mime"));
					target = c.getString(c.getColumnIndex("data5"));
					etag = c.getString(c.getColumnIndex("data6"));
					url = c.getString(c.getColumnIndex("data3"));
				}
				
				mOpenHelper.closeCursor(c);
				
				Util.debug("Deleting attachement "+attUri);
				if (!deleteAttachementResourse(attUri, mime)) {
					Util.warn("Attachement files have not been clear deleted: "+attUri);
				}
				id = uri.getPathSegments().get(1);
				count = db.delete("attachement", "_id=?",
						new String[] { id });
				// A remote delete is queued only when a row was actually removed and it had a
				// data5 target; a failure here is logged and the delete still counts.
				if (count > 0 && !TextUtils.isEmpty(target)) {
					SQLiteStatement sql = null;
					try {
						sql = db.compileStatement(SQL_INSERT_FOR_DELETE_REMOTELY);
						sql.bindString(1, target);
						if (TextUtils.isEmpty(etag)) {
							sql.bindNull(2);
						} else {
							sql.bindString(2, etag);
						}
						if (TextUtils.isEmpty(mime)) {
							sql.bindNull(3);
						} else {
							sql.bindString(3, mime);
						}
						if (TextUtils.isEmpty(url)) {
							sql.bindNull(4);
						} else {
							sql.bindString(4, url);
						}
						
						sql.execute();
					} catch (Exception ex) {
						Util.error("Error inserting reference for further remote deletion", ex);						
					} finally {
						if (sql != null) sql.close();
					}
				}
				// Notification goes to memos/<memoId>/attachement, so observers of that memo's
				// attachment list are told.
				uri = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memoId).buildUpon().appendPath("attachement").build();
				break;
			}
			case EXTRAS:
			{
				count = db.delete("extra", selection, selectionArgs);
				break;
			}
			case EXTRA:
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			case PROPS:
			{
				count = db.delete("properties", selection, selectionArgs);
				break;
			}
			case FLOWS:
			{
				count = db.delete("flow", selection, selectionArgs);
				break;
			}
			case FLOW:
			{
				id = uri.getPathSegments().get(1);
				count = db.delete("flow", "_id=" + id
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		// Every successful route notifies its URI, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		Util.debug("Deleted "+count);
		return count;
	}
	
}
