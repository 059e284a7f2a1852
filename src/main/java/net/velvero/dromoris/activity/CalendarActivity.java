/*
 * Shows one month of the timeline's memos and lets the user pick a day. onCreate places the month
 * view and mMonth on the time given in "select-by-time", or on the current time when that extra is
 * missing, and starts an EventsLoader. On the loader's thread, readEvents fills in one event per
 * memo for the range the month view asks for. showMonth runs on resume and on every month step; it
 * sets the title and reloads events through the loader. Each lifecycle call is passed to
 * ActivityDeligate, and the delegate's answers from onCreate and onResume decide whether the views
 * are set up and refreshed.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;
import net.velvero.ui.Event;
import net.velvero.ui.EventsLoader;
import net.velvero.ui.calendar.MonthView;
import net.velvero.util.Util;

/**
 * A month of the timeline's memos (data: the timeline's query). Picking a day returns its 00:00 in
 * "select-by-time"; the timeline reads the extras of every result, so each way out carries an
 * Intent.
 */
public class CalendarActivity extends Activity implements MonthView.CalendarObserver,
		EventsLoader.EventsReader<Event> {
	/**
	 * Created on first use by deligate(), so every callback reaches the same instance through that
	 * accessor.
	 */
	private ActivityDeligate deligate;

	private MonthView mMonthView;
	private TextView mMonthText;
	private EventsLoader<Event> mLoader;
	/** First day of the month shown */
	private Calendar mMonth;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelling hands the timeline's own extras back, so it returns to where it was
		setResult(RESULT_CANCELED, new Intent(getIntent()));

		// When the delegate refuses, neither the layout nor the loader is created, so mMonthView
		// and mLoader stay null; onResume and onDestroy check for that.
		if (deligate().onCreate(savedInstanceState)) {
			setContentView(R.layout.calendar_activity);
			mMonthText = (TextView) findViewById(R.id.calendar_month);
			mMonthView = (MonthView) findViewById(R.id.calendar_month_view);
			mMonthView.setCalendarObserver(this);

			// mMonth keeps the time of day but moves to day 1. For example, a time on the 17th at
			// 15:30 becomes the 1st at 15:30, which is enough for the month title and for stepping
			// by month.
			final long time = getIntent().getLongExtra("select-by-time", System.currentTimeMillis());
			mMonthView.setTime(time);
			mMonth = Calendar.getInstance();
			mMonth.setTimeInMillis(time);
			mMonth.set(Calendar.DAY_OF_MONTH, 1);

			// The loader calls readEvents for the ranges the month view asks for. It is shut down
			// in onDestroy.
			mLoader = new EventsLoader<Event>(getApplicationContext(), this);
			mLoader.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check covers an onCreate whose setup the delegate refused.
		if (deligate().onResume() && mMonthView != null) {
			showMonth();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
		// Null when onCreate skipped the setup.
		if (mLoader != null) {
			mLoader.shutdown();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		deligate().onActivityResult(requestCode, resultCode, data);
	}

	private void showMonth() {
		// Gives the full month name followed by the four-digit year.
		mMonthText.setText(DateFormat.format("MMMM yyyy", mMonth));
		mMonthView.reloadEvents(mLoader);
	}

	public void onPreviousMonth(View v) {
		moveMonth(-1);
	}

	public void onNextMonth(View v) {
		moveMonth(1);
	}

	private void moveMonth(int months) {
		// Calendar.add carries into the year: one step back from January gives December of the
		// year before. Because mMonth stays on day 1, no month can overflow its day count.
		mMonth.add(Calendar.MONTH, months);
		mMonthView.setTime(mMonth);
		showMonth();
	}

	@Override
	public boolean onDaySelected(int year, int month, int day, ArrayList<Event> events) {
		// A copy of the incoming Intent keeps its data URI and other extras, so the timeline gets
		// back its own query with only the time replaced.
		final Intent result = new Intent(getIntent());
		// GregorianCalendar takes a zero-based month and gives 00:00 local time of that day.
		result.putExtra("select-by-time", new GregorianCalendar(year, month, day).getTimeInMillis());
		setResult(RESULT_OK, result);
		finish();
		return true;
	}

	@Override
	public boolean onClick(View v, MotionEvent e) {
		return false;
	}

	@Override
	public boolean onLongClick(View v, MotionEvent e) {
		return false;
	}

	/**
	 * Runs on the loader's thread: one event per memo of the timeline's query created in [from, to).
	 */
	@Override
	public boolean readEvents(Context context, long from, long to, List<Event> events) {
		// The timeline's filter is rebuilt from the query string of the data URI. Without data,
		// the Filter gets null.
		final Uri uri = getIntent().getData();
		final Filter filter = new Filter(uri != null ? uri.getQuery() : null);
		final DataStoreManager db = deligate().getDatabaseManager();
		Cursor c = null;
		try {
			// Only the creation time is read. from is inclusive, to is exclusive, and the rows
			// come in ascending order, so the events are in time order.
			c = db.query(context, Memories.Memo.CONTENT_URI, new String[] { "created" },
					filter.extendQuery("created>=? AND created<?"),
					new String[] { Long.toString(from), Long.toString(to) }, "created ASC");
			while (c.moveToNext()) {
				final Event event = new Event();
				event.timestamp = c.getLong(0);
				events.add(event);
			}
			// Events added before an exception stay in the list even though false is returned.
			return true;
		} catch (Exception ex) {
			Util.error("Error reading calendar events", ex);
			return false;
		} finally {
			// Runs on both paths; c is still null if the query itself threw.
			DataStoreManager.closeCursor(c);
		}
	}
}
