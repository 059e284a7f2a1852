package net.velvero.dromoris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.util.AuthSub;
import net.velvero.gdata.util.Authorizator;
import net.velvero.gdata.util.OAuth20;
import net.velvero.util.IO;

/**
 * Import/export screen: starts the backup, restore, file export and Google jobs of
 * EncryptionService for the memos of the filter it was opened with, and takes Google's
 * authorisation callbacks.
 */
public class ImexActivity extends Activity {
	public static final String ACTION_SYNC_FULL = "net.velvero.memoires.sync.full";

	private static final int REQUEST_BACKUP_FOLDER = 1;
	private static final int REQUEST_RESTORE_FILE = 2;
	private static final int REQUEST_AUTH = 3;
	private static final int REQUEST_SHEET = 4;
	/** The Google jobs of the screen; OAuthActivity hands the index back as its task. */
	private static final String[] GOOGLE_JOBS = { EncryptionService.ACTION_EXPORT_SPREADSHEET,
			EncryptionService.ACTION_EXPORT_GDOC, EncryptionService.ACTION_EXPORT_PICASA };

	private ActivityDeligate deligate;
	private SharedPreferences prefs;
	/** Memos of the filter the screen was opened with; the export jobs read them. */
	private Uri mMemos;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rest, prefs and mMemos included, is set only once the delegate allows it.
		if (!deligate().onCreate(savedInstanceState)) {
			return;
		}
		setContentView(R.layout.imex);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mMemos = new Filter(ActivityDeligate.getQueryString(getIntent())).updateUri(Memories.Memo.CONTENT_URI);
		// The Dropbox hand-off is offered only when the Dropbox app is there to take the zip.
		findViewById(R.id.chk_dropbox).setVisibility(
				Utility.getDropboxUploadIntent(this, "application/zip", null) != null ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.txt_backup_folder)).setText(IO.uri2file(getBackupFolder()).getPath());
		// Only on first creation, so a restart does not start the sync or the authorisation a
		// second time.
		if (savedInstanceState == null) {
			handle(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A redirect or full-sync intent reaching the running screen is handled the same way.
		handle(intent);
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
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The delegate's own requests go first; a cancelled result or one without data is ignored.
		if (deligate().onActivityResult(requestCode, resultCode, data) || resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
			case REQUEST_BACKUP_FOLDER:
				// Kept as a URI string; getBackupFolder() parses it back.
				prefs.edit().putString(DataStoreManager.KEY_BACKUP_FOLDER, data.getData().toString()).commit();
				((TextView) findViewById(R.id.txt_backup_folder)).setText(data.getData().getPath());
				break;
			case REQUEST_RESTORE_FILE:
				confirmRestore(data.getData());
				break;
			case REQUEST_AUTH:
				handle(data);
				break;
			case REQUEST_SHEET:
				// The chooser gives the entry id, .../feeds/id/spreadsheet%3A<key>. As with an
				// imported token file, the album and folder ids are then read from the sheet.
				String id = data.getData().getLastPathSegment();
				// E.g. "spreadsheet:KEY" gives "KEY"; without ':' indexOf is -1 and the whole
				// segment is kept.
				prefs.edit().putString(App.KEY_PREF_GOOGLE_TABLE_KEY, id.substring(id.indexOf(':') + 1))
						.remove("memoires.picasa-album.id").remove("memoires.drive.folder.id")
						.putLong("google-sync-timestamp", 0L).commit();
				google(0);
				break;
		}
	}

	private Uri getBackupFolder() {
		String folder = prefs.getString(DataStoreManager.KEY_BACKUP_FOLDER, null);
		// Without a chosen folder the default backup folder is used.
		return folder != null ? Uri.parse(folder) : Uri.fromFile(DataStoreManager.getDefaultBackupFolder(this));
	}

	public void onChooseBackupFolder(View v) {
		startActivityForResult(new Intent(FileChooser.ACTION_PICK_FOLDER, getBackupFolder(), this, LocalFileChooser.class)
				.putExtra(FileChooser.TITLE, getString(R.string.imex_backup_folder)), REQUEST_BACKUP_FOLDER);
	}

	public void onBackup(View v) {
		// Unlike the exports, the backup carries no memo URI, so the screen's filter does not
		// apply to it.
		startService(new Intent(EncryptionService.ACTION_BACKUP, null, this, EncryptionService.class)
				.putExtra("backup.folder", getBackupFolder())
				.putExtra("backup.dropbox.upload", ((CheckBox) findViewById(R.id.chk_dropbox)).isChecked()));
	}

	/** Offers the backups found on the card, and a chooser for any other zip. */
	public void onRestore(View v) {
		final ArrayList<HashMap<String, Object>> backups = Utility.enumerateBackups(this);
		// With no backups the list is empty and only the other-file button leads on.
		String[] items = new String[backups.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = backups.get(i).get("title") + "\n" + backups.get(i).get("date");
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.imex_restore)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes backups in the same order as items.
						confirmRestore((Uri) backups.get(which).get("href"));
					}
				})
				.setNeutralButton(R.string.imex_other_file, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(FileChooser.ACTION_PICK_FILE, getBackupFolder(), ImexActivity.this, LocalFileChooser.class)
								.putExtra(FileChooser.TITLE, getString(R.string.imex_restore))
								.putExtra(FileChooser.FILE_EXT_FILTER, "zip"), REQUEST_RESTORE_FILE);
					}
				})
				.show();
	}

	/** A restore replaces every memo of the card, so it runs only after the user agrees. */
	private void confirmRestore(final Uri backup) {
		deligate().showConfirmationDialog(R.string.imex_restore, R.string.imex_restore_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					startService(new Intent(EncryptionService.ACTION_RESTORE, null, ImexActivity.this, EncryptionService.class)
							.putExtra("backup", backup)
							.putExtra("timestamp", new File(backup.getPath()).lastModified()));
				}
			}
		});
	}

	public void onExportHtml(View v) {
		export(EncryptionService.ACTION_EXPORT_HTML);
	}

	public void onExportRtf(View v) {
		export(EncryptionService.ACTION_EXPORT_RTF);
	}

	private void export(String action) {
		// mMemos limits the export to the memos of the screen's filter.
		startService(new Intent(action, mMemos, this, EncryptionService.class)
				.putExtra("memoires.export.include.attachments", ((CheckBox) findViewById(R.id.chk_include_attachments)).isChecked()));
	}

	public void onSync(View v) {
		// Index 0 of GOOGLE_JOBS: the spreadsheet sync.
		google(0);
	}

	public void onExportGDoc(View v) {
		// Index 1 of GOOGLE_JOBS: the Docs export.
		google(1);
	}

	public void onSyncPicasa(View v) {
		// Index 2 of GOOGLE_JOBS: the Picasa sync.
		google(2);
	}

	/** Picks the Google spreadsheet to sync with, such as one another device made. */
	public void onChooseSheet(View v) {
		startActivityForResult(new Intent(FileChooser.ACTION_PICK_FILE, null, this, GoogleDocChooser.class)
				.putExtra(FileChooser.TITLE, getString(R.string.imex_sheet_synch))
				.putExtra(FileChooser.FILE_EXT_FILTER, "xsl"), REQUEST_SHEET);
	}

	/**
	 * A full sync comes from an imported token file or from a sync that Google refused; Google's
	 * answers to an authorisation come back on memoires://net.velvero.dromoris/imex/auth/*.
	 */
	private void handle(Intent intent) {
		Uri data = intent.getData();
		if (ACTION_SYNC_FULL.equals(intent.getAction())) {
			google(0);
		} else if (data != null && data.getPath() != null && data.getPath().startsWith("/imex/auth/")) {
			String code = intent.getStringExtra(OAuthActivity.OAUTH20_CODE);
			// OAuthActivity hands over the OAuth 2.0 code; Authorizator.getAuth reads it from the
			// settings. The AuthSub redirect (/imex/auth/AuthSub?token=...) brings a single-use
			// token, which AuthSub exchanges for the session token it keeps there.
			if (!TextUtils.isEmpty(code)) {
				prefs.edit().putString(OAuth20.KEY_CODE, code).commit();
				// the task the screen gave OAuthActivity, -1 when none
				String task = data.getQueryParameter("task");
				// A missing or non-numeric task, such as "-1", gives the sync; the modulo keeps
				// the index in range, e.g. 4 gives 1.
				google(TextUtils.isEmpty(task) || !TextUtils.isDigitsOnly(task) ? 0
						: Integer.parseInt(task) % GOOGLE_JOBS.length);
			} else if (!TextUtils.isEmpty(data.getQueryParameter("token"))) {
				authorize(data.getQueryParameter("token"));
			}
		}
	}

	/** The exchange goes to Google, so it runs off the main thread; the sync follows it. */
	private void authorize(final String token) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				AuthSub auth = new AuthSub(getApplicationContext(), token) {
				};
				// A failed exchange starts nothing.
				if (auth.obtainAccessToken() == null) {
					return false;
				}
				auth.serialize();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean authorized) {
				// onPostExecute runs on the main thread, where the service and activities can be
				// started.
				if (authorized) {
					google(0);
				}
			}
		}.execute();
	}

	/**
	 * Starts a Google job: the two-way sync, the Docs export (with photos as the export box says)
	 * or the Picasa sync. Without stored credentials Google is asked first.
	 */
	private void google(int task) {
		if (Authorizator.getAuth(this) == null) {
			// OAuthActivity's answer comes back through REQUEST_AUTH to handle(), with the task so
			// the same job follows.
			startActivityForResult(new Intent(this, OAuthActivity.class).putExtra("task", task), REQUEST_AUTH);
		} else {
			startService(new Intent(GOOGLE_JOBS[task], mMemos, this, EncryptionService.class)
					.putExtra("memoires.export.include.attachments",
							task != 1 || ((CheckBox) findViewById(R.id.chk_include_attachments)).isChecked()));
		}
	}
}
