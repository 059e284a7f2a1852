/*
 * Robolectric tests for backup and restore, HTML and RTF export, sharing a memo, importing images
 * sent from other apps, and mailing feedback or crash reports. setUp logs in with a password and
 * writes three memos, the newest holding a JPEG attachment. Each export or restore test clicks
 * through a screen, then calls runJob so the queued EncryptionService job finishes before the
 * asserts run. The tests check the outcome in files in the backup or export folders, in the intent
 * held by the notification the job posts, or in the activities a screen starts.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipFile;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.GalleryShareActivity;
import net.velvero.dromoris.activity.ImexActivity;
import net.velvero.dromoris.activity.LocalFileChooser;
import net.velvero.dromoris.activity.SharingActivity;
import net.velvero.dromoris.preferences.Preferences;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.util.IO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The import/export screen with three memos, the third with a photo, all under a password.
 */
@RunWith(RobolectricTestRunner.class)
public class ImexTest {
	/**
	 * Its hash goes into the key_signature preference before login. The restore test logs in with
	 * it again after the restore.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * Kept so crashReportIsOfferedOnNextStart can pause and stop this timeline before starting a
	 * new one.
	 */
	private ActivityController<Dromoris> started;
	private Dromoris timeline;
	private App app;
	private DataStoreManager db;
	/**
	 * The JPEG bytes exactly as written to disk. The export and share tests compare their output
	 * with these byte for byte, which shows the photo comes out decrypted.
	 */
	private byte[] photo;
	private long photoMemo;

