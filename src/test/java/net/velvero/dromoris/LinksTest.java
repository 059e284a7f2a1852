/*
 * Robolectric tests for the link dispatcher, the collaboration token file and the weekly backup
 * reminder. setUp starts the timeline and inserts two memos, one of which lists Anna among its
 * people. dispatch() first checks that the manifest routes an intent to the dispatcher and clears
 * activities started earlier, so each test sees only what that dispatch started. pick() answers
 * the dispatcher's chooser dialog and returns the intent it then starts.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import net.velvero.commons.contacts.Contact;
import net.velvero.dromoris.activity.DispatchActivity;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.DromorisFlowActivity;
import net.velvero.dromoris.activity.ImexActivity;
import net.velvero.dromoris.activity.MemoEditor;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.Visuals;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Links through the dispatcher, the collaboration token file and the weekly backup reminder. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 3600000L;
	/**
	 * The null is cast to Uri to choose that constructor overload.
	 */
	private final Contact anna = new Contact("Anna", "Doe", null, (Uri) null);
	private ActivityController<Dromoris> timeline;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// AsyncTask work runs inline, so the dispatcher's loads finish during idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		timeline = TestSupport.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
		ContentValues values = new ContentValues();
		values.put("note", "Picnic at the lake");
		values.put("tags", "trip");
		// Anna's JSON in people lets her contact link and the companion intent find this memo.
		values.put("people", new JSONArray().put(anna.toJSON()).toString());
		App app = (App) TestSupport.context();
		app.getDatabaseManager().insert(app, Memories.Memo.CONTENT_URI, values);
		// The same ContentValues is reused; people must be overwritten, or the second memo would
		// also list Anna.
		values.put("note", "Budget meeting");
		values.put("tags", "work");
		values.put("people", "[]");
		app.getDatabaseManager().insert(app, Memories.Memo.CONTENT_URI, values);
	}

	/** A link as the system hands it over: it must reach the dispatcher through the manifest. */
	private static DispatchActivity dispatch(Intent intent) {
		// resolveActivity checks the manifest's intent filters, as the system would.
		assertEquals(DispatchActivity.class.getName(),
				TestSupport.context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Started activities are queued on the application, so without this getNextStartedActivity
		// could return an intent from an earlier step.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return open(DispatchActivity.class, intent);
	}

	private static DispatchActivity view(String link) {
		return dispatch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		TestSupport.idle();
		return activity;
	}

	private static int rows(Activity activity) {
		return ((AdapterView<?>) activity.findViewById(android.R.id.list)).getCount();
	}

	/**
	 * Clicks an item of the latest dialog, which is the dispatcher's chooser.
	 */
	private static Intent pick(Activity dispatch, int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(dispatch).getNextStartedActivity();
	}

	private static Intent nextForResult(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void redirectLinksAndInsertsReachTheirScreens() {
		SpannableString text = new SpannableString("Met @anna");
		Visuals.linkify(text, 0);
		String people = text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
		assertEquals("https://twitter.com/search?q=anna", pick(view(people), 0).getDataString());

		// A tag chip link starts the flow screen for a result, filtered to the one memo tagged
		// trip.
		DispatchActivity chip = view("memoires://net.velvero.dromoris/redirect/filter?tags=trip");
		assertEquals(1, rows(open(DromorisFlowActivity.class, nextForResult(chip))));

		DispatchActivity contact = view(anna.toUrl().toString());
		// The contact link's Notes choice lists the one memo naming Anna.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Notes
		assertEquals(1, rows(open(DromorisFlowActivity.class, nextForResult(contact))));

		// The content URI is encoded into the url parameter, and the dispatcher opens the decoded
		// URI.
		String memos = "memoires://net.velvero.dromoris/redirect/content?mime=text/plain&url=" + Uri.encode(Memories.Memo.CONTENT_URI.toString());
		assertEquals(Memories.Memo.CONTENT_URI, shadowOf(view(memos)).getNextStartedActivity().getData());
		DispatchActivity song = view("memoires://net.velvero.dromoris/redirect/content?mime=audio/mpeg&title=Song&album=Live&artist=null");
		// artist=null leaves the artist out of the query; only album and title are quoted.
		assertEquals("http://www.last.fm/search?q=%22Live%22+%22Song%22", pick(song, 1).getDataString());
		// A music link with no parameters gives the dispatcher nothing to show, so it finishes.
		assertTrue(view("memoires://net.velvero.dromoris/redirect/music").isFinishing());

		// The contacts companion: a known person opens the timeline of their notes, a new one the editor
		Intent person = new Intent(Intent.ACTION_INSERT_OR_EDIT, Uri.parse("memoires://net.velvero.memoires/contact"))
				.putExtra("contact.firstname", "Anna").putExtra("contact.lastname", "Doe");
		Intent notes = shadowOf(dispatch(person)).getNextStartedActivity();
		assertEquals(Dromoris.class.getName(), notes.getComponent().getClassName());
		assertEquals(1, rows(open(Dromoris.class, notes)));
		// putExtra changes the same intent, so this is Bob Doe, who has no memos and gets the
		// editor in insert mode.
		Intent editor = shadowOf(dispatch(person.putExtra("contact.firstname", "Bob"))).getNextStartedActivity();
		assertEquals(MemoEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, editor.getAction());

		Intent music = new Intent(Intent.ACTION_INSERT, Uri.parse("memoires://net.velvero.memoires/music"))
				.putExtra(MediaStore.Audio.Media.TITLE, "Song").putExtra("tag", "music");
		// A music insert reaches the editor as a send, with its title and tag extras passed on.
		editor = shadowOf(dispatch(music)).getNextStartedActivity();
		assertEquals(MemoEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, editor.getAction());
		assertEquals("Song", editor.getStringExtra(MediaStore.Audio.Media.TITLE));
		assertEquals("music", editor.getStringExtra("tag"));
	}

	/** A companion may send an insert with nothing but its link */
	@Test
	public void insertsWithoutExtrasOpenTheEditor() {
		for (String kind : new String[] {"contact", "music"}) {
			// An insert with only a link, no extras, must still reach the editor for both kinds.
			Intent insert = new Intent(Intent.ACTION_INSERT, Uri.parse("memoires://net.velvero.memoires/" + kind));
			Intent editor = shadowOf(dispatch(insert)).getNextStartedActivity();
			assertEquals(MemoEditor.class.getName(), editor.getComponent().getClassName());
		}
	}

	private Intent tokens() throws Exception {
		// Three stored ids go into the token file; they are removed right after, so a later import
		// can be seen putting them back.
		prefs.edit().putString("google-table-key", "sheet1").putString("memoires.picasa-album.id", "album2")
				.putString("memoires.drive.folder.id", "folder3").commit();
		Intent share = Utility.buildGoogleCollaborationIntent(TestSupport.context());
		prefs.edit().remove("google-table-key").remove("memoires.picasa-album.id").remove("memoires.drive.folder.id").commit();
		return share;
	}

	@Test
	public void tokenFileStoresIdsAndOpensImportExport() throws Exception {
		// Dispatching the share intent opens import/export with a full sync action and restores
		// all three ids.
		Intent imex = shadowOf(dispatch(tokens())).getNextStartedActivity();
		assertEquals(ImexActivity.class.getName(), imex.getComponent().getClassName());
		assertEquals("net.velvero.memoires.sync.full", imex.getAction());
		assertEquals("sheet1", prefs.getString("google-table-key", null));
		assertEquals("album2", prefs.getString("memoires.picasa-album.id", null));
		assertEquals("folder3", prefs.getString("memoires.drive.folder.id", null));
	}

	@Test
	public void tokenFileWhoseMd5DoesNotMatchIsRefused() throws Exception {
		Uri file = tokens().getParcelableExtra(Intent.EXTRA_STREAM);
		File tokens = new File(file.getPath());
		// The file's text is changed but its checksum is not, so the file no longer matches it.
		String changed = new String(Files.readAllBytes(tokens.toPath())).replace("album2", "album9");
		try (FileWriter out = new FileWriter(tokens)) {
			out.write(changed);
		}
		// Giving the text/plain type lets the manifest route the file to the dispatcher.
		DispatchActivity dispatch = dispatch(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/plain"));
		// The refused file starts no screen, ends the dispatcher, stores no id and names the file
		// in a toast.
		assertNull(shadowOf(dispatch).getNextStartedActivity());
		assertTrue(dispatch.isFinishing());
		assertNull(prefs.getString("google-table-key", null));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(file.toString()));
	}

	/** Resumes the timeline as if the last reminder and the newest backup were that many days old. */
	private AlertDialog resume(int reminded, int backedUp) throws Exception {
		// The last reminder is set that many days back, and an empty backup file is dated that
		// many days back by its modification time.
		prefs.edit().putLong("backup_last_timestamp", System.currentTimeMillis() - reminded * DAY).commit();
		File backup = new File(DataStoreManager.getDefaultBackupFolder(TestSupport.context()), "memoires_backup.1.zip");
		new FileWriter(backup).close();
		backup.setLastModified(System.currentTimeMillis() - backedUp * DAY);
		// Pausing and resuming makes the timeline check for a reminder; the latest dialog is the
		// same object when no new one showed.
		timeline.pause().resume();
		TestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void weeklyBackupReminderLeadsToImportExportUntilTurnedOff() throws Exception {
		// before may be null when no dialog has shown yet; assertSame still compares.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A reminder needs both the last reminder and the newest backup to be old: eight days
		// passes here, while one and six days do not.
		assertSame(before, resume(8, 1)); // a backup was made yesterday
		assertSame(before, resume(6, 8)); // reminded six days ago

		AlertDialog reminder = resume(8, 8);
		assertTrue(reminder.isShowing());
		assertEquals(TestSupport.context().getString(R.string.time_to_backup),
				shadowOf(reminder).getMessage().toString());
		((CheckBox) reminder.findViewById(R.id.checkBox)).setChecked(true);
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		Intent imex = shadowOf(timeline.get()).getNextStartedActivity();
		assertEquals(ImexActivity.class.getName(),
				TestSupport.context().getPackageManager().resolveActivity(imex, 0).activityInfo.name);
		assertFalse(prefs.getBoolean("backup_check", true));
		// With the reminder turned off, even 30-day-old dates show no new dialog.
		assertSame(reminder, resume(30, 30));
	}

	@Test
	public void contentLinkOpensTheMemo() {
		App app = (App) TestSupport.context();
		ContentValues values = new ContentValues();
		values.put("note", "Harbour walk");
		// A memo inserted with only a note gets its own content URI, which the content link
		// carries.
		Uri memo = app.getDatabaseManager().insert(app, Memories.Memo.CONTENT_URI, values);
		Intent opened = shadowOf(view("memoires://net.velvero.dromoris/redirect/content?url=" + memo)).getNextStartedActivity();
		assertEquals(memo, opened.getData());
		// Android finds the screen by the type the provider gives the memo
		opened.setDataAndType(memo, opened.resolveType(app));
		// Once given the provider's type, the opened intent must resolve to the memo viewer.
		assertEquals(MemoViewer.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
	}
}
