/*
 * Robolectric tests that start the timeline as a new user through TestSupport, insert four memos
 * with the app's database manager and then drive the search, tag, date filter, calendar, flow and
 * hash-tag screens, checking row counts and the intents each screen starts. AsyncTask work is
 * switched to run inline in setUp, so loads finish during TestSupport.idle(). Screens the timeline
 * starts for a result go through child() and then returnFrom(): the first only peeks at the queued
 * intent, and the second pops that same intent and delivers the child's result. Two calendar tests
 * also wait on a loader thread by sleeping.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.velvero.dromoris.activity.CalendarActivity;
import net.velvero.dromoris.activity.DispatchActivity;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.DromorisFlowActivity;
import net.velvero.dromoris.activity.FilterActivity;
import net.velvero.dromoris.activity.FlowActivity;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.activity.SearchResults;
import net.velvero.dromoris.activity.TagsActivity;
import net.velvero.dromoris.provider.Memories;
import net.velvero.ui.calendar.DayOfMonthCursor;
import net.velvero.ui.widget.Listable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Finding memos: search, tags, filter, calendar, threads and #tag links. */
@RunWith(RobolectricTestRunner.class)
public class FindingTest {
	/**
	 * GregorianCalendar months start at 0, so 2 is March and 3 is April; each constant is noon on
	 * that day of 2024 in the default time zone.
	 */
	private static final long MAR_5 = at(2, 5, 12), MAR_12 = at(2, 12, 12), APR_2 = at(3, 2, 12);
	/**
	 * Row id of the picnic memo, kept so the search test can compare it with the viewer's data
	 * URI.
	 */
	private long lake;

	private ActivityController<Dromoris> timeline;

	/**
	 * The year is fixed at 2024 and minutes at 0; for example at(2, 5, 0) is midnight at the start
	 * of 5 March, the value the calendar test expects back.
	 */
	private static long at(int month, int day, int hour) {
		return new GregorianCalendar(2024, month, day, hour, 0).getTimeInMillis();
	}

	/** The timeline started as a new user would, then memos on three days; the April two are a thread. */
	@Before
	public void setUp() {
		// Every AsyncTask runs at once on the calling thread, so the inserts and reloads below
		// need no worker step; one test swaps this for a queue for a while.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		timeline = TestSupport.start();
		// Only this memo is on 5 March, which lets the search and calendar tests pick it out.
		lake = insert("Picnic at the lake", "trip", "Lakeside", MAR_5, null);
		insert("Budget meeting", "work", "Office", MAR_12, null);
		// The train memo and the reply below share data1 = APR_2, so the flow screen groups them
		// as one thread of two.
		insert("Train to the mountains", "roadtrip", "Alps", APR_2, APR_2);
		insert("Reply: the view was great", null, null, APR_2 + 3600000L, APR_2);
		// Pausing and resuming makes the timeline show the rows inserted behind its back; the tag
		// test counts four of them.
		timeline.pause().resume();
		TestSupport.idle();
	}

	/**
	 * Every column is written, nulls included, and people is always an empty JSON array; the
	 * returned content URI is parsed for its row id.
	 */
	private long insert(String note, String tags, String place, long created, Long flow) {
		ContentValues values = new ContentValues();
		values.put("note", note);
		values.put("tags", tags);
		values.put("people", "[]");
		values.put("locality", place);
		values.put("created", created);
		values.put("data1", flow);
		App app = (App) TestSupport.context();
		return ContentUris.parseId(app.getDatabaseManager().insert(app, Memories.Memo.CONTENT_URI, values));
	}

	/**
	 * setup() runs create, start and resume; visible() attaches the window, which the tests need
	 * before calling getChildAt on a list.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		TestSupport.idle();
		return activity;
	}

	/**
	 * Casting to AdapterView works for ListView and for any other list type used under
	 * android.R.id.list.
	 */
	private static int rows(Activity activity) {
		return ((AdapterView<?>) activity.findViewById(android.R.id.list)).getCount();
	}

	/** Opens what the timeline started for a result and hands that screen's result back. */
	private <T extends Activity> T child(Class<T> type) {
		// peek leaves the intent queued, so returnFrom can later pop the same one and answer it.
		Intent started = shadowOf(timeline.get()).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		return open(type, started);
	}