	@Before
	public void setUp() throws Exception {
		// The signature must be stored before app.login can accept the password, and login comes
		// before the inserts.
		started = TestSupport.start();
		timeline = started.get();
		app = (App) TestSupport.context();
		db = app.getDatabaseManager();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.key_signature), Crypto.makeHash(PASSWORD)).commit();
		assertTrue(app.login(PASSWORD));
		// Creation times of 3, 2 and 1 hours ago make "Photo note" the newest memo, so it is the
		// first row the share test taps.
		memo("First note", 3);
		memo("Second note", 2);
		photoMemo = memo("Photo note", 1);
		// The file sits in external storage so the attachment row can point at it through a file
		// URI. The gallery test sends the same file again.
		File file = new File(App.getExternalStorageDirectory(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		photo = Files.readAllBytes(file.toPath());
		ContentValues cv = new ContentValues();
		cv.put("mime", "image/jpeg");
		cv.put("uri", Uri.fromFile(file).toString());
		// data1 and data2 get 40 and 30, the width and height of the bitmap written above.
		cv.put("data1", 40);
		cv.put("data2", 30);
		// The attachment row is inserted under the photo memo's URI with the "attachement" path
		// segment appended.
		db.insert(app, Memories.Memo.getUri(photoMemo).buildUpon().appendPath("attachement").build(), cv);
		TestSupport.idle();
	}

	/**
	 * created is now minus hoursAgo times 3600000 ms. The L suffix keeps the product a long, so
	 * hoursAgo 3 subtracts 10800000 ms. The new row's id is parsed from the URI the insert
	 * returns.
	 */
	private long memo(String note, int hoursAgo) {
		ContentValues cv = new ContentValues();
		cv.put("note", note);
		cv.put("created", System.currentTimeMillis() - hoursAgo * 3600000L);
		return ContentUris.parseId(db.insert(app, Memories.Memo.CONTENT_URI, cv));
	}

	private int memos() {
		return db.count(app, Memories.Memo.CONTENT_URI, null, null);
	}

	/** Opens the screen from the timeline's menu. */
	private ImexActivity imex() {
		// The menu click only records a started-for-result intent, so the screen is built from
		// that intent by hand.
		shadowOf(timeline).clickMenuItem(R.id.imex);
		Intent intent = shadowOf(timeline).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ImexActivity.class, intent).setup().get();
	}

	/** Runs the job handed to EncryptionService on the service's worker thread, as Android would. */
	private void runJob() {
		// Only the next queued service intent is taken. Every looper other than the main one is
		// drained so the worker finishes, then the main looper handles what the worker posted
		// back. The service is destroyed at the end so each call builds a fresh one.
		Intent job = shadowOf(app).getNextStartedService();
		ServiceController<EncryptionService> service = Robolectric.buildService(EncryptionService.class, job).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		TestSupport.idle();
		service.destroy();
	}

	private Intent notification(int id) {
		// The notification id is the string resource id the job posted under. The saved intent of
		// its PendingIntent carries the job's outcome, and a missing notification makes this
		// throw.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void backupThenRestoreBringsBackDeletedMemo() throws Exception {
		ImexActivity imex = imex();
		imex.findViewById(R.id.btn_backup).performClick();
		runJob();
		// The ".1" name is the first backup made in the default backup folder.
		File zip = new File(DataStoreManager.getDefaultBackupFolder(app), "memoires_backup.1.zip");
		assertTrue(zip.exists());

		// Removing the photo memo drops the count to 2, so a count of 3 after the restore proves
		// the backup brought it back.
		db.deleteMemory(app, photoMemo);
		assertEquals(2, memos());
		imex.findViewById(R.id.btn_restore).performClick();
		// Picks the first entry in the restore dialog's list of backups.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		runJob();

		// Done, the restore points to the settings; the backup's password opens its memos.
		assertEquals(Preferences.class.getName(), notification(R.string.imex_restore).getComponent().getClassName());
		assertTrue(app.login(PASSWORD));
		assertEquals(3, memos());
		assertEquals("Photo note", db.getMemory(app, photoMemo, true).note);
	}

	@Test
	public void restoreRefusesFileThatIsNoBackup() throws Exception {
		// A plain text file with a .zip name, put where the file chooser lists it.
		File notes = new File(DataStoreManager.getDefaultBackupFolder(app), "notes.zip");
		Files.write(notes.toPath(), "no backup".getBytes());
		ImexActivity imex = imex();
		imex.findViewById(R.id.btn_restore).performClick();
		// The neutral button leads to the file chooser instead of the list of backups.
		TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(imex).getNextStartedActivityForResult().intent;
		LocalFileChooser chooser = Robolectric.buildActivity(LocalFileChooser.class, pick).setup().get();
		shadowOf(chooser.getListView()).performItemClick(1); // below ".."
		// The chooser's result is handed back to the import/export screen as if the chooser had
		// returned it.
		shadowOf(imex).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		runJob();

		Uri info = notification(R.string.imex_restore).getData();
		// The job reports the error in the ext-message query parameter of the notification
		// intent's data. A count still at 3 shows nothing was replaced.
		assertTrue(info.getQueryParameter("ext-message").contains("Wrong or corrupted backup file"));
		assertEquals(3, memos());
	}

	@Test
	public void htmlExportHoldsNotesAndDecryptedPhoto() throws Exception {
		imex().findViewById(R.id.btn_export_html).performClick();
		runJob();
		try (ZipFile zip = new ZipFile(new File(App.getExportFolder(), "memories.zip"))) {
			String html = new String(zip.getInputStream(zip.getEntry("memories.html")).readAllBytes(), "UTF-8");
			assertTrue(html.contains("First note") && html.contains("Second note") && html.contains("Photo note"));
			// With DOTALL, the greedy leading .* makes this capture the path of the last ./images/
			// src in the page. If nothing matches, the whole page is left, getEntry finds no entry
			// and the read throws.
			String image = html.replaceAll("(?s).*src=\"\\./(images/[^\"]+)\".*", "$1");
			assertArrayEquals(photo, zip.getInputStream(zip.getEntry(image)).readAllBytes());
		}
	}

	@Test
	public void rtfExportIsRtfWithNotes() throws Exception {
		imex().findViewById(R.id.btn_export_rtf).performClick();
		runJob();
		String rtf = new String(Files.readAllBytes(new File(App.getExportFolder(), "Memoires.rtf").toPath()), "UTF-8");
		// Trimming allows trailing whitespace after the closing brace.
		assertTrue(rtf.startsWith("{\\rtf1") && rtf.trim().endsWith("}"));
		assertTrue(rtf.contains("First note") && rtf.contains("Second note") && rtf.contains("Photo note"));
	}

	@Test
	public void shareHandsTextAndDecryptedPhotoToChosenApp() throws Exception {
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		// A single activity accepting ACTION_SEND for any type, so the share goes to it and its
		// component can be checked.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// AsyncTasks run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The newest memo's command list on the timeline; Share is its last command.
		ListView list = (ListView) timeline.findViewById(android.R.id.list);
		// Without measure and layout the ListView has no child views, and getChildAt(0) would
		// return null.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).findViewById(R.id.btnItemCommandSelector).performClick();
		ListView commands = ShadowAlertDialog.getLatestAlertDialog().getListView();
		commands.performItemClick(null, commands.getCount() - 1, 0);
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent options = shadowOf(timeline).getNextStartedActivity();
		SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, options).create().start().resume().get();
		// Both checkboxes are toggled before Share starts the job that runJob executes.
		sharing.findViewById(R.id.chkDoNotAsk).performClick();
		sharing.findViewById(R.id.chkAllImages).performClick();
		sharing.findViewById(R.id.btn_share).performClick();
		runJob();

		// The job's notification carries the send intent for the registered activity.
		Intent sent = notification(R.string.preparing_attachments_share);
		assertEquals(mail, sent.getComponent());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Photo note"));
		assertEquals("A memory from my diary", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Written with Dromoris, a diary for Android:\n"));
		// The attached stream must equal the original JPEG, so the shared copy is decrypted.
		File stream = IO.uri2file(sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(photo, Files.readAllBytes(stream.toPath()));
	}

	@Test
	public void imagesSharedFromOtherAppsGoToGalleryButNotAppFiles() throws Exception {
		// One image lies in the app's own files folder and one in external storage. Only the
		// second may be copied to the gallery.
		File own = new File(app.getFilesDir(), "own.jpg");
		Files.write(own.toPath(), photo);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// The copy is captured through the output stream registered for the media URI with id 1.
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/1"), copy);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<>(Arrays.asList(Uri.fromFile(own), Uri.fromFile(new File(App.getExternalStorageDirectory(), "photo.jpg")))));
		ActivityController<GalleryShareActivity> controller = Robolectric.buildActivity(GalleryShareActivity.class, send).setup();
		// the user turns the device while the images are copied
		Configuration turned = new Configuration(app.getResources().getConfiguration());
		// The rotation recreates the activity while the copy runs, and controller.get() then
		// returns the new instance.
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		TestSupport.idle();
		GalleryShareActivity share = controller.get();

		assertArrayEquals(photo, copy.toByteArray());
		// Exactly one insert into the external images table shows the app's own file was skipped.
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().stream()
				.filter(insert -> Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())).count());
		assertTrue(share.isFinishing());
		// one picker opens, however the copy and the scanner end
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(share).getNextStartedActivity().getAction());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void feedbackMenuMailsReportWithCollectedLog() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(timeline).clickMenuItem(R.id.feedback);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0); // Send a report
		TestSupport.press(DialogInterface.BUTTON_POSITIVE); // with the log
		// The toast confirms the log was attached before the mail intent is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The system log is attached"));
		report(shadowOf(timeline).getNextStartedActivity());
	}

	@Test
	public void crashReportIsOfferedOnNextStart() throws Exception {
		started.pause().stop();
		// The thread dies of an uncaught exception, and the next start must offer a report holding
		// its message.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("Worker crashed");
		});
		worker.start();
		worker.join();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A fresh timeline started as a launcher start.
		Dromoris next = Robolectric.buildActivity(Dromoris.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TestSupport.idle();
		TestSupport.press(DialogInterface.BUTTON_POSITIVE); // collect the log: Yes
		ArrayList<Uri> files = report(shadowOf(next).getNextStartedActivity());
		// The first stream file of the report holds the crash message.
		assertTrue(new String(Files.readAllBytes(IO.uri2file(files.get(0)).toPath()), "UTF-8").contains("Worker crashed"));
	}

	/** Checks the mail to the developers and returns its files, the collected log last. */
	private ArrayList<Uri> report(Intent mail) throws Exception {
		// The mail must use ACTION_SEND_MULTIPLE, with report_email as the first recipient.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(app.getString(R.string.report_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The log is the last stream file in the list.
		String log = new String(Files.readAllBytes(IO.uri2file(files.get(files.size() - 1)).toPath()), "UTF-8");
		// logcat is the host's and missing here: the log holds the report and the device
		assertTrue(log.startsWith("Application Error Report") && log.contains(Build.MODEL));
		return files;
	}

	@Test
	public void feedbackAndRecommendationReadAsPlainTexts() throws Exception {
		shadowOf(timeline).clickMenuItem(R.id.feedback);
		ListView commands = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The adapter items are maps whose "command" key holds the label, and the third one is the
		// recommendation.
		assertEquals("Recommend to a friend", ((Map<?, ?>) commands.getAdapter().getItem(2)).get("command"));
		commands.performItemClick(null, 2, 0);
		// The started intent wraps the actual recommendation in EXTRA_INTENT.
		Intent recommend = shadowOf(timeline).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Try Dromoris, a diary for Android", recommend.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).startsWith("I keep my diary with Dromoris"));

		shadowOf(timeline).clickMenuItem(R.id.feedback);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // Send feedback
		assertEquals(Intent.ACTION_SENDTO, shadowOf(timeline).getNextStartedActivity().getAction());
		assertEquals("Please write your feedback above the device details.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void htmlExportGivesThePlaceToFourDecimals() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("note", "At the gate");
		// The place is stored in millionths of a degree. The asserted text shows 52520000 becoming
		// 52.52 and 13405000 becoming 13.405.
		cv.put("data3", 52520000);
		cv.put("data4", 13405000);
		db.insert(app, Memories.Memo.CONTENT_URI, cv);
		imex().findViewById(R.id.btn_export_html).performClick();
		runJob();
		try (ZipFile zip = new ZipFile(new File(App.getExportFolder(), "memories.zip"))) {
			String html = new String(zip.getInputStream(zip.getEntry("memories.html")).readAllBytes(), "UTF-8");
			// The whole page is the failure message, so a mismatch shows what was written.
			assertTrue(html, html.contains("52.52, 13.405"));
		}
	}
}
