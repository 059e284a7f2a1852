/*
 * Robolectric tests of the password lifecycle: setting, changing and removing the password through
 * the settings screens, with the stored photo re-encrypted each time, then login, the
 * secret-question hint and logout after the timeout. Two more tests cover the settings' licence
 * and theme, and the job status screen. Before each test twoMemos() empties the storage folder,
 * starts the timeline, inserts two memos and attaches a generated JPEG through EncryptionService.
 * host() runs one service start on that IntentService's own looper in a worker thread while the
 * main looper keeps turning. setPassword() feeds every EncryptionService start it finds through
 * host() until none are left.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.velvero.dromoris.activity.PasswordEditActivity;
import net.velvero.dromoris.preferences.LoginActivity;
import net.velvero.dromoris.preferences.Preferences;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.service.TimeoutService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Password set, change and removal with re-encryption, login, the hint and automatic logout. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * Taken when the test instance is built, so it is ready before twoMemos runs.
	 */
	private final Context ctx = TestSupport.context();
	/**
	 * The JPEG's bytes as written, before any encryption; stored and decrypted files are compared
	 * with it.
	 */
	private byte[] photo;
	/**
	 * The timeline's controller; restart() replaces it with a new one.
	 */
	private ActivityController<? extends Activity> timeline;
	/**
	 * Id of the memo that carries the photo attachment.
	 */
	private long withPhoto;

	@Before
	public void twoMemos() throws Exception {
		delete(App.getExternalStorageDirectory()); // App keeps its storage folder in a static across tests
		timeline = TestSupport.start();
		memo("A walk in the park");
		withPhoto = memo("Picnic, see the photo");
		File file = new File(ctx.getCacheDir(), "photo.jpg");
		// A 64 by 48 image with one coloured pixel per column on a diagonal that wraps past row
		// 47, so column 50 lands on row 2 and the JPEG is not blank.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			image.setRGB(x, x % 48, 0xff8000 + x);
		}
		ImageIO.write(image, "jpg", file);
		photo = read(file);
		// Run through host() so the attachment is copied and its row written before any test
		// starts.
		host(new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class)
				.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, withPhoto))
				.putExtra("attachement-uri", Uri.fromFile(file)).putExtra("mime-type", "image/jpeg"));
	}

	@Test
	public void setChangeAndRemoveKeepMemosIntact() throws Exception {
		setPassword("secret", "", "");
		// Once a password is set, the stored photo file must differ from the plain bytes.
		assertFalse(Arrays.equals(photo, read(photoFile())));
		// Logging out and building a new timeline must lead to the login screen.
		restart();
		LoginActivity login = asked();
		// A wrong password leaves the login screen open, and the right one finishes it.
		assertFalse(login(login, "wrong"));
		assertTrue(login(login, "secret"));
		assertIntact();

		setPassword("other", "", "");
		assertIntact();
		// After the change only the new password logs in.
		assertFalse(App.instance().login("secret"));
		assertTrue(App.instance().login("other"));

		// An empty password removes the protection, and the photo is stored as plain bytes again.
		setPassword("", "", "");
		assertIntact();
		assertArrayEquals(photo, read(photoFile()));
		assertFalse(App.instance().isPasswordProtected());
	}

	@Test
	public void hintRevealsPasswordOnlyForTheRightAnswer() throws Exception {
		// The second question of the resource array. hint() must select index 1 and answer Paris
		// to get the password back.
		String question = ctx.getResources().getStringArray(R.array.questions)[1];
		setPassword("secret", question, "Paris");
		restart();
		LoginActivity login = asked();
		assertFalse(login(login, "wrong"));
		EditText password = (EditText) login.findViewById(R.id.txt_password);
		// Both a wrong answer and the wrong question leave the password field empty.
		assertEquals("", hint(login, 1, "London"));
		assertEquals("", hint(login, 0, "Paris"));
		assertEquals("secret", hint(login, 1, "Paris"));
		// The hint fills the password field, so logging in with its text must succeed.
		assertTrue(login(login, password.getText().toString()));
	}

	@Test
	public void asksAgainAfterTheTimeout() throws Exception {
		setPassword("secret", "", "");
		timeline.pause(); // leaving the app
		// The timeout service's start is taken from the recorded starts. After its command the
		// user is still logged in, because only an alarm has been set.
		Robolectric.buildService(TimeoutService.class, started(TimeoutService.class)).create().startCommand(0, 1);
		assertTrue(App.instance().isLoggedIn());
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm(); // the host's clock reaches it
		// The alarm must be due about 60 seconds after now; 5 seconds of tolerance cover the time
		// the test takes.
		assertEquals(60_000, alarm.triggerAtTime - System.currentTimeMillis(), 5_000);
		// Firing the alarm and idling must log the user out and post a notification with the
		// logoff id.
		shadowOf(am).fireAlarm(alarm);
		TestSupport.idle();
		assertFalse(App.instance().isLoggedIn());
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(R.string.logoff));
		// Coming back to the app after the logout must ask for the password again.
		timeline.resume();
		assertNotNull(asked());
	}

	@Test
	public void settingsShowTheLicenceAndANewThemeRestartsTheTimeline() {
		Activity activity = timeline.get();
		// The preferences menu item starts the settings for a result, and the test builds them
		// from that recorded intent.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		Preferences settings = Robolectric.buildActivity(Preferences.class, opened.intent).setup().get();
		// The licence entry opens a dialog, and its privacy button must replace a non-empty text
		// with another one.
		click(settings, "key_license");
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) licence.findViewById(R.id.message);
		String eula = text.getText().toString();
		licence.findViewById(R.id.btn_privacy).performClick();
		assertFalse(eula.equals(text.getText().toString()) || eula.isEmpty());
		licence.dismiss();
		((ListPreference) settings.findPreference(ctx.getString(R.string.key_theme))).setValue("Theme_NeonDark");
		// Even a cancelled result after a theme change must make the timeline finish, start its
		// own class again and switch App to the new theme.
		settings.finish();
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getClass().getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.style.Theme_NeonDark, App.instance().getThemeId());
	}

	@Test
	public void jobStatusShowsTheMessageAndForwardsTheResult() {
		Uri result = Uri.parse("http://www.velvero.net/dromoris/sync");
		// Any bind to EncryptionService is answered with the binder of a service built here.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(ctx,
				EncryptionService.class), Robolectric.buildService(EncryptionService.class).create().get().onBind(null));
		// ServiceActivity.build packs the type, title, message and target into one Uri, which the
		// status screen reads when viewed.
		Uri info = ServiceActivity.build(ServiceActivity.MessageType.ERROR, "Backup failed", "Card full", result);
		ServiceActivity status = Robolectric.buildActivity(ServiceActivity.class, new Intent(Intent.ACTION_VIEW, info)).setup().get();
		assertEquals("Card full", ((TextView) status.findViewById(R.id.extMessage)).getText().toString());
		assertEquals(View.VISIBLE, status.findViewById(R.id.btnSendReport).getVisibility());
		// The uri view starts an activity for the target Uri.
		assertTrue(status.findViewById(R.id.uri).performClick());
		assertEquals(result, shadowOf(status).getNextStartedActivity().getData());
		// The forward action wraps the target in a chooser with the given action, then finishes.
		Intent forward = new Intent("net.velvero.dromoris.action.ACTION_FORWARD", result).putExtra("action", Intent.ACTION_VIEW);
		ServiceActivity forwarder = Robolectric.buildActivity(ServiceActivity.class, forward).setup().get();
		Intent chooser = shadowOf(forwarder).getNextStartedActivity();
		assertEquals(result, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		assertTrue(forwarder.isFinishing());
	}

	private long memo(String note) {
		ContentValues cv = new ContentValues();
		cv.put("note", note);
		// Inserted through DataStoreManager directly, not through the content resolver. The id is
		// the numeric last segment of the returned Uri.
		Uri uri = DataStoreManager.instance.insert(ctx, Memories.Memo.CONTENT_URI, cv);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Through the settings' password entry, the confirmation and the jobs it starts. */
	private void setPassword(String password, String question, String answer) throws Exception {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		// The password entry of the settings starts the edit screen, which the test builds from
		// the recorded intent.
		click(settings, ctx.getString(R.string.key_signature));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		PasswordEditActivity edit = Robolectric.buildActivity(PasswordEditActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.txt_password)).setText(password);
		((EditText) edit.findViewById(R.id.secretQuestion)).setText(question);
		((EditText) edit.findViewById(R.id.secretAnswer)).setText(answer);
		// The OK button is found by its text, then the confirmation dialog's positive button is
		// pressed.
		click(edit.getWindow().getDecorView(), ctx.getString(R.string.ok));
		assertTrue(TestSupport.press(DialogInterface.BUTTON_POSITIVE));
		// Each job may start further jobs, so the loop runs until no EncryptionService start is
		// left.
		while ((intent = started(EncryptionService.class)) != null) {
			host(intent);
		}
	}

	/**
	 * Takes recorded service starts in order and drops those of other services. The result is null
	 * once the queue is empty.
	 */
	private static Intent started(Class<?> service) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	/** Android's part: the job runs on the service's worker thread while the main thread turns. */
	private static void host(Intent intent) throws Exception {
		// startCommand only posts the intent to the IntentService's private looper; the job runs
		// when that looper is idled.
		ServiceController<EncryptionService> service = Robolectric.buildService(EncryptionService.class, intent)
				.create().startCommand(0, 1);
		// The looper is read by reflection from IntentService's private mServiceLooper field.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		Looper looper = (Looper) field.get(service.get());
		// The job runs on its own thread so that the main looper can keep running below.
		Thread worker = new Thread(() -> shadowOf(looper).idle());
		worker.start();
		// The main looper is idled every 10 ms while the worker lives, so anything the job posts
		// to the main thread runs while the job is still going.
		while (worker.isAlive()) {
			TestSupport.idle();
			worker.join(10);
		}
		// Destroying the service and idling once more lets any work posted at the end complete.
		service.destroy();
		TestSupport.idle();
	}

	/** A new process starts logged out. */
	private void restart() {
		// Logging out and building a new timeline stands in for a fresh start of the app.
		App.instance().logout();
		timeline = Robolectric.buildActivity(timeline.get().getClass()).setup();
	}

	private LoginActivity asked() {
		// The new timeline must have started LoginActivity, which is then built from that intent.
		Intent intent = shadowOf(timeline.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static boolean login(LoginActivity login, String password) {
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		click(login.getWindow().getDecorView(), login.getString(R.string.ok));
		// The login screen finishes only when the password is accepted.
		return login.isFinishing();
	}

	private static String hint(LoginActivity login, int question, String answer) {
		// The hint button opens a dialog with a question spinner and an answer field.
		assertTrue(login.findViewById(R.id.btn_password_hint).performClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.secretQuestion)).setSelection(question);
		((EditText) dialog.findViewById(R.id.secretAnswer)).setText(answer);
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		// The password field stays empty unless the hint revealed the password.
		return ((EditText) login.findViewById(R.id.txt_password)).getText().toString();
	}

	private static void click(Preferences settings, String key) {
		ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by identity with the preference found by key, and each match is
			// clicked through the list.
			if (entries.getItem(i) == settings.findPreference(key)) {
				settings.getListView().performItemClick(null, i, 0);
			}
		}
	}

	/**
	 * Searches the view tree depth first for a Button with exactly this text. It returns the
	 * click's result, or false when no such button exists.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private void assertIntact() throws Exception {
		// Sorted by _id, so the notes come in insertion order.
		Cursor c = DataStoreManager.instance.query(ctx, Memories.Memo.CONTENT_URI, new String[] {"note"}, null, null, "_id");
		assertTrue(c.moveToFirst());
		assertEquals("A walk in the park", c.getString(0));
		assertTrue(c.moveToNext());
		assertEquals("Picnic, see the photo", c.getString(0));
		c.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		File file = photoFile();
		// The stored photo is decrypted with App's current crypto, which must give back the
		// original bytes.
		App.getCrypto().decrypt(new FileInputStream(file), out, file.length());
		assertArrayEquals(photo, out.toByteArray());
	}

	private File photoFile() {
		// The file path comes from the uri column of the memo's first image row.
		Cursor c = DataStoreManager.instance.getImages(ctx, withPhoto, new String[] {"uri"}, null, null);
		assertTrue(c.moveToFirst());
		File file = new File(Uri.parse(c.getString(0)).getPath());
		c.close();
		return file;
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	private static byte[] read(File file) throws Exception {
		// Closes the stream after reading the whole file.
		try (FileInputStream in = new FileInputStream(file)) {
			return in.readAllBytes();
		}
	}
}
