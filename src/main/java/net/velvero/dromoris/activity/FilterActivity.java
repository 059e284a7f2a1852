package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.velvero.dromoris.R;
import net.velvero.dromoris.util.Filter;

/**
 * Edits the stored timeline filter: place, tags and a range of days. The timeline reads the filter
 * back from the preferences when it resumes.
 */
public class FilterActivity extends Activity {
	private ActivityDeligate deligate;

	private EditText mLocality;
	private EditText mTags;
	private CheckBox mFromSet;
	private CheckBox mToSet;
	private DatePicker mFrom;
	private DatePicker mTo;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the delegate's go-ahead the views stay unset and the buttons are not wired.
		if (deligate().onCreate(savedInstanceState)) {
			setContentView(R.layout.filter_activity);
			mLocality = (EditText) findViewById(R.id.filter_locality);
			mTags = (EditText) findViewById(R.id.filter_tags);
			mFromSet = (CheckBox) findViewById(R.id.filter_from_set);
			mToSet = (CheckBox) findViewById(R.id.filter_to_set);
			mFrom = (DatePicker) findViewById(R.id.filter_from);
			mTo = (DatePicker) findViewById(R.id.filter_to);

			// On a restart the widgets bring back their own state; filling them again would undo
			// the user's edits.
			if (savedInstanceState == null) {
				final Filter filter = deligate().getFilter();
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				mLocality.setText(filter.locality);
				mTags.setText(filter.tags);
				// An unset start shows the last start used
				show(mFromSet, mFrom, filter.from, prefs.getLong("filter.from.default", System.currentTimeMillis()));
				// "to" is stored as the end of its day, so the day shown is the one before
				show(mToSet, mTo, filter.to != null ? filter.to - 1 : null, System.currentTimeMillis());
			}
		}
	}

	private static void show(CheckBox set, DatePicker picker, Long time, long defaultTime) {
		final Calendar c = Calendar.getInstance();
		// A null time leaves the box unchecked but still puts the picker on the default day.
		c.setTimeInMillis(time != null ? time : defaultTime);
		set.setChecked(time != null);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @return 00:00 of the picked day plus the given number of days, or null when not set
	 */
	private static Long dayOf(CheckBox set, DatePicker picker, int days) {
		if (!set.isChecked()) {
			return null;
		}
		// Local midnight of the picked day.
		final Calendar c = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		// For "to" one day is added, so the range ends before the next day: picking 5 March stores
		// 6 March 00:00, and show() takes 1 ms off to show 5 March again.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private static String textOf(EditText edit) {
		final String text = edit.getText().toString().trim();
		// Blank or whitespace-only text means the field is not set.
		return TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * Stores the filter; a range whose end is not after its start keeps only the start, as Filter
	 * applies it.
	 */
	public void onOk(View v) {
		final Filter filter = deligate().getFilter();
		filter.locality = textOf(mLocality);
		filter.tags = textOf(mTags);
		filter.from = dayOf(mFromSet, mFrom, 0);
		filter.to = dayOf(mToSet, mTo, 1);
		filter.save(PreferenceManager.getDefaultSharedPreferences(this));
		// No data is returned; the timeline reads the stored filter.
		setResult(RESULT_OK);
		finish();
	}

	public void onClear(View v) {
		Filter.dropFilter(PreferenceManager.getDefaultSharedPreferences(this));
		setResult(RESULT_OK);
		finish();
	}

	public void onCancel(View v) {
		// The result stays at its default, RESULT_CANCELED.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		deligate().onResume();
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
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
	}
}
