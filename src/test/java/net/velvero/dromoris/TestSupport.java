package net.velvero.dromoris;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import net.velvero.dromoris.activity.Dromoris;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for tests and the runner: mounts the storage card the way Android announces it,
 * then starts the timeline as the launcher does and passes the licence dialog through its own
 * Accept button, as a new user would.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * The application object Robolectric built for this test; every helper here sends its
	 * broadcasts and reads its preferences through it.
	 */
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounts external storage and tells the application, which then opens its database. */
	public static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Emptied before it is recreated, so a test never finds memos, tiles or a database left by
		// an earlier one.
		delete(App.getExternalStorageDirectory());
		App.getExternalStorageDirectory().mkdirs();
		// The application reacts to this broadcast, not to the storage state alone, so the state
		// must be set first.
		context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(App.getExternalStorageDirectory())));
		// Runs the receiver now, so the database is open before the caller goes on.
		idle();
	}

	/** A new card for each test: the application's folder lives at a fixed path for the whole run. */
	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, so the loop is skipped and the file itself is
		// deleted.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		// Runs after the children are gone, as File.delete does not remove a directory that still
		// has entries.
		file.delete();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity, accepting the licence and closing the release notes. */
	public static ActivityController<Dromoris> start(Intent intent) {
		mount();
		ActivityController<Dromoris> controller = Robolectric.buildActivity(Dromoris.class, intent).setup().visible();
		idle();
		// Presses are no-ops when no dialog shows, so the order matters: the licence comes first,
		// and the release notes appear only after it is accepted.
		press(DialogInterface.BUTTON_POSITIVE); // licence: Accept
		press(DialogInterface.BUTTON_POSITIVE); // release notes: OK
		return controller;
	}

	public static ActivityController<Dromoris> start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Presses a button of the dialog on top, if one shows. */
	public static boolean press(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing() || dialog.getButton(which) == null) {
			return false;
		}
		dialog.getButton(which).performClick();
		// Lets the click's posted work run, so the next dialog is already on top for the following
		// press.
		idle();
		return true;
	}
}
