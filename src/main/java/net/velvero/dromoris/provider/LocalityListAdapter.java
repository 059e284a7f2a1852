/*
 * Filters locality suggestions for a tag-style list by matching memo rows on a locality prefix,
 * with one row per distinct locality.
 */
package net.velvero.dromoris.provider;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Filterable;

import net.velvero.dromoris.provider.Memories.Memo;

public class LocalityListAdapter extends TagListAdapter implements Filterable {
	public static final String[] LOCALITY_PROJECTION = new String[] {
		Memo._ID,
		Memo.COL_LOCALITY,
	};

	public LocalityListAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;

		// A filter query provider takes priority, then a non-empty constraint, and otherwise the
		// current cursor is returned unchanged.
		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else if (!TextUtils.isEmpty(constraint)) {
			final StringBuilder	buffer = new StringBuilder();
			buffer.append("UPPER(");
			buffer.append(Memo.COL_LOCALITY);
			// UPPER is applied to the column and the argument is upper-cased, so the GLOB
			// comparison ignores case. The GROUP BY is appended to the selection so each locality
			// appears once.
			buffer.append(") GLOB ?");
			buffer.append(" GROUP BY ").append(Memo.COL_LOCALITY);

			// The trailing "*" turns the glob into a prefix match.
			final String[] args = {
					new StringBuilder(toAsciiUpperCase(constraint.toString())).append("*").toString(),
			};

			cursor = mContent.query(Memo.CONTENT_URI, LOCALITY_PROJECTION, buffer == null ? null : buffer.toString(), args, Memo.COL_LOCALITY);
		} else {	
			cursor = getCursor();
		}

		return cursor;
	}
}
