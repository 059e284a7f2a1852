/*
 * Robolectric tests of the memo map: the summary that groups nearby memos into markers and opens
 * one through a list, picking a place and getting its coordinates back, the place maintenance pass
 * that fills addresses from the geocoder, and loading memos as the map is dragged or opened on an
 * area. Memos go straight into the content provider through memo(), and summary() starts the map
 * from the timeline's view chooser. waitFor() then idles the main looper and sleeps so the app's
 * worker threads can finish. The HostGeocoder shadow answers every address lookup with one static
 * list, so a test sets that list before the map starts.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.MemoMapActivity;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.geo.MemoMapItems;
import net.velvero.geo.MemoMapItems.ComposedMapEvent;
import net.velvero.ui.MapViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map: summary of memos by place, picking a place, and place maintenance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.HostGeocoder.class)
public class MapTest {

	/**
	 * The host's geocoder backend. Robolectric's ShadowGeocoder keeps its answers per Geocoder,
	 * and the app makes a new one for each lookup, so the answers here are shared.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static, so every Geocoder the app creates returns the same list; it stays empty unless a
		 * test sets it.
		 */
		static List<Address> answers = Collections.emptyList();

		/**
		 * Replaces Geocoder.getFromLocation and ignores the coordinates and maxResults, so the
		 * whole list comes back for any place.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answers;
		}
	}

	/**
	 * A fresh timeline for each test; summary() asks it for the map intent.
	 */
	private Dromoris timeline;

	@Before
	public void setUp() {
		timeline = TestSupport.start().get();
	}

	private static Uri memo(String note, long created, double lat, double lon) {
		ContentValues v = new ContentValues();
		v.put("note", note);
		v.put("created", created);
		// Coordinates are stored as integer microdegrees. Rounding first keeps a value such as
		// 51.5002 * 1E6, which may come out a hair under 51500200, from being truncated to
		// 51500199 by the int cast.
		v.put("data3", (int) Math.round(lat * 1E6));
		v.put("data4", (int) Math.round(lon * 1E6));
		return TestSupport.context().getContentResolver().insert(Memo.CONTENT_URI, v);
	}

	/** Runs the main looper and lets worker threads go on until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
		// time for worker threads, so a condition gets about two seconds of real time.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// Checks once more, so a condition that never held fails the test here.
		assertTrue(done.getAsBoolean());
	}

	/** Draws the window as the display does, which runs the map's and the views' animations. */
	private static void draw(Activity a) {
		// Bitmap.createBitmap rejects a zero width or height, so the activity must already be
		// visible and laid out.
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static MapViewImpl map(Activity a) {
		// The map view is expected as the first child of the placeholder; the cast fails if
		// anything else sits there.
		return (MapViewImpl) ((ViewGroup) a.findViewById(R.id.mapPlaceholder)).getChildAt(0);
	}

	/**
	 * Both events share one down time, and the up comes 50 ms later at the same pixel, which reads
	 * as a tap rather than a drag.
	 */
	private static void tap(View v, Point p) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/** The summary map, started from the timeline's view chooser as the Map entry does. */
	private MemoMapActivity summary() throws InterruptedException {
		// Lets the timeline finish its pending work before it is asked for the map.
		TestSupport.idle();
		timeline.onChooseMapView(null);
		// Robolectric only records the started intent, so the test builds the map activity itself
		// from that intent.
		Intent intent = shadowOf(timeline).getNextStartedActivity();
		MemoMapActivity map = Robolectric.buildActivity(MemoMapActivity.class, intent).setup().visible().get();
		// One draw starts the map's animations before the caller inspects overlays.
		draw(map);
		return map;
	}

	@Test
	public void summaryGroupsMemosAndOpensOne() throws Exception {
		// The first two memos are 200 microdegrees apart in each axis, so they group together. The
		// third is about 2000 north and 3000 east of them and stays on its own.
		memo("Parliament Square", 1000, 51.5000, -0.1000);
		Uri abbey = memo("Abbey gardens", 2000, 51.5002, -0.1002);
		memo("Victoria Embankment", 3000, 51.5020, -0.0970);
		final MemoMapActivity map = summary();
		final MapViewImpl view = map(map);
		// An array, because the lambda below cannot assign local variables.
		final MemoMapItems[] markers = new MemoMapItems[2];
		waitFor(() -> {
			int n = 0, items = 0;
			for (Overlay o : view.getOverlays()) {
				// Other overlay types are skipped. Only the first two marker overlays are kept,
				// and their item counts are summed.
				if (o instanceof MemoMapItems && n < 2) {
					markers[n++] = (MemoMapItems) o;
					items += markers[n - 1].size();
				}
			}
			// Two overlays with two items in all means one group and one single memo.
			return n == 2 && items == 2;
		});
		// two markers: the pair shares a group, the third memo stands alone
		MemoMapItems groups = markers[0].getItem(0) instanceof ComposedMapEvent ? markers[0] : markers[1];
		assertEquals(2, ((ComposedMapEvent) groups.getItem(0)).size());

		// With a null second argument, toPixels returns a new Point with the marker's screen
		// position.
		tap(view, view.getProjection().toPixels(groups.getItem(0).getPoint(), null));
		final ListView list = (ListView) map.findViewById(R.id.ListView);
		// The list appears through an animation, so each round draws the window again.
		waitFor(() -> {
			draw(map);
			return list.isShown();
		});
		assertEquals(2, list.getCount());
		// The list order is not checked, so the position of the second memo is looked up by its
		// text.
		int position = list.getItemAtPosition(0).toString().equals("Abbey gardens") ? 0 : 1;
		assertEquals("Parliament Square", list.getItemAtPosition(1 - position).toString());
		// Clicking it must open the viewer on exactly the memo that insert returned for it.
		shadowOf(list).performItemClick(position);

		Intent viewer = shadowOf(map).getNextStartedActivity();
		assertEquals(MemoViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, viewer.getAction());
		assertEquals(abbey, viewer.getData());
	}

	@Test
	public void pickingAPlaceReturnsItsCoordinates() throws Exception {
		// Started directly with ACTION_EDIT on the memo collection, not from the timeline's
		// chooser as the summary is.
		Intent intent = new Intent(Intent.ACTION_EDIT, Memo.CONTENT_URI, timeline, MemoMapActivity.class);
		MemoMapActivity map = Robolectric.buildActivity(MemoMapActivity.class, intent).setup().visible().get();
		MapViewImpl view = map(map);
		// A point a third of the way across and down, away from the centre.
		Point p = new Point(view.getWidth() / 3, view.getHeight() / 3);
		tap(view, p);
		// Lets the tap's handling finish before the point under the finger is read back.
		TestSupport.idle();
		GeoPoint picked = view.getProjection().fromPixels(p.x, p.y);

		((ViewGroup) map.findViewById(R.id.layoutControls)).getChildAt(0).performClick(); // Done
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Location location = shadowOf(map).getResultIntent().getParcelableExtra("location");
		// The result is compared with the tapped point in microdegrees converted back to degrees.
		// The tolerance of 1E-6 allows one microdegree of rounding.
		assertEquals(picked.getLatitudeE6() / 1E6, location.getLatitude(), 1E-6);
		assertEquals(picked.getLongitudeE6() / 1E6, location.getLongitude(), 1E-6);
	}

	@Test
	public void placeMaintenanceFillsTheAddress() throws Exception {
		Address westminster = new Address(Locale.UK);
		westminster.setAddressLine(0, "Parliament Square");
		westminster.setLocality("Westminster");
		westminster.setCountryName("United Kingdom");
		// Set before the memo and the map exist, so the maintenance pass started with the map gets
		// this answer.
		HostGeocoder.answers = Collections.singletonList(westminster);
		final Uri memo = memo("Parliament Square", 1000, 51.5000, -0.1000);
		final MemoMapActivity map = summary();

		// the menu is refused while the start-up pass runs
		waitFor(() -> map.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.sync_failed, 0));
		final String[] address = new String[2];
		waitFor(() -> {
			// Polls the memo row until the address column is filled. The array carries the values
			// out of the lambda.
			try (Cursor c = map.getContentResolver().query(memo, new String[] {"address", "locality"}, null, null, null)) {
				c.moveToFirst();
				address[0] = c.getString(0);
				address[1] = c.getString(1);
			}
			return address[0] != null;
		});
		// The address column holds an Address marshalled by AddressHelper, so it is unmarshalled
		// before its first line is checked.
		assertEquals("Parliament Square", AddressHelper.unmarshallAddress(address[0]).getAddressLine(0));
		// The locality text is passed as the message, so a failure shows what was stored.
		assertTrue(address[1], address[1].contains("Westminster"));
	}

	@Test
	public void placeMaintenanceEndsPastAMemoWhosePlaceWasOff() throws Exception {
		// A memo whose address holds the PROVIDER_DISABLED marker and that has no coordinates.
		Address off = new Address(Locale.UK);
		off.setAddressLine(0, AddressHelper.PROVIDER_DISABLED);
		ContentValues v = new ContentValues();
		v.put("note", "Place was off");
		v.put("created", 1000L);
		v.put("address", AddressHelper.marshall(off));
		TestSupport.context().getContentResolver().insert(Memo.CONTENT_URI, v);
		final MemoMapActivity map = summary();
		waitFor(() -> map.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.sync_failed, 0));
		// The pass counts as ended once the conversion layout is gone; waitFor fails if it never
		// hides.
		waitFor(() -> map.findViewById(R.id.ConversionLayout).getVisibility() == View.GONE);
	}

	/** Counts the memos the markers of the summary map hold. */
	private static int memosShown(MapViewImpl view) {
		// A group counts as the number of memos in it, and a single item counts as one.
		int n = 0;
		for (Overlay o : view.getOverlays()) {
			// The instanceof test in the loop condition skips overlays that are not markers.
			for (int i = 0; o instanceof MemoMapItems && i < ((MemoMapItems) o).size(); i++) {
				Object item = ((MemoMapItems) o).getItem(i);
				n += item instanceof ComposedMapEvent ? ((ComposedMapEvent) item).size() : 1;
			}
		}
		return n;
	}

	@Test
	public void dragToTheRightLoadsTheMemosItShows() throws Exception {
		memo("Parliament Square", 1000, 51.5000, -0.1000);
		final MemoMapActivity map = summary();
		final MapViewImpl view = map(map);
		// The loaded area holds only the first memo before the drag.
		waitFor(() -> memosShown(view) == 1);
		// a memo just past the left edge, outside the area loaded
		GeoPoint west = view.getProjection().fromPixels(-view.getWidth() / 5, view.getHeight() / 2);
		memo("Westminster Bridge", 2000, west.getLatitudeE6() / 1E6, west.getLongitudeE6() / 1E6);

		// the finger moves right slowly, so the map is not flung
		long down = SystemClock.uptimeMillis(), t = down;
		// The finger starts at x = 10 and moves 30 pixels per 1000 ms, a speed too low to fling.
		// With a 480-pixel width it stops at x = 250 after 8 moves, the first step past 240.
		int x = 10, y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
		while (x < view.getWidth() / 2) {
			x += 30;
			view.dispatchTouchEvent(MotionEvent.obtain(down, t += 1000, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The up comes after the last move with the same down time, which ends the drag.
		view.dispatchTouchEvent(MotionEvent.obtain(down, t += 1000, MotionEvent.ACTION_UP, x, y, 0));
		// Dragging right brings the west into view, and the memo there must be loaded.
		waitFor(() -> memosShown(view) == 2);
	}

	@Test
	public void summaryShowsMemosInTheCornerAndAlongTheSouthEdge() throws Exception {
		memo("Brandenburg Gate", 3000, 52.5163, 13.3777); // the newest memo: the summary opens on it
		MapViewImpl shown = map(summary());
		// The centre in microdegrees, and half the visible span in each direction.
		int lat = shown.getMapCenter().getLatitudeE6(), lon = shown.getMapCenter().getLongitudeE6();
		double north = shown.getLatitudeSpan() / 2, east = shown.getLongitudeSpan() / 2;
		// 0.9 of a half span keeps the memos just inside the view. With a latitude span of 20000,
		// for example, north is 10000 and the first memo sits 9000 above the centre.
		memo("North-west corner", 1000, (lat + north * 0.9) / 1E6, (lon - east * 0.9) / 1E6);
		memo("South edge", 2000, (lat - north * 0.9) / 1E6, lon / 1E6);
		// A second summary, opened after the two inserts, must load all three memos, the two near
		// the edges included.
		final MapViewImpl view = map(summary());
		waitFor(() -> memosShown(view) == 3);
	}
}