	private void returnFrom(Activity child) {
		// The timeline is paused and stopped before it receives the result and restarted after, so
		// the result reaches it while it is in the background.
		Intent started = shadowOf(timeline.get()).getNextStartedActivityForResult().intent;
		timeline.pause().stop();
		shadowOf(timeline.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		timeline.restart().start().resume();
		TestSupport.idle();
	}

	@Test
	public void searchFindsNoteTextAndPlaceAndOpensTheViewer() {
		// The same intent is copied with other queries below, so each search screen is built from
		// a fresh intent.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(TestSupport.context(), SearchResults.class);
		SearchResults results = open(SearchResults.class, intent.putExtra(SearchManager.QUERY, "lake"));
		assertEquals(1, rows(results));
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Clicking the first row must open the viewer on the picnic memo's own content URI.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(results).getNextStartedActivity();
		assertEquals(MemoViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, lake), viewer.getData());

		// "office" appears only in the budget memo's place, so the search covers the place column;
		// no single memo holds both "lake" and "office", and the combined query finds none.
		assertEquals(1, rows(open(SearchResults.class, new Intent(intent).putExtra(SearchManager.QUERY, "office"))));
		assertEquals(0, rows(open(SearchResults.class, new Intent(intent).putExtra(SearchManager.QUERY, "lake office"))));
	}

	private TagsActivity tags() {
		// Clicking the menu item starts the tags screen for a result, and child() opens it.
		shadowOf(timeline.get()).clickMenuItem(R.id.manage_tags);
		return child(TagsActivity.class);
	}

