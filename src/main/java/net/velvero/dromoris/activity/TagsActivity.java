/*
 * Shows the stored tags as a multiple-choice list, and either saves the checked ones as the tag
 * filter or, in delete mode, removes them from the data store after a confirmation. onCreate takes
 * the previous selection from the saved state or from the "filter.tags" preference. onResume
 * reloads the list through updateView when the delegate allows it, and updateView rebuilds mItems
 * and rechecks the rows that match that selection. setMode swaps the button bars and row layout
 * between edit and delete, and getSelected turns checked positions back into a comma-joined list
 * used for saved state, the preference and the delete query.
 */
package net.velvero.dromoris.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;

public class TagsActivity extends ListActivity {

	/**
	 * Values of mMode; delete mode shows the delete button bar and uses the removable-row layout.
	 */
	private static final int MODE_EDIT = 0;
	private static final int MODE_DELETE = 1;

	/**
	 * Built lazily by deligate(); onResume reads this field directly, so it relies on onCreate
	 * having created it first.
	 */
	private ActivityDeligate deligate;

	/**
	 * Selection to recheck on the next updateView; after onCreate it is upper-case and
	 * comma-fenced, and it becomes null once no tags are found.
	 */
	private String mTagsToRestore = null;

	private int mMode = MODE_EDIT;
	private ListView mListView;
	/**
	 * Tag names in cursor order; row i of the list is mItems[i], which getSelected relies on when
	 * mapping checked positions back to names.
	 */
	private String[] mItems;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deligate().onCreate(savedInstanceState);
		setContentView(R.layout.tag_list);

