package net.velvero.gdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.util.Filter;

/**
 * Steps of a two-way sync between local records and remote rows; the column names below must exist
 * in synchronized tables.
 */
public interface SyncStrategy {

	
	/** Local record creation timestamp */
	public static final String COL_LOCAL_CREATED = "created";
	/** Local record modification timestamp */
	public static final String COL_LOCAL_MODIFIED = "modified";
	/** Timestamp remote records was last updated */
	public static final String COL_REMOTE_UPDATED = "remote_updated";
	/** Remote id received from importing service */
	public static final String COL_REMOTE_ID = "remote_id";
	/** Remote etag received from importing service */
	public static final String COL_REMOTE_ETAG = "remote_etag";
	/** Etag acquired during last synchronization */
	public static final String SYNC_ETAG = "sync_etag";
	/** Timestamp of last record update done during synchronization. */
	public static final String SYNC_UPDATE_TIMESTAMP = "sync_update";
	/** Logical name of the remote resource */
	public static final String SYNC_TARGET = "sync_target";

	/**
	 * Sync time this strategy was created with, used to decide which records changed since then.
	 */
	public long getLastSyncTime();
	/**
	 * Called after sync is successfully completed at the end of synchronization process.
	 * @return
	 */
	public long getExpectedSyncTime();
	/**
	 * Synchronize modified and created remote/online records with the local database.
	 * @param context
	 * @param db
	 * @param remoteUri
	 * @param updateColNames
	 * @param selection
	 * @param selectionArgs
	 * @return
	 * @throws OnlineServiceException
	 * @throws DataFormatException
	 */
	
	public int syncRemoteModifications(Context context, DataStoreManager db, Uri remoteUri, String[] updateColNames, 
			String[] selection, Filter selectionArgs) throws OnlineServiceException, DataFormatException;
	/**
	 * Synchronize modified and created remote/online records with the local database.
	 * @param context
	 * @param db
	 * @param remoteUri
	 * @param updateColNames
	 * @param selection
	 * @param selectionArgs
	 * @return
	 * @throws OnlineServiceException
	 * @throws DataFormatException
	 */
	public int syncRemoteModifications(Context context, DataStoreManager db, Uri remoteUri, String[] updateColNames, 
			String[] selection, Filter selectionArgs, String nestedSelection) throws OnlineServiceException, DataFormatException;

	public void setRowCustomizer(RowCustomizer c);
	/**
	 * Synchronize modified and created local records with the remote/online service.
	 * @param context
	 * @param db
	 * @param c
	 * @param localUri
	 * @return
	 * @throws OnlineServiceException
	 * @throws DataFormatException
	 * @throws InterruptedException
	 */
	public int syncLocalModifications(Context context, DataStoreManager db, Cursor c, Uri localUri, String[] queryFields)
			throws OnlineServiceException, DataFormatException, InterruptedException;
	/**
	 * Pushes deletions of local records to the remote service.
	 */
	public int syncLocallyDeleted(Context context, DataStoreManager db, Cursor c) throws OnlineServiceException,
	DataFormatException, InterruptedException;
	/**
	 * Synchronize entries deleted remotely/online with the local database.
	 * @param context
	 * @param db
	 * @param localUri
	 * @param c
	 * @return
	 * @throws OnlineServiceException
	 * @throws DataFormatException
	 * @throws InterruptedException
	 */
	public int syncRemotelyDeleted(Context context, DataStoreManager db, Cursor c, Uri localUri)
			throws OnlineServiceException, DataFormatException, InterruptedException;
	/**
	 * @param db
	 * @param r
	 * @param c
	 * @param columns
	 * @param uri
	 * @return Remote deleted entry or NULL if an error occured. If exception is thrown just return that exception otherwise return NULL.
	 * @throws OnlineServiceException
	 */
	public Entry resolveDeleteConflict(Context context, DataStoreManager db, Cursor c, Entry r,
			Map<String, Integer> columns, Uri uri) throws OnlineServiceException;
	/**
	 * Decides which of the local record and the remote row wins and writes the result; returns the
	 * update count.
	 */
	public int resolveConflict(Context context, DataStoreManager db, Entry row, Cursor c, Entry r,
			Map<String, Integer> columns, Uri uri) throws OnlineServiceException, DataFormatException;
}
