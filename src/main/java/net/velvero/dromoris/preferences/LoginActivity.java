/*
 * Decides at startup whether to log in at once, send the user to RestoreActivity, or ask for a
 * password. The decision combines two sources: the stored signature preference and the secured
 * state reported by the database manager. When a password is required, onLogin passes the typed
 * text to App.login and finishes with RESULT_OK on success. After a failed attempt, a hint button
 * appears if both token and crc properties are stored. That button opens the secret-question
 * dialog from OnHintHandler, which can fill in the password field. onPause dismisses the dialog so
 * it does not outlive the visible activity.
 */
package net.velvero.dromoris.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.util.Util;

public class LoginActivity extends Activity {

	/**
	 * The hint dialog currently shown, or null; kept so onPause can dismiss it.
	 */
	private AlertDialog dlg = null;
	 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.login);     
        //is password protected ?
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String signatureHash = prefs.getString(getString(R.string.key_signature) , null);
        boolean isSecured = ((App)getApplication()).getDatabaseManager().isSecured(this);
        boolean restoreRequired = false;
        // Four cases. No signature and secured database: restore. No signature and unsecured: try
        // login(null), and restore if it fails. Signature and secured: fall through to the
        // password form. Signature and unsecured: clear the signature, then try login(null).
        if (TextUtils.isEmpty(signatureHash)) {
        	if (isSecured) {
        		restoreRequired = true;
        	} else {
        		if (((App)getApplication()).login(null)) {
        			setResult(RESULT_OK, getIntent());
	        		finish();
	        		return;
        		} else {
        			restoreRequired = true;
        		}
        	}        	
        } else /*preference not empty*/{
        	if (isSecured) {        		
        		//This will ask for authentication
        	} else {
        		// commit() writes the cleared signature synchronously, before login(null) is
        		// attempted.
        		prefs.edit().putString(getString(R.string.key_signature), null).commit();
	        	if (((App)getApplication()).login(null)) {
	        		setResult(RESULT_OK, getIntent());
	        		finish();
	        		return;
	        	} else {
	        		restoreRequired = true;
	        	}
        	}
        }
        
        // The restore path finishes without calling setResult, so the caller gets the activity's
        // default RESULT_CANCELED.
        if (restoreRequired) {
        	Intent login = new Intent(this, RestoreActivity.class);
        	startActivity(login);
        	finish();
        } else {
	        CheckBox chkShowPassword = (CheckBox)findViewById(R.id.chk_password_visible); 
	        final TextView messageView = (TextView)findViewById(R.id.message);
	        
	        messageView.setText(R.string.please_enter_password);
	    	messageView.setVisibility(View.VISIBLE);
	
	        chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checked shows the password as plain text; unchecked restores the masked
					// password input type.
					if (isChecked) {
						((EditText)findViewById(R.id.txt_password)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);						
					} else {
						((EditText)findViewById(R.id.txt_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
	        	
			});        
		
	    	TextView versionView = (TextView)findViewById(R.id.version);
	    	// Fills the version line from the version name, version code and current wake-lock
	    	// count.
	    	versionView.setText(getString(R.string.release_version,App.getVersionNumber(this),App.getVersionCode(this),EncryptionService.getWakeLockCount()));
        }          
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The listener is attached on every resume. OnHintHandler is abstract, so onClick is
    	// supplied here; it stores the returned dialog in dlg.
    	findViewById(R.id.btn_password_hint).setOnClickListener(new OnHintHandler() {			
			public void onClick(View v) {
				dlg = showHintInput(LoginActivity.this,(EditText)findViewById(R.id.txt_password));
				
			}
		});
    }
    
    @Override
    protected void onPause() {
    	// Dismisses and forgets any open hint dialog before pausing.
    	if (dlg!=null) { dlg.dismiss(); dlg = null;}
    	super.onPause();
    }
    
    public void onLogin(View view) {
    	String password = ((EditText)findViewById(R.id.txt_password)).getText().toString();
    	//Trim the password unless it is composed only from spaces and tabs.
    	password = password.trim().isEmpty()?password:password.trim();
    	
    	if (!((App)getApplication()).login(password)) {
    		((EditText)findViewById(R.id.txt_password)).setText("");
    		DataStoreManager db = ((App)getApplication()).getDatabaseManager();
    		try {				
    			String token = (String)db.getProperty(getApplicationContext(), "net.velvero.dromoris.token", null);
    			String crc = (String)db.getProperty(getApplicationContext(), "net.velvero.dromoris.crc", null);
    			// The hint button is shown only when both the token and crc properties exist and
    			// are non-empty. A failure while reading them is only logged.
    			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(crc)) {
    				findViewById(R.id.btn_password_hint).setVisibility(View.VISIBLE);
    			}
    		} catch (Exception e) {
    			Util.error("Error obtaining -token-",e);
    		}
    		Toast.makeText(this, String.format(getResources().getString(R.string.msg_incorrect_password)), Toast.LENGTH_LONG).show();    		       		
    		((TextView)findViewById(R.id.warning)).setGravity(Gravity.CENTER_HORIZONTAL);
    		((TextView)findViewById(R.id.warning)).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.warning)).setMovementMethod(LinkMovementMethod.getInstance());
    		((TextView)findViewById(R.id.warning)).setText(Html.fromHtml(getString(R.string.forgot_password)));    		
    	}
    	else {
    		// On success, the launching intent is returned with RESULT_OK and the activity closes.
    		setResult(RESULT_OK,getIntent());
    		finish();
    	}
    }
    
    public void onCancel(View view) {
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
}
