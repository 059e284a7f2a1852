/*
 * Robolectric tests of reading memos: paging in the viewer, the gallery with its rotation, caption
 * and thumbnail, the album across memos, playing recordings in order, deleting from the viewer and
 * from the timeline menu, the stream server that serves encrypted files, and the moon phase name.
 * start() mounts storage and binds a real EncryptionService, so activities that bind reach it,
 * while attach() calls that service directly. Memos go in through the content resolver, and
 * helpers open the activities with the intents the app's own screens send. frames() and await()
 * advance the main looper and real time so that loaders and background work can finish before the
 * assertions.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.GalleryActivity;
import net.velvero.dromoris.activity.GentlePagerAdapter;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.activity.PlaybackActivity;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.Utility;
import net.velvero.stream.StreamServer;
import net.velvero.ui.DragableSpace;
import net.velvero.util.IO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs on Robolectric; every test starts from start() and most of them from memos().
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Context ctx;
	/**
	 * The service instance whose binder is registered, also used directly by attach().
	 */
	private EncryptionService service;
	/**
	 * Ids of the memo with photos and the memo with recordings, set by memos().
	 */
	private long photos, records;

	@Before
	public void start() throws Exception {
		TestSupport.mount();
		ctx = TestSupport.context();
		// the system binds and starts the app's service
		service = Robolectric.buildService(EncryptionService.class).create().get();
		// Any bindService to EncryptionService gets this service's binder.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, EncryptionService.class), service.onBind(null));
	}

	/** Three memos, newest first: recordings, photos, and one written last but dated earliest. */
	private void memos() throws Exception {
		// Creation times of 2000000, 3000000 and 1000000 ms. Newest first, the photo memo sits at
		// position 1 and the note inserted last at position 2.
		photos = memo("second note with photos", 2000000L);
		records = memo("third note with recordings", 3000000L);
		memo("first note", 1000000L);
		// A 40 by 30 landscape photo and a 30 by 40 portrait one, so the width and height show
		// which photo is on screen.
		attach(photos, jpeg("p1", 40, 30), "image/jpeg");
		attach(photos, jpeg("p2", 30, 40), "image/jpeg");
		// Small text files with an audio type; only their order and paths matter here.
		attach(records, file("r1.amr", "one"), "audio/amr");
		attach(records, file("r2.amr", "two"), "audio/amr");
	}

	@Test
	public void viewerOpensOnTappedMemoAndSwipes() throws Exception {
		memos();
		// Opened on position 1 with the photo memo's timestamp, as the timeline does.
		MemoViewer viewer = viewer(photos, 1, 2000000L);
		assertEquals("second note with photos", note(viewer));
		// A swipe left at a tenth of the height moves to the next, older memo, at position 2.
		swipeLeft(pager(viewer), 0.1f);
		frames(viewer);
		assertEquals("first note", note(viewer));
	}

	@Test
	public void galleryShowsPhotosAndKeepsRotationAndCaption() throws Exception {
		memos();
		ActivityController<GalleryActivity> opened = gallery(0);
		GalleryActivity gallery = opened.get();
		// The gallery holds the memo's two photos and opens on the landscape one.
		assertEquals(2, ((AdapterView<?>) gallery.findViewById(R.id.imgMemoGallery)).getCount());
		assertTrue(shown(gallery).getWidth() > shown(gallery).getHeight());
		// After a swipe the portrait photo must show; its decode is awaited.
		swipeLeft(gallery.findViewById(R.id.space), 0.5f);
		frames(gallery);
		await(() -> shown(gallery) != null && shown(gallery).getWidth() < shown(gallery).getHeight());

		((TextView) gallery.findViewById(R.id.txtDescription)).setText("Tower");
		// Rotating writes 90 into the rotation column of the second attachment row, and the shown
		// portrait photo becomes wider than tall.
		shadowOf(gallery).clickMenuItem(R.id.rotate_clockwise);
		await(() -> "90".equals(attachments(photos).get(1)[2]));
		await(() -> shown(gallery) != null && shown(gallery).getWidth() > shown(gallery).getHeight());
		// Closing the gallery must keep the caption typed before the rotation.
		opened.pause().stop().destroy();

		// Opened again on the second photo, the caption and the rotation are still there.
		GalleryActivity again = gallery(1).get();
		assertEquals("Tower", ((TextView) again.findViewById(R.id.txtDescription)).getText().toString());
		assertTrue(shown(again).getWidth() > shown(again).getHeight());
		// The thumbnail is decoded for its size only until it too is landscape.
		Uri thumb = Utility.getThumbinalUri(Uri.parse(attachments(photos).get(1)[0]), "image/jpeg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		await(() -> {
			BitmapFactory.decodeFile(thumb.getPath(), size);
			return size.outWidth > size.outHeight;
		});
	}

	@Test
	public void albumShowsPhotosOfAllMemosAndOpensTheirMemo() throws Exception {
		memos();
		// A square 20 by 20 photo on the newest memo, which the album should show first.
		attach(records, jpeg("p3", 20, 20), "image/jpeg");
		// as the timeline's album view starts it: no memo
		GalleryActivity album = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(ctx, GalleryActivity.class)).setup().visible().get();
		await(() -> shown(album) != null);
		assertEquals(3, ((AdapterView<?>) album.findViewById(R.id.imgMemoGallery)).getCount());
		// Equal sides show that the square photo of the newest memo comes first.
		assertEquals(shown(album).getWidth(), shown(album).getHeight()); // the newest memo's photo
		// The show-memo button opens the viewer on the shown photo's memo.
		album.findViewById(R.id.btnShowMemo).performClick();
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class,
				shadowOf(album).getNextStartedActivity()).setup().visible().get();
		assertEquals("third note with recordings", ((TextView) viewer.findViewById(R.id.txtMemoNote)).getText().toString());
	}

	@Test
	public void recordingsPlayOneAfterAnother() throws Exception {
		memos();
		// Installed before playback, so every source the player gets is recorded.
		List<DataSource> played = played();
		MemoViewer viewer = viewer(records, 0, 3000000L);
		// The audio command opens the playback list, which is built from the recorded intent.
		page(viewer).findViewById(R.id.audio_command).performClick();
		ActivityController<PlaybackActivity> list = Robolectric.buildActivity(PlaybackActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().visible();
		// Three seconds of looper time leave room for both recordings of 500 ms each.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		list.pause();
		// The player must get the recordings in the same order as the attachment rows.
		assertEquals(recordings(), played);
	}

	@Test
	@Config(qualifiers = "land")
	public void playAllOfAScrolledListStartsFromTheFirst() throws Exception {
		memos();
		for (int i = 3; i <= 5; i++) {
			// Three more recordings, five in all, so the landscape list can be scrolled.
			attach(records, file("r" + i + ".amr", "recording " + i), "audio/amr");
		}
		List<DataSource> played = played();
		MemoViewer viewer = viewer(records, 0, 3000000L);
		page(viewer).findViewById(R.id.audio_open_list).performClick();
		ActivityController<PlaybackActivity> list = Robolectric.buildActivity(PlaybackActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().visible();
		ListView rows = list.get().findViewById(R.id.list);
		// The user scrolls down to the last recordings
		rows.setSelection(4);
		frames(list.get());
		// The assertion makes sure the list really is scrolled before play-all is pressed.
		assertTrue(rows.getFirstVisiblePosition() > 0);
		list.get().findViewById(R.id.play_all).performClick();
		// Five seconds of looper time cover five recordings of 500 ms each.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		list.pause();
		assertEquals(5, recordings().size());
		// Play-all must start from the first row and not from the first row on screen.
		assertEquals(recordings(), played);
	}

	@Test
	public void deletingMemoRemovesRowAndFiles() throws Exception {
		memos();
		// Taken before the delete, so their files can be checked afterwards.
		List<String[]> files = attachments(photos);
		MemoViewer viewer = viewer(photos, 1, 2000000L);
		shadowOf(viewer).clickMenuItem(R.id.delete_memo);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Uri memo = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, photos);
		// The memo's row disappears only after the delete work has run.
		await(() -> count(memo) == 0);
		gone(files);
		// Two memos remain after one of three is deleted.
		assertEquals(2, count(Memories.Memo.CONTENT_URI));
	}

	@Test
	public void timelineCommandsOpenAndDeleteTheMemo() throws Exception {
		// The timeline is started before the inserts, so its list must update to show them.
		Dromoris timeline = TestSupport.start().get();
		memos();
		ListView list = timeline.findViewById(android.R.id.list);
		await(() -> list.getCount() == 3);
		// Row 1 is the photo memo, since rows go newest first.
		command(timeline, 1, R.string.lbl_view_memo);
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class,
				shadowOf(timeline).getNextStartedActivity()).setup().visible().get();
		// The viewer has one page per memo.
		await(() -> pager(viewer).getAdapter().getCount() == 3);
		frames(viewer);
		assertEquals("second note with photos", note(viewer));

		List<String[]> files = attachments(photos);
		// Deleting through the row menu must remove the memo and its photo files.
		command(timeline, 1, R.string.lbl_delete_memo);
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		await(() -> list.getCount() == 2);
		gone(files);
	}

	private void gone(List<String[]> files) {
		// No attachment row of the photo memo may remain.
		assertEquals(0, attachments(photos).size());
		for (String[] f : files) {
			// Each file named by a previous uri must be gone from the disk.
			assertFalse(new File(Uri.parse(f[0]).getPath()).exists());
		}
	}

	/** picks a command from the menu of a timeline row */
	private static void command(Dromoris timeline, int row, int label) {
		ListView list = timeline.findViewById(android.R.id.list);
		// Measured and laid out at 480 by 2000 pixels so that the rows exist as child views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// Child indexes start at the first visible row, so that position is subtracted.
		list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.btnItemCommandSelector).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Each menu item is a map whose "id" value is the label's resource id; the item with
			// the wanted label is clicked.
			if (Integer.valueOf(label).equals(((Map<?, ?>) menu.getListView().getItemAtPosition(i)).get("id"))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		// Lets the chosen command run.
		TestSupport.idle();
	}

	@Test
	public void streamServerDecryptsForTheRightToken() throws Exception {
		Crypto crypto = new Crypto("secret");
		File plainFile = file("r3.amr", "some sound"), stored = new File(ctx.getCacheDir(), "r3.enc");
		// The stored file is the encrypted form of the plain file.
		try (InputStream in = new FileInputStream(plainFile); OutputStream out = new FileOutputStream(stored)) {
			crypto.encrypt(in, out);
		}
		StreamServer server = StreamServer.instance(crypto);
		int port = server.start();
		try {
			// The token is a hash of the encrypted path, and the request must carry it.
			String token = Crypto.makeHash(crypto.encrypt(stored.getPath()));
			// length=10 matches the 10 bytes of the plain text.
			URL url = new URL("http://127.0.0.1:" + port + stored.getPath() + "?length=10&token=" + token);
			try (InputStream in = url.openStream()) {
				assertEquals("some sound", new String(IO.toByteArray(in)));
			}
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop();
		}
	}

	/** the viewer as a timeline row opens it */
	private MemoViewer viewer(long id, int position, long created) throws Exception {
		Intent intent = new Intent(Intent.ACTION_PICK, ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, id),
				ctx, MemoViewer.class);
		// The same extras a timeline row gives the viewer: extended view, position and timestamp.
		intent.putExtra(MemoViewer.KEY_EXTRA_EXTENDED_VIEW, true);
		intent.putExtra(MemoViewer.KEY_EXTRA_POSITION, position);
		intent.putExtra(MemoViewer.KEY_EXTRA_TIMESTAMP, created);
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class, intent).setup().visible().get();
		// Waits for all three memos to be paged, then draws so the pages settle.
		await(() -> pager(viewer).getAdapter().getCount() == 3);
		frames(viewer);
		return viewer;
	}

	/** the gallery as a tap on a photo of the viewer's strip opens it */
	private ActivityController<GalleryActivity> gallery(int photo) throws Exception {
		MemoViewer viewer = viewer(photos, 1, 2000000L);
		AdapterView<?> strip = page(viewer).findViewById(R.id.imgMemoGallery);
		// The strip loads its photos in the background, so its two items are awaited.
		await(() -> strip.getCount() == 2);
		// The strip is clicked with the photo's item id, as a tap on it would.
		strip.performItemClick(null, photo, strip.getItemIdAtPosition(photo));
		ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().visible();
		// Returns once the first photo is decoded and shown.
		await(() -> shown(gallery.get()) != null);
		return gallery;
	}

	/** the decoded photo the gallery shows */
	private static Bitmap shown(GalleryActivity gallery) {
		View page = ((DragableSpace) gallery.findViewById(R.id.space)).getVisibleView();
		ImageView photo = page == null ? null : (ImageView) page.findViewById(R.id.imgPhoto);
		// Null when there is no visible page or image, or when the image carries a tag; callers
		// treat any of these as not yet showing a decoded photo.
		return photo == null || photo.getTag() != null ? null : ((BitmapDrawable) photo.getDrawable()).getBitmap();
	}

	private static ViewPager pager(Activity viewer) {
		// The pager is expected as the first child of the container.
		return (ViewPager) ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0);
	}

	/** the memo page the viewer shows */
	private static View page(Activity viewer) {
		// The page the adapter marks as primary, which is the memo on screen.
		return ((GentlePagerAdapter) pager(viewer).getAdapter()).getPrimaryView();
	}

	private static String note(Activity viewer) {
		return ((TextView) page(viewer).findViewById(R.id.txtMemoNote)).getText().toString();
	}

	private int count(Uri uri) {
		Cursor c = ctx.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** a finger drawn from right to left across the view at the given height */
	private static void swipeLeft(View v, float height) {
		long t = SystemClock.uptimeMillis();
		// The finger starts at 90% of the width and moves left by 8% ten times, every 10 ms. For a
		// 480-pixel width that is from 432 to 48 in steps of 38.4 within 100 ms.
		float x = v.getWidth() * 0.9f, y = v.getHeight() * height, step = v.getWidth() * 0.08f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// The finger drifts down one pixel per move.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * step, y + i, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 10 * step, y + 10, 0));
	}

	private long memo(String note, long created) {
		ContentValues v = new ContentValues();
		v.put("note", note);
		v.put("created", created);
		// parseId takes the row id from the Uri that insert returns.
		return ContentUris.parseId(ctx.getContentResolver().insert(Memories.Memo.CONTENT_URI, v));
	}

	/** What the media player is given to play, in order */
	private static List<DataSource> played() {
		List<DataSource> played = new ArrayList<DataSource>();
		// Each source is added in the order the player receives it. Every source reports 500 ms of
		// duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		return played;
	}

	/** The recorded memo's recordings, in the list's order */
	private List<DataSource> recordings() {
		List<DataSource> files = new ArrayList<DataSource>();
		for (String[] r : attachments(records)) {
			// Each attachment uri is reduced to its file path, the form expected to match what the
			// player gets.
			files.add(DataSource.toDataSource(ctx, Uri.parse(Uri.parse(r[0]).getPath())));
		}
		return files;
	}

	private void attach(long memo, File source, String mime) throws Exception {
		Intent i = new Intent(Intent.ACTION_ATTACH_DATA, null, ctx, EncryptionService.class);
		i.putExtra("memo-uri", ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memo));
		i.putExtra("attachement-uri", Uri.fromFile(source));
		i.putExtra("mime-type", mime);
		// Counted first, so the wait below ends when a new row shows up.
		int before = attachments(memo).size();
		// The service is called directly on the test thread, the same way the system would deliver
		// the start.
		service.onStartCommand(i, 0, 1);
		await(() -> attachments(memo).size() > before);
	}

	/** uri, caption and rotation of each attachment of a memo */
	private List<String[]> attachments(long memo) {
		List<String[]> rows = new ArrayList<String[]>();
		// Attachments are read from the memo's attachement sub-path.
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, memo)
				.buildUpon().appendPath("attachement").build(), new String[] { "uri", "data4", "data8" }, null, null, null);
		while (c.moveToNext()) {
			// In order: uri, caption (data4) and rotation (data8).
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		return rows;
	}

	private File jpeg(String name, int w, int h) throws Exception {
		File f = new File(ctx.getCacheDir(), name + ".jpg");
		try (FileOutputStream os = new FileOutputStream(f)) {
			// Only the dimensions matter; JPEG at quality 90.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	private File file(String name, String content) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			// The text is written with the platform's default charset.
			os.write(content.getBytes());
		}
		return f;
	}

	/** the display drawing the window for a second, which lets scrolls settle */
	private static void frames(Activity a) {
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames of 16 ms each, about a second of looper time, with a draw after each step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
		// Runs whatever the drawing posted.
		TestSupport.idle();
	}

	/** Lets background tasks and the main looper run until the condition holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds with 10 ms of sleep each, about three seconds of real time plus the
		// looper work.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			TestSupport.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void tapAfterDeleteOpensTheTappedMemo() throws Exception {
		Dromoris timeline = TestSupport.start().get();
		memo("second note", 2000000L);
		memo("third note", 3000000L);
		memo("first note", 1000000L);
		ListView list = timeline.findViewById(android.R.id.list);
		await(() -> list.getCount() == 3);
		// Row 0 is the newest memo, "third note", which is deleted.
		command(timeline, 0, R.string.lbl_delete_memo);
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		await(() -> list.getCount() == 2);
		// the row that showed "second note" below now shows it on top
		list.layout(0, 0, 480, 2000);
		// Position 0 after the delete must open the memo shown there now and not the deleted one.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class,
				shadowOf(timeline).getNextStartedActivity()).setup().visible().get();
		// Only two memos are left to page through.
		await(() -> pager(viewer).getAdapter().getCount() == 2);
		frames(viewer);
		assertEquals("second note", note(viewer));
	}

	@Test
	public void viewerNamesTheMoonOfTheMemosDay() throws Exception {
		// 8 February 2024 is day 29 of the moon's age, the last before the new moon
		long created = new GregorianCalendar(2024, 1, 8, 12, 0).getTimeInMillis();
		// Built the way viewer() builds it, but for a memo on its own.
		Intent intent = new Intent(Intent.ACTION_PICK, ContentUris.withAppendedId(Memories.Memo.CONTENT_URI,
				memo("late winter", created)), ctx, MemoViewer.class);
		intent.putExtra(MemoViewer.KEY_EXTRA_EXTENDED_VIEW, true);
		intent.putExtra(MemoViewer.KEY_EXTRA_POSITION, 0);
		intent.putExtra(MemoViewer.KEY_EXTRA_TIMESTAMP, created);
		MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class, intent).setup().visible().get();
		// With a single memo the pager's count is not awaited, so the wait is for the pager and
		// its primary page.
		await(() -> ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0) instanceof ViewPager
				&& page(viewer) != null);
		// The moon phase field must name the waning crescent for the memo's day.
		assertEquals(ctx.getString(R.string.moon_waning_crescent),
				((TextView) page(viewer).findViewById(R.id.moonPhaseName)).getText().toString());
	}
}
