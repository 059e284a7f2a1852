/*
 * Resolves a sync conflict by joining, for each configured column, the local and remote text with
 * a blank line in between. The side modified later goes first. The merged row is escaped and
 * written to the worksheet. The row is then read back from the server and stored on the device
 * with the returned sync info. A row id mismatch throws IllegalAccessError, which is an Error and
 * so escapes the DataFormatException wrapping. Any exception inside the merge and update step
 * becomes a DataFormatException.
 */
package net.velvero.gdata;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.util.Util;

public class MergeStrategy extends BaseStrategy
{
    /**
     * Each name must be both a cursor column and an element name in the spreadsheet extended
     * namespace.
     */
    private final String[] mergeColumns;
    public MergeStrategy(SpreadsheetService.Worksheet ws, long since, ValueConverter rvConverter, String[] mergeOn)
    {
        super(ws, since, rvConverter);
        mergeColumns = mergeOn;
    }

    @Override
    public int resolveConflict(Context context, DataStoreManager datastore, Entry record, Cursor recordCursor,
        Entry recordEntry, Map<String, Integer> projectionMap, Uri uri) throws OnlineServiceException, DataFormatException
    {
        int updated = 0;

        long recordId = recordCursor.getLong(recordCursor.getColumnIndex(columnID));
        // Compared with record.updated() to decide which side comes first.
        long savedRecordUpdated = recordCursor.getLong(projectionMap.get(columnLocallyModified));
        // As in LocalStrategy, the remote row id comes from projectionMap, which must contain
        // columnRemoteID.
        String savedRecordRowId = recordCursor.getString(projectionMap.get(columnRemoteID));

        Uri recordUri = ContentUris.withAppendedId(uri, recordId);

        if(record == null)
            record = mWorksheet.getRow(savedRecordRowId);
        // Validity check
        if(record == null || !TextUtils.equals(record.id(), savedRecordRowId))
        {
            // Unlike LocalStrategy, which resets the link and returns, an ID mismatch throws here.
            throw new IllegalAccessError("Incorrect row IDs to compare :"
                    + (record != null ? record.id() : null)
                    + " <> "
                    + savedRecordRowId);
        }

        // Reads recordEntry directly, so callers must pass a non-null entry here.
        Util.warn(formatLog("** Ovewriting record with remotely modified row",
                null, null, -1, recordEntry.id(), recordEntry.etag(), recordEntry.updated()));

        try {
            // With a local modification time of 2000 and a remote updated value of 1500,
            // localFirst is true and the local text leads. When the two are equal, the remote text
            // leads.
            record = merge(recordCursor,
                    record,
                    savedRecordUpdated > record.updated());

            // The merged entry is escaped before it is sent; the true flag is passed through to
            // updateRow unchanged.
            recordEntry = mWorksheet.updateRow(ValueConverter.escape(record), true);

            // The device takes the joined text as the server reads it back, unescaped
            updated = updateRecord(context, datastore, recordUri, mWorksheet.getRow(record.id()), recordEntry);

        } catch (Exception e) {
            // Any failure while merging, sending or saving is rethrown as a DataFormatException
            // with the original exception as its cause.
            throw new DataFormatException("Error updating database data out of the row data", e);
        }

        return updated;
    }

    /**
     * Rewrites the record's extended-namespace fields in place and returns the same object. With
     * local "a" and remote "b", localFirst gives "a\n\nb" and otherwise "b\n\na". If one side is
     * empty, the other is used alone, with no separator. Equal values are kept unchanged.
     */
    private Entry merge(Cursor recordCursor, Entry record, boolean localFirst)
    {
        // Select all columns that are in the merge list
        Map<String, Integer> mergeColumnMap = DataStoreManager.getFieldMap(recordCursor, mergeColumns);
        String mergeValue;
        int colIndex;
        String localValue;

        // Iterates in mergeColumns order and looks up indexes by name, since the cursor's column
        // order can differ.
        for(String name : mergeColumns)
        {
            colIndex = mergeColumnMap.get(name); // column order is not the same as in the record
            localValue = recordCursor.getString(colIndex);
            mergeValue = record.contentOf(name, "http://schemas.google.com/spreadsheets/2006/extended");
            if(!TextUtils.equals(localValue, mergeValue))
            {
                if(localFirst)
                {
                    localValue = (TextUtils.isEmpty(localValue) ? "" : localValue + (TextUtils.isEmpty(mergeValue) ? "" : "\n\n"))
                            + (TextUtils.isEmpty(mergeValue) ? "" : mergeValue);
                } else {
                    localValue = (TextUtils.isEmpty(mergeValue) ? "" : mergeValue + (TextUtils.isEmpty(localValue) ? "" : "\n\n"))
                            + (TextUtils.isEmpty(localValue) ? "" : localValue);
                }
            }
            // Written for every column, including those where both sides already matched.
            record.update(name, localValue, "http://schemas.google.com/spreadsheets/2006/extended");
        }

        return record;
    }
}
