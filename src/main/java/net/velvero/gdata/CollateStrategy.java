/*
 * Resolves a sync conflict between a local record and its spreadsheet row by keeping both versions
 * instead of dropping either. resolveConflict compares the record's local modification time with
 * the row's updated time. When the server is newer, a copy of the server row is inserted as a new
 * row and record, and the server row is overwritten with the local values. Otherwise the local
 * record becomes a new row, and the local record is rolled back to the server row. Both branches
 * tag the versions with a shared flow id in data1 and with the local record id in data2.
 */
package net.velvero.gdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.util.Util;

public class CollateStrategy extends LocalStrategy implements SyncStrategy {
    public CollateStrategy(SpreadsheetService.Worksheet worksheet, long syncTimeStamp, ValueConverter converter) {
        super(worksheet, syncTimeStamp, converter);
    }

    @Override
    public int resolveConflict(Context context, DataStoreManager dm, Entry row, Cursor c, Entry record, Map<String, Integer> projection, Uri recordsUri) throws OnlineServiceException {
        long id = c.getLong(c.getColumnIndex(columnID));
        String rowId = c.getString(projection.get(columnRemoteID));
        // When the caller passes no row, it is loaded from the worksheet by the record's remote
        // id.
        if (row == null) {
            row = mWorksheet.getRow(rowId);
        }
        // A row that is still missing, or whose id differs from the record's remote id, stops the
        // method before any change is made.
        if ((row == null) || !TextUtils.equals(row.id(), rowId)) {
            throw new IllegalAccessError("Incorrect row IDs to compare :"+(row!=null ? row.id():null)+" <> "+rowId);
        }
        Uri recordUri = ContentUris.withAppendedId(recordsUri, id);
        String uri =  recordUri.toString();
        String etag =  c.getString(projection.get(columnEtag));
        long locallyCreated =  c.getLong(projection.get(columnLocallyCreated));
        long locallyModified = c.getLong(projection.get(columnLocallyModified));
        Util.warn(formatLog("* Resolving synchronization conflict", uri, etag, locallyModified, rowId, row.etag(), row.updated()));
        try {
            // The server branch is taken only when the row's updated time is later, for example
            // local 1000 against server 2000. Equal times fall into the local branch.
            if (locallyModified < row.updated()) {
                // record has been concurrently modified on the remote side
                Util.warn(formatLog("** Concurrent latest server changes detected", uri, etag, locallyModified, rowId, row.etag(), row.updated()));
                Element data1 = row.element("data1", "http://schemas.google.com/spreadsheets/2006/extended");
                Long flowId = null;
                if (data1 != null) {
                    // The flow id reuses the server row's data1 value, converted to its database
                    // form. A row without data1 starts a new flow named by the record's local
                    // creation time.
                    flowId = (Long)toDatabaseBinary("data1", data1.content);
                }
                if (flowId == null) {
                    flowId = locallyCreated;
                    Util.warn("** Creating new flow of thoughts: "+flowId);
                }
                Util.warn("** Copying server row to create its copy in the flow");
                Entry newRow = new Entry("http://www.w3.org/2005/Atom");
                // Only projected columns that the server row actually has values for are copied,
                // into a fresh entry that has no id of its own.
                for(String columnName:projection.keySet()) {
                    String value = row.contentOf(columnName, "http://schemas.google.com/spreadsheets/2006/extended");
                    if (value != null) {
                        newRow.add(new Element(columnName, value, "http://schemas.google.com/spreadsheets/2006/extended"));
                    }
                }
                newRow.update("data1", Long.toString(flowId), "http://schemas.google.com/spreadsheets/2006/extended");
                Util.warn(formatLog("** Updating new record with flow and reference to the locally modified record", null, null, -1, row.id(), row.etag(), row.updated()));
                // data2 links the copy back to the local record, and the copy's creation time is
                // set to the server row's updated time.
                newRow.update("data2", Long.toString(id), "http://schemas.google.com/spreadsheets/2006/extended");
                newRow.update(columnLocallyCreated, toRemoteString(columnLocallyCreated, row.updated()), "http://schemas.google.com/spreadsheets/2006/extended");    // remote date & time
                Util.warn(formatLog("** Inserting new row with flow and reference to the locally modified record", null, null, -1, newRow.id(), newRow.etag(), newRow.updated()));

                // Create new row and record out of the copy of the server row
                Entry newRowRet = mWorksheet.insertRow(ValueConverter.escape(newRow));
                Util.warn(formatLog("** Inserting new record with flow and reference to the locally modified record", null, null, -1, newRow.id(), newRow.etag(), newRow.updated()));
                // The inserted row is fetched again by its id, so the new local record is built
                // from the row as stored.
                insertRecord(context, dm, recordsUri, mWorksheet.getRow(newRowRet.id()), newRowRet);

                // Overwrite the server row with the locally modified record values
                Util.warn("** Rollback server row data to locally modified record. Thread is created if was required"+row.id());
                // Local cursor values replace server values column by column. A null local value
                // leaves that server value unchanged.
                for(String columnName:projection.keySet()) {
                    String value = c.getString(projection.get(columnName));
                    if (value != null) {
                        row.update(columnName, toRemoteString(columnName, value), "http://schemas.google.com/spreadsheets/2006/extended");
                    }
                }
                Util.warn(formatLog("** Updating row rolling it back", null, null, -1, row.id(), row.etag(), row.updated()));
                row.update("data1", Long.toString(flowId), "http://schemas.google.com/spreadsheets/2006/extended");    // update flowId
                // The returned row supplies the sync info stored on the local record, together
                // with the flow id, so the record matches the rewritten row.
                Entry retRow = mWorksheet.updateRow(row, true);
                // Update locally modified record with flow and sync info
                Util.warn("** Updating locally edited record with flow of thoughts: "+recordUri);
                ContentValues recordValues = new ContentValues();
                recordValues.put("data1", flowId);
                updateSyncInfo(recordValues, retRow);
                dm.update(context, recordUri, recordValues, null, null);
            } else {
                // record has been concurrently modified on the local side
                Util.warn(formatLog("** Concurrent latest local changes detected", uri, etag, locallyModified, rowId, row.etag(), row.updated()));
                if (record == null) {
                    try {
                        // If the local record cannot be rebuilt from the cursor, the conflict is
                        // left in place and 0 is returned instead of 1.
                        record = buildRow(context, c, null, projection);
                    } catch (Exception e) {
                        return 0;
                    }
                }
                Long flowId;
                // Here the flow id comes from the local record's data1 column, so the projection
                // must map data1 to a column index.
                int columnIndex = projection.get("data1");
                if (!c.isNull(columnIndex)) {
                    flowId = c.getLong(columnIndex);
                } else {
                    flowId = null;
                }
                if (flowId == null) {
                    // record has no flow yet
                    flowId = locallyCreated;
                    Util.warn("** Updating row & record with new flow: "+flowId);
                    record.update("data1", Long.toString(flowId), "http://schemas.google.com/spreadsheets/2006/extended");
                }
                // data2 carries the local record id so the new row can be traced back to the
                // record it was copied from.
                record.update("data2", Long.toString(id), "http://schemas.google.com/spreadsheets/2006/extended");

                // Create a new row out of the locally modified record
                Entry retRecord = mWorksheet.insertRow(record);
                Util.warn(formatLog("** New record & row created out of local modifications", insertRecord(context, dm, recordsUri, mWorksheet.getRow(retRecord.id()), retRecord).toString(), null, -1, retRecord.id(), retRecord.etag(), retRecord.updated()));
                // Assign the flow to the server row if it has none
                Entry retRow;
                // The server row gets the flow id only when its data1 is empty, so an existing
                // server flow is kept. After the update the row is reloaded, so the rollback below
                // uses the stored values.
                if (row.isEmpty("data1", "http://schemas.google.com/spreadsheets/2006/extended")) {
                    row.update("data1", Long.toString(flowId), "http://schemas.google.com/spreadsheets/2006/extended");
                    retRow = mWorksheet.updateRow(ValueConverter.escape(row), true);
                    row = mWorksheet.getRow(row.id());
                } else {
                    retRow = null;
                }
                // Roll the locally modified record back to the server row
                updateRecord(context, dm, recordUri, row, retRow != null ? retRow : row);
                Util.warn(formatLog("** Local record rollbacked to server modifications", recordUri.toString(), null, -1, row.id(), null, -1));
            }
        } catch (Exception e) {
            // A failure at any step in either branch, including the remote calls, is rethrown with
            // the record URI. Steps that already succeeded stay as they are.
            throw new OnlineServiceException("http://docs.google.com/m", uri, "Error resolving concurrent modification conflict", e);
        }
        Util.warn(formatLog("* Synchronization conflict resolved", uri, null, -1, rowId, null, -1));
        return 1;    // number of sync'd items
    }
}
