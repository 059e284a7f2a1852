/*
 * Receives package install and removal broadcasts and a private clear-notifications action. When a
 * package whose data URI contains the contact package name is added or removed, it sets
 * App.CONTACTS_AVAILABLE, unbinds the contact service and clears its cache.
 * scheduleClearNotifications sets an alarm one minute ahead that fires ACTION_CLEAR_NOTIFICATIONS
 * back into onReceive, which then cancels that alarm and every notification of the app;
 * clearNotifications does the same at once.
 */
package net.velvero.dromoris;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.velvero.commons.contacts.Contacts;
import net.velvero.util.Util;

public class AppReceiver extends BroadcastReceiver {
	
	public static final String ACTION_CLEAR_NOTIFICATIONS = "net.velvero.dromoris.CLEAR_NOTIFICATIONS";

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The data of these broadcasts is a package: URI, so a substring test finds the
            // package name inside it.
            String packageName = intent.getData().toString();
            if (packageName != null && packageName.contains("net.velvero.memoires.contact")) {
                //The contact package was installed
                Util.info("Contact Service package has been added");
                App.CONTACTS_AVAILABLE = true;
                // Unbinding and clearing the cache after the flag changes drops the service
                // connection and results gathered before the change.
                Contacts.unbind(context); //Unbind existing contact service
                Contacts.clearCache();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            String packageName = intent.getData().toString();
            if (packageName != null && packageName.contains("net.velvero.memoires.contact")) {
                //The contact package was removed
                Util.info("Memoires package has been removed");
                App.CONTACTS_AVAILABLE = false;
                Contacts.unbind(context); //Unbind existing contact service
                Contacts.clearCache();
            }
        } else if (ACTION_CLEAR_NOTIFICATIONS.equals(action)) {
            //Remove all notification messages
            Util.info("Removing timeout message", Toast.LENGTH_SHORT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(getCancelIntent(context));
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }

    }
    
    /**
     * AlarmManager.cancel matches alarms by an equal Intent, so the new PendingIntent built on
     * each call still finds the alarm set earlier; FLAG_CANCEL_CURRENT replaces any existing one
     * with request code 0.
     */
    public static final PendingIntent getCancelIntent(Context context) {
        final Intent intent = new Intent(ACTION_CLEAR_NOTIFICATIONS);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    public static final void scheduleClearNotifications(Context context) {
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; 60000 ms puts the clear one minute after now, and calling
        // again replaces the earlier alarm because the intent is equal.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L, getCancelIntent(context));
    }
    
    public static final void clearNotifications(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the alarm first keeps an already scheduled clear from firing later.
		am.cancel(getCancelIntent(context));
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
