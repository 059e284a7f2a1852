/*
 * Supplies tag-name suggestions for a drop-down list, where each row shows the tag's name and
 * typing filters tags on the content provider by a case-insensitive prefix. The framework calls
 * runQueryOnBackgroundThread with the typed text. newView and bindView then render the rows, and
 * convertToString gives the text that goes into the field. Every cursor access is wrapped in a
 * catch that logs and carries on, so a closed cursor leaves rows blank instead of throwing.
 */
package net.velvero.dromoris.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import net.velvero.util.Util;

public class TagListAdapter extends CursorAdapter implements Filterable {
	protected ContentResolver mContent;

	public void notifyDataSetChanged() {
		try {
			super.notifyDataSetChanged();
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
	}
	public void notifyDataSetInvalidated() {
		try {
			super.notifyDataSetInvalidated();
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
	}
	/**
	 * Returns -1 when the cursor lookup throws, so callers get a sentinel value instead of an
	 * exception.
	 */
	public long getItemId(int position) {
		long id = -1;
		try {
			id = super.getItemId(position);
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
		return id;
	}

	public TagListAdapter(Context context, Cursor c) {
		super(context, c);
		mContent = context.getContentResolver();
	}
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		TextView tagName = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);

		try {
			if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
				// Column 1 is name in TAG_PROJECTION; the text is set here on creation as well as
				// in bindView.
				tagName.setText(cursor.getString(1));
			}
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
		return tagName;
	}
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
				((TextView)view).setText(cursor.getString(1));
			}
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
	}
	public String convertToString(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
				return cursor.getString(1);
			}
		} catch (Exception ex) {
			Util.error("Workaround a bug with closed cursor", ex);
		}
		// A null, closed or exhausted cursor yields an empty string, never null.
		return "";
	}
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor c = null;
		// A filter query provider, when one is set, replaces the built-in query entirely.
		if (getFilterQueryProvider() != null) {
			c = getFilterQueryProvider().runQuery(constraint);
		} else {
			if (!TextUtils.isEmpty(constraint)) {
				StringBuilder buf = new StringBuilder();
				buf.append("UPPER(");
				buf.append("name");
				buf.append(") GLOB ?");
				// The typed text is upper-cased the same way as UPPER(name) and given a trailing
				// star, so "ab" becomes "AB*" and matches Abbey or ABC but not Cab.
				String[] where = new String[] {
					new StringBuilder(toAsciiUpperCase(constraint.toString())).append("*").toString()
				};
				c = mContent.query(Memories.Tag.CONTENT_URI, TAG_PROJECTION, (buf == null) ? null : buf.toString(), where, "name ASC");
			} else {
				// An empty or null constraint keeps the current cursor rather than querying again.
				c = getCursor();
			}
		}
		return c;
	}
	public static final String TAG_PROJECTION[] = new String[] { "_id", "name" };

	// Upper-cases ASCII letters only, matching what SQLite UPPER does.
	protected static String toAsciiUpperCase(String s) {
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 'a' && chars[i] <= 'z') {
				chars[i] = (char) (chars[i] - 'a' + 'A');
			}
		}
		return new String(chars);
	}
}
