/*
 * Asks for the password that restores access to the data. onCreate shows the login form only when
 * the store is not secured or no signature hash is saved; otherwise it cancels at once. onResume
 * offers a password hint when the token and crc properties are set, and onPause closes any hint
 * dialog. onLogin saves a hash of the password, tries the app login, sets the result, opens the
 * memo list and finishes.
 */
package net.velvero.dromoris.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.util.Util;

public class RestoreActivity extends Activity {
	/**
	 * The hint dialog opened from the hint button, kept so onPause can close it; null while none
	 * is open.
	 */
	private AlertDialog dlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String signatureHash = prefs.getString(getResources().getString(R.string.key_signature), null);
		App app = (App) getApplication();
		boolean isSecured = app.getDatabaseManager().isSecured(this);
		// The form appears when either check fails; only a secured store with a non-empty
		// signature skips it.
		if (!isSecured || TextUtils.isEmpty(signatureHash)) {
			setContentView(R.layout.login);
			TextView msg = (TextView) findViewById(R.id.message);
			msg.setText(R.string.restore_password_msg);
			msg.setVisibility(View.VISIBLE);
			
			CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chk_password_visible);
			chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Switches the same field between shown and masked input.
					if (isChecked) {
						((EditText) findViewById(R.id.txt_password)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						((EditText) findViewById(R.id.txt_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			});
		} else {
			// onCancel ignores its view, so null is enough here.
			onCancel(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		View v = findViewById(R.id.btn_password_hint);
		
		App app = (App) getApplication();
		DataStoreManager db = app.getDatabaseManager();

		try {
			// Both properties default to null, and the hint button is shown only when both are
			// non-empty.
			String token = (String) db.getProperty(getApplicationContext(), "net.velvero.dromoris.token", null);
			String crc = (String) db.getProperty(getApplicationContext(), "net.velvero.dromoris.crc", null);
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(crc)) {
				v.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_password_hint).setOnClickListener(new OnHintHandler() {
					public void onClick(View v) {
						dlg = showHintInput(RestoreActivity.this, (EditText) findViewById(R.id.txt_password));
					}
				});
			}
		} catch (Exception e) {
			// Any failure is logged, and the button keeps the visibility the layout gives it.
			Util.error("Error obtaining -token-", e);
		}
	}

	@Override
	protected void onPause() {
		// Closes the dialog before the window pauses, then clears the field so it is not closed
		// twice.
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		super.onPause();
	}
	
	public void onLogin(View view) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Surrounding spaces are trimmed, so " abc " is handled as "abc".
		String password = ((EditText) findViewById(R.id.txt_password)).getText().toString().trim();
		// The hash is saved before the login result is known, and commit writes it at once.
		prefs.edit().putString(getString(R.string.key_signature), Crypto.makeHash(password)).commit();

		App app = (App) getApplication();
		boolean ok = app.login(password);
		if (!ok) {
			Util.toast(this, R.string.msg_incorrect_password);
			setResult(RESULT_CANCELED, getIntent());
		} else {
			setResult(RESULT_OK, getIntent());
		}

		// The memo list is opened on both outcomes; FLAG_ACTIVITY_SINGLE_TOP lets an instance
		// already on top receive the intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("memoires://net.velvero.dromoris/memos"));
		startActivity(intent);
		
		finish();
	}
	
	public void onCancel(View view) {
		// Unlike onLogin, no intent is returned with the result.
		setResult(RESULT_CANCELED);
		finish();
	}
}
