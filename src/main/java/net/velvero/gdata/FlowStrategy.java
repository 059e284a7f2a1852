/*
 * Keeps flow records in the local data store and rows of a spreadsheet worksheet in step,
 * overriding the generic steps of the base sync strategy. Conflicts are settled by last
 * modification time, and a remote row that has vanished is re-inserted from local data rather than
 * deleted locally. A remote flow is only imported when a memo whose data1 equals its "created"
 * timestamp exists; otherwise the flow is removed on both sides. Local deletions are never pushed,
 * and the local-modification and remote-deletion passes set operation sequence 1 and 3 before
 * running.
 */
package net.velvero.gdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.util.Util;

public class FlowStrategy extends BaseStrategy {
	
	/**
	 * Columns read from the cursor by buildRow when a deleted remote row is rebuilt in
	 * syncRemotelyDeleted.
	 */
	public static final String[] COLUMN_PROJECTION_FLOW = {
		"created",
		"name"
	};

	public FlowStrategy(SpreadsheetService.Worksheet worksheet, long lastSyncTime, ValueConverter defaultConverter) {
		super(worksheet, lastSyncTime, defaultConverter);
	}

	/**
	 * Resolves a remote deletion of a locally known flow by inserting the row again on the server,
	 * and returns the entry the worksheet hands back.
	 */
	@Override
	public Entry resolveDeleteConflict(Context context, DataStoreManager dataStore, Cursor sourceCursor, Entry worksheetEntry, Map<String, Integer> sourceMap, Uri worksheetUri) throws OnlineServiceException {
		long localMod = sourceCursor.getLong(sourceMap.get(columnLocallyModified));
		String localEtag = sourceCursor.getString(sourceMap.get(columnEtag));
		long localRecordId = sourceCursor.getLong(sourceMap.get(columnID));
		Uri localRecord = ContentUris.withAppendedId(worksheetUri, localRecordId);
		String localRecordUri = localRecord.toString();
		Util.warn(formatLog("Remote deletion conflict of a flow (rollback local -> google)", localRecordUri, localEtag, localMod, null, null, -1));
		return mWorksheet.insertRow(worksheetEntry);
	}

	@Override
	public int resolveConflict(Context context, DataStoreManager dataStore, Entry worksheetEntry, Cursor sourceCursor, Entry sourceRow, Map<String, Integer> sourceMap, Uri worksheetUri) throws OnlineServiceException, DataFormatException {
		long localRecordId = sourceCursor.getLong(sourceCursor.getColumnIndex(columnID));
		long localMod = sourceCursor.getLong(sourceMap.get(columnLocallyModified));
		String localRecordIdString = sourceCursor.getString(sourceMap.get(columnRemoteID));
		Uri localRecord = ContentUris.withAppendedId(worksheetUri, localRecordId);
		// When the caller has no remote entry yet, it is fetched by the remote ID stored in the
		// local record.
		if (worksheetEntry == null)
			worksheetEntry = mWorksheet.getRow(localRecordIdString);
		// Throws outside the try block, so an ID mismatch surfaces as IllegalAccessError rather
		// than DataFormatException.
		if (worksheetEntry == null || !TextUtils.equals(worksheetEntry.id(), localRecordIdString)){
			throw new IllegalAccessError(new StringBuilder("Incorrect row IDs to compare :").append(worksheetEntry != null ? worksheetEntry.id() : null).append(" <> ").append(localRecordIdString).toString());
		}
		int affected = 0;
		try{
			// The newer side wins: a local change after the row's updated time pushes only the
			// "name" column to the server and stores the new sync info locally; otherwise the
			// local record is overwritten from the remote entry.
			if (localMod > worksheetEntry.updated()){
				worksheetEntry.update("name", sourceCursor.getString(sourceMap.get("name")), "http://schemas.google.com/spreadsheets/2006/extended");
				Entry updateRow = mWorksheet.updateRow(worksheetEntry, true);
				ContentValues updateRecord = new ContentValues();
				updateSyncInfo(updateRecord, updateRow);
				affected = dataStore.update(context, localRecord, updateRecord, null, null);
			}else
				affected =  updateRecord(context, dataStore, localRecord, worksheetEntry, worksheetEntry);
		}catch(Exception ex){
			// Any failure, including an OnlineServiceException from updateRow, is rethrown wrapped
			// as DataFormatException.
			throw new DataFormatException("Error updating database data out of the row data", ex);
		}
		return affected;
	}

