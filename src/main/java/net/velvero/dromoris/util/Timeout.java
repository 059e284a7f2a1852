/*
 * Schedules and cancels one wall-clock alarm that broadcasts ACTION_TIMEOUT, and keeps
 * TimeoutService running while a timeout is pending.
 */
package net.velvero.dromoris.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import net.velvero.dromoris.service.TimeoutService;
import net.velvero.util.Util;

public class Timeout {
    public static final String ACTION_TIMEOUT = "net.velvero.dromoris.action.TIMEOUT";
    public static final long DEFAULT_TIMEOUT = 5 * 60;
    private static final int REQUEST_ID = 0;

    private static PendingIntent buildIntent(Context ctx) {
        final Intent intent = new Intent(ACTION_TIMEOUT);
        // Request code 0 with FLAG_CANCEL_CURRENT means each call cancels any pending broadcast
        // with the same action and code and returns a new one.
        final PendingIntent sender = PendingIntent.getBroadcast(
                ctx, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT
        );

        return sender;
    }

    public static void start(Context ctx, long timeout) {
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = TimeoutService.buildIntent(ctx);

        // Any earlier alarm is cancelled first, so a timeout of zero or less only clears the
        // schedule.
        am.cancel(pi);
        if (timeout > 0)
        {
            ctx.startService(new Intent(ctx, TimeoutService.class));
            // timeout is in milliseconds: 300000 schedules the broadcast five minutes from now.
            // AlarmManager.RTC uses wall-clock time and does not wake the device.
            final long elapsed = System.currentTimeMillis() + timeout;
            am.set(AlarmManager.RTC, elapsed, buildIntent(ctx));
            Util.info("Timeout is set to %d msec. Log off is planned at %s", timeout, new Date(elapsed).toLocaleString());
        }
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(buildIntent(ctx));

        ctx.stopService(new Intent(ctx, TimeoutService.class));
        Util.info("Timeout has been canceled");
    }
}
