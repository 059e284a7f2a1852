/*
 * Forwards each lifecycle callback of an activity (create, result, pause, resume, save and restore
 * state, destroy) to a lazily built ActivityDeligate, keeping no state of its own. Its inner Task
 * is a blocking task that reports its start and finish through the delegate and returns true from
 * its background step. On completion it shows a success toast, then finishes the activity with
 * RESULT_OK and an ACTION_VIEW intent.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import net.velvero.dromoris.R;
import net.velvero.util.Util;

public class TemplateActivity extends Activity {

	private ActivityDeligate deligate;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getLastNonConfigurationInstance();

		if (!deligate().onCreate(savedInstanceState)) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (deligate().onActivityResult(requestCode, resultCode, data)) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the field directly, so onCreate must already have built the delegate.
		if (!deligate.onResume()) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		deligate().onRestoreInstanceState(inState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Nothing is carried over to the next instance across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
	}

	/**
	 * The no-argument constructor uses R.string.processing as the progress message.
	 */
	private class Task extends ActivityDeligate.BlockingTask<Long, Integer, Boolean> {

		public Task() {
			this(R.string.processing);
		}

		private int msg;

		/**
		 * Binds the task to the enclosing activity; msg is the string resource shown while it
		 * runs.
		 */
		public Task(int message) {
			super(TemplateActivity.this);
			msg = message;
		}

		@Override
		public void onPreExecute() {
			// Registers the task with the delegate, with msg as the progress text.
			deligate().onTaskStarted(this, null, getString(msg));
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Deregistered before the result is checked, and the activity finishes whether or not
			// the result is true.
			deligate().onTaskFinished(this);
			if (result) {
				Util.toast(
						getApplicationContext(),
						String.format(
								getString(R.string.msg_job_exec_success),
								getString(R.string.task)));
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

}
