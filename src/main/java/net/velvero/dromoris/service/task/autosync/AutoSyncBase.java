/*
 * Base for automatic sync tasks: execute refreshes the inherited key from the default preferences,
 * then runs the GSyncTask sync with it.
 */
package net.velvero.dromoris.service.task.autosync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;

import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.task.GSyncTask;
import net.velvero.dromoris.util.Filter;

public abstract class AutoSyncBase extends GSyncTask {

	public AutoSyncBase(Context context) throws IOException {
		super(context);
	}

	/**
	 * Executing batch sync
	 */
	public Uri execute(Context context, DataStoreManager db, Filter filter) throws InterruptedException {
		
		//Loads the selected table key
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference keeps the key already set, so the stored value only overrides it.
		key = prefs.getString("google-table-key", key);
		
		return super.execute(context, db, filter);
	}

}
