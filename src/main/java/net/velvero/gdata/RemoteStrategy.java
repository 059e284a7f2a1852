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

/**
 * Strategy of synchronization where conflicts are resolved by overwriting the
 * local record with the remote row.
 */

public class RemoteStrategy extends BaseStrategy {

	public RemoteStrategy(SpreadsheetService.Worksheet worksheet, long lastSyncTime, ValueConverter fieldConverter) {
		super(worksheet, lastSyncTime, fieldConverter);
	}

	/**
	 * Remote always wins: the local record is overwritten by the remote row, fetched by remote id
	 * when none is passed in.
	 */
	@Override
	public int resolveConflict(Context context, DataStoreManager db, Entry row, Cursor c, Entry r,
			Map<String, Integer> columns, Uri uri) throws OnlineServiceException, DataFormatException {
		long id = c.getLong(c.getColumnIndex(columnID));
		String rId = c.getString(columns.get(columnRemoteID));
		Uri cUri = ContentUris.withAppendedId(uri, id);
		
		// fetch the remote row when none is given
		if (row == null) {
			row = mWorksheet.getRow(rId);
		}
		
		// firmly ensure row id is the one with remote id.
		if((row==null) || !TextUtils.equals(row.id(), rId)){
			throw new IllegalAccessError("Incorrect row IDs to compare :" + (row == null ? null : row.id()) + " <> " + rId);
		}
		
		Util.warn(formatLog("** Ovewriting record with remotely modified row", null, null, -1L,
				row.id(), row.etag(), row.updated()));
		// update record with remote version
		try {
			// Any failure while writing is wrapped as DataFormatException so callers handle one
			// error type.
			return updateRecord(context, db, cUri, row, row);
		} catch (Exception e) {
			throw new DataFormatException("Error updating database data out of the row data", e);
		}
	}

}