	@Test
	public void tagFilterNarrowsTimelineAndClearRestoresIt() {
		// All four inserted memos are listed before any filter.
		assertEquals(4, rows(timeline.get()));
		TagsActivity tags = tags();
		assertEquals(3, rows(tags)); // roadtrip, trip, work
		((ListView) tags.findViewById(android.R.id.list)).setItemChecked(0, true);
		// The select button ends the tags screen with the checked tags as its result.
		tags.findViewById(R.id.btn_tags_select).performClick();
		returnFrom(tags);
		// Only the roadtrip memo is left, so the filter matches whole tags and not text inside
		// them.
		assertEquals(1, rows(timeline.get()));

		// Reopening the tags screen shows the current filter checked.
		ListView list = (ListView) tags().findViewById(android.R.id.list);
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1)); // "trip" is part of "roadtrip" only

		// The clear handler is called directly with a null view, then idle lets the list reload.
		timeline.get().onClearFilter(null);
		TestSupport.idle();
		assertEquals(4, rows(timeline.get()));
	}

	/**
	 * Months start at 0, as in at(); ticking each checkbox turns on that bound of the range.
	 */
	private void filterDays(int fromMonth, int fromDay, int toMonth, int toDay) {
		shadowOf(timeline.get()).clickMenuItem(R.id.manage_filter);
		FilterActivity filter = child(FilterActivity.class);
		((CheckBox) filter.findViewById(R.id.filter_from_set)).setChecked(true);
		((DatePicker) filter.findViewById(R.id.filter_from)).updateDate(2024, fromMonth, fromDay);
		((CheckBox) filter.findViewById(R.id.filter_to_set)).setChecked(true);
		((DatePicker) filter.findViewById(R.id.filter_to)).updateDate(2024, toMonth, toDay);
		filter.findViewById(R.id.filter_ok).performClick();
		// OK must finish the filter screen before returnFrom hands its result to the timeline.
		assertTrue(filter.isFinishing());
		returnFrom(filter);
	}

	@Test
	public void dateFilterNarrowsTimeline() {
		filterDays(2, 10, 2, 12); // 10 to 12 March, both days included
		// Only the budget memo, at noon on 12 March, lies in the range; the 5 March memo does not.
		assertEquals(1, rows(timeline.get()));
		filterDays(2, 10, 2, 1); // reversed: only the start applies
		// The budget memo and the two April memos remain, all on or after 10 March.
		assertEquals(3, rows(timeline.get()));
	}

	@Test
	public void calendarPickMovesTimelineToThatDay() throws Exception {
		// "2" is the value of Calendar.MONDAY, the same first weekday given to the
		// DayOfMonthCursor below, so the test computes the grid the way the view lays it out.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString("key_first_week_day", "2").commit();
		for (int day = 1; day < 5; day++) {
			// Four February memos, on days 1 to 4, are added to the four from setUp.
			insert("Older memo", null, null, at(1, day, 12), null);
		}
		timeline.get().onChooseCalendarView((View) null);
		CalendarActivity calendar = child(CalendarActivity.class);
		// One step back must land on March 2024, the month holding the target day.
		calendar.findViewById(R.id.calendar_previous).performClick();
		assertEquals("March 2024", ((TextView) calendar.findViewById(R.id.calendar_month)).getText().toString());
		Thread.sleep(300); // the month's memos load on the loader thread
		TestSupport.idle();

		View month = calendar.findViewById(R.id.calendar_month_view);
		// Drawing once into an off-screen bitmap renders the loaded month before the view is
		// touched.
		month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
		DayOfMonthCursor cursor = new DayOfMonthCursor(2024, 2, 1, Calendar.MONDAY);
		// A 30 dp banner sits above the grid; the rest of the height is split into 6 rows and the
		// width into 7 columns, and adding 0.5 aims at a cell's centre. For a 480 px wide view,
		// column 1 gives x = 1.5 × 480 / 7 ≈ 102.9.
		float banner = 30 * calendar.getResources().getDisplayMetrics().density;
		float x = (cursor.getColumnOf(5) + 0.5f) * month.getWidth() / 7;
		float y = banner + (cursor.getRowOf(5) + 0.5f) * (month.getHeight() - banner) / 6;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 10 ms apart make a tap on the 5th.
		month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));

		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		// The result carries midnight at the start of 5 March, not the memo's noon time.
		assertEquals(at(2, 5, 0), shadowOf(calendar).getResultIntent().getLongExtra("select-by-time", 0));
		returnFrom(calendar);
		// After the result the timeline's first visible row is the picnic memo created at noon on
		// 5 March.
		Listable list = (Listable) timeline.get().findViewById(android.R.id.list);
		Cursor first = (Cursor) list.getAdapter().getItem(list.getFirstVisiblePosition());
		assertEquals(MAR_5, first.getLong(first.getColumnIndex("created")));
	}

	@Test
	public void replyThreadIsOneFlowAndCanBeRenamed() {
		FlowActivity flows = open(FlowActivity.class, new Intent(Intent.ACTION_VIEW).setClass(TestSupport.context(), FlowActivity.class));
		// The two memos sharing data1 make one flow, and its count field reads 2.
		assertEquals(1, rows(flows));
		ListView list = (ListView) flows.findViewById(android.R.id.list);
		assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.flow_thoughts)).getText().toString());
		// The row's own item id is passed so the click starts the thread screen for that flow.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent thread = shadowOf(flows).getNextStartedActivityForResult().intent;
		assertEquals(DromorisFlowActivity.class.getName(), thread.getComponent().getClassName());

		// The thread screen is built from the started intent and lists both memos of the flow.
		ActivityController<DromorisFlowActivity> flow = Robolectric.buildActivity(DromorisFlowActivity.class, thread).setup().visible();
		TestSupport.idle();
		assertEquals(2, rows(flow.get()));
		shadowOf(flow.get()).clickMenuItem(R.id.rename_flow);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("Mountains");
		// Confirming the rename dialog must update the thread screen's header at once.
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Mountains", ((TextView) flow.get().findViewById(R.id.headerText)).getText().toString());

		// A fresh flow list built from the first screen's intent shows the new name, so the rename
		// was stored.
		list = (ListView) open(FlowActivity.class, flows.getIntent()).findViewById(android.R.id.list);
		assertEquals("Mountains", ((TextView) list.getChildAt(0).findViewById(R.id.flow_name)).getText().toString());
	}

	@Test
	public void hashTagLinkListsThatTagsMemos() {
		Uri link = Uri.parse("memoires://net.velvero.dromoris/redirect/hash?tag=trip");
		DispatchActivity dispatch = open(DispatchActivity.class, new Intent(Intent.ACTION_VIEW, link));
		// The dispatcher shows a chooser dialog, and item 3 sends the tag to the memo search.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // @Memoires
		Intent search = shadowOf(dispatch).getNextStartedActivity();
		assertEquals("memoires://net.velvero.dromoris/search/tag?q=trip", search.getDataString());
		// The manifest must send that search URI to the search results screen.
		assertEquals(SearchResults.class.getName(),
				TestSupport.context().getPackageManager().resolveActivity(search, 0).activityInfo.name);
		// Two rows, although only the picnic memo has the exact tag "trip": the tag search also
		// matches the roadtrip memo, unlike the tag filter above.
		assertEquals(2, rows(open(SearchResults.class, search)));
	}

	@Test
	public void searchResumedAfterOpeningAHitListsEachHitOnce() {
		for (int i = 0; i < 12; i++) {
			// Twelve more "lake" memos, one minute apart, give 13 hits in all with the picnic
			// memo.
			insert("Walk round the lake " + i, null, null, MAR_5 + i * 60000L, null);
		}
		List<Runnable> worker = new ArrayList<>();
		// Until the executor is restored below, the search's task is only queued here, so the test
		// can run it at a chosen moment.
		ShadowPausedAsyncTask.overrideExecutor(worker::add);
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(TestSupport.context(), SearchResults.class);
		ActivityController<SearchResults> search = Robolectric.buildActivity(SearchResults.class,
				intent.putExtra(SearchManager.QUERY, "lake")).setup().visible();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the search runs on its worker; the first hits show, and the user opens one before it has finished
		worker.get(0).run();
		// The hits are posted to the main looper; one task at a time is run until the first rows
		// appear.
		while (rows(search.get()) == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ListView list = (ListView) search.get().findViewById(android.R.id.list);
		// Measuring and laying out the list at 480 × 800 creates row views, so getChildAt(0) has a
		// view to click.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(MemoViewer.class.getName(), shadowOf(search.get()).getNextStartedActivity().getComponent().getClassName());
		// Leaving and coming back must not add the hits a second time: the count stays 13.
		search.pause().stop();
		TestSupport.idle();

		search.restart().start().resume();
		TestSupport.idle();
		assertEquals(13, rows(search.get()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void calendarMarksDaysAfterTheClocksGoBack() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // 27 October 2024 has 25 hours
		try {
			// Monday first, as in the March test; the default zone is restored in finally so later
			// tests are not shifted.
			PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString("key_first_week_day", "2").commit();
			// October is month 9; the memos fall on Tuesday 22, late on Sunday 27 and Tuesday 29.
			insert("Tuesday before", null, null, new GregorianCalendar(2024, 9, 22, 12, 0).getTimeInMillis(), null);
			insert("Late on Sunday", null, null, new GregorianCalendar(2024, 9, 27, 23, 30).getTimeInMillis(), null);
			insert("Tuesday after", null, null, new GregorianCalendar(2024, 9, 29, 12, 0).getTimeInMillis(), null);
			timeline.get().onChooseCalendarView((View) null);
			CalendarActivity calendar = child(CalendarActivity.class);
			TextView title = (TextView) calendar.findViewById(R.id.calendar_month);
			calendar.findViewById(R.id.calendar_previous).performClick();
			// At most 12 steps forward, so a month title that never matches ends in a failed
			// assertion instead of a loop.
			for (int i = 0; i < 12 && !title.getText().toString().equals("October 2024"); i++) {
				calendar.findViewById(R.id.calendar_next).performClick();
			}
			assertEquals("October 2024", title.getText().toString());
			View month = calendar.findViewById(R.id.calendar_month_view);
			Bitmap shot = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
			DayOfMonthCursor cursor = new DayOfMonthCursor(2024, 9, 1, Calendar.MONDAY);
			float banner = 30 * calendar.getResources().getDisplayMetrics().density;
			// Indexed by day of month, 1 to 31; the loop starts with 22 and 23 equal at 0 and runs
			// until they differ.
			int[] cell = new int[32];
			// the month's memos load on the loader thread: a weekday with a memo and one without
			for (int i = 0; i < 100 && cell[22] == cell[23]; i++) {
				// Up to 100 rounds of 50 ms, about five seconds, for the loader to mark the month.
				Thread.sleep(50);
				TestSupport.idle();
				month.draw(new Canvas(shot));
				for (int day : new int[] { 22, 23, 29 }) {
					// The sample sits at 0.3 of the cell's width, left of its centre, at
					// mid-height of the day's row.
					cell[day] = shot.getPixel((int) ((cursor.getColumnOf(day) + 0.3f) * month.getWidth() / 7),
							(int) (banner + (cursor.getRowOf(day) + 0.5f) * (month.getHeight() - banner) / 6));
				}
			}
			// The 22nd has a memo and the 23rd has none, so their pixels differ; the 29th, after
			// the 25-hour day, must look the same as the 22nd.
			assertTrue(cell[22] != cell[23]);
			assertEquals(cell[22], cell[29]);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
