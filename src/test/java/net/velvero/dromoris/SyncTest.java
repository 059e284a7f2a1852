package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.velvero.dromoris.activity.ImexActivity;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;
import stubs.google.GoogleServer;

/**
 * Google sync and export against the stand-in of Google's servers (stubs/servers): the device is
 * on Wi-Fi, the user signs in through the browser, and the jobs run in EncryptionService as the
 * app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Context ctx;
	private EncryptionService service;
	private int finished, startId;
	private long first, second, third;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.reset();
		TestSupport.start();
		ctx = TestSupport.context();
		// the host's part: the device is on Wi-Fi and says so
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		ctx.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifi));
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (EncryptionService.SERVICE_STATUS_FINISHED.equals(intent.getStringExtra(EncryptionService.SERVICE_STATUS))) {
					finished++;
				}
			}
		}, new IntentFilter(EncryptionService.ACTION_BROADCAST_ENCRYPT));
		service = Robolectric.buildService(EncryptionService.class).create().get();
		first = memo("first note", 1000000L);
		second = memo("second note with a photo", 2000000L);
		third = memo("third note", 3000000L);
		File photo = new File(ctx.getCacheDir(), "photo.jpg");
		try (FileOutputStream os = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		run(new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class)
				.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, second))
				.putExtra("attachement-uri", Uri.fromFile(photo)).putExtra("mime-type", "image/jpeg"));
	}

	@Test
	public void syncWithoutTokenForwardsToGoogleSignIn() throws Exception {
		Intent forward = syncWithoutToken();
		assertEquals("net.velvero.dromoris.action.ACTION_FORWARD", forward.getAction());
		assertTrue(forward.getDataString().startsWith("https://www.google.com/accounts/AuthSubRequest?next=memoires"));
	}

	@Test
	public void authorizingStoresToken() throws Exception {
		// the screen goes on with the sync it was asked for
		assertEquals(EncryptionService.ACTION_EXPORT_SPREADSHEET, authorize().getAction());
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(ctx).getString("memoires.gdata-token", null));
	}

	@Test
	public void firstSyncCreatesSheetWithMemosAndPhoto() throws Exception {
		run(authorize());
		List<Map<String, String>> rows = GoogleServer.get().rows(null, "memo");
		assertEquals(3, rows.size());
		assertEquals("first note", rows.get(0).get("note"));
		assertEquals(1, GoogleServer.get().photos().size());
		assertTrue(rows.get(1).get("ilinks").startsWith("https://picasaweb.google.com/data/entry/"));
		assertNotNull(query(first, "remote_id"));
	}

	@Test
	public void rowChangedOnServerComesBackAndDeletedMemoLeavesSheet() throws Exception {
		run(authorize());
		GoogleServer.get().edit(null, "memo", 2, "note", "third note, edited on the web");
		ctx.getContentResolver().delete(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first), null, null);
		sync();
		assertEquals("third note, edited on the web", query(third, "note"));
		List<Map<String, String>> rows = GoogleServer.get().rows(null, "memo");
		assertEquals(2, rows.size());
		assertEquals("second note with a photo", rows.get(0).get("note"));
	}

	@Test
	public void staleEtagTakesConflictPathOfChosenStrategy() throws Exception {
		run(authorize());
		// both sides change the row; the device's etag is then stale and Google refuses it (412)
		GoogleServer.get().edit(null, "memo", 0, "note", "first note, edited on the web");
		ContentValues v = new ContentValues();
		v.put("note", "first note, edited on the device");
		ctx.getContentResolver().update(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first), v, null, null);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(ctx.getString(R.string.key_sync_strategy), "RemoteStrategy").commit();
		sync();
		assertEquals("first note, edited on the web", query(first, "note"));
		assertEquals("first note, edited on the web", GoogleServer.get().rows(null, "memo").get(0).get("note"));
	}

	@Test
	public void gdocExportHoldsTheNotes() throws Exception {
		authorize();
		run(new Intent(EncryptionService.ACTION_EXPORT_GDOC, Memories.Memo.CONTENT_URI, ctx, EncryptionService.class)
				.putExtra("memoires.export.include.attachments", true));
		Map<String, String> docs = GoogleServer.get().documents();
		assertEquals(1, docs.size());
		String html = docs.values().iterator().next();
		assertTrue(html.contains("first note") && html.contains("second note with a photo") && html.contains("third note"));
		assertTrue(html.contains("<img class=\"photo\" src=\"https://picasaweb.google.com/data/media/"));
	}

	/** Runs a sync as the import/export screen starts it. */
	private void sync() throws Exception {
		Robolectric.buildActivity(ImexActivity.class, new Intent(ImexActivity.ACTION_SYNC_FULL)).setup();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Syncs without a token and returns where the notification about it leads. */
	private Intent syncWithoutToken() throws Exception {
		run(new Intent(EncryptionService.ACTION_EXPORT_SPREADSHEET, Memories.Memo.CONTENT_URI, ctx, EncryptionService.class)
				.putExtra("memoires.export.include.attachments", true));
		Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(R.string.authorization);
		assertEquals(ctx.getString(R.string.error_job_exec, ctx.getString(R.string.authorization)),
				shadowOf(n).getContentText().toString());
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The user follows the notification: the browser signs in and returns to the app, which syncs. */
	private Intent authorize() throws Exception {
		HttpURLConnection browser = (HttpURLConnection) new URL(syncWithoutToken().getDataString()).openConnection();
		browser.setInstanceFollowRedirects(false);
		Uri back = Uri.parse(browser.getHeaderField("Location"));
		Robolectric.buildActivity(ImexActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private long memo(String note, long created) {
		ContentValues v = new ContentValues();
		v.put("note", note);
		v.put("created", created);
		return ContentUris.parseId(ctx.getContentResolver().insert(Memories.Memo.CONTENT_URI, v));
	}

	private String query(long memo, String column) {
		try (Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memo),
				new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Lets the service's worker run the job to its end. */
	private void run(Intent intent) throws Exception {
		int before = finished;
		service.onStartCommand(intent, 0, ++startId);
		await(() -> finished > before && EncryptionService.getWakeLockCount() == 0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
			TestSupport.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
