/*
 * Keeps one static listener on SharedPreferences that, on any preference change, nulls cached
 * localized values in WorldWeather and AddressHelper. register and unregister are synchronized and
 * replace or drop that single instance.
 */
package net.velvero.dromoris.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.velvero.open.WorldWeather;

public class LocaleChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static LocaleChangedListener listener;
	
	public static synchronized void register(Context context, SharedPreferences prefs) {
		listener = new LocaleChangedListener();
        prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public static synchronized void unregister(Context context, SharedPreferences prefs) {
        if (listener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
	}

	/**
	 * Runs for every key, not only locale ones; each class's fields are cleared while holding that
	 * class's lock.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// clear localized constants
        synchronized (WorldWeather.class) {
            WorldWeather.CONDITIONS = null;
        }
        synchronized (AddressHelper.class) {
            AddressHelper.updatingAddress = null;
            AddressHelper.emptyAddress = null;
            AddressHelper.updatingList = null;
        }
	}

}
