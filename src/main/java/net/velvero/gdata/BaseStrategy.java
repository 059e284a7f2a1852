/*
 * Synchronizes rows of a local content-provider table with rows of a spreadsheet worksheet
 * exchanged as Atom entries. A sync pass runs four phases in a fixed order: locally deleted rows
 * are deleted on the worksheet, local edits and new records are uploaded, unmodified local records
 * whose rows are gone on the server are deleted, and finally the worksheet feed is streamed
 * through a SAX parser that inserts new rows locally or applies server changes. A record counts as
 * locally edited when its modified column is above mLastSyncTime, and updateSyncInfo rewrites that
 * column after each exchange so the record counts as clean again. Progress and per-record events
 * are published to Observers, and a RowCustomizer fills in values that plain column mapping cannot
 * supply.
 */
package net.velvero.gdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Observable;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.AtomParser;
import net.velvero.dromoris.atom.Attribute;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.dromoris.service.task.Interrupt;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.SyncEvent.EventType;
import net.velvero.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class BaseStrategy extends Observable implements SyncStrategy {

	/**
	 * Local column names holding sync data; setSyncDataColumns can replace them after
	 * construction.
	 */
	protected String columnRemoteID = "remote_id";
	protected String columnEtag = "remote_etag";
	protected String columnUpdated = "remote_updated";
	protected String columnLocallyModified = "modified";
	protected String columnLocallyCreated = "created";
	protected String columnID = "_id";

	/**
	 * Single INFO event reused by every notifyProgress call; its fields are overwritten each time
	 * rather than a new event being created.
	 */
	private SyncEvent<String> event = new SyncEvent<String>(EventType.INFO, this);

	/**
	 * 
	 * Columns holding the synchronization information
	 * 
	 */
	protected final String[] PROJECTION = { columnID, columnEtag, columnRemoteID, columnUpdated, columnLocallyModified, columnLocallyCreated };
	/**
	 * Index of the last phase run; it starts at 0 and is never reset, so one instance carries out
	 * one sync pass.
	 */
	private int sequenceKeeper = 0;

	/**
	 * Checked before each record; assertInterrupted throws InterruptedException to stop the
	 * current phase.
	 */
	protected Interrupt mInterrupt = new Interrupt();

	protected SpreadsheetService.Worksheet mWorksheet;

	/**
	 * Records whose modified column is greater than this value are treated as edited on the device
	 * since the previous sync.
	 */
	protected long mLastSyncTime;
	/**
	 * Captured when the strategy is constructed and returned as the time of this sync.
	 */
	protected long mExpectedSyncTime;
	protected ValueConverter valueConverter;

	public RowCustomizer customizer;

	/**
	 * Leaves worksheet, converter and customizer null and both times at 0, so these must be
	 * supplied before any phase runs.
	 */
	public BaseStrategy() {

	}

	public BaseStrategy(SpreadsheetService.Worksheet worksheet, long lastSyncTime, ValueConverter converter) {
		mWorksheet = worksheet;
		mLastSyncTime = lastSyncTime;
		mExpectedSyncTime = System.currentTimeMillis();
		valueConverter = converter;

		// The default customizer only logs: columns missing from the cursor produce no element,
		// and it adds no values or row content.
		customizer = new RowCustomizer() {

			@Override
			public String buildValueFromColumn(String columnName, Cursor record, Context context) {
				Util.warn("A value for %s must be built", columnName);
				return null;
			}

			@Override
			public void prepareValues(Context context, DataStoreManager db, Entry entry, ContentValues values, ValueConverter valueConverter) {
				Util.warn("Values for %s must be prepared", entry.id());
			}

			@Override
			public void prepareRow(Context context, Cursor cursor, Entry entry, Entry original, ValueConverter valueConverter) {
				Util.warn("The row %s must be prepared", entry.id());

			}

		};
	}

	@Override
	public void setRowCustomizer(RowCustomizer customizer) {
		this.customizer = customizer;
	}

	/*
	 * All synch opperations must be called in strict order identified by
	 * parameter: 1. locally deleted 2. locally modified 3. remotely deleted 4.
	 * remotely modified
	 */
	protected void setOperationSequence(int sequenceIndex) {
		// Each phase passes its own index, which must be exactly one above the last, e.g. after
		// phase 1 a call with 3 gives 3 - 1 = 2 and throws, and repeating phase 1 gives 0 and
		// throws; the message names locally deleted records whatever the phase.
		if (sequenceIndex - sequenceKeeper != 1) {
			throw new IllegalStateException("Incorrect sequence call.  Locally deleted records have not been synched yet");
		}
		sequenceKeeper = sequenceIndex;
	}

	/**
	 * @return the expected synch time (set to the time of synch start)
	 */
	@Override
	public long getExpectedSyncTime() {
		return mExpectedSyncTime;
	}

	/**
	 * @return the lastSyncTime
	 */
	@Override
	public long getLastSyncTime() {
		return mLastSyncTime;
	}

	/**
	 * Without a converter the value is only stringified, so "null" is returned for a null value.
	 */
	public String toRemoteString(String field, Object value) {
		return valueConverter == null ? String.valueOf(value) : valueConverter.toString(field, value);
	}

	public Object toDatabaseBinary(String field, Object value) {
		return valueConverter == null ? String.valueOf(value) : valueConverter.toBinary(field, value);
	}

	/**
	 * PROJECTION keeps the names these fields had when the object was built; only the fields
	 * themselves change here.
	 */
	public void setSyncDataColumns(String id, String etag, String updated, String locallyModified, String locallyCreated) {
		columnRemoteID = id;
		columnEtag = etag;
		columnUpdated = updated;
		columnLocallyModified = locallyModified;
		columnLocallyCreated = locallyCreated;
	}

	/**
	 * name2index maps each remote column name to its cursor index; a negative index means the
	 * cursor lacks it, so the customizer builds the value, and null values are left out of the
	 * entry. Any failure, including in the customizer, is rethrown as DataFormatException.
	 */
	protected Entry buildRow(Context context, Cursor cursor, Entry original, Map<String, Integer> name2index) throws DataFormatException {
		Entry entry = new Entry("http://www.w3.org/2005/Atom");
		try {
			for (String name : name2index.keySet()) {

				int column_idx = name2index.get(name);
				String value;

				if (column_idx < 0) {
					value = customizer.buildValueFromColumn(name, cursor, context);
				} else {
					value = cursor.getString(column_idx);
				}

				if (value != null) {
					// Values go into the spreadsheets extended namespace, which is the namespace
					// updateValues reads back when storing rows locally.
					entry.add(new Element(name, valueConverter.toString(name, value), "http://schemas.google.com/spreadsheets/2006/extended"));
				}
			}

			customizer.prepareRow(context, cursor, entry, original, valueConverter);

			return entry;
		} catch (Exception e) {
			throw new DataFormatException("Error building row out of database data", e);
		}
	}

	protected void updateSyncInfo(ContentValues values, Entry entry) {
		// The etag is read as an attribute in the Atom namespace of the entry returned by the
		// server.
		String etag = entry.attributeValue("etag", "http://www.w3.org/2005/Atom");
		long rowUpdated = entry.updated();

		// update sync information
		values.put(columnRemoteID, entry.id());
		values.put(columnEtag, etag);
		values.put(columnUpdated, rowUpdated);

		// The local modified time is set to the last sync time so the record counts as unmodified
		// in later phases, which treat values above the last sync time as local edits; with no
		// previous sync it is set just before this sync's start, or the provider would stamp it
		// now and the next sync would push it over the changes made on the server meanwhile.
		values.put(columnLocallyModified, mLastSyncTime > 0 ? mLastSyncTime : mExpectedSyncTime - 1);
	}

	/**
	 * Local values come from entry and sync data from response; when entry has no usable extended
	 * values nothing is written and 0 is returned.
	 */
	protected int updateRecord(Context context, DataStoreManager db, Uri id, Entry entry, Entry response) throws Exception {
		int update = 0;
		ContentValues values = updateValues(null, entry);

		if (values.size() > 0) {
			updateSyncInfo(values, response);
			customizer.prepareValues(context, db, entry, values, valueConverter);
			update = db.update(context, id, values, null, null);
		}
		return update;
	}

	/**
	 * Used for rows arriving from the server, so sync data is taken from the same entry as the
	 * values.
	 */
	protected Uri insertRecord(Context context, DataStoreManager db, Uri contentUri, Entry entry) throws Exception {
		Uri uri = null;
		ContentValues values = updateValues(null, entry);

		if (values.size() > 0) {

			updateSyncInfo(values, entry);
			customizer.prepareValues(context, db, entry, values, valueConverter);
			uri = db.insert(context, contentUri, values);

		}

		return uri;
	}

	/**
	 * Sync data comes from the server response; the _id column is dropped so the provider assigns
	 * a new local id.
	 */
	protected Uri insertRecord(Context context, DataStoreManager db, Uri contentUri, Entry entry, Entry response) throws Exception {
		Uri uri = null;
		ContentValues values = updateValues(null, entry);

		if (values.size() > 0) {

			updateSyncInfo(values, response);
			// Removes the local id column in case the entry carried one, so the insert cannot
			// reuse an existing id.
			values.remove(columnID);

			customizer.prepareValues(context, db, entry, values, valueConverter);
			uri = db.insert(context, contentUri, values);

		}

		return uri;
	}

	/**
	 * Converts each extended-namespace element and stores it by calling the ContentValues.put
	 * overload that matches the converted object's exact runtime class, e.g. a Long uses
	 * put(String, Long); a class with no such overload makes getDeclaredMethod throw. Null results
	 * and results whose text is empty are skipped, so an entry with only empty cells yields empty
	 * values.
	 */
	protected ContentValues updateValues(ContentValues values, Entry entry) throws Exception {
		if (values == null)
			values = new ContentValues();

		for (Element e : entry.all()) {
			if ("http://schemas.google.com/spreadsheets/2006/extended".equals(e.namespace)) {
				if (e != null) {
					Method m;
					Object object = valueConverter.toBinary(e.name, e.content);
					if (object != null && !TextUtils.isEmpty(object.toString())) {
						m = values.getClass().getDeclaredMethod("put", String.class, object.getClass());
						m.invoke(values, e.name, object);
					}
				}
			}
		}

		return values;
	}

	protected void notifyProgress(String msg, String data, int percent) {
		event.progress = percent;
		event.message = msg;
		event.data = data;

		// Observable ignores notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers(event);
	}

	/**
	 * A negative time prints N/A, which callers use for a side that has no record or row yet; the
	 * two Date fields are reused instead of allocating per call.
	 */
	protected String formatLog(String msg, String recordUri, String recordEtag, long recordModified, String rowId, String rowEtag, long updated) {

		logModifiedDate.setTime(recordModified);
		logUpdatedDate.setTime(updated);

		String logMsg = String.format("%s: \n%s/%s [%s] :: %s/%s [%s]", msg, recordUri, recordEtag, recordModified < 0 ? "N/A" : logModifiedDate.toLocaleString(), rowId, rowEtag,
				updated < 0 ? "N/A" : logUpdatedDate.toLocaleString());
		return logMsg;
	}

	/*
	 * -------------------------------------------------------------------------
	 * Synchronization operations
	 * -------------------------------------------------------------------------
	 */

	private final Date logModifiedDate = new Date();
	private final Date logUpdatedDate = new Date();

	/**
	 * This synch operation must be called first before any other
	 * 
	 * */
	@Override
	public int syncLocallyDeleted(Context context, DataStoreManager db, Cursor cursor) throws OnlineServiceException, DataFormatException, InterruptedException {
		// The cursor must expose sync_target, sync_etag and sync_update columns, which are fixed
		// names independent of the configurable sync columns; it is closed when this method ends.
		final int total = cursor.getCount();
		int result = 0;
		SyncEvent<String> event = new SyncEvent<String>(EventType.REMOTE_DELETED, this);

		setOperationSequence(1);
		String title = context.getString(R.string.delete_from_sheet);

		notifyProgress(title, null, 0);
		Util.info("Synchronizing locally deleted records. Total: %d", total);

		try {
			final int idx_target = cursor.getColumnIndex("sync_target");
			final int idx_etag = cursor.getColumnIndex("sync_etag");
			final int idx_ts = cursor.getColumnIndex("sync_update");

			while (cursor.moveToNext()) {
				mInterrupt.assertInterrupted();

				// get record identifier
				String target = cursor.getString(idx_target);
				String etag = cursor.getString(idx_etag);
				Long timestamp = cursor.getLong(idx_ts);

				timestamp = timestamp == null ? 0 : timestamp;
				try {
					Util.warn(formatLog("Locally deleted detected (delete remotely)", null, null, -1, target, etag, -1));
					// The etag is sent with the delete, so a row changed on the server since the
					// last sync is answered with 412 and stays there.
					mWorksheet.deleteRow(target, etag);
					result++;
				} catch (OnlineServiceException ex) {
					int status = ex.getStatusCode();
					// 412 is HTTP Precondition Failed: the row is left on the server and only
					// logged, and the loop goes on with the next record.
					if (status == 412) {
						Util.warn(formatLog("Local deletion conflict (rollback remote -> phone scheduled)", null, null, -1, target, etag, -1));
					} else if (status == 500 || status == 404 || status == 400) {
						Util.error(null, "Remote row seems to be also deleted (skipping): " + ex.getMessage());
					} else {
						Util.error(ex, formatLog("Error deleting remote row (skipping)", null, null, -1, target, etag, -1));
					}
				}

				// A REMOTE_DELETED event is sent for every non-empty target, whether or not the
				// server delete succeeded.
				if (!TextUtils.isEmpty(target)) {
					setChanged();
					event.data = target;
					notifyObservers(event);
				}

				// Position is zero-based after moveToNext, e.g. the fifth of 10 records reports 40
				// and the last 90; 100 is sent after the loop.
				notifyProgress(null, String.valueOf(target), total == 0 ? 100 : Math.round((cursor.getPosition() * 100) / (float) total));
			}
		} finally {
			DataStoreManager.closeCursor(cursor);
		}

		notifyProgress(null, "Locally deleted records synchronized", 100);
		Util.warn("Locally deleted records synchronized. Deleted: %d from %d", result, total);

		return result;
	}

	/**
	 * This synch operation must be called second time
	 */
	@Override
	public int syncLocalModifications(Context context, DataStoreManager db, Cursor cursor, Uri contentUri, String[] remoteColumns) throws OnlineServiceException, DataFormatException,
			InterruptedException {

		Context applicationContext = context.getApplicationContext();
		setOperationSequence(2);

		// dataMap covers every cursor column and is used to read sync data, while columnMap covers
		// only the remote columns that are sent as row content.
		Map<String, Integer> dataMap = DataStoreManager.getFieldMap(cursor, cursor.getColumnNames());
		Map<String, Integer> columnMap = DataStoreManager.getFieldMap(cursor, remoteColumns);
		SyncEvent<String> event = new SyncEvent<String>(EventType.INFO, this);
		int total = cursor.getCount();

		Util.info("Synchronizing local modifications. Total: %d", total);
		String title = applicationContext.getString(R.string.updating_sheet);
		notifyProgress(title, null, 0);

		while (cursor.moveToNext()) {
			mInterrupt.assertInterrupted();

			// The cursor must contain the modified, remote id, etag and _id columns, since their
			// indexes are unboxed from dataMap.
			long recordModified = cursor.getLong(dataMap.get(columnLocallyModified));
			String rowId = cursor.getString(dataMap.get(columnRemoteID));

			// Skip records that have not been modified (except newly created
			// ones)
			if (recordModified <= getLastSyncTime() && rowId != null) {
				continue;
			}

			long recordId = cursor.getLong(dataMap.get(columnID));
			Uri recordUri = ContentUris.withAppendedId(contentUri, recordId);
			String sRecordUri = recordUri.toString();

			notifyProgress(null, sRecordUri, total == 0 ? 100 : Math.round((cursor.getPosition() * 100) / (float) total));

			String localEtag = cursor.getString(dataMap.get(columnEtag));

			Util.debug(formatLog("Locally modified record is being processed", sRecordUri, localEtag, recordModified, null, null, -1));

			Entry cursorRow = buildRow(applicationContext, cursor, null, columnMap);
			Entry response;

			// An empty or missing row id means the record was never uploaded, so it is inserted as
			// a new row.
			if (TextUtils.isEmpty(rowId)) {
				Util.warn(formatLog("New record detected (upload local -> remote)", sRecordUri, localEtag, recordModified, null, null, -1));
				response = mWorksheet.insertRow(cursorRow);
				event.type = EventType.REMOTE_INSERTED;
				event.data = response.id();

			} else {

				// The etag attribute in the gd namespace lets the server reject the update with
				// 412 when the row changed there, and the id element names the row to update.
				cursorRow.addAttribute(new Attribute("etag", "CDATA", localEtag, "http://schemas.google.com/g/2005"));
				cursorRow.add(Element.createId(rowId));

				try {
					response = mWorksheet.updateRow(cursorRow, false);
					event.type = EventType.REMOTE_UPDATED;
					event.data = response.id();
					Util.warn(formatLog("Row has been updated on server with local changes (local >= google)", sRecordUri, localEtag, recordModified, response.id(), response.etag(),
							response.updated()));

				} catch (OnlineServiceException ex) {
					int status = ex.getStatusCode();
					// These codes are read as the row having been deleted on the server, which is
					// passed to resolveDeleteConflict.
					if (status == 500 || status == 404 || status == 400) {
						Util.warn(formatLog("Row is deleted on server (local <> ?)", sRecordUri, localEtag, recordModified, null, null, -1));
						response = resolveDeleteConflict(applicationContext, db, cursor, cursorRow, dataMap, contentUri);

						if (response != null) {
							event.type = EventType.REMOTE_INSERTED;
							event.data = response.id();
						} else {
							event.type = EventType.REMOTE_DELETED;
							event.data = null;
						}
					} else if (ex.getStatusCode() != 412) {
						Util.warn(formatLog("Error occured during row update (interrupting sync)", sRecordUri, localEtag, recordModified, null, null, -1), ex);
						throw ex;
					} else {
						// On 412 the conflict is handed to resolveConflict and response stays
						// null, so sync data is not refreshed in this loop.
						response = null;
						resolveConflict(applicationContext, db, null, cursor, cursorRow, dataMap, contentUri);
					}

				}
			}

			// Writing the server's id, etag and updated time back marks the record clean, so later
			// phases and the next sync do not treat it as edited.
			if (response != null) {
				Util.warn(formatLog("Synch info is being refreshed", sRecordUri, localEtag, recordModified, response.id(), response.etag(), response.updated()));
				ContentValues values = new ContentValues();
				updateSyncInfo(values, response);
				db.update(applicationContext, recordUri, values, null, null);
				if (event != null) {
					setChanged();
					notifyObservers(event);
				}
				Util.info(formatLog("Record has been synchronized", sRecordUri, localEtag, mLastSyncTime, response.id(), response.etag(), response.updated()));

			}
		}

		Util.warn("Local modifications synchronized successfully");
		notifyProgress(null, "Local modifications synchronized successfully", 100);
		// Returns the cursor size, not the number of records uploaded; the cursor is left open for
		// the caller.
		return cursor.getCount();
	}

	/**
	 * Re-inserts a row deleted on the server if the record has been modified
	 * locally since the last synch, otherwise deletes the local record.
	 * 
	 * @return the inserted row or null if the record was not re-inserted
	 * @throws OnlineServiceException
	 */
	@Override
	public Entry resolveDeleteConflict(Context context, DataStoreManager db, Cursor cursor, Entry cursorRow, Map<String, Integer> dataMap, Uri contentUri)
			throws OnlineServiceException {
		// E.g. with last sync 1000, a record modified at 1500 is re-inserted on the server and one
		// modified at 900 is deleted locally. Reached from syncLocalModifications with a row id,
		// the record has already passed the modified check, so it is re-inserted.
		Entry response = null;
		long recordModified = cursor.getLong(dataMap.get(columnLocallyModified));
		String localEtag = cursor.getString(dataMap.get(columnEtag));
		long recordId = cursor.getLong(dataMap.get(columnID));
		Uri recordUri = ContentUris.withAppendedId(contentUri, recordId);
		String sRecordUri = recordUri.toString();

		if (recordModified > mLastSyncTime) {
			Util.warn(formatLog("Remote deletion conflict (rollback local -> google)", sRecordUri, localEtag, recordModified, null, null, -1));
			response = mWorksheet.insertRow(cursorRow);
		} else {
			if (db.delete(context, contentUri, columnID + "=?", new String[] { Long.toString(recordId) }) > 0) {
				Util.warn(formatLog("Record has been deleted locally (? <> ?)", sRecordUri, localEtag, recordModified, null, null, -1));
			}
		}

		return response;
	}

	/**
	 * This synch operation must be called third. The event field only has data
	 * value set. The id of deleted record is stored in that field
	 */
	@Override
	public int syncRemotelyDeleted(Context context, DataStoreManager db, Cursor cursor, Uri contentUri) throws OnlineServiceException, DataFormatException, InterruptedException {
		// The cursor is rejected when fewer than all six PROJECTION columns can be mapped.
		setOperationSequence(3);

		// check incoming cursor
		Map<String, Integer> map = DataStoreManager.getFieldMap(cursor, PROJECTION);
		if (map.size() < PROJECTION.length) {
			throw new IllegalArgumentException("Incorrect cursor is provided: " + Arrays.toString(map.keySet().toArray()));
		}

		int total = cursor.getCount();
		SyncEvent<String> event = new SyncEvent<String>(EventType.REMOTE_DELETED, this);

		Util.info("Synchronizing remotely deleted rows. Total: %d", total);
		int result = 0;

		String title = context.getString(R.string.delete_on_device);
		notifyProgress(title, null, 0);

		while (cursor.moveToNext()) {
			mInterrupt.assertInterrupted();

			long recordId = cursor.getLong(map.get(columnID));
			Uri recordUri = ContentUris.withAppendedId(contentUri, recordId);
			String sRecordUri = recordUri.toString();

			long recordModified = cursor.getLong(map.get(columnLocallyModified));
			notifyProgress(null, sRecordUri, total == 0 ? 100 : Math.round((cursor.getPosition() * 100) / (float) total));

			// Only records unchanged since the last sync are checked here; edited ones were
			// handled in the previous phase.
			if (recordModified <= getLastSyncTime()) {
				String rowId = cursor.getString(map.get(columnRemoteID));
				String localEtag = cursor.getString(map.get(columnEtag));

				Util.debug(formatLog("Local record is being processed", sRecordUri, localEtag, recordModified, null, null, -1));

				Entry serverRow = null;

				try {
					// One server request per unchanged record; a null result is handled the same
					// as a deleted row.
					serverRow = mWorksheet.getRow(rowId);
				} catch (OnlineServiceException e) {
					int status = e.getStatusCode();
					if (status == 500 || status == 404 || status == 400) {
						Util.warn(formatLog("Row has been deleted on server (local <> ?)", sRecordUri, localEtag, recordModified, null, null, -1));
					} else {
						// Any other server error ends the phase.
						throw e;
					}
				}

				// not exsist : delete
				if (serverRow == null) {
					// The event carries the remote row id, not the local record id.
					db.delete(context, contentUri, columnID + "=?", new String[] { Long.toString(recordId) });
					Util.warn(formatLog("Record has been deleted", sRecordUri, localEtag, recordModified, null, null, -1));
					result++;
					setChanged();
					event.data = rowId;
					notifyObservers(event);
				}
			}
		}

		Util.warn("Remotely deleted rows synchronized successfully. Deleted %d from %d ", result, total);
		notifyProgress(null, "Remotely deleted rows synchronized successfully.", 100);
		return result;
	}

	/**
	 * This synch operation must be called fourth
	 */
	@Override
	public int syncRemoteModifications(Context context, DataStoreManager db, final Uri contentUri, final String[] localColumns, final String[] remoteColumns, Filter filter)
			throws OnlineServiceException, DataFormatException {
		// Reads the whole worksheet feed, with no query.
		return syncRemoteModifications(context, db, contentUri, localColumns, remoteColumns, filter, null);
	}

	/**
	 * This synch operation must be called fourth. The optional query limits
	 * the rows read from the worksheet
	 */
	@Override
	public int syncRemoteModifications(Context context, DataStoreManager db, final Uri contentUri, final String[] localColumns, final String[] remoteColumns, Filter filter, String query)
			throws OnlineServiceException, DataFormatException {

		setOperationSequence(4);
		final Context appContext = context.getApplicationContext();

		Util.info("Synchronizing with remote modifications...");
		// When a filter is given, only local records matching its selection may be overwritten by
		// server changes.
		final String selection = filter != null ? filter.getQuerySelection() : null;

		String title = context.getString(R.string.update_on_device);

		notifyProgress(title, null, 0);
		AtomParser parser = new AtomParser() {

			private Entry current = null;

			// Built from the first cursor that needs them and then reused for every later entry,
			// so they assume the same column layout each time.
			Map<String, Integer> columnProjMap = null;
			Map<String, Integer> dataMap = null;

			// Integer.MIN_VALUE means the count is unknown; -1 marks that the next characters
			// callback holds the totalResults text.
			public int totalResults = Integer.MIN_VALUE;
			public int skipped = 0;
			int counter = 0;

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// A value that cannot be parsed resets the count to unknown instead of failing the
				// parse.
				if (totalResults == -1) {
					StringBuilder sb = new StringBuilder();
					try {
						totalResults = Integer.parseInt(sb.append(ch, start, length).toString());
						Util.warn("Total rows available on server: " + totalResults);
					} catch (Exception ex) {
						Util.error("Error obtaining total results", ex);
						totalResults = Integer.MIN_VALUE;
					}
				} else {
					super.characters(ch, start, length);
				}

			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

				// The previous entry is removed from mFeed before a new one starts, and current is
				// taken from the element the parser creates for it.
				if ("entry".equals(localName)) {
					mFeed.remove("entry", "http://www.w3.org/2005/Atom");
					super.startElement(uri, localName, qName, atts);
					current = (Entry) mElement;

				} else if ("totalResults".equals(localName)) {
					totalResults = -1;

					super.startElement(uri, localName, qName, atts);
				} else if (current != null) {

					super.startElement(uri, localName, qName, atts);
				}

			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

				super.endElement(uri, localName, qName);

				try {
					// SAX callbacks cannot throw InterruptedException, so an interrupt is wrapped
					// in SAXException, which stops the stream.
					mInterrupt.assertInterrupted();
				} catch (InterruptedException ex) {
					throw new SAXException("Execution has been interrupted", ex);
				}

				if (current != null && "entry".equals(localName)) {

					// E.g. with 200 rows in total, the fiftieth entry gives 49 * 100 / 200 = 24.5,
					// rounded to 25.
					notifyProgress(null, current == null ? null : current.id(), totalResults == 0 ? 100 : Math.round(totalResults == 0 ? 100 : counter++ * 100 / (float) totalResults));

					String rowId = null;
					Cursor cursor = null;

					try {

						String localEtag = null;
						rowId = current.id();

						// Rows whose id does not start with the spreadsheets host are skipped.
						if (!isUrlValid(rowId)) {
							Util.error(null, formatLog("Received id from google is incorrect (skipping record)", null, null, -1, rowId, current.etag(), current.updated()));
							return;
						}

						// Indexes 0, 1 and 4 used below follow the order of PROJECTION: _id, etag
						// and modified.
						cursor = db.query(appContext, contentUri, PROJECTION, columnRemoteID + "=?", new String[] { rowId });
						if (cursor.moveToFirst()) {
							localEtag = cursor.getString(1);
						}

						// New row detected
						if (cursor.getCount() == 0) {

							DataStoreManager.closeCursor(cursor);

							Util.warn(formatLog("New row detected (inserting record)", null, null, -1, rowId, current.etag(), current.updated()));

							// check if creation info is included in the contents
							if (current.isEmpty(columnLocallyCreated, "http://schemas.google.com/spreadsheets/2006/extended") && !current.isEmpty("updated", "http://www.w3.org/2005/Atom")) {
								current.update(columnLocallyCreated, current.element("updated", "http://www.w3.org/2005/Atom").content, "http://schemas.google.com/spreadsheets/2006/extended");
							}

							// Sync data comes from the server entry itself, so the new record
							// starts clean.
							Uri newRecord = insertRecord(appContext, db, contentUri, current);

							if (newRecord != null) {
								int count = 0;
								Entry row = null;
								// Looks for the first local column with no value in the entry; if
								// one exists, the stored record is read back, built into a row
								// with the customizer's help and pushed to the server so the sheet
								// gets the filled-in values. The loop stops at the first such
								// column, so at most one upload is made per new row.
								for (String name : localColumns) {
									Element e = current.element(name, "http://schemas.google.com/spreadsheets/2006/extended");

									// there is no such value build it
									if (e == null || TextUtils.isEmpty(e.content)) {
										// cursor to be created if certain value
										// is
										// to be created
										if (count == 0) {
											try {
												cursor = db.query(appContext, newRecord, localColumns);
												columnProjMap = DataStoreManager.getFieldMap(cursor, remoteColumns);
												if (cursor.moveToFirst()) {
													row = buildRow(appContext, cursor, current, columnProjMap);
													Util.warn("createId: " + rowId);
													row.add(Element.createId(rowId));
												}
											} finally {
												DataStoreManager.closeCursor(cursor);
											}
										} else {
											DataStoreManager.closeCursor(cursor);
										}

										break;
									}
								}

								if (row != null) {
									Entry response = null;

									try {
										// The second argument differs from the local upload phase,
										// which passes false; a failure here only logs, and the
										// record keeps the sync data from the feed entry.
										response = mWorksheet.updateRow(row, true);
									} catch (Exception ex) {
										Util.error("Error updating row (skipping row): " + row.id(), ex);
									}
									if (response != null) {
										ContentValues v = new ContentValues();
										updateSyncInfo(v, response);
										db.update(appContext, newRecord, v, null, null);

										Util.warn(formatLog("New record inserted", newRecord.toString(), null, mLastSyncTime, rowId, current.etag(), current.updated()));
									}
								}
								// Handling of a new row ends here whether or not it was pushed
								// back; if the insert returned no uri, it falls through to the end
								// of the try.
								return;
							}
						}

						// record exsists
						else {
							long recordModified = cursor.getLong(4);
							long recordId = cursor.getLong(0);

							Uri recordUri = ContentUris.withAppendedId(contentUri, recordId);
							String sRecordUri = recordUri.toString();

							// etag not equal : update
							if (!TextUtils.equals(localEtag, current.etag())) {

								// record modified locally
								if (recordModified > mLastSyncTime) {

									Util.warn(formatLog("Concurrent modification detected (resolving)", sRecordUri, localEtag, recordModified, rowId, current.etag(), current.updated()));

									Entry recordRow = null;
									try {
										DataStoreManager.closeCursor(cursor);
										cursor = db.query(appContext, recordUri, localColumns);

										if (cursor.moveToFirst()) {

											if (columnProjMap == null)
												columnProjMap = DataStoreManager.getFieldMap(cursor, remoteColumns);

											recordRow = buildRow(appContext, cursor, null, columnProjMap);
											recordRow.add(Element.createId(current.id()));
										}

										if (recordRow != null) {

											if (dataMap == null)
												dataMap = DataStoreManager.getFieldMap(cursor, cursor.getColumnNames());

											resolveConflict(appContext, db, current, cursor, recordRow, dataMap, contentUri);
										}

									} finally {
										DataStoreManager.closeCursor(cursor);
									}

								} else // case remotely modified record

								{
									Util.warn(formatLog("Remote modification detected (resolving)", sRecordUri, localEtag, recordModified, rowId, current.etag(), current.updated()));

									// E.g. if the filter does not match this record, the query
									// returns no row, recordId becomes -1 and the server change is
									// not applied.
									if (selection != null) {
										DataStoreManager.closeCursor(cursor);

										cursor = db.query(appContext, recordUri, PROJECTION, selection, null);
										recordId = cursor.moveToFirst() ? recordId : -1;

										DataStoreManager.closeCursor(cursor);

									}

									if (recordId > 0) {

										Util.warn(formatLog("Server modification detected (update locally)", sRecordUri, localEtag, recordModified, rowId, current.etag(), current.updated()));
										// The server entry supplies both the column values and the
										// sync data, so the record takes the server's content and
										// becomes clean.
										updateRecord(appContext, db, recordUri, current, current);
										Util.info(formatLog("Record has been synchronized", sRecordUri, localEtag, recordModified, current.id(), current.etag(), current.updated()));
									}
								}
							} else {
								skipped++;

								Util.info(String.format("Row skipped (%d / %d) :", skipped, totalResults) + formatLog("", sRecordUri, localEtag, recordModified, current.id(), current.etag(), current.updated()));
							}

							DataStoreManager.closeCursor(cursor);
						}
					} catch (Exception ex) {
						Util.error("Synchronization error: " + rowId, ex);
						throw new RuntimeException(rowId, ex);
					}
				}
			}
		};

		// The parser receives the worksheet feed, limited by the optional query.
		mWorksheet.getSpreadsheet().handleWorksheetContentStream(mWorksheet.title(), query, parser);
		Util.warn("Remote modifications synchronized successfully");
		notifyProgress(null, "Remote modifications synchronized successfully.", 100);

		// The number of changed records is not counted; -1 is always returned.
		return -1;
	}

	/**
	 * A null id is rejected as well as any id that does not start with the spreadsheets host.
	 */
	private boolean isUrlValid(String rowId) {
		return rowId != null && rowId.startsWith("https://spreadsheets.google.com"); // TODO
																				// note
																				// hardcoded
																				// thing
	}
}
