/*
 * Robolectric tests for the memo editor and the screens around it: new, edited, deleted and reply
 * memos, places, photo and audio capture, recordings, drafts kept across a restart, links from
 * companion apps, encryption at rest and contact completion with icons. Robolectric only records
 * started activities, so the helpers build each screen from the recorded intent. reply() polls
 * until a screen finishes and delivers its result back to the timeline. save() clicks Save and
 * returns the memo URI from the result intent. attach() runs the queued attach job on
 * EncryptionService and waits for it to land. The DeviceCamera and Microphone shadows let a test
 * decide when focus settles, when a picture arrives, and whether recording starts or stops
 * cleanly.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.commons.music.Track;
import net.velvero.crypto.Crypto;
import net.velvero.dromoris.activity.CameraActivity;
import net.velvero.dromoris.activity.DispatchActivity;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.GentlePagerAdapter;
import net.velvero.dromoris.activity.MemoEditor;
import net.velvero.dromoris.activity.MemoMapActivity;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.activity.PlaybackActivity;
import net.velvero.dromoris.activity.RecorderActivity;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.Utility;
import net.velvero.ui.editor.RichEditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubs.companions.Companions;
import stubs.companions.ContactsCompanion;

@RunWith(RobolectricTestRunner.class)
public class MemoEditorTest {

	private App app;
	private DataStoreManager db;

	@Before
	public void setUp() {
		TestSupport.mount();
		app = (App) TestSupport.context();
		db = app.getDatabaseManager();
		// No place lookup unless a test asks for it
		prefs().putBoolean(app.getString(R.string.key_lookup_address), false).commit();
	}

	/**
	 * Each call returns a new editor, so changes count only once commit is called on it.
	 */
	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private MemoEditor open(Intent intent) {
		// setup runs create, start and resume, and the idle call lets work the editor posted
		// finish.
		MemoEditor editor = Robolectric.buildActivity(MemoEditor.class, intent).setup().get();
		TestSupport.idle();
		return editor;
	}

	/** As the timeline's new memo button starts it */
	private MemoEditor openNew() {
		Intent intent = new Intent(app, MemoEditor.class);
		// The type and collection URI match what the timeline's new memo button sends.
		intent.setType(Memories.Memo.CONTENT_ITEM_TYPE);
		intent.setData(Memories.Memo.CONTENT_URI);
		return open(intent);
	}

	/** The editor as the timeline starts it */
	private MemoEditor started(Activity timeline) {
		// This takes the recorded intent off the queue, so the next call sees the next one.
		return open(shadowOf(timeline).getNextStartedActivityForResult().intent);
	}

	/** The screen the timeline starts for a result */
	private <T extends Activity> T screen(Activity timeline, Class<T> type) {
		// peek leaves the intent queued so reply() can take it later. The class check fails early
		// if the timeline started another screen.
		Intent intent = shadowOf(timeline).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** The result the timeline gets from a screen it started, once the screen has finished */
	private void reply(Activity timeline, Activity screen) throws Exception {
		// The loop polls up to 100 times at 50 ms, about five seconds, idling the main looper,
		// because some screens finish only after background work.
		for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
			Thread.sleep(50);
			TestSupport.idle();
		}
		assertTrue(screen.isFinishing());
		shadowOf(timeline).receiveResult(shadowOf(timeline).getNextStartedActivityForResult().intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private EditText text(Activity a) {
		return (EditText) a.findViewById(R.id.memo_editor);
	}

	private Uri save(MemoEditor editor, String text) {
		// A null text keeps whatever the editor already holds.
		if (text != null) {
			text(editor).setText(text);
		}
		editor.findViewById(R.id.btn_save).performClick();
		TestSupport.idle();
		// A successful save ends with RESULT_OK and an ACTION_EDIT result whose data is the memo
		// URI.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Intent.ACTION_EDIT, result.getAction());
		return result.getData();
	}

	private int count() {
		return db.count(app, Memories.Memo.CONTENT_URI, null, null);
	}

	private Memories.Memo memo(Uri uri) {
		// Returns null once the memo is deleted, which the delete test relies on.
		return db.getMemoryExt(app, ContentUris.parseId(uri), true);
	}

	@Test
	public void newMemoWithStyleTagsAndEmotionIsListed() {
		Dromoris timeline = TestSupport.start().get();
		timeline.onCreateNewMemo(null);
		MemoEditor editor = started(timeline);
		RichEditText text = (RichEditText) text(editor);
		text.setText("Hello world");
		// Selecting "Hello" before Bold makes the note wrap just that word in b tags.
		text.setSelection(0, 5);
		editor.findViewById(R.id.btn_bold).performClick();
		((EditText) editor.findViewById(R.id.tags)).setText("work, home, ");
		editor.findViewById(R.id.btn_emotion).performClick();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gallery);
		// The grid lists the emotion resources in the same order, so the index of emo_happy is
		// also its grid position.
		int happy = Arrays.asList(Utility.getEmotionResources(app)).indexOf(R.drawable.emo_happy);
		grid.performItemClick(null, happy, happy);
		Uri uri = save(editor, null);

		Memories.Memo m = memo(uri);
		assertTrue(m.note, m.note.contains("<b>Hello</b> world"));
		// The trailing comma and space typed into the tags are dropped on save.
		assertEquals("work, home", m.tags);
		assertEquals("happy", Utility.getEmotionName(app, m.emotionId));
		// A fresh timeline must list exactly this one memo.
		ListView list = (ListView) Robolectric.buildActivity(Dromoris.class).setup().get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(m.id, list.getAdapter().getItemId(0));
	}

	@Test
	public void emptyMemoIsNotSaved() {
		int listed = count();
		MemoEditor editor = openNew();
		editor.findViewById(R.id.btn_save).performClick();
		// The editor stays open, shows the suggestion toast and adds no row.
		assertFalse(editor.isFinishing());
		assertEquals(app.getString(R.string.txt_create_memo_suggestion), ShadowToast.getTextOfLatestToast());
		assertEquals(listed, count());
	}

	@Test
	public void editChangesTheMemoAndDeleteRemovesIt() {
		// A memo of the quick entry pane, in plain text
		ContentValues values = new ContentValues();
		values.put("note", "Subject\nfirst");
		Uri uri = db.insert(app, Memories.Memo.CONTENT_URI, values);
		Dromoris timeline = Robolectric.buildActivity(Dromoris.class).setup().get();
		ListView list = (ListView) timeline.findViewById(android.R.id.list);
		// A long click on the first row opens that memo in the editor.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		MemoEditor editor = started(timeline);
		assertEquals("Subject\nfirst", text(editor).getText().toString());
		// Saving an existing memo keeps its URI, so the edit updates the row in place.
		assertEquals(uri, save(editor, "second"));
		// The stored note may carry HTML markup, so tags are stripped before comparing.
		assertEquals("second", memo(uri).note.replaceAll("<[^>]+>", "").trim());

		editor = open(new Intent(Intent.ACTION_EDIT, uri, app, MemoEditor.class));
		editor.findViewById(R.id.btn_delete).performClick();
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		// filterEquals compares action and data, so the result must be ACTION_DELETE on this
		// memo's URI.
		assertTrue(new Intent(Intent.ACTION_DELETE, uri).filterEquals(shadowOf(editor).getResultIntent()));
		assertNull(memo(uri));
	}

	@Test
	public void replyJoinsTheThread() {
		Memories.Memo first = memo(save(openNew(), "question"));
		// As the timeline's "comment in thread" command starts it
		Intent intent = new Intent("net.velvero.dromoris.action.ACTION_REPLY", Memories.Memo.getUri(first.uuid), app,
				MemoEditor.class);
		// The reply intent addresses the first memo by uuid and passes its creation time as an
		// extra.
		intent.putExtra("memory.created", first.created);
		Memories.Memo reply = memo(save(open(intent), "answer"));
		// Both memos get the first memo's creation time as their flow, and the reply keeps the
		// first memo's uuid as ref2commented.
		assertEquals(first.created, reply.flow);
		assertEquals(first.uuid, reply.ref2commented);
		assertEquals(first.created, memo(first.getUri()).flow);
	}

	@Test
	public void newMemoAtAPlaceAndPlacePickedOnTheMap() {
		Location here = new Location("gps");
		here.setLatitude(48.8584);
		here.setLongitude(2.2945);
		Intent intent = new Intent(app, MemoEditor.class);
		intent.setData(Memories.Memo.CONTENT_URI);
		intent.putExtra("net.velvero.dromoris.LOCATION", here);
		MemoEditor editor = open(intent);
		// Comparing in millionths avoids float error, since 48.8584 times 1E6 rounds to 48858400.
		assertEquals(48858400, (int) Math.round(memo(save(editor, "at the tower")).location.getLatitude() * 1E6));

		editor = openNew();
		// onPlace starts the map screen for a result with ACTION_EDIT. The location it returns in
		// the "location" extra is saved with the memo.
		editor.onPlace(null);
		Intent map = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MemoMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, map.getAction());
		// Reusing the Location is harmless because the first memo has already been saved.
		here.setLatitude(51.5);
		shadowOf(editor).receiveResult(map, Activity.RESULT_OK, new Intent(Intent.ACTION_EDIT).putExtra("location", here));
		assertEquals(51.5, memo(save(editor, "picked")).location.getLatitude(), 1E-6);
	}

	@Test
	public void currentPlaceWhenTheSettingsAskForIt() throws Exception {
		prefs().putBoolean(app.getString(R.string.key_lookup_address), true).commit();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.6892);
		fix.setLongitude(-74.0445);
		fix.setTime(System.currentTimeMillis());
		// The network fix is simulated only after address lookup is switched back on.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		MemoEditor editor = openNew();
		TextView place = (TextView) editor.findViewById(R.id.place);
		// The loop waits up to 50 times 100 ms for the place label to leave txt_no_address. If it
		// times out, the latitude assert below still catches it.
		for (int i = 0; i < 50 && place.getText().equals(app.getString(R.string.txt_no_address)); i++) {
			Thread.sleep(100);
			TestSupport.idle();
		}
		assertEquals(40.6892, memo(save(editor, "here")).location.getLatitude(), 1E-6);
	}

	/** Runs the attach job the editor sends, as the service does */
	private void attach(MemoEditor editor) throws Exception {
		Intent job = shadowOf(app).getNextStartedService();
		// Service intents other than ACTION_ATTACH_DATA are skipped.
		while (job != null && !Intent.ACTION_ATTACH_DATA.equals(job.getAction())) {
			job = shadowOf(app).getNextStartedService();
		}
		assertNotNull(job);
		// The job must target the memo the editor just saved.
		assertEquals(shadowOf(editor).getResultIntent().getData(), job.getParcelableExtra("memo-uri"));
		Robolectric.buildService(EncryptionService.class, job).create().startCommand(0, 1);
		Uri memo = job.getParcelableExtra("memo-uri");
		// The job completes on another thread, so this polls up to ten seconds until an image or
		// recording is counted.
		for (int i = 0; i < 100 && memo(memo).amountOfImages + memo(memo).amountOfRecordings == 0; i++) {
			Thread.sleep(100);
		}
	}

	/** The device's camera: its focus settles and its picture arrives when the test says */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Set on each autoFocus so the test can reach the shadow of the camera in use. Being
		 * static, it keeps its value across tests.
		 */
		static DeviceCamera last;
		@RealObject
		Camera camera;
		/**
		 * Kept, not called, so the test delivers the picture with onPictureTaken when it chooses.
		 */
		Camera.PictureCallback jpeg;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// The parent stores the callback, which invokeAutoFocusCallback fires later.
			super.autoFocus(callback);
			last = this;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			this.jpeg = jpeg;
		}
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void photoMemoAttachesTheImage() throws Exception {
		// With the system camera off, the timeline opens the app's own CameraActivity.
		prefs().putString(app.getString(R.string.key_use_system_camera), "false").commit();
		Dromoris timeline = TestSupport.start().get();
		timeline.onCaptureImage(null);
		CameraActivity camera = screen(timeline, CameraActivity.class);
		// The display's surface for the preview, then the device's focus and picture
		shadowOf((SurfaceView) camera.findViewById(R.id.camera_surface)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 320);
		camera.findViewById(R.id.btn_capture).performClick();
		DeviceCamera.last.invokeAutoFocusCallback(true, DeviceCamera.last.camera);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// A 640 by 480 JPEG is delivered as the captured picture.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
		DeviceCamera.last.jpeg.onPictureTaken(picture.toByteArray(), DeviceCamera.last.camera);
		reply(timeline, camera);
		MemoEditor editor = started(timeline);
		// The save succeeds with empty text, as save() asserts RESULT_OK.
		Uri uri = save(editor, "");
		attach(editor);

		assertEquals(1, memo(uri).amountOfImages);
		Cursor c = db.getImages(app, ContentUris.parseId(uri), new String[] { "uri", "data1" }, null, null);
		assertTrue(c.moveToFirst());
		// data1 must be positive, and both the stored file and its thumbnail must exist under the
		// image/jpeg folder.
		assertTrue(c.getInt(1) > 0);
		File stored = new File(Uri.parse(c.getString(0)).getPath());
		c.close();
		assertTrue(stored.getPath().startsWith(App.getMimeFolder("image/jpeg")));
		assertTrue(new File(Utility.getThumbinalUri(Uri.fromFile(stored), "image/jpeg").getPath()).exists());
	}

	@Test
	public void audioMemoAttachesTheRecording() throws Exception {
		Dromoris timeline = TestSupport.start().get();
		timeline.onCaptureAudio(null);
		RecorderActivity recorder = screen(timeline, RecorderActivity.class);
		// The recorder starts a second after it shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Stop is pressed after two seconds, once recording is under way.
		recorder.findViewById(R.id.btnStop).performClick();
		reply(timeline, recorder);
		MemoEditor editor = started(timeline);
		Uri uri = save(editor, null);
		attach(editor);

		assertEquals(1, memo(uri).amountOfRecordings);
		Cursor c = db.getAudioRecordings(app, ContentUris.parseId(uri), new String[] { "data4" }, null, null);
		assertTrue(c.moveToFirst());
		// The recording's data4 label begins with "Recording ".
		assertTrue(c.getString(0), c.getString(0).startsWith("Recording "));
		c.close();
	}

	/** The device's microphone: it may be busy, and a recording stopped at once holds no audio, so stop throws */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * When set, start throws before anything records. It is static, so tests reset it
		 * themselves.
		 */
		static boolean busy;
		/** When the running recording started, or -1 */
		static long startedAt = -1;

		@Implementation
		protected void start() {
			if (busy) {
				throw new RuntimeException("start failed.");
			}
			super.start();
			startedAt = SystemClock.uptimeMillis();
		}

		@Implementation
		protected void stop() {
			// startedAt is reset before super.stop, so the state is cleared even when this throws.
			// For example, a start at uptime 1000 and a stop at 1050 gives 50 ms, under 100, so it
			// throws.
			long captured = SystemClock.uptimeMillis() - startedAt;
			startedAt = -1;
			super.stop();
			if (captured < 100) {
				throw new RuntimeException("stop failed.");
			}
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recorderThatRecordsNothingReturnsNoRecording() throws Exception {
		Dromoris timeline = TestSupport.start().get();
		// Both statics are reset because an earlier test may have left them set.
		Microphone.startedAt = -1;
		Microphone.busy = true;
		timeline.onCaptureAudio(null);
		RecorderActivity recorder = screen(timeline, RecorderActivity.class);
		// After two seconds the start has been tried and has thrown, so the screen finishes
		// cancelled with the error_audio_capture toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		reply(timeline, recorder);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_audio_capture)));

		// stop is pressed as the recording starts
		Microphone.busy = false;
		timeline.onCaptureAudio(null);
		recorder = screen(timeline, RecorderActivity.class);
		// One second covers the start delay, so the stop right after gives a recording too short
		// to keep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		recorder.findViewById(R.id.btnStop).performClick();
		reply(timeline, recorder);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());

		// cancel is pressed before the recording starts
		timeline.onCaptureAudio(null);
		recorder = screen(timeline, RecorderActivity.class);
		recorder.findViewById(R.id.btn_cancel).performClick();
		reply(timeline, recorder);
		// Even two seconds after cancel nothing has started, which startedAt still at -1 shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(-1, Microphone.startedAt);
		// no recording reaches an editor
		assertNull(shadowOf(timeline).getNextStartedActivityForResult());
	}

	@Test
	public void recordingDeletedFromTheEditorIsGone() throws Exception {
		ContentValues values = new ContentValues();
		values.put("note", "two recordings");
		Uri uri = db.insert(app, Memories.Memo.CONTENT_URI, values);
		// the system runs the app's service; its jobs come one after another
		EncryptionService service = Robolectric.buildService(EncryptionService.class).create().get();
		for (String name : new String[] { "one.amr", "two.amr" }) {
			File amr = new File(App.getTempFolder("records"), name);
			try (FileOutputStream os = new FileOutputStream(amr)) {
				// Each file holds just the AMR header line.
				os.write("#!AMR\n".getBytes());
			}
			Intent job = new Intent(Intent.ACTION_ATTACH_DATA, null, app, EncryptionService.class);
			job.putExtra("memo-uri", uri).putExtra("attachement-uri", Uri.fromFile(amr)).putExtra("mime-type", "audio/amr");
			int before = memo(uri).amountOfRecordings;
			service.onStartCommand(job, 0, 1);
			for (int i = 0; i < 100 && memo(uri).amountOfRecordings == before; i++) {
				Thread.sleep(100);
			}
		}
		Cursor c = db.getAudioRecordings(app, ContentUris.parseId(uri), new String[] { "uri" }, null, null);
		assertTrue(c.moveToFirst());
		File first = new File(Uri.parse(c.getString(0)).getPath());
		c.close();
		// The first recording's file must exist before it is deleted.
		assertTrue(first.exists());

		MemoEditor editor = open(new Intent(Intent.ACTION_EDIT, uri, app, MemoEditor.class));
		editor.findViewById(R.id.btn_recordings).performClick();
		PlaybackActivity list = Robolectric.buildActivity(PlaybackActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup().visible().get();
		TestSupport.idle();
		((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.delete).performClick();
		TestSupport.idle();
		assertEquals(1, memo(uri).amountOfRecordings);
		assertFalse(first.exists());
	}

	@Test
	public void unsavedMemoSurvivesARestart() {
		Intent intent = new Intent(app, MemoEditor.class).setData(Memories.Memo.CONTENT_URI);
		ActivityController<MemoEditor> controller = Robolectric.buildActivity(MemoEditor.class, intent).setup();
		text(controller.get()).setText("not yet saved");
		((EditText) controller.get().findViewById(R.id.tags)).setText("draft");
		// Pausing writes the draft to data.temp in the app's files folder.
		controller.pause();
		assertTrue(app.getFileStreamPath("data.temp").exists());

		// The next start reads the file, and the timeline reopens the editor with it
		app.onCreate();
		MemoEditor editor = started(TestSupport.start().get());
		assertEquals("not yet saved", text(editor).getText().toString().trim());
		Memories.Memo m = memo(save(editor, null));
		assertEquals("draft", m.tags);
		// Once saved, the draft file is gone.
		assertFalse(app.getFileStreamPath("data.temp").exists());
	}

	/** The editor as the companion apps reach it through the link dispatcher */
	private MemoEditor dispatched(String what, Intent intent) {
		// DispatchActivity gets ACTION_INSERT with the memoires URI whose path is what, and the
		// editor is built from the activity it starts.
		intent.setAction(Intent.ACTION_INSERT).setData(Uri.parse("memoires://net.velvero.memoires/" + what));
		return open(shadowOf(Robolectric.buildActivity(DispatchActivity.class, intent).setup().get()).getNextStartedActivity());
	}

	@Test
	public void contactAndMusicTrackAreKept() {
		MemoEditor editor = dispatched("contact", new Intent().putExtra("contact.firstname", "Ann")
				.putExtra("contact.lastname", "Lee").putExtra("contact.id", 7L).putExtra(Intent.EXTRA_TEXT, "Lunch"));
		// The contact extras show the contacts view, and the saved memo's first contact is Ann.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.contacts).getVisibility());
		assertEquals("Ann", memo(save(editor, null)).getContacts().get(0).getFirstName());

		Intent intent = new Intent();
		// toExtra writes the track into the intent the music link sends.
		new Track("Song", "Album", "Artist").toExtra(intent);
		Memories.Memo m = memo(save(dispatched("music", intent), "listening"));
		assertEquals("Song", m.track.title);
		assertEquals("Artist", m.track.artist);
	}

	@Test
	public void withAPasswordTheNoteIsStoredEncrypted() throws Exception {
		// The hash of "secret" becomes the signature so that login succeeds.
		prefs().putString(app.getString(R.string.key_signature), Crypto.makeHash("secret")).commit();
		assertTrue(app.login("secret"));
		Uri uri = save(openNew(), "my secret");

		assertEquals("my secret", memo(uri).note.replaceAll("<[^>]+>", "").trim());
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(Utility.getApplicationFolder(false) + "memories.db3", null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = raw.rawQuery("select note from memo where _id=?", new String[] { uri.getLastPathSegment() });
		assertTrue(c.moveToFirst());
		// The raw column is read straight from memories.db3, bypassing the app. It must not
		// contain "secret", although the note read through the app does.
		assertFalse(c.getString(0).contains("secret"));
		c.close();
		raw.close();
	}

	/** The completion list, once shown and laid out */
	private static ListView completions() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Null unless the latest popup is showing and its list already has laid-out rows.
		return popup == null || !popup.isShowing() || ((ListView) popup.getContentView()).getChildCount() == 0 ? null
				: (ListView) popup.getContentView();
	}

	/** Types text at the cursor, as the keyboard does, and gives the completion list time to show */
	private static void type(RichEditText text, String typed) throws InterruptedException {
		// The loop waits up to 50 times 20 ms for a list and returns without one too, which the
		// "+Zz" case expects.
		text.getText().insert(text.getSelectionEnd(), typed);
		for (int i = 0; i < 50 && completions() == null; i++) {
			Thread.sleep(20);
			TestSupport.idle();
		}
	}

	/** Types "+name" in the editor and taps the one contact the list offers */
	private static void pick(RichEditText text, String typed, String name) throws InterruptedException {
		type(text, typed);
		ListView list = completions();
		// Exactly one match must be offered, and clicking it replaces the typed "+name" with the
		// full name.
		assertEquals(1, list.getCount());
		assertEquals(name, ((Contact) list.getItemAtPosition(0)).getDisplayName());
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	/** The picture a contact chip shows */
	private static Bitmap icon(ViewGroup chips, int i) {
		// Reads the bitmap behind the icon ImageView of the chip at index i.
		return ((BitmapDrawable) ((ImageView) chips.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getBitmap();
	}

	@Test
	@Config(shadows = Companions.HostContext.class)
	public void contactTypedWithPlusIsPickedSavedAndShownWithItsIcon() throws Exception {
		// Unbinding and clearing the cache keep contacts from earlier tests out of this one.
		Contacts.unbind(app);
		Contacts.clearCache();
		Bitmap annPhoto = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Bitmap bobPhoto = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Each contact gets its own bitmap, so each chip's icon can be matched to the right
		// person.
		ContactsCompanion.install(new Contact("Ann", "Lee", "com.google", annPhoto), new Contact("Bob", "Marsh", "com.google", bobPhoto));
		Dromoris timeline = TestSupport.start().get();
		timeline.onCreateNewMemo(null);
		// Android shows the editor's window and gives it the focus; Robolectric does only when asked
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		MemoEditor editor = Robolectric.buildActivity(MemoEditor.class,
				shadowOf(timeline).getNextStartedActivityForResult().intent).setup().windowFocusChanged(true).get();
		// Cleared so later tests get the default window handling again.
		System.clearProperty("robolectric.areWindowsMarkedVisible");
		RichEditText text = (RichEditText) text(editor);
		text.requestFocus(); // the user taps the text
		type(text, "Dim sum with ");
		pick(text, "+An", "Ann Lee");
		assertEquals("Dim sum with Ann Lee", text.getText().toString());
		type(text, " and ");
		pick(text, "+Bo", "Bob Marsh");
		// "+Zz" matches no contact, so no list shows and the text stays as typed.
		type(text, " +Zz");
		assertNull(completions());
		assertEquals("Dim sum with Ann Lee and Bob Marsh +Zz", text.getText().toString());

		Memories.Memo m = memo(save(editor, null));
		assertEquals(Arrays.asList("Ann Lee", "Bob Marsh"), Arrays.asList(m.getContacts().get(0).getDisplayName(),
				m.getContacts().get(1).getDisplayName()));
		// The system binds the viewer to the app's service; the timeline's tap on the memo opens the viewer
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EncryptionService.class),
				Robolectric.buildService(EncryptionService.class).create().get().onBind(null));
		Dromoris reopened = Robolectric.buildActivity(Dromoris.class).setup().visible().get();
		ListView rows = (ListView) reopened.findViewById(android.R.id.list);
		// The item click passes the memo id as the row id.
		rows.performItemClick(rows.getChildAt(0), 0, m.id);
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class, shadowOf(reopened).getNextStartedActivity()).setup().visible().get();
		// The viewer's container holds a ViewPager, and the contact chips sit in the adapter's
		// primary page.
		ViewGroup chips = (ViewGroup) ((GentlePagerAdapter) ((ViewPager) ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0))
				.getAdapter()).getPrimaryView().findViewById(R.id.layout_contacts);
		// Icons arrive later, so this polls until Bob's chip shows his bitmap, comparing by
		// identity.
		for (int i = 0; i < 30 && icon(chips, 1) != bobPhoto; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("Ann Lee", ((TextView) chips.getChildAt(0).findViewById(R.id.label_text)).getText().toString());
		assertEquals("Bob Marsh", ((TextView) chips.getChildAt(1).findViewById(R.id.label_text)).getText().toString());
		assertEquals(annPhoto, icon(chips, 0));
		assertEquals(bobPhoto, icon(chips, 1));
	}

	@Test
	@Config(shadows = Companions.HostContext.class)
	public void contactIconsAfterAShownOneAreFetched() throws Exception {
		Contacts.unbind(app);
		Contacts.clearCache();
		Contact ann = new Contact("Ann", "Lee", "com.google", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		ContactsCompanion.install(ann);
		ContentValues v = new ContentValues();
		v.put("note", "Dim sum");
		// Both stored contacts have no account and no photo, so every icon must come from the
		// contacts companion.
		v.put("people", new JSONArray().put(new Contact("Ann", "Lee", null, (Uri) null).toJSON())
				.put(new Contact("Bob", "Marsh", null, (Uri) null).toJSON()).toString());
		ActivityController<MemoEditor> editor = Robolectric.buildActivity(MemoEditor.class,
				new Intent(Intent.ACTION_EDIT, db.insert(app, Memories.Memo.CONTENT_URI, v), app, MemoEditor.class)).setup();
		// At this point only Ann is installed, so only her icon can load.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The contacts app, updated, now knows Bob; the editor is turned and keeps Ann's icon
		Bitmap bobPhoto = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ContactsCompanion.install(ann, new Contact("Bob", "Marsh", "com.google", bobPhoto));
		// Recreating the editor after Bob is installed must fetch his icon and keep the same
		// bitmap object for Ann.
		editor.recreate();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ViewGroup chips = (ViewGroup) editor.get().findViewById(R.id.contacts);
		assertEquals(ann.getIcon(), icon(chips, 0));
		assertEquals(bobPhoto, icon(chips, 1));
	}
}