		mListView = (ListView) findViewById(android.R.id.list);
		// Saved state wins: the preference is read only when the bundle has no "selected" entry.
		if (savedInstanceState != null) {
			mTagsToRestore = savedInstanceState.getString("selected");
			mMode = savedInstanceState.getInt("activity.mode");
		}
		if (mTagsToRestore == null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this
							.getApplicationContext());
			mTagsToRestore = pref.getString("filter.tags", null);
		}
		// Starts with the edit bar; the restored mMode is applied later when updateView calls
		// setMode.
		findViewById(R.id.layoutDeleteButtons).setVisibility(View.GONE);
		((TextView) findViewById(R.id.headerText)).setText(R.string.txt_tags);
		// For example a stored "work, Home" becomes ",WORK,HOME,", the regex dropping spaces
		// around each comma.
		if (mTagsToRestore != null) {
			// Upper-cased and comma-fenced once here so the match in updateView, which upper-cases
			// each tag, is case-insensitive and whole-name.
			mTagsToRestore = ("," + mTagsToRestore.toUpperCase() + ",").replaceAll("\\s*,\\s*", ",");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		deligate().onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Clears only the check marks; nothing is stored until onDone runs.
	 */
	public void onReset(View v) {
		for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
			mListView.setItemChecked(i, false);
		}
	}

	/**
	 * Leaves the "filter.tags" preference untouched and returns the launching intent with
	 * RESULT_CANCELED.
	 */
	public void onBack(View v) {
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	public void onSelect(View v) {
		onDone(v);
	}

	@Override
	protected void onPause() {
		super.onPause();

		deligate().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The delegate's boolean decides whether the list is reloaded.
		if (deligate.onResume()) {
			updateView();
		}
	}

	/**
	 * Walks the tag cursor once, filling mItems and a parallel checked array, installs the adapter
	 * for the current mode through setMode(mMode, false), and only then applies the check marks to
	 * the new list.
	 */
	private void updateView() {

		DataStoreManager db = deligate().getDatabaseManager();
		Cursor c = db.getTags(this);
		// Sized from the cursor count, so i stays inside both arrays during the single pass.
		mItems = new String[c.getCount()];
		boolean[] itemsChecked = new boolean[mItems.length];
		int i = 0;
		String tag;
		while (c.moveToNext()) {
			tag = c.getString(c.getColumnIndex("name"));
			mItems[i] = tag;
			if (mTagsToRestore != null) {
				// A tag counts as selected when its whole upper-cased name is in the saved list.
				itemsChecked[i] = (mTagsToRestore.indexOf("," + tag.toUpperCase() + ",") > -1);
			}
			i++;
		}
		DataStoreManager.closeCursor(c);
		// With no tags the selection is dropped, so no checks are restored, and a short toast
		// reports it.
		if (mItems.length == 0) {
			mTagsToRestore = null;
			Toast.makeText(
					this,
					String.format(getResources().getString(
							R.string.err_no_tags_found)), Toast.LENGTH_SHORT)
					.show();
		}

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setMode(mMode, false);

		if (mTagsToRestore != null) {
			for (i = 0; i < itemsChecked.length; i++) {
				mListView.setItemChecked(i, itemsChecked[i]);
			}
		}

	}

	/**
	 * Joins checked names in list order; for rows 0 and 2 of [a, b, c] it returns "a,c", and an
	 * empty string when nothing is checked or mItems is still null.
	 */
	private String getSelected() {
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		StringBuffer sb = new StringBuffer();
		if (mItems != null) {
			for (int i = 0; i < mItems.length; i++) {
				if (checked.get(i)) {
					sb.append(mItems[i]).append(",");
				}
			}
		}
		// Removes the trailing comma the loop leaves after the last name.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		deligate().onSaveInstanceState(outState);
		// Stored in raw form; onCreate fences and upper-cases it again on restore.
		outState.putString("selected", getSelected());
		outState.putInt("activity.mode", mMode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// In delete mode Back returns to edit mode and consumes the key; otherwise the selection
		// is saved through onDone, which finishes, and the key still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMode == MODE_DELETE) {
				onCancelDeleting(null);
				return true;
			} else {
				onDone(null);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onDone(View v) {
		if (mMode == MODE_DELETE) {
			// Single quotes are doubled so each name can sit inside a quoted SQL string literal.
			final String selected = getSelected().replaceAll("'", "''");
			// With nothing checked no dialog is shown and nothing is deleted.
			if (!TextUtils.isEmpty(selected)) {
				deligate().showConfirmationDialog(R.string.lbl_delete,
						R.string.txt_delete_tags,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int witch) {
								// Only the first dialog button deletes; any other choice leaves
								// the data as it was.
								if (witch == DialogInterface.BUTTON1) {
									// Turns "a,b" into "'a','b'" for the name IN (...) clause.
									String sel = "'"
											+ selected.replaceAll(",", "','")
											+ "'";

									DataStoreManager db = deligate()
											.getDatabaseManager();
									db.delete(TagsActivity.this,
											Memories.Tag.CONTENT_URI, "name"
													+ " in (" + sel + ")", new String[0]);
									// Returns to edit mode with a reload so the deleted tags leave
									// the list.
									setMode(MODE_EDIT, true);
								}
							}
						});
			}
		} else {
			// Edit mode stores the comma-joined selection, possibly empty, as "filter.tags" and
			// finishes with RESULT_OK.
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this
							.getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("filter.tags", getSelected());
			editor.commit();

			Intent intent = getIntent();

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void onCancelDeleting(View v) {
		setMode(MODE_EDIT, false);
	}

	/**
	 * Records the mode and toggles the two bars, then either reloads through updateView, which
	 * calls back here with false, or sets a fresh ArrayAdapter over mItems with the mode's row
	 * layout.
	 */
	private void setMode(int mode, boolean updateView) {
		mMode = mode;
		switch (mMode) {
		case MODE_DELETE:
			findViewById(R.id.layoutTitleControls).setVisibility(View.GONE);
			findViewById(R.id.layoutDeleteButtons).setVisibility(View.VISIBLE);

			if (updateView) {
				updateView();
			} else {
				ArrayAdapter<String> tags = new ArrayAdapter<String>(this,
						R.layout.tag_list_item_2_remove, mItems);
				setListAdapter(tags);
			}

			break;
		// Any unknown mode value falls back to edit mode.
		case MODE_EDIT:
		default:
			findViewById(R.id.layoutDeleteButtons).setVisibility(View.GONE);
			findViewById(R.id.layoutTitleControls).setVisibility(View.VISIBLE);

			if (updateView) {
				updateView();
			} else {
				ArrayAdapter<String> tags = new ArrayAdapter<String>(this,
						R.layout.tag_list_item, mItems);
				setListAdapter(tags);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tags_menu, menu);
		return true;
	}

	/**
	 * Returns true for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_tags:
			setMode(MODE_DELETE, false);
			break;
		case R.id.tag_search_mode:
			CharSequence[] items = {getString(R.string.tag_search_and),
					getString(R.string.tag_search_or)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.txt_tag_search_mode));
			// Preselects OR (index 1) whenever the current mode string is anything other than "
			// AND ".
			builder.setSingleChoiceItems(items,
					!Filter.TAG_SEARCH_MODE.equals(" AND ") ? 1 : 0,
					new
							DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							SharedPreferences p = PreferenceManager
									.getDefaultSharedPreferences(TagsActivity.this
											.getApplicationContext());
							// Index 0 maps to " AND " and 1 to " OR "; the static field is updated
							// and the value is persisted under "filter.tags.mode".
							Filter.TAG_SEARCH_MODE =
									(item == 0 ? " AND " : " OR ");
							p.edit().putString("filter.tags.mode",
									Filter.TAG_SEARCH_MODE).commit();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}

		return true;
	}
}
