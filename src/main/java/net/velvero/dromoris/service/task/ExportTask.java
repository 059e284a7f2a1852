package net.velvero.dromoris.service.task;

import android.content.Context;
import android.net.Uri;

import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.util.Filter;

/**
 * A unit of export work run against the data store under an optional filter.
 */
public interface ExportTask {

	/**
	 * Implements the logic of the Export task and returns an Uri to be passed to Activity for the caller.
	 * @param context the context of the caller
	 * @param db the data store
	 * @param filter the criteria to filter data
	 * @return the resulting URI or null in case of errors or cancel
	 * @throws InterruptedException the execution has been stopped
	 */
	public Uri execute(Context context,DataStoreManager db,Filter filter) throws InterruptedException;
}
