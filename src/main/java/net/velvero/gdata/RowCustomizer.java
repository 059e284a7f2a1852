package net.velvero.gdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.ValueConverter;

/**
 * Hooks for mapping extra fields between a local record and a remote row during synchronization.
 */
public interface RowCustomizer {

	/**
	 * Sets custom values to remote row based on database record
	 * @param row
	 * @param c
	 */
	public void prepareRow(Context context, Cursor c, Entry row, Entry r, ValueConverter fieldConverter);
	
	/**
	 * Retrieve value for database field based on column and record.
	 * @param column
	 * @param c
	 */
	public String buildValueFromColumn(String column, Cursor c, Context ctx);
	
	/**
	 * Sets custom content values to db
	 * @param context
	 * @param values
	 */
	public void prepareValues(Context context, DataStoreManager db, Entry row, ContentValues values, ValueConverter fieldConverter);
}
