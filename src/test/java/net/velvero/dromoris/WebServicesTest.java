package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.commons.music.Music;
import net.velvero.commons.music.Track;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.DromorisFlowActivity;
import net.velvero.dromoris.activity.GentlePagerAdapter;
import net.velvero.dromoris.activity.MemoEditor;
import net.velvero.dromoris.activity.MemoMapActivity;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.gdata.WeatherService;
import net.velvero.geo.GeocoderImpl;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.open.OpenWeather;
import net.velvero.open.WorldWeather;
import net.velvero.ui.FeedBanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import stubs.companions.Companions;
import stubs.companions.ContactsCompanion;
import stubs.companions.MusicCompanion;
import stubs.web.FeedServer;
import stubs.web.PlacesServer;
import stubs.web.WeatherServer;

/**
 * Weather, places, the news line and the companion apps, each against its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Companions.HostContext.class)
public class WebServicesTest {

	/**
	 * Runs before each test because the weather ring and the companion bindings are static and
	 * would otherwise carry over from earlier tests in the same JVM.
	 */
	@Before
	public void setUp() {
		// Clears what the stub servers hold, including their request logs and any services marked
		// down.
		StubServer.reset();
		// As in a new process: the weather ring starts at its first service, no companion is bound
		while (!(WeatherServiceFactory.getCurrentService() instanceof OpenWeather)) {
			// Advances the ring until OpenWeather is current; after the first provider was marked
			// down in an earlier test, the ring may have been left on a later one.
			WeatherServiceFactory.nextService();
		}
		// Also drops cached contacts, so a contact installed in an earlier test cannot answer in
		// this one.
		Contacts.unbind(TestSupport.context());
		Contacts.clearCache();
		Music.unbind(TestSupport.context());
	}

	/** Runs the main looper and lets worker threads go on until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds, each advancing the main looper 100 ms of scheduler time and sleeping
		// 20 ms of real time so worker threads can progress; about 2 s of real time in all before
		// the assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Memo memo(Uri uri) {
		// The id is parsed from the end of the Uri, and the memo is read back from the database
		// rather than from the editor's state.
		return App.instance().getDatabaseManager().getMemoryExt(TestSupport.context(), ContentUris.parseId(uri), true);
	}

	/** A new memo at a place, started as the map's "new memo here" does, saved once its weather shows */
	private Memo newMemoAt(double lat, double lon) throws InterruptedException {
		Location here = new Location("gps");
		here.setLatitude(lat);
		here.setLongitude(lon);
		// The location extra makes the editor start from a known position, as the map's new-memo
		// action does, so weather and place lookups use these coordinates.
		Intent intent = new Intent(TestSupport.context(), MemoEditor.class).setType(Memo.CONTENT_ITEM_TYPE)
				.putExtra("net.velvero.dromoris.LOCATION", here);
		final MemoEditor editor = Robolectric.buildActivity(MemoEditor.class, intent).setup().get();
		// Saved once the weather shows and the height is known
		waitFor(() -> text(editor, R.id.place).contains("C  ") && PlacesServer.get().requests.toString().contains(lat + "," + lon));
		// The places request being logged does not mean its answer has been applied, so the worker
		// is given more real time before saving.
		Thread.sleep(200);
		((TextView) editor.findViewById(R.id.memo_editor)).setText("Out and about");
		editor.findViewById(R.id.btn_save).performClick();
		// The editor returns the saved memo's Uri as its result data; reading it back checks what
		// was stored, not what was shown.
		return memo(shadowOf(editor).getResultIntent().getData());
	}

	/**
	 * With all services up, the first service in the ring answers, and the altitude comes from the
	 * places stub.
	 */
	@Test
	public void newMemoGetsTheWeatherOfTheFirstServiceThatAnswers() throws Exception {
		TestSupport.mount();
		WeatherServer weather = WeatherServer.get();
		weather.report(new WeatherServer.Reading("Heidelberg", 49.41, 8.69, 21));
		PlacesServer.get().add(new PlacesServer.Place(49.41, 8.69, 114, true));
		Memo memo = newMemoAt(49.41, 8.69);
		assertEquals(OpenWeather.NAME, memo.weather.getProvider());
		assertEquals(21, (int) memo.weather.getTemp_C());
		assertEquals(114, memo.location.getAltitude(), 0.1);

		// With OpenWeather down, the next service in the ring, World Weather Online, must answer.
		weather.down(WeatherServer.OPEN_WEATHER);
		weather.report(new WeatherServer.Reading("Mannheim", 49.49, 8.47, 17));
		memo = newMemoAt(49.49, 8.47);
		assertEquals(WorldWeather.NAME, memo.weather.getProvider());
		assertEquals("17C  Clear/Sunny", memo.weather.getWeatherConditions(false));
		// The request log shows the provider's icon was fetched from the stub as well as the
		// reading.
		assertTrue(weather.requests.toString().contains("www.worldweatheronline.com/images/"));
	}

	/** The app set to German writes decimal commas, which OpenWeatherMap's query must not hold */
	@Test
	public void weatherInTheGermanAppComesFromTheFirstService() throws Exception {
		Locale locale = Locale.getDefault();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
		// The language setting is written before mount, so the application applies German as it
		// opens.
		prefs.edit().putString(App.keyLanguage, "de_DE").commit();
		try {
			TestSupport.mount();
			WeatherServer.get().report(new WeatherServer.Reading("Heidelberg", 49.41, 8.69, 21));
			PlacesServer.get().add(new PlacesServer.Place(49.41, 8.69, 114, true));
			assertEquals(OpenWeather.NAME, newMemoAt(49.41, 8.69).weather.getProvider());
		} finally {
			// Restored in finally, so later tests in the same JVM neither start in German nor keep
			// its default locale when an assertion fails.
			prefs.edit().putString(App.keyLanguage, "").commit();
			Locale.setDefault(locale);
		}
	}

	/** The viewer as the timeline opens a memo */
	private static MemoViewer view(Memo memo) throws InterruptedException {
		// Android binds the app's own service for the viewer
		Intent service = new Intent(TestSupport.context(), EncryptionService.class);
		// Binds the intent to a real EncryptionService's binder, so the viewer's bindService call
		// connects as on a device.
		shadowOf(App.instance()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(EncryptionService.class).create().get().onBind(service));
		// ACTION_PICK with the memo's Uri, the extended view, position 0 and its creation time,
		// the extras the timeline passes.
		Intent intent = new Intent(Intent.ACTION_PICK, memo.getUri(), TestSupport.context(), MemoViewer.class)
				.putExtra(MemoViewer.KEY_EXTRA_EXTENDED_VIEW, true).putExtra(MemoViewer.KEY_EXTRA_POSITION, 0)
				.putExtra(MemoViewer.KEY_EXTRA_TIMESTAMP, memo.created);
		final MemoViewer viewer = Robolectric.buildActivity(MemoViewer.class, intent).setup().visible().get();
		// The pager fills its pages after setup, so the viewer is returned only once the primary
		// page exists.
		waitFor(() -> page(viewer) != null);
		return viewer;
	}

	private static View page(Activity viewer) {
		// The container's first child is the ViewPager, and the page shown is the adapter's
		// primary view.
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0);
		return ((GentlePagerAdapter) pager.getAdapter()).getPrimaryView();
	}

	private static int resource(View image) {
		// The resource id Robolectric recorded when the drawable was loaded, used to tell icons
		// apart without comparing bitmaps.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void viewerShowsTheWeatherDetailsAltitudeAndMapOfAMemo() throws Exception {
		TestSupport.mount();
		// The station is 2.4 km from the memo's place
		WeatherServer.get().report(new WeatherServer.Reading("Heidelberg", 49.42, 8.72, 21));
		PlacesServer.get().add(new PlacesServer.Place(49.41, 8.69, 114, true));
		Memo memo = newMemoAt(49.41, 8.69);
		MemoViewer viewer = view(memo);
		final View page = page(viewer);
		// Celsius by default; two spaces follow the unit, then the localised condition.
		assertEquals("21C  " + viewer.getString(R.string.weather_sunny), text(page, R.id.weatherConditions));
		assertEquals("Wind: E at 18 km/h, Humidity: 40%, Pressure: 1012", text(page, R.id.weatherDetails));
		// A specific symbol replaces the generic weather drawable once a reading is known.
		assertTrue(resource(page.findViewById(R.id.weatherSymbol)) != R.drawable.weather);
		assertTrue(text(page, R.id.txtMemoLocation).endsWith("altitude: 114m"));
		waitFor(() -> page.findViewById(R.id.imgMapTile).getTag() instanceof Bitmap);
		// Exactly one tile file in the tiles folder: the thumbnail was fetched once and cached.
		assertEquals(1, new File(App.getAttachementFolder(GeocoderImpl.TILES_FOLDER)).list().length);

		// The map opened from the thumbnail offers Street View, as the place has a panorama
		page.findViewById(R.id.imgMapTile).performClick();
		// Robolectric only records the started intent, so the map activity is built from it by
		// hand.
		final Activity map = Robolectric.buildActivity(MemoMapActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		waitFor(() -> map.findViewById(R.id.btnOpenStreetView).getVisibility() == View.VISIBLE);

		page.findViewById(R.id.weatherBar).performClick();
		View popup = shadowOf(App.instance()).getLatestPopupWindow().getContentView();
		String details = ((TextView) popup.findViewById(R.id.weather_conditions)).getText().toString();
		assertTrue(details, details.startsWith(OpenWeather.NAME) && details.contains("Heidelberg"));
		// The third line of the details names the distance to the reporting station.
		assertEquals("2.4 km", details.split("\n")[2]);

		// Fahrenheit as the settings ask
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putString(viewer.getString(R.string.key_weather_scale), "2").commit();
		// The scale setting is read when the page is built, so a new viewer is needed; 21 °C is 21
		// × 9 / 5 + 32 = 69.8 °F, shown as 70F.
		assertEquals("70F  " + viewer.getString(R.string.weather_sunny), text(page(view(memo)), R.id.weatherConditions));
	}

	@Test
	public void memoTrackPlaysAndStopsThroughTheMusicApp() throws Exception {
		TestSupport.mount();
		Track song = new Track("Song", "Album", "Artist");
		MusicCompanion.install(song);
		ContentValues v = new ContentValues();
		v.put("note", "Listening");
		// The memo holds the track as JSON, the form the viewer reads back to label it.
		v.put("track", song.toJSONString());
		final View page = page(view(memo(App.instance().getDatabaseManager().insert(TestSupport.context(), Memo.CONTENT_URI, v))));
		assertEquals("\"Song\" by Artist from \"Album\"", text(page, R.id.txtMemoTrack));
		final View art = page.findViewById(R.id.trackIcon);
		// The tag clears when the album art lookup ends; the icon is then not drawn from a
		// resource id, as -1 shows.
		waitFor(() -> art.getTag() == null);
		assertEquals(-1, resource(art));

		View play = page.findViewById(R.id.btnPlayTrack);
		// The play button's resource before any click, to detect when it switches to a stop icon
		// and back.
		int idle = resource(play);
		play.performClick();
		// The companion handles queued requests only when told to, so each click is followed by a
		// delivery.
		MusicCompanion.deliverRequests();
		waitFor(() -> song.equals(MusicCompanion.playing) && resource(play) != idle);
		play.performClick();
		MusicCompanion.deliverRequests();
		waitFor(() -> MusicCompanion.playing == null && resource(play) == idle);
	}

	/** The news line shows from 15:00 to 23:00: the device's time zone makes it about 19:00 now. */
	private static void evening() {
		// The UTC hour of the current time; the offset 19 - hour puts local time near 19:00, for
		// example UTC 07:xx gives GMT+12:00 and UTC 22:xx gives GMT-03:00.
		long hour = System.currentTimeMillis() / 3600000 % 24;
		TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
				.putExtra("time-zone", String.format("GMT%+03d:00", 19 - hour)));
	}

	/**
	 * The user leaves the timeline and comes back to it. Android also tells the window's views it
	 * hides and shows, which Robolectric does not.
	 */
	private static void comeBack(ActivityController<Dromoris> timeline, View line) {
		// GONE and then VISIBLE around the lifecycle calls let the banner stop and restart as it
		// does on a device.
		line.dispatchWindowVisibilityChanged(View.GONE);
		timeline.pause().stop().restart().start().resume();
		line.dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	@Test
	public void newsLineShowsTheFeedTitlesInTurnAndOpensAnArticle() throws Exception {
		long now = System.currentTimeMillis();
		// Published two hours and one hour ago; the newer item, Tips for travel, is listed first.
		FeedServer.get().publish("Version 3.0 is out", "<b>New:</b> threads", now - 7200000);
		FeedServer.get().publish("Tips for travel", "Take the map along", now - 3600000);
		evening();
		ActivityController<Dromoris> started = TestSupport.start();
		final Dromoris timeline = started.get();
		final FeedBanner line = (FeedBanner) timeline.findViewById(R.id.adLine);
		// After the licence the user comes back to the timeline
		comeBack(started, line);
		// Titles carry their position and the count, as in "1/2:".
		waitFor(() -> line.getText().toString().equals("1/2: Tips for travel"));
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.adLayout).getVisibility());
		// Six seconds of looper time turns the banner to the second title.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("2/2: Version 3.0 is out", line.getText().toString());

		line.performClick();
		AlertDialog article = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 3.0 is out", shadowOf(article).getTitle().toString());
		// The article body is HTML, so the bold tags are dropped and only the text "New: threads"
		// remains.
		assertEquals("New: threads", ((TextView) article.findViewById(android.R.id.message)).getText().toString());

		// Read once a day: the next time the widgets are advertised, as they are not installed,
		// then the kept copy shows
		comeBack(started, line);
		waitFor(() -> line.getText().toString().equals(timeline.getString(R.string.ad)));
		comeBack(started, line);
		waitFor(() -> line.getText().toString().equals("1/2: Tips for travel"));
		// One feed request across all three visits: the later ones use the kept copy.
		assertEquals(1, FeedServer.get().requests.size());
	}

	private static Uri memoWith(String note, Contact contact) throws Exception {
		ContentValues v = new ContentValues();
		v.put("note", note);
		// The people column holds a JSON array with one contact.
		v.put("people", new JSONArray().put(contact.toJSON()).toString());
		return App.instance().getDatabaseManager().insert(TestSupport.context(), Memo.CONTENT_URI, v);
	}

	/** Taps an entry of the quick action menu shown last. */
	private static void quickAction(String title) {
		// The quick action menu shows in a popup window, whose content is searched for the entry's
		// label.
		ViewGroup menu = (ViewGroup) shadowOf(App.instance()).getLatestPopupWindow().getContentView();
		find(menu, title).performClick();
	}

	/**
	 * Depth first, returning the first TextView whose text equals the given one exactly, or null
	 * if none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void contactShowsAsAChipWithItsPhotoAndListsItsMemos() throws Exception {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The companion knows Ann with an account type and a photo; the memos below carry her
		// without either, so the chip's photo must come from the companion.
		Contact ann = new Contact("Ann", "Lee", "com.google", photo);
		ContactsCompanion.install(ann);
		TestSupport.start();
		// After start, the installed companion must be detected.
		assertTrue(App.CONTACTS_AVAILABLE);
		Uri lunch = memoWith("Lunch with Ann", new Contact("Ann", "Lee", null, (Uri) null));
		memoWith("Walk with Bob", new Contact("Bob", "Ray", null, (Uri) null));
		memoWith("Call Ann", new Contact("Ann", "Lee", null, (Uri) null));

		MemoEditor editor = Robolectric.buildActivity(MemoEditor.class, new Intent(Intent.ACTION_EDIT, lunch)).setup().get();
		final View chip = ((ViewGroup) editor.findViewById(R.id.contacts)).getChildAt(0);
		assertEquals("Ann Lee", ((TextView) chip.findViewById(R.id.label_text)).getText().toString());
		final ImageView icon = (ImageView) chip.findViewById(R.id.icon);
		// The chip shows the companion's own bitmap instance, compared by identity.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() == photo);

		chip.findViewById(R.id.label_text).performClick();
		quickAction(editor.getString(R.string.lbl_contact));
		Intent open = shadowOf(App.instance()).getNextStartedService();
		// Services started with the companion's action are skipped; the first other one must be
		// the view request for Ann.
		while (ContactsCompanion.ACTION.equals(open.getAction())) {
			open = shadowOf(App.instance()).getNextStartedService();
		}
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("Ann Lee", Contact.fromUrl(open.getData()).getDisplayName());

		chip.findViewById(R.id.label_text).performClick();
		quickAction(editor.getString(R.string.lbl_notes));
		// Started for a result, so the intent is taken from that record and the flow activity
		// built from it by hand.
		Intent notes = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(DromorisFlowActivity.class.getName(), notes.getComponent().getClassName());
		final AdapterView<?> list = (AdapterView<?>) Robolectric.buildActivity(DromorisFlowActivity.class, notes).setup().get()
				.findViewById(android.R.id.list);
		// Two memos name Ann Lee, Lunch and Call; Bob's walk is left out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void withoutTheContactsAppItsStorePageOpens() throws Exception {
		TestSupport.mount();
		Uri lunch = memoWith("Lunch with Ann", new Contact("Ann", "Lee", null, (Uri) null));
		MemoEditor editor = Robolectric.buildActivity(MemoEditor.class, new Intent(Intent.ACTION_EDIT, lunch)).setup().get();
		((ViewGroup) editor.findViewById(R.id.contacts)).getChildAt(0).findViewById(R.id.label_text).performClick();
		quickAction(editor.getString(R.string.lbl_contact));
		// No companion is installed here, so choosing the contact opens its store page instead.
		assertEquals("market://details?id=" + ContactsCompanion.PACKAGE, shadowOf(App.instance()).getNextStartedActivity().getDataString());
	}

	@Test
	public void googleWeatherDetailsNameTheWindOnce() throws Exception {
		TestSupport.mount();
		WeatherServer weather = WeatherServer.get();
		// With both other services down, the Google weather service is the one that answers.
		weather.down(WeatherServer.OPEN_WEATHER);
		weather.down(WeatherServer.WORLD_WEATHER);
		weather.report(new WeatherServer.Reading("Heidelberg", 49.41, 8.69, 21));
		PlacesServer.get().add(new PlacesServer.Place(49.41, 8.69, 114, true));
		Memo memo = newMemoAt(49.41, 8.69);
		assertEquals(WeatherService.NAME, memo.weather.getProvider());
		String details = text(page(view(memo)), R.id.weatherDetails);
		// The details start with a single wind clause followed by the humidity.
		assertTrue(details, details.startsWith("Wind: E at 18 km/h, Humidity: 40%"));
	}

	/**
	 * Overcast from OpenWeatherMap, then World Weather Online, whose observation time is UTC, in
	 * a zone whose date is not UTC's at this hour.
	 */
	@Test
	public void weatherReadsOvercastAndTheObservationTimeInUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Chooses a zone whose date differs from UTC's: at UTC 03:00 GMT-12 gives 15:00 on the day
		// before, and at UTC 12:00 GMT+14 gives 02:00 on the next day.
		TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / 3600000 % 24 < 10 ? "GMT-12:00" : "GMT+14:00"));
		try {
			TestSupport.mount();
			WeatherServer weather = WeatherServer.get();
			WeatherServer.Reading grey = new WeatherServer.Reading("Hamburg", 53.55, 9.99, 8);
			// Full cloud cover must read as cloudy, not sunny.
			grey.clouds = 100;
			weather.report(grey);
			PlacesServer.get().add(new PlacesServer.Place(53.55, 9.99, 6, true));
			Memo memo = newMemoAt(53.55, 9.99);
			assertEquals("8C  " + TestSupport.context().getString(R.string.weather_cloudy), memo.weather.getWeatherConditions(false));

			weather.down(WeatherServer.OPEN_WEATHER);
			weather.report(new WeatherServer.Reading("Munich", 48.14, 11.58, 17));
			PlacesServer.get().add(new PlacesServer.Place(48.14, 11.58, 520, true));
			long now = System.currentTimeMillis();
			memo = newMemoAt(48.14, 11.58);
			assertEquals(WorldWeather.NAME, memo.weather.getProvider());
			// The observation time read as UTC must fall within two minutes of the test's clock;
			// read in the local zone it would be off by many hours.
			assertTrue(Math.abs(memo.weather.getTimestamp() - now) < 120000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The news task reads Android's clock, which the test sets: 20:00 in New York in summer. */
	@Test
	@Config(instrumentedPackages = "net.velvero.dromoris.activity.Dromoris$AdvertisementTask")
	public void newsLineShowsInTheEveningOfTheAppsTimeZone() throws Exception {
		// Published an hour before the real clock, before the Android clock is moved.
		FeedServer.get().publish("Summer hours", "Open late", System.currentTimeMillis() - 3600000);
		// Midnight UTC is 20:00 in New York under daylight time, inside the evening window.
		SystemClock.setCurrentTimeMillis(Instant.parse("2025-07-01T00:00:00Z").toEpochMilli());
		TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/New_York"));
		ActivityController<Dromoris> started = TestSupport.start();
		final FeedBanner line = (FeedBanner) started.get().findViewById(R.id.adLine);
		comeBack(started, line);
		// With one item, the title shows without a position prefix.
		waitFor(() -> line.getText().toString().equals("Summer hours"));
	}

	@Test
	public void mapSpinnerHidesOnTheLoadedTileWhenTheMapIsShownAgain() throws Exception {
		TestSupport.mount();
		PlacesServer.get().add(new PlacesServer.Place(49.41, 8.69, 114, true));
		ContentValues v = new ContentValues();
		v.put("note", "Castle");
		// data3 and data4 hold 49.41 and 8.69 times a million, matching the place added above, so
		// the viewer has a position for its map tile.
		v.put("data3", 49410000);
		v.put("data4", 8690000);
		MemoViewer viewer = view(memo(App.instance().getDatabaseManager().insert(TestSupport.context(), Memo.CONTENT_URI, v)));
		final View page = page(viewer);
		waitFor(() -> page.findViewById(R.id.imgMapTile).getTag() instanceof Bitmap);
		// Two clicks hide the map and show it again, with the tile already loaded.
		page.findViewById(R.id.btnToggleMap).performClick();
		page.findViewById(R.id.btnToggleMap).performClick();
		TestSupport.idle();
		// The spinner must stay hidden, since no new load runs for the tile already shown.
		assertEquals(View.GONE, page.findViewById(R.id.mapProgress).getVisibility());
	}
}
