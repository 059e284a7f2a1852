/*
 * Drives the app's Google sync and export jobs end to end under Robolectric. Each test seeds memos
 * through the content provider, starts EncryptionService jobs, and checks both the device's tables
 * and the sheets, photos, documents and Drive files that GoogleServer holds. setUp starts the
 * servers, brings Wi-Fi up, registers a receiver that counts finished broadcasts, creates the
 * service, and inserts three memos plus a JPEG attached to the second. run() hands an intent to
 * onStartCommand and waits on that counter and the wake lock count, so each job ends before the
 * next assertion. authorize() walks the sign-in redirect and returns the sync intent the screen
 * then starts, and the strategy preference decides how later syncs settle conflicts.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velvero.dromoris.activity.GoogleDocChooser;
import net.velvero.dromoris.activity.ImexActivity;
import net.velvero.dromoris.activity.OAuthActivity;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.util.Authorizator;
import net.velvero.gdata.util.OAuth20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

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
	/**
	 * finished is raised by the receiver and read by run(); startId grows by one per run() so
	 * every onStartCommand call gets a new id.
	 */
	private int finished, startId;
	/**
	 * Row ids of the three memos made in setUp; the tests expect them as sheet rows 0, 1 and 2 in
	 * this order.
	 */
	private long first, second, third;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.reset();
		TestSupport.start();
		ctx = TestSupport.context();
		// Wi-Fi has to be up before any job runs; autosyncRunsOnlyOnWifiWhenSetSo turns it off and
		// on again.
		wifi(true);
		// Registered before the service exists, so the finished broadcast of the attach job in
		// setUp is counted too; run() compares finished before and after each start.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// a job says it finished once with its action; a failed job says it once more without
				if (EncryptionService.SERVICE_STATUS_FINISHED.equals(intent.getStringExtra(EncryptionService.SERVICE_STATUS))
						&& intent.hasExtra(Intent.EXTRA_INTENT)) {
					finished++;
				}
			}
		}, new IntentFilter(EncryptionService.ACTION_BROADCAST_ENCRYPT));
		// One service instance serves every job of a test; run() calls its onStartCommand directly
		// rather than going through startService.
		service = Robolectric.buildService(EncryptionService.class).create().get();
		// The created times 1000000, 2000000 and 3000000 give the memos a fixed order.
		first = memo("first note", 1000000L);
		second = memo("second note with a photo", 2000000L);
		third = memo("third note", 3000000L);
		// A real 40 by 30 JPEG is written so the attach job has image bytes to copy; the second
		// memo thus holds the one photo the sync tests expect on Picasa.
		File photo = new File(ctx.getCacheDir(), "photo.jpg");
		try (FileOutputStream os = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// Attaching is a job as well, and run() waits for it, so the photo row exists before any
		// test starts.
		run(new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class)
				.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, second))
				.putExtra("attachement-uri", Uri.fromFile(photo)).putExtra("mime-type", "image/jpeg"));
	}

	@Test
	public void syncWithoutTokenForwardsToGoogleSignIn() throws Exception {
		Intent forward = syncWithoutToken();
		assertEquals("net.velvero.dromoris.action.ACTION_FORWARD", forward.getAction());
		// The next parameter names where the browser returns; authorize() follows this URL to get
		// that redirect.
		assertTrue(forward.getDataString().startsWith("https://www.google.com/accounts/AuthSubRequest?next=memoires"));
	}

	@Test
	public void authorizingStoresToken() throws Exception {
		// the screen goes on with the sync it was asked for
		assertEquals(EncryptionService.ACTION_EXPORT_SPREADSHEET, authorize().getAction());
		// Only the presence of the token is checked, not its value.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(ctx).getString("memoires.gdata-token", null));
	}

	@Test
	public void firstSyncCreatesSheetWithMemosAndPhoto() throws Exception {
		// authorize() only returns the intent the screen started; run() executes it, which makes
		// this the first sync.
		run(authorize());
		// rows() gives the memo worksheet's rows in sheet order, each as a map from column name to
		// text.
		List<Map<String, String>> rows = GoogleServer.get().rows(null, "memo");
		assertEquals(3, rows.size());
		assertEquals("first note", rows.get(0).get("note"));
		assertEquals(1, GoogleServer.get().photos().size());
		// The second row refers to its photo by a Picasa entry URL.
		assertTrue(rows.get(1).get("ilinks").startsWith("https://picasaweb.google.com/data/entry/"));
		// A non-null remote_id shows the device recorded the row's server side id.
		assertNotNull(query(first, "remote_id"));
	}

	@Test
	public void rowChangedOnServerComesBackAndDeletedMemoLeavesSheet() throws Exception {
		run(authorize());
		// Index 2 is the third row, that is the third memo.
		GoogleServer.get().edit(null, "memo", 2, "note", "third note, edited on the web");
		ctx.getContentResolver().delete(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first), null, null);
		sync();
		assertEquals("third note, edited on the web", query(third, "note"));
		List<Map<String, String>> rows = GoogleServer.get().rows(null, "memo");
		// Three rows less the deleted first memo leave 2, so the second memo moves up to index 0.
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
		// With RemoteStrategy the server's text wins on the device and stays on the sheet, so the
		// device edit is dropped.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(ctx.getString(R.string.key_sync_strategy), "RemoteStrategy").commit();
		sync();
		assertEquals("first note, edited on the web", query(first, "note"));
		assertEquals("first note, edited on the web", GoogleServer.get().rows(null, "memo").get(0).get("note"));
	}

	/** Two lines as the editor stores them, and two lines as typed on the web, each with "&" and "<" */
	private static final String DEVICE_TEXT = "<p dir=\"ltr\">Dentist on Tuesday 8:15<br>\nbring the X-ray &amp; insurance card &lt; 9:00</p>\n",
			WEB_TEXT = "Dentist moved to Wednesday\nbring the X-ray & card < 10:00";

	@Test
	public void joinBothTextsPutsNewerDeviceEditFirstOnBothSides() throws Exception {
		run(authorize());
		GoogleServer.get().edit(null, "memo", 0, "note", WEB_TEXT);
		// The sleep makes the device edit strictly newer than the web edit, which decides which
		// text comes first when they are joined.
		Thread.sleep(5);
		edit(first, DEVICE_TEXT);
		strategy("MergeStrategy");
		// Two syncs run; the assertions need the joined text on both sides after the second.
		sync();
		sync();
		// Expected: the newer device text, then a blank line ("\n\n"), then the web text.
		assertEquals(DEVICE_TEXT + "\n\n" + WEB_TEXT, GoogleServer.get().rows(null, "memo").get(0).get("note"));
		assertEquals(DEVICE_TEXT + "\n\n" + WEB_TEXT, query(first, "note"));
	}

	@Test
	public void keepBothAsThreadMakesOneCopyInTheThread() throws Exception {
		run(authorize());
		edit(first, DEVICE_TEXT);
		Thread.sleep(1000); // Google's updated time counts whole seconds
		GoogleServer.get().edit(null, "memo", 0, "note", WEB_TEXT);
		strategy("CollateStrategy");
		sync();
		sync();
		// Here the web edit is the newer one, so it becomes the copy and the older device text
		// stays in the first memo.
		assertThread(DEVICE_TEXT, WEB_TEXT);
	}

	@Test
	public void keepBothWithNewerDeviceEditMakesItTheCopy() throws Exception {
		run(authorize());
		GoogleServer.get().edit(null, "memo", 0, "note", WEB_TEXT);
		Thread.sleep(1000);
		edit(first, DEVICE_TEXT);
		strategy("CollateStrategy");
		sync();
		sync();
		// The order of the previous test reversed: the device edit is newer and becomes the copy.
		assertThread(WEB_TEXT, DEVICE_TEXT);
	}

	/** The first memo holds the original text on both sides, and its thread one copy with the other */
	private void assertThread(String original, String copy) {
		List<Map<String, String>> rows = GoogleServer.get().rows(null, "memo");
		// Three memos plus one copy make four rows, with the copy last at index 3.
		assertEquals(4, rows.size());
		assertEquals(original, rows.get(0).get("note"));
		assertEquals(copy, rows.get(3).get("note"));
		assertEquals(original, query(first, "note"));
		// Memos of one thread share data1; the query finds every memo with the first memo's data1
		// except the first itself, and exactly one must exist.
		try (Cursor c = ctx.getContentResolver().query(Memories.Memo.CONTENT_URI, new String[] { "note" },
				"data1=" + query(first, "data1") + " AND _id<>" + first, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(copy, c.getString(0));
		}
	}

	@Test
	public void threadRenamedOnDeviceAfterServerChangeKeepsDeviceName() throws Exception {
		// data1 of the first memo is set to the created time of the flow row inserted next, which
		// puts the memo in that thread before the first sync.
		ContentValues v = new ContentValues();
		v.put("data1", 1000000L);
		ctx.getContentResolver().update(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first), v, null, null);
		v = new ContentValues();
		v.put("created", 1000000L);
		v.put("name", "Trip");
		ctx.getContentResolver().insert(Memories.Flow.CONTENT_URI, v);
		run(authorize());
		GoogleServer.get().edit(null, "flow", 0, "name", "Journey");
		// The sleep makes the device rename strictly newer than the server's.
		Thread.sleep(5);
		v = new ContentValues();
		v.put("name", "Holiday");
		// The flow row is picked by its created time, the value the memo's data1 refers to.
		ctx.getContentResolver().update(Memories.Flow.CONTENT_URI, v, "created=1000000", null);
		sync();
		// The newer device name wins on the sheet and stays on the device.
		assertEquals("Holiday", GoogleServer.get().rows(null, "flow").get(0).get("name"));
		try (Cursor c = ctx.getContentResolver().query(Memories.Flow.CONTENT_URI, new String[] { "name" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Holiday", c.getString(0));
		}
	}

	@Test
	public void gdocExportHoldsTheNotes() throws Exception {
		// authorize() stores the token; the sync intent it returns is not run, so the export is
		// the only job.
		authorize();
		run(new Intent(EncryptionService.ACTION_EXPORT_GDOC, Memories.Memo.CONTENT_URI, ctx, EncryptionService.class)
				.putExtra("memoires.export.include.attachments", true));
		Map<String, String> docs = GoogleServer.get().documents();
		assertEquals(1, docs.size());
		String html = docs.values().iterator().next();
		assertTrue(html.contains("first note") && html.contains("second note with a photo") && html.contains("third note"));
		assertTrue(html.contains("<img class=\"photo\" src=\"https://picasaweb.google.com/data/media/"));
	}

	@Test
	public void recordingGoesToDriveAndBackWithCaptionOnDeviceChoosingTheSheet() throws Exception {
		// The bytes only need to come back unchanged; they begin with the AMR header line.
		byte[] sound = "#!AMR\n birdsong".getBytes("UTF-8");
		File recording = new File(ctx.getCacheDir(), "recording.amr");
		Files.write(recording.toPath(), sound);
		// EXTRA_TITLE gives the recording its caption, which the upload stores as the Drive file's
		// description.
		run(new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class)
				.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first))
				.putExtra("attachement-uri", Uri.fromFile(recording)).putExtra("mime-type", "audio/amr")
				.putExtra(Intent.EXTRA_TITLE, "Birdsong at dawn"));
		run(authorize());
		// data5 holds the Drive file id of the recording.
		DriveService drive = new DriveService(Authorizator.getAuth(ctx));
		assertEquals("Birdsong at dawn", drive.get(attachment("audio/amr", "data5")).getString("description"));

		// A second device of the user: a new card, signed in, with no sheet of its own yet; the
		// user picks the sheet among the Google documents and syncs.
		database("close");
		TestSupport.mount();
		database("open");
		// Preferences outlive the new card, so the sheet key, album id and Drive folder id are
		// removed while the token stays.
		prefs().edit().remove(App.KEY_PREF_GOOGLE_TABLE_KEY).remove("memoires.picasa-album.id")
				.remove("memoires.drive.folder.id").commit();
		ImexActivity imex = Robolectric.buildActivity(ImexActivity.class).setup().get();
		// The button starts GoogleDocChooser for a result; its intent is taken from the shadow and
		// the chooser is built with it.
		imex.findViewById(R.id.btn_sync_sheet).performClick();
		Intent pick = shadowOf(imex).getNextStartedActivityForResult().intent;
		GoogleDocChooser chooser = Robolectric.buildActivity(GoogleDocChooser.class, pick).setup().get();
		// The chooser fills its list off the main thread, so await() keeps idling until the sheet
		// is listed.
		await(() -> {
			TestSupport.idle();
			return chooser.getListView().getCount() == 1; // the sheet only, no document
		});
		shadowOf(chooser.getListView()).performItemClick(0);
		// The chooser's result goes back to ImexActivity, which starts the sync service; run()
		// then executes that intent.
		shadowOf(imex).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// On the device data4 holds the caption, and uri points at the local copy that the sync
		// downloaded.
		assertEquals("Birdsong at dawn", attachment("audio/amr", "data4"));
		assertArrayEquals(sound, ctx.getContentResolver().openInputStream(Uri.parse(attachment("audio/amr", "uri"))).readAllBytes());
		// The memos came down with the attachments.
		assertEquals("third note", query(third, "note"));
	}

	@Test
	public void recordingDeletedOnDriveLeavesTheDevice() throws Exception {
		File recording = new File(ctx.getCacheDir(), "recording.amr");
		Files.write(recording.toPath(), "#!AMR\n birdsong".getBytes("UTF-8"));
		run(new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class)
				.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, first))
				.putExtra("attachement-uri", Uri.fromFile(recording)).putExtra("mime-type", "audio/amr"));
		run(authorize());
		// the user deletes it on Drive's web pages
		new DriveService(Authorizator.getAuth(ctx)).delete(attachment("audio/amr", "data5"));
		sync();
		// attachment() yields null both when the row is gone and when its uri is null, and either
		// passes.
		assertNull(attachment("audio/amr", "uri"));
	}

	@Test
	public void photoCaptionChangedOnPicasaComesBack() throws Exception {
		run(authorize());
		// the user writes a caption on Picasa's web pages
		new PicasaService(Authorizator.getAuth(ctx)).getAlbum(prefs().getString("memoires.picasa-album.id", null))
				.updateMeta(ctx, attachment("image/jpeg", "data5"), null, "Harbour at dusk", null, null, null);
		// The Picasa sync button starts a service intent, which is taken from the application and
		// run.
		Robolectric.buildActivity(ImexActivity.class).setup().get().findViewById(R.id.btn_sync_picasa).performClick();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Harbour at dusk", attachment("image/jpeg", "data4"));
	}

	@Test
	public void photoCaptionChangedOnBothSidesIsJoinedOnPicasa() throws Exception {
		run(authorize());
		PicasaService.Album album = new PicasaService(Authorizator.getAuth(ctx)).getAlbum(prefs().getString("memoires.picasa-album.id", null));
		album.updateMeta(ctx, attachment("image/jpeg", "data5"), null, "Harbour at dusk", null, null, null);
		// the gallery saves the caption the user writes on the device
		ContentValues v = new ContentValues();
		// With a caption on both sides, MergeStrategy joins them as the device caption followed by
		// the server one in parentheses.
		v.put("data4", "Fish & chips");
		ctx.getContentResolver().update(ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI,
				Long.parseLong(attachment("image/jpeg", "_id"))), v, null, null);
		strategy("MergeStrategy");
		Robolectric.buildActivity(ImexActivity.class).setup().get().findViewById(R.id.btn_sync_picasa).performClick();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Fish & chips (Harbour at dusk)", attachment("image/jpeg", "data4"));
		// The caption on Picasa is read from the entry's Atom summary.
		assertEquals("Fish & chips (Harbour at dusk)", album.getMeta(attachment("image/jpeg", "data5"), null).contentOf("summary", "http://www.w3.org/2005/Atom"));
	}

	@Test
	public void autosyncRunsOnlyOnWifiWhenSetSo() throws Exception {
		run(authorize());
		// Auto sync is on, limited to Wi-Fi, with schedule "1".
		prefs().edit().putBoolean(ctx.getString(R.string.key_auto_sync), true)
				.putBoolean(ctx.getString(R.string.key_sync_on_wifi_only), true)
				.putString(ctx.getString(R.string.key_sync_schedule), "1").commit();
		GoogleServer.get().edit(null, "memo", 0, "note", "first note, edited on the web");
		ContentValues v = new ContentValues();
		v.put("note", "third note, edited on the device");
		ctx.getContentResolver().update(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, third), v, null, null);
		wifi(false);
		// With Wi-Fi off neither autosync nor commitUpdates may start a service.
		EncryptionService.autosync(ctx);
		EncryptionService.commitUpdates(ctx);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		wifi(true);
		// Wi-Fi is back: commitUpdates now starts a job, which runs before autosync starts the
		// sync that brings the web edit down.
		EncryptionService.commitUpdates(ctx);
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		EncryptionService.autosync(ctx);
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The device edit of the third memo reaches row 2 of the sheet.
		assertEquals("third note, edited on the device", GoogleServer.get().rows(null, "memo").get(2).get("note"));
		assertEquals("first note, edited on the web", query(first, "note"));
	}

	@Test
	public void autosyncPushesDeviceEdit() throws Exception {
		run(authorize());
		prefs().edit().putBoolean(ctx.getString(R.string.key_auto_sync), true)
				.putString(ctx.getString(R.string.key_sync_schedule), "1").commit();
		edit(third, "third note, edited on the device");
		// Without the Wi-Fi only setting autosync starts the sync on its own.
		EncryptionService.autosync(ctx);
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("third note, edited on the device", GoogleServer.get().rows(null, "memo").get(2).get("note"));
	}

	@Test
	@Config(shadows = ShadowPageWebView.class)
	public void gdocExportWithoutTokenSignsInWithOAuth2() throws Exception {
		ImexActivity imex = Robolectric.buildActivity(ImexActivity.class).setup().get();
		imex.findViewById(R.id.btn_export_gdoc).performClick();
		Intent signIn = shadowOf(imex).getNextStartedActivityForResult().intent;
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn).setup().get();
		CookieSyncManager.createInstance(oauth); // Android allows getInstance() once a WebView exists
		// The host's WebView loads the sign-in page, keeps its cookies and its title, and says it finished.
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// The shadow WebView loads nothing, so the test fetches the sign-in page over
		// HttpURLConnection itself.
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// A cookie set by the page is stored as the WebView would have stored it.
		if (page.getHeaderField("Set-Cookie") != null) {
			CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"));
		}
		// ".*" does not cross a line break, so the title must sit on one line of the page.
		Matcher title = Pattern.compile("<title>(.*)</title>").matcher(new String(page.getInputStream().readAllBytes(), "UTF-8"));
		assertTrue(title.find());
		((ShadowPageWebView) Shadow.extract(web)).title = title.group(1);
		// onPageFinished lets OAuthActivity read the title; the assertion after it needs
		// RESULT_OK.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

		shadowOf(imex).receiveResult(signIn, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		// The result starts the export service; once it has run, both OAuth 2 tokens must be
		// stored.
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNotNull(prefs().getString(OAuth20.KEY_ACCESS_TOKEN, null));
		assertNotNull(prefs().getString(OAuth20.KEY_REFRESH_TOKEN, null));
		String html = GoogleServer.get().documents().values().iterator().next();
		assertTrue(html.contains("first note") && html.contains("second note with a photo") && html.contains("third note"));
	}

	/** Robolectric's WebView loads no page; this one gives the title of the page the test loaded for it. */
	@Implements(WebView.class)
	public static class ShadowPageWebView extends ShadowWebView {
		/**
		 * Set by the test before onPageFinished; it stays null until then.
		 */
		String title;

		@Implementation
		protected String getTitle() {
			return title;
		}
	}

	@Test
	public void gdocExportFromScreenIsListedInHistory() throws Exception {
		// Only the token is needed; the sync intent from authorize() is not run.
		authorize();
		Robolectric.buildActivity(ImexActivity.class).setup().get().findViewById(R.id.btn_export_gdoc).performClick();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		String title = GoogleServer.get().documents().keySet().iterator().next();
		assertTrue(GoogleServer.get().documents().get(title).contains("third note"));
		// The export leaves a history row in Extra with operation 2, data4 1 and a Google Docs
		// sync_target, and its title must match the document's.
		try (Cursor c = ctx.getContentResolver().query(Memories.Extra.CONTENT_URI, new String[] { "title", "sync_target" },
				"operation=2 AND data4=1 AND sync_target LIKE 'https://docs.google.com/Doc%'", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(title, c.getString(0));
		}
	}

	/**
	 * Changes only the note column, which the next sync treats as a device edit.
	 */
	private void edit(long memo, String note) {
		ContentValues v = new ContentValues();
		v.put("note", note);
		ctx.getContentResolver().update(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memo), v, null, null);
	}

	/**
	 * The tests use the names "RemoteStrategy", "MergeStrategy" and "CollateStrategy".
	 */
	private void strategy(String name) {
		prefs().edit().putString(ctx.getString(R.string.key_sync_strategy), name).commit();
	}

	/** Closes or opens the database, as a restore does around changing the card. */
	private void database(String action) {
		// The action travels as a query parameter of an update that carries no values.
		ctx.getContentResolver().update(Memories.Memo.CONTENT_URI.buildUpon().appendQueryParameter("action", action).build(), null, null, null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** A column of the first attachment of that type. */
	private String attachment(String mime, String column) {
		// With no sort order the row comes in the provider's default order; null when no
		// attachment has that MIME type or the column is null.
		try (Cursor c = ctx.getContentResolver().query(Memories.Attachement.CONTENT_URI, new String[] { column },
				"mime=?", new String[] { mime }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The host's part: the device joins or leaves its Wi-Fi network and says so. */
	private void wifi(boolean on) {
		// The network is Wi-Fi and available, and both its state and detailed state are CONNECTED
		// or DISCONNECTED with the switch.
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// ConnectivityManager then reports this network to the app.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// Joining sends the Wi-Fi state action and leaving sends the connectivity action; idle()
		// then lets the receivers run.
		ctx.sendBroadcast(new Intent(on ? "android.net.wifi.STATE_CHANGE" : "android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", info));
		TestSupport.idle();
	}

	/** Runs a sync as the import/export screen starts it. */
	private void sync() throws Exception {
		// ACTION_SYNC_FULL makes the screen start the sync service while it is set up.
		Robolectric.buildActivity(ImexActivity.class, new Intent(ImexActivity.ACTION_SYNC_FULL)).setup();
		run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Syncs without a token and returns where the notification about it leads. */
	private Intent syncWithoutToken() throws Exception {
		run(new Intent(EncryptionService.ACTION_EXPORT_SPREADSHEET, Memories.Memo.CONTENT_URI, ctx, EncryptionService.class)
				.putExtra("memoires.export.include.attachments", true));
		// The notification is posted under the id R.string.authorization, and its text is the job
		// error message built around the authorization string.
		Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(R.string.authorization);
		assertEquals(ctx.getString(R.string.error_job_exec, ctx.getString(R.string.authorization)),
				shadowOf(n).getContentText().toString());
		// The saved intent is what the notification would open when tapped.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The user follows the notification: the browser signs in and returns to the app, which syncs. */
	private Intent authorize() throws Exception {
		// Redirects are not followed, so the Location header, the app's return URI, can be handed
		// to the screen.
		HttpURLConnection browser = (HttpURLConnection) new URL(syncWithoutToken().getDataString()).openConnection();
		browser.setInstanceFollowRedirects(false);
		Uri back = Uri.parse(browser.getHeaderField("Location"));
		Robolectric.buildActivity(ImexActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
		// The screen may start the service only after work off the main thread, so the test waits
		// until one is queued.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private long memo(String note, long created) {
		ContentValues v = new ContentValues();
		v.put("note", note);
		v.put("created", created);
		// The provider's returned URI ends with the new row id.
		return ContentUris.parseId(ctx.getContentResolver().insert(Memories.Memo.CONTENT_URI, v));
	}

	private String query(long memo, String column) {
		try (Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memo),
				new String[] { column }, null, null, null)) {
			// null when the memo no longer exists or the column is null.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Lets the service's worker run the job to its end. What earlier jobs said is taken in first, and
	 * the job's own word that it finished is awaited, since the wake lock count alone drops to 0
	 * whenever any thread dies of an uncaught exception (App's handler releases every lock).
	 */
	private void run(Intent intent) throws Exception {
		// Idling first delivers what earlier jobs broadcast, so before counts only those.
		TestSupport.idle();
		int before = finished;
		service.onStartCommand(intent, 0, ++startId);
		// Both conditions must hold, since either one alone can be met before this job is done.
		await(() -> finished > before && EncryptionService.getWakeLockCount() == 0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 6000 rounds of 10 ms, about a minute; the assertTrue after the loop fails the
		// test if the condition never held.
		for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
			TestSupport.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
