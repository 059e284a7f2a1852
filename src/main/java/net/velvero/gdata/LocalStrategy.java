/*
 * Resolves a sync conflict in favour of the device: the local record overwrites the linked
 * worksheet row. The method reads the local id and the saved remote row id from the cursor, and
 * fetches the remote row when none is passed. If that row is missing or its id differs, it clears
 * the local link columns and stops. Otherwise it builds the row from the cursor when needed, sends
 * it, and stores the server's returned sync info locally. The result is the count of local rows
 * updated, which is 0 on any early exit.
 */
package net.velvero.gdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.util.Util;

public class LocalStrategy extends BaseStrategy
{
    public LocalStrategy(SpreadsheetService.Worksheet ws, long since, ValueConverter rvConverter)
    {
        super(ws, since, rvConverter);
    }
    @Override
    public int resolveConflict(Context context, DataStoreManager datastore,Entry record,
              Cursor recordCursor, Entry recordEntry, Map<String, Integer> projectionMap, Uri uri)
                          throws OnlineServiceException, DataFormatException
    {
        int updated = 0;

        // projectionMap must contain columnRemoteID; a missing key fails when the null Integer is
        // unboxed.
        long recordId = recordCursor.getLong(recordCursor.getColumnIndex(columnID));
        String savedRecordRowId = recordCursor.getString(projectionMap.get(columnRemoteID));

        Uri recordUri = ContentUris.withAppendedId(uri, recordId);

        // The server is queried only when the caller has not already supplied the remote row.
        if(record == null)
            record = mWorksheet.getRow(savedRecordRowId);
        // Validity check
        if(record == null || !TextUtils.equals(record.id(), savedRecordRowId))
        {
            // Reset relationship information
            ContentValues values = new ContentValues();
            // Nulling the three remote columns detaches the local memo from the worksheet row. The
            // update goes through Memories.Memo.getUri(recordId), not recordUri.
            values.putNull("remote_etag");
            values.putNull("remote_id");
            values.putNull("remote_updated");
            datastore.update(context, Memories.Memo.getUri(recordId), values, null, null);

            Util.error(new IllegalAccessError("Incorrect row IDs to compare :"
                    + (record != null ? record.id() : null)
                    + " <> "
                    + savedRecordRowId),
                    "Incorrect row IDs to compare: %s <> %s", record != null ? record.id() : null, savedRecordRowId);
            // Returns 0 after logging the mismatch; nothing is sent to the worksheet.
            return updated;
        }

        if(recordEntry == null)
        {
            // If the row cannot be built from the cursor, the method quietly returns 0 and leaves
            // both sides untouched.
            try {
                // Fill entry with cursor values
                recordEntry = buildRow(context,
                    recordCursor, null,
                    projectionMap);
            } catch (Exception e) {
                return updated;
            }
        }
        // Ovewrite remote record row with locally modified record
        recordEntry.update("id", savedRecordRowId, "http://www.w3.org/2005/Atom");

        Util.warn(formatLog("** Ovewriting row with locally modified record",
                null, null, -1, recordEntry.id(), recordEntry.etag(), recordEntry.updated()));
        // The returned entry replaces the local one, so the sync info written below reflects the
        // server's copy after the update.
        recordEntry = mWorksheet.updateRow(recordEntry, true);

        Util.warn("** Updating locally edited record with sync info: " + recordUri);
        ContentValues values = new ContentValues();
        // Copies the sync fields from the server's returned entry into the values for the local
        // record.
        updateSyncInfo(values, recordEntry);
        updated = datastore.update(context,
                recordUri,
                values, null, null);

        return updated;
    }
}
