/*
 * Searches the stored memos for a query and fills a list with matching rows as they are found.
 * onResume takes the query and mode from a search intent or from the data URI, then starts a
 * SearchTask. The task scans every memo on a background thread and tests each one with a Finder.
 * Matching rows go into a queue that onProgressUpdate and onCancelled drain into the MatrixCursor
 * behind the list adapter. mLastFound records the last row checked, so a search cancelled by
 * onPause or by opening a memo continues from the next row when the screen resumes. The search
 * stops once the count passes MAX_SEARCH_RESULTS.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.velvero.commons.contacts.Contact;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.FontManager;
import net.velvero.ui.widget.Listable;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

import org.json.JSONArray;

public class SearchResults extends Activity {
	/**
	 * The scan stops as soon as the count exceeds this value, and the footer then shows
	 * found_too_many instead of a number.
	 */
	public static final int MAX_SEARCH_RESULTS = 100;
	/**
	 * doInBackground reads these columns by position, 0 to 6, so their order must not change.
	 */
	private static final String[] SEARCH_COLUMNS = new String[] { //
		"_id", //
		"header", //
		"note", //
		"tags", //
		"locality", //
		"created", //
		"people" //
	};

	/**
	 * Columns of the list's MatrixCursor. Each row queued by doInBackground supplies values in
	 * exactly this order.
	 */
	private static final String[] COLUMNS = new String[] { //
		"_id", //
		"header", //
		"created", //
		"locality", //
		"tags" };

	/**
	 * The mode comes from the upper-cased last path segment of the data URI. TAG matches only the
	 * tags text; ALL also matches header, locality and contacts.
	 */
	enum Type {
		ALL,
		TAG
	};


	private ActivityDeligate deligate;

	private String mQuery;
	private Cursor mCursor;

	// -- views
	protected Listable mList;
	protected View mTitleButton;
	protected View mProgressBar;

	private TextView mFooterText;
	private SearchTask mTask;
	/**
	 * Cursor position of the last memo row checked. -1 means the next search starts from the first
	 * row.
	 */
	private int mLastFound = -1;

	private Typeface mFont = Typeface.DEFAULT;
	private int mFontSize = FontManager.DEFAULT_FONT_SIZE;

	/**
	 * Shared lock that keeps view re-binding in setContentView apart from the cursor appends in
	 * onProgressUpdate and onCancelled.
	 */
	private Object mutex = new Object();

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}

		return deligate;
	}

	/**
	 * The adapter also serves as the click listener, so it must implement OnItemClickListener or
	 * the cast fails.
	 */
	private void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
		mList.setOnItemClickListener((AdapterView.OnItemClickListener) adapter);
	}

	private Listable getListView() {
		return mList;
	}

	private ListAdapter getListAdapter() {
		return mList.getAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (deligate().onCreate(savedInstanceState)) {
			setContentView(R.layout.search_results);
			// These fields are set by the overridden setContentView, so they exist only after it
			// runs.
			mTitleButton.setEnabled(false);
			mFooterText.setText(getString(R.string.found, "0"));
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
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (deligate.onResume()) {
			Intent intent = getIntent();
			String query = null;
			Type mode = Type.ALL;
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				query = intent.getStringExtra(SearchManager.QUERY);
			}
			if (TextUtils.isEmpty(query)) {
				Uri data = intent.getData();
				try {
					// For a URI ending in /tag?q=#work, the mode becomes TAG and the query becomes
					// work. A missing or unknown segment is logged, and with no query the screen
					// finishes.
					mode = Type.valueOf(data.getLastPathSegment().toUpperCase());
					query = data.getQueryParameter("q");
					if (query != null && query.startsWith("#")) {
						query = query.replaceFirst("#", "");
					}
				} catch (Exception ex) {
					Util.error(ex, "Error parsing search request %s", data);
				}
			}
			if (TextUtils.isEmpty(query)) {
				finish();
			} else {
				// A search starts when the query changed or when an earlier search stopped with
				// mLastFound above zero. The cursor is kept, so a resumed search appends to the
				// rows already shown.
				if (!TextUtils.equals(mQuery, query) || mLastFound > 0) {
					mQuery = query;
					if (mCursor == null) {
						mCursor = new MatrixCursor(COLUMNS);
						setListAdapter(new SearchResultsAdapter(this, R.layout.search_result_item, mCursor, //
							new String[] { "locality", "created", "tags" },//
							new int[] { R.id.txtMemoLocality, R.id.txtMemoTimeCreated, R.id.txtMemoTags } //
							));
					}
					mTask = new SearchTask();
					mTask.execute(mQuery, mode);
					mFooterText.setText(getString(R.string.found, "0"));
				}

				// The task runs asynchronously, so this count is the number of rows already in the
				// list.
				final int totalRecords = getListView().getCount();
				mFooterText.setText(getString(R.string.found, Integer.toString(totalRecords)));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Resetting mLastFound makes the next search start from the first row. The cursor is
		// dropped only for a different query, so the same query keeps its results and does not
		// search again.
		mLastFound = -1;
		if (mCursor != null) {
			String newQuery = null;
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				newQuery = intent.getStringExtra(SearchManager.QUERY);
			}
			if (!TextUtils.equals(mQuery, newQuery)) {
				mCursor.close();
				mCursor = null;
			}
		}
		setIntent(intent);
	}

	@Override
	public void setContentView(int layoutResID) {
		synchronized (mutex) {
			super.setContentView(layoutResID);
			// Every inflation, including the one on configuration change, re-binds all view
			// fields. The font size is set 4 below the base size.
			mList = (Listable) findViewById(android.R.id.list);
			mFont = FontManager.defaultFont();
			mFontSize = FontManager.fontBaseSize() - 4;
			mTitleButton = findViewById(R.id.titleButton);
			mProgressBar = findViewById(R.id.progressBar);
			mFooterText = (TextView) findViewById(R.id.footerText);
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
		// Adapter, visibility and enabled state are captured before re-inflating, then restored
		// onto the new views, which otherwise start from layout defaults.
		ListAdapter adapter = getListAdapter();
		final int progressVisibility = mProgressBar.getVisibility();
		final int titleVisibility = mTitleButton.getVisibility();
		final boolean titleState = mTitleButton.isEnabled();

		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.search_results);

		setListAdapter(adapter);
		final int totalRecords = getListView().getCount();
		if (totalRecords > MAX_SEARCH_RESULTS) {
			mFooterText.setText(getString(R.string.found_too_many));
		} else {
			mFooterText.setText(getString(R.string.found, Integer.toString(totalRecords)));
		}
		mProgressBar.setVisibility(progressVisibility);
		mTitleButton.setVisibility(titleVisibility);
		mTitleButton.setEnabled(titleState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
	}

	private class SearchResultsAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener {
		private int mTextHeightInPixels;

		public SearchResultsAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
			// Converts the font size from sp to pixels. For example, 12 sp at a scaled density of
			// 2 gives 24 px, so the note box is 96 px and the tags line is 24 px.
			mTextHeightInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, mFontSize, getResources().getDisplayMetrics());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View item = super.newView(context, cursor, parent);

			TextView txtNote = (TextView) item.findViewById(R.id.txt_note);
			ViewGroup.LayoutParams params = txtNote.getLayoutParams();
			params.height = mTextHeightInPixels * 4;
			txtNote.setTypeface(mFont);
			txtNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);

			TextView txtTags = (TextView) item.findViewById(R.id.txtMemoTags);
			params = txtTags.getLayoutParams();
			params.height = mTextHeightInPixels;

			return item;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			View layout = view.findViewById(R.id.itemLayout);
			// The row id from column 0 is stored on the layout, and onItemClick turns it into the
			// memo URI.
			layout.setTag(cursor.getLong(0));

			TextView txtNote = (TextView) view.findViewById(R.id.txt_note);
			Spanned header = Visuals.fromHtml(cursor.getString(cursor.getColumnIndex("header")).trim());
			txtNote.setText(header);
		}

		@Override
		public void onItemClick(AdapterView<?> list, View item, int position, long id) {
			if (mTask != null) {
				// Cancelling keeps mLastFound, so the search continues after the opened memo is
				// closed and the screen resumes.
				mTask.cancel(true);
			}
			Intent intent = new Intent();
			Uri data = Uri.withAppendedPath(Memories.Memo.CONTENT_URI, Long.toString((Long) item.getTag()));
			intent.setData(data);
			intent.setAction(Intent.ACTION_PICK);
			intent.setClass(SearchResults.this, MemoViewer.class);
			intent.putExtra("memo.view.extended", false);
			startActivity(intent);
		}
	}

	public class Finder {
		/**
		 * Splits a query into lower-cased terms on whitespace and double quotes. Text between
		 * quotes stays as one phrase.
		 */
		private static final String TOKENS = " \t\r\n\"";
		private HashSet<String> mTokens = new HashSet<String>();

		public Finder(String query) {
			// The punctuation .,;:!? is removed first. For example, red "old car", x gives the
			// terms red, old car and x.
			query = query.replaceAll("[.,;:!?]", "");
			String delimiters = TOKENS;
			StringTokenizer tokenizer = new StringTokenizer(query, delimiters, true);
			while (tokenizer.hasMoreTokens()) {
				// Passing the delimiters switches the tokenizer's delimiter set. Inside quotes
				// only a quote ends a term, so spaces stay in the phrase.
				final String token = tokenizer.nextToken(delimiters).trim();
				if (!token.equals("\"")) {
					if (!TextUtils.isEmpty(token)) {
						mTokens.add(token.toLowerCase());
					}
				} else {
					// a quote toggles between word splitting and phrase mode
					delimiters = delimiters.equals(TOKENS) ? "\"" : TOKENS;
				}
			}
			Util.debug("Search queries (%s): %s", mTokens.size(), Arrays.toString(mTokens.toArray()));
		}

		/**
		 * Every term must occur somewhere in the lower-cased target, in any order. An empty term
		 * set accepts every target.
		 */
		public boolean confirms(String target) {
			for (String token : mTokens) {
				if (target.toLowerCase().indexOf(token) < 0) {
					return false;
				}
			}
			return true;
		}
	}

	private class SearchTask extends AsyncTask<Object, Object, Integer> {

		/**
		 * Filled by the background thread and drained on the UI thread. The concurrent queue lets
		 * both threads use it without extra locking.
		 */
		private Queue<Object[]> mQueue = new ConcurrentLinkedQueue<Object[]>();
		/**
		 * The cursor current when the task was created. Rows are appended only while mCursor is
		 * still this object, so results of an old query never reach a newer cursor.
		 */
		private final Cursor mTarget = mCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTitleButton.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			synchronized (mutex) {
				super.onProgressUpdate(values);
				Integer totalFound = (Integer) values[0];
				try {
					while (mCursor == mTarget && mQueue.size() > 0) {
						MatrixCursor cursor = (MatrixCursor) mCursor;
						cursor.addRow(mQueue.poll());
					}
					((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
					if (totalFound > MAX_SEARCH_RESULTS) {
						mFooterText.setText(getString(R.string.found_too_many));
					} else {
						mFooterText.setText(getString(R.string.found, Integer.toString(totalFound)));
					}
				} catch (Exception ex) {
					Util.error("Error updating search results", ex);
				}
			}
		}

		private String fromHtmlSafe(String data) {
			Spanned spanned = Visuals.fromHtml(data);
			return spanned == null ? "" : spanned.toString();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			Util.debug("Starting search task in "  + Thread.currentThread().getName());
			DataStoreManager dsm = deligate().getDatabaseManager();
			Cursor cursor = dsm.query(getApplicationContext(), Memories.Memo.CONTENT_URI, SEARCH_COLUMNS);
			Context ctx = getApplicationContext();
			Finder finder = new Finder((String) params[0]);
			Type mode = (Type) params[1];

			StringBuffer buffer = new StringBuffer();
			// Counting starts from the rows already listed, so a resumed search keeps counting
			// toward the limit.
			int found = getListAdapter().getCount();
			String header;
			try {
				while (cursor.moveToNext()) {
					if (isCancelled()) {
						break;
					}
					// Rows up to mLastFound were checked by an earlier run of the task and are
					// skipped.
					if (cursor.getPosition() <= mLastFound) {
						continue;
					}
					Memories.Memo memo = new Memories.Memo();
					memo.id = cursor.getLong(0);

					memo.note = fromHtmlSafe(cursor.getString(1));
					header = fromHtmlSafe(cursor.getString(2));

					memo.tags = cursor.getString(3);
					memo.locality = cursor.getString(4);
					memo.created = cursor.getLong(5);

					String contacts = cursor.getString(6);
					if (!TextUtils.isEmpty(contacts)) {
						try {
							// Contacts stored as JSON are turned into display text. If parsing
							// fails, the raw string is searched instead.
							contacts = Contact.toSpanned(new JSONArray(contacts)).toString();
						} catch (Exception ex) {
							Util.warn("Error parsing contacts", ex);
						}
					} else {
						contacts = "";
					}
					switch (mode) {
						case TAG:
							buffer.append(memo.tags);
							break;
						default:
							buffer.append(header).append(" ").append(memo.tags).append(" ")
								.append(memo.locality).append(contacts);
							break;
					}
					
					// The buffer is trimmed before matching and cleared after each row, so text
					// from one memo never carries over to the next.
					if (finder.confirms(buffer.toString().trim())) {
						++found;
						mQueue.offer(new Object[] { //
							Long.toString(memo.id),
							new StringBuilder(memo.note).append("...").toString(), //
							Util.date(ctx, memo.created), //
							memo.locality, //
							memo.tags });
						Thread.yield();
					}
					
					final int position = cursor.getPosition();
					// Progress is published for each of the first few matches and then every tenth
					// row; every row checked moves mLastFound on.
					if (found < 5 || position % 10 == 0) {
						publishProgress(found);
					}
					mLastFound  = position;
					buffer.delete(0, buffer.length());
					// The scan stops at MAX_SEARCH_RESULTS plus one matches, which is enough to
					// trigger the found_too_many footer.
					if (found > MAX_SEARCH_RESULTS) {
						break;
					}
				}
				// A last update after the loop drains any rows queued since the previous progress
				// step.
				publishProgress(found);
			} catch (Exception ex) {
				Util.error("Error searching for memo", ex);
			} finally {
				// The memo cursor is closed in every case, including errors and cancellation.
				DataStoreManager.closeCursor(cursor);
			}
			return Integer.valueOf(found);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				// Rows found after the last progress update are moved into the list here, as
				// onProgressUpdate does, since a resumed search starts after them.
				synchronized (mutex) {
					while (mCursor == mTarget && mQueue.size() > 0) {
						((MatrixCursor) mCursor).addRow(mQueue.poll());
					}
				}
				((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
			} catch (Exception ex) {}
			Util.debug("Search task has been cancelled");
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A finished search is not resumed, so the next search for a changed query starts from
			// the first row.
			mLastFound  = -1;
			Util.debug("Search task has been finished");
			try {
				mTitleButton.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
			} catch (Exception ex) {
			}
		}
	}

}
