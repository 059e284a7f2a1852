/*
 * Exercises the timeline activity end to end under Robolectric: database creation on mount, the
 * licence and release-notes dialogs across three launches, the memo list in two card sizes, the
 * quick entry pane and row expansion with the options menu. Memos are inserted straight through
 * the database manager before the activity starts, and the list's text is read by building each
 * adapter row and gathering its TextViews. Most tests start with TestSupport.mount, and
 * TestSupport.start mounts by itself, so each test sees an empty card.
 */
package net.velvero.dromoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.provider.Memories;
import net.velvero.ui.widget.Listable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Writes through the database manager rather than the activity, so it needs a mounted card and
	 * runs before the activity is built; the returned Uri names the new row.
	 */
	private static Uri insert(String note, String tags) {
		ContentValues values = new ContentValues();
		values.put("note", note);
		values.put("tags", tags);
		return App.instance().getDatabaseManager().insert(TestSupport.context(), Memories.Memo.CONTENT_URI, values);
	}

	private static Listable list(Dromoris activity) {
		return (Listable) activity.findViewById(android.R.id.list);
	}

	/**
	 * Builds every row fresh with getView(i, null, list) instead of reading laid-out children, so
	 * rows show up even when the list was never measured; a null adapter yields an empty string.
	 */
	private static String rowsText(Dromoris activity) {
		StringBuilder text = new StringBuilder();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			collect(adapter.getView(i, null, activity.findViewById(android.R.id.list)), text);
		}
		return text.toString();
	}

	/**
	 * Depth first, one line per TextView, including hidden ones; a TextView is never searched for
	 * children because the check for it comes first.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	@Test
	public void startCreatesTheDatabaseAndLogsIn() {
		TestSupport.mount();
		// The mount broadcast alone makes the application create this database file under the
		// card's folder, before any activity runs.
		assertTrue(new File(App.getExternalStorageDirectory(), ".memoires/memories.db3").exists());
		Cursor c = TestSupport.context().getContentResolver().query(Memories.Memo.CONTENT_URI, null, null, null, null);
		assertNotNull(c);
		// Zero rows, because mount deletes the card's folder before announcing it.
		assertEquals(0, c.getCount());
		c.close();
		assertTrue(App.instance().isLoggedIn());
	}

	@Test
	public void refusingTheLicenceFinishesAndAcceptingShowsTheReleaseNotesOnce() {
		TestSupport.mount();
		// setup runs create, start and resume; idling the looper afterwards lets the licence
		// dialog appear before a button is pressed.
		ActivityController<Dromoris> first = Robolectric.buildActivity(Dromoris.class).setup();
		TestSupport.idle();
		// Pressing the negative button refuses the licence, which must finish the activity.
		assertTrue(TestSupport.press(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(first.get().isFinishing());

		// The licence was not accepted on the first run, so a second launch shows it again.
		ActivityController<Dromoris> second = Robolectric.buildActivity(Dromoris.class).setup();
		TestSupport.idle();
		assertTrue(TestSupport.press(DialogInterface.BUTTON_POSITIVE));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(TestSupport.context())
				.getBoolean("net.velvero.dromoris.license.accepted", false));
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notes.isShowing());
		// The dialog after acceptance is the release notes, identified by the version text it
		// contains.
		assertTrue(((TextView) notes.findViewById(android.R.id.message)).getText().toString().contains("3.0"));
		assertTrue(TestSupport.press(DialogInterface.BUTTON_POSITIVE));
		assertFalse(second.get().isFinishing());

		// Clears the dialogs recorded so far, so the check below cannot see one left over from the
		// second launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Dromoris.class).setup();
		TestSupport.idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when no dialog shows, or when the shown one lacks the R.id.messageSelector view;
		// the next check likewise rules out release-note text containing 3.0, so the notes appear
		// only once.
		assertTrue(shown == null || !shown.isShowing() || shown.findViewById(R.id.messageSelector) == null);
		assertTrue(shown == null || !shown.isShowing() || shown.findViewById(android.R.id.message) == null
				|| !((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("3.0"));
	}

	@Test
	public void timelineListsTheMemosInTheChosenCardSize() {
		TestSupport.mount();
		insert("First memo", "work");
		insert("Second memo", "home");
		Dromoris activity = TestSupport.start().get();
		assertEquals(2, list(activity).getCount());
		String text = rowsText(activity);
		assertTrue(text, text.contains("First memo") && text.contains("Second memo"));

		// commit writes synchronously, so the next activity built reads card size "1" when it
		// inflates its rows.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(R.string.key_card_size), "1").commit();
		// Built directly instead of with TestSupport.start, because the licence is already
		// accepted and a new mount would delete both memos.
		Dromoris compact = Robolectric.buildActivity(Dromoris.class).setup().get();
		TestSupport.idle();
		assertEquals(2, list(compact).getCount());
		assertTrue(rowsText(compact).contains("Second memo"));
	}

	@Test
	public void quickEntryPaneSavesAMemoThatShowsOnTheTimeline() {
		// ACTION_INSERT_OR_EDIT with a subject and text opens the quick entry pane;
		// TestSupport.start mounts by itself, so no mount call precedes it.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
				.putExtra(Intent.EXTRA_SUBJECT, "Subject").putExtra(Intent.EXTRA_TEXT, "Quick note");
		Dromoris activity = TestSupport.start(intent).get();
		View pane = activity.findViewById(R.id.main_edit_layout);
		assertEquals(View.VISIBLE, pane.getVisibility());
		// Calls the save handler directly with the pane as its view, as a click on the pane's save
		// button would.
		activity.onSaveNewMemo(pane);
		TestSupport.idle();
		Cursor c = activity.getContentResolver().query(Memories.Memo.CONTENT_URI, null, null, null, null);
		// Exactly one row: the database was empty after mount, so this is the memo from the pane.
		assertEquals(1, c.getCount());
		c.close();
		Dromoris again = Robolectric.buildActivity(Dromoris.class).setup().get();
		TestSupport.idle();
		assertTrue(rowsText(again).contains("Quick note"));
	}

	@Test
	public void rowExpandsAndCollapsesAndTheOptionsMenuOpensTags() {
		TestSupport.mount();
		// A multi-line note, so the row's note view has a max-lines limit to lift when expanded.
		insert("Line one\nLine two\nLine three\nLine four\nLine five\nLine six\nLine seven", "long");
		ActivityController<Dromoris> controller = TestSupport.start();
		Dromoris activity = controller.get();
		android.view.ViewGroup list = (android.view.ViewGroup) activity.findViewById(android.R.id.list);
		// A ListView creates its child rows only during layout; without measure and layout at 480
		// by 800, getChildAt(0) would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		TextView note = (TextView) row.findViewById(R.id.txtMemoNote);
		int collapsed = note.getMaxLines();
		// The first click lifts the limit to Integer.MAX_VALUE, and the second must restore the
		// value recorded before expanding.
		row.findViewById(R.id.layoutExpandable).performClick();
		assertEquals(Integer.MAX_VALUE, note.getMaxLines());
		row.findViewById(R.id.layoutExpandable).performClick();
		assertEquals(collapsed, note.getMaxLines());

		// The shadow records the activity the menu item starts instead of launching it, so the
		// started component's class name is checked.
		shadowOf(activity).clickMenuItem(R.id.manage_tags);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("net.velvero.dromoris.activity.TagsActivity", started.getComponent().getClassName());
	}
}
