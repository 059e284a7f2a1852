/*
 * Logs the application out when a TIMEOUT broadcast arrives and clears the resulting notice
 * shortly after. The receiver registered in onCreate and removed in onDestroy handles two actions:
 * TIMEOUT runs timeout(), and TIMEOUT_REMOVE cancels the pending alarm, clears all notifications
 * and stops the service. If App refuses logout, timeout() rearms Timeout for a minute; otherwise
 * it posts a logoff notification whose tap sends the ACTION_FORWARD intent ServiceActivity
 * handles, then sets an alarm that broadcasts TIMEOUT_REMOVE 10 seconds later.
 */
package net.velvero.dromoris.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.util.Timeout;
import net.velvero.util.Util;

public class TimeoutService extends Service {

	/**
	 * Request code shared by the alarm and notification PendingIntents.
	 */
	private static final int REQUEST_ID = R.string.txt_logout_timeout;

	private BroadcastReceiver mIntentReceiver;
	
	public TimeoutService() {
		super();
	}
	
	/**
	 * Returns null, so clients cannot bind; the service only runs when started.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		Util.debug("Timeout service is being created");
		mIntentReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("net.velvero.dromoris.action.TIMEOUT")) {
					timeout(context);
				} else if (action.equals("net.velvero.dromoris.action.TIMEOUT_REMOVE")) {
					Util.info("Removing timeout message", 0);
					AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
					am.cancel(buildIntent(context));
					NotificationManager nm = (NotificationManager)TimeoutService.this.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancelAll();
					TimeoutService.this.stopSelf();
				}
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction("net.velvero.dromoris.action.TIMEOUT");
		filter.addAction("net.velvero.dromoris.action.TIMEOUT_REMOVE");
		registerReceiver(mIntentReceiver, filter);	
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Util.debug("Timeout service started");
	}
	
	/**
	 * Every call builds the same action and request code, so am.cancel matches the alarm set in
	 * timeout() even though FLAG_CANCEL_CURRENT replaces the earlier PendingIntent.
	 */
	public static PendingIntent buildIntent(Context ctx) {
		final Intent intent = new Intent("net.velvero.dromoris.action.TIMEOUT_REMOVE");
		final PendingIntent sender = PendingIntent.getBroadcast(ctx, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return sender;
	}
	
	private void timeout(Context context) {
		Util.debug("Timeout is indicated. Trying to logout...");
		// logout returns false while the application is busy; the timeout is then retried after
		// Util.MINUTE_MSEC.
		if (!((App)this.getApplication()).logout()) {
			Util.debug("Application is busy in background. Logout is cancelled.");
			Timeout.start(context, Util.MINUTE_MSEC);
		} else {
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Existing notifications are cleared before the single logoff notice is posted.
			nm.cancelAll();
			Notification notification = new Notification(android.R.drawable.ic_lock_idle_lock, getString(R.string.logoff), System.currentTimeMillis());
			Intent intent = new Intent("net.velvero.dromoris.action.ACTION_FORWARD");
			intent.putExtra("action", Intent.ACTION_VIEW); 
			intent.putExtra("notification", R.string.logoff);
			intent.setData(Uri.parse("memoires://net.velvero.dromoris/memos"));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(this, getText(R.string.logoff), null, contentIntent);
			nm.notify(R.string.logoff, notification);

			AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device; 10000 ms is the 10 seconds
			// logged below.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, buildIntent(context));
			Util.info("Timeout message will be removed in %d sec.", 10);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.debug("Timeout service is being destroyed");
		// Pairs with the registration in onCreate.
		unregisterReceiver(mIntentReceiver);
	}
	
}
