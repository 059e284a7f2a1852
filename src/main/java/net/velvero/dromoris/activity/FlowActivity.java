/*
 * Lists the threads of memos, one row per distinct data1 value, with its memo count and latest
 * creation time. The query runs in onResume, so the list is rebuilt whenever the screen comes back
 * to the front. A ViewBinder turns the raw id into the thread's name and the timestamp into a
 * date. A click puts the row's id into a Filter as its flow and opens the flow timeline with the
 * URI that Filter produces.
 */
package net.velvero.dromoris.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;
import net.velvero.util.Util;

/**
 * Lists the threads (memos sharing a flow id in "data1"), latest first; a click opens one in the
 * flow timeline.
 */
public class FlowActivity extends ListActivity {
	/**
	 * data1 is aliased to _id because the cursor adapter needs an _id column, and that value is
	 * the id onListItemClick receives. thoughts is the row count per group, and last is the newest
	 * creation time.
	 */
	private static final String[] FLOW_COLUMNS = new String[] { "data1 AS _id", "count(*) AS thoughts",
			"max(created) AS last" };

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
		if (deligate().onCreate(savedInstanceState)) {
			setContentView(R.layout.flow_list);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Threads may have been renamed or deleted in the flow timeline
		if (deligate().onResume() && findViewById(android.R.id.list) != null) {
			final DataStoreManager db = deligate().getDatabaseManager();
			// GROUP BY rides on the selection string, so each row is one thread. Memos whose data1
			// is not above zero belong to no thread and are left out.
			final Cursor c = db.query(this, Memories.Memo.CONTENT_URI, FLOW_COLUMNS,
					"data1>0 GROUP BY data1", null, "last DESC");
			// The activity now manages the cursor's life.
			startManagingCursor(c);
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.flow_list_item, c,
					new String[] { "_id", "thoughts", "last" },
					new int[] { R.id.flow_name, R.id.flow_thoughts, R.id.flow_last });
			// Only the name and date views get custom text. The thoughts column returns false, so
			// the adapter shows the count as plain text.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column) {
					if (view.getId() == R.id.flow_name) {
						((TextView) view).setText(db.getFlowName(FlowActivity.this, cursor.getLong(column)));
						return true;
					}
					if (view.getId() == R.id.flow_last) {
						((TextView) view).setText(Util.date(FlowActivity.this, cursor.getLong(column)));
						return true;
					}
					return false;
				}
			});
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Filter filter = new Filter();
		// Thanks to the _id alias, id is the thread's data1 value.
		filter.flow = id;
		final Intent intent = new Intent(this, DromorisFlowActivity.class);
		intent.setData(filter.updateUri(Memories.Memo.CONTENT_URI));
		// The result comes back to onActivityResult, which hands it to the delegate.
		startActivityForResult(intent, R.id.btn_flow);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		deligate().onActivityResult(requestCode, resultCode, data);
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