	@Override
	protected Uri insertRecord(Context context, DataStoreManager dataStore, Uri worksheetUri, Entry sourceRow) throws Exception {
		Uri syncedRecord = null;
		String flowTs = sourceRow.contentOf("created", "http://schemas.google.com/spreadsheets/2006/extended");
		// A remote row without a "created" value is skipped and null is returned.
		if (flowTs == null)
			return syncedRecord;
		Cursor memoCursor = null;
		try{
			// Long.parseLong throws on a non-numeric timestamp, which leaves the method through
			// its declared Exception.
			memoCursor = dataStore.query(context, Memories.Memo.CONTENT_URI, new String[]{"_id", "data1"}, "data1=" + Long.parseLong(flowTs.trim()), null);
			// No matching memo means the flow is orphaned: local flows with that timestamp are
			// deleted, the remote row is deleted, and null is returned.
			if (memoCursor.getCount() == 0){
				Util.warn("Hanging flow detected %s. Removing %s from server...", sourceRow.contentOf("name", "http://schemas.google.com/spreadsheets/2006/extended"), sourceRow.id());
				dataStore.delete(context, Memories.Flow.CONTENT_URI, "created=?", new String[]{flowTs.trim()});
				mWorksheet.deleteRow(sourceRow.id(), null);
			}else{
				ContentValues data = updateValues(null, sourceRow);
				// Nothing is inserted when the row yields no values, and the method returns null.
				if (data.size() > 0){
					updateSyncInfo(data, sourceRow);
					customizer.prepareValues(context, dataStore, sourceRow, data, valueConverter);
					syncedRecord = dataStore.insert(context, worksheetUri, data);
				}
			}
		}finally{
			DataStoreManager.closeCursor(memoCursor);
		}
		return syncedRecord;
	}

	@Override
	public int syncLocallyDeleted(Context context, DataStoreManager dataStore, Cursor localEntries) throws OnlineServiceException, DataFormatException {
		//local deletion of a flow is not synchronized
		return 0;
	}
	
	@Override
	public int syncLocalModifications(Context context, DataStoreManager dataStore, Cursor localEntries, Uri worksheetUri, String[] updateColumns) throws OnlineServiceException, DataFormatException, InterruptedException {
		// Sets the sequence before the base pass runs.
		setOperationSequence(1);
		return super.syncLocalModifications(context, dataStore, localEntries, worksheetUri, updateColumns);
	}

	@Override
	public int syncRemotelyDeleted(Context context, DataStoreManager dataStore, Cursor deleted, Uri worksheetUri) throws OnlineServiceException, DataFormatException {
		setOperationSequence(3);
		Map<String, Integer> localMap = DataStoreManager.getFieldMap(deleted, PROJECTION);
		// Every PROJECTION column must be present in the cursor, or the pass is refused.
		if (localMap.size() < PROJECTION.length)
			throw new IllegalArgumentException("Incorrect cursor is provided: "	+ Arrays.toString(localMap.keySet().toArray()));
		int total = deleted.getCount();
		SyncEvent<String> syncEvent = new SyncEvent<String>(SyncEvent.EventType.REMOTE_INSERTED, this);
		Util.info("Restoring remotely deleted flows. Total: %d", total);
		int restored = 0;
		Map<String, Integer> columnMap = DataStoreManager.getFieldMap(deleted, COLUMN_PROJECTION_FLOW);
		notifyProgress("Deleteing on device...", null, 0);
		while (deleted.moveToNext()) {
			long localRecordId = deleted.getLong(localMap.get(columnID));
			Uri localRecord = ContentUris.withAppendedId(worksheetUri, localRecordId);
			String localRecordUri = localRecord.toString();
			long localMod = deleted.getLong(localMap.get(columnLocallyModified));
			// Progress is the cursor position as a rounded percentage, e.g. position 2 of 8 rows
			// gives 25.
			int progress = total == 0 ? 100 : Math.round((deleted.getPosition() * 100.0f) / total);
			notifyProgress(null, localRecordUri, progress);

			// Only records not modified locally since the last sync are checked; newer local
			// changes are left alone.
			if (localMod <= getLastSyncTime()){
				String localRecordIdString = deleted.getString(localMap.get(columnRemoteID));
				String localEtag = deleted.getString(localMap.get(columnEtag));
				Util.debug(formatLog("Local record is being processed", localRecordUri, localEtag, localMod, null, null, -1));
				Entry worksheetEntry = null;
				try {
					worksheetEntry = mWorksheet.getRow(localRecordIdString);
				} catch (OnlineServiceException ex) {
					int status = ex.getStatusCode();
					// These three statuses are taken to mean the row no longer exists on the
					// server; any other status aborts the whole pass.
					if (status == 500 || status == 404 || status == 400){
						worksheetEntry = null;
						Util.warn(formatLog("Row has been deleted on server (local <> ?)", localRecordUri, localEtag, localMod, null, null, -1));
					}else
						throw ex;
				}
				// The row is rebuilt from the local cursor, inserted remotely, and its new ID and
				// etag are written back to the local record.
				if (worksheetEntry == null){
					Entry newWorksheetEntry = buildRow(context, deleted, null, columnMap);
					newWorksheetEntry = mWorksheet.insertRow(newWorksheetEntry);
					ContentValues values = new ContentValues();
					updateSyncInfo(values, newWorksheetEntry);
					dataStore.update(context, localRecord, values, null, null);
					Util.warn(formatLog("Record has been restored", localRecordUri, localEtag, localMod, newWorksheetEntry.id(), newWorksheetEntry.etag(), newWorksheetEntry.updated()));
					restored++;
					setChanged();
					// Observers receive a REMOTE_INSERTED event carrying the new remote row ID.
					syncEvent.data = newWorksheetEntry.id();
					notifyObservers(syncEvent);
				}
			}
		}
		Util.warn("Remotely deleted flows synchronized successfully. Restored %d from %d ", restored, total);
		notifyProgress(null, "Remotely deleted flows synchronized successfully.", 100);
		return restored;
	}
}
