package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.gdata.util.AuthSub;
import net.velvero.gdata.util.Authorizator;
import net.velvero.gdata.util.OAuth20;

/**
 * Import/export screen; so far only the Google sync's part: it takes Google's authorisation
 * callbacks and starts the sync.
 */
public class ImexActivity extends Activity {
	public static final String ACTION_SYNC_FULL = "net.velvero.memoires.sync.full";

	private static final int REQUEST_AUTH = 3;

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
		if (!deligate().onCreate(savedInstanceState)) {
			return;
		}
		if (savedInstanceState == null) {
			handle(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
		if (deligate().onActivityResult(requestCode, resultCode, data) || resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_AUTH) {
			handle(data);
		}
	}

	/**
	 * A full sync comes from an imported token file or from a sync that Google refused; Google's
	 * answers to an authorisation come back on memoires://net.velvero.dromoris/imex/auth/*.
	 */
	private void handle(Intent intent) {
		Uri data = intent.getData();
		if (ACTION_SYNC_FULL.equals(intent.getAction())) {
			sync();
		} else if (data != null && data.getPath() != null && data.getPath().startsWith("/imex/auth/")) {
			String code = intent.getStringExtra(OAuthActivity.OAUTH20_CODE);
			// OAuthActivity hands over the OAuth 2.0 code; Authorizator.getAuth reads it from the
			// settings. The AuthSub redirect (/imex/auth/AuthSub?token=...) brings a single-use
			// token, which AuthSub exchanges for the session token it keeps there.
			if (!TextUtils.isEmpty(code)) {
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString(OAuth20.KEY_CODE, code).commit();
				sync();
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
				if (auth.obtainAccessToken() == null) {
					return false;
				}
				auth.serialize();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean authorized) {
				if (authorized) {
					sync();
				}
			}
		}.execute();
	}

	/** Two-way sync of the memos with Google; without stored credentials Google is asked first. */
	private void sync() {
		if (Authorizator.getAuth(this) == null) {
			startActivityForResult(new Intent(this, OAuthActivity.class), REQUEST_AUTH);
		} else {
			startService(new Intent(EncryptionService.ACTION_EXPORT_SPREADSHEET, Memories.Memo.CONTENT_URI, this, EncryptionService.class)
					.putExtra("memoires.export.include.attachments", true));
		}
	}
}
