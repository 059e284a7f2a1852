package net.velvero.dromoris.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.util.Util;

/**
 * Builds and shows the secret-question dialog that recovers a stored password into a given
 * EditText. The stored question is the token property, decrypted with a Crypto keyed on the
 * package name. The password is the crc property, decrypted with a Crypto keyed on the typed
 * answer. Subclasses supply onClick and call showHintInput from it.
 */
public abstract class OnHintHandler implements View.OnClickListener {
	
	public AlertDialog showHintInput(final Activity context, final EditText result) {
		
		final DataStoreManager db = ((App)context.getApplication()).getDatabaseManager();
		// Any failure while reading or decrypting the token leaves it null, and the dialog then
		// offers only the built-in questions.
		String token = null;
		try {				

			Crypto crypto = new Crypto(context.getApplication().getPackageName());
			token = (String)db.getProperty(context.getApplicationContext(), "net.velvero.dromoris.token", null);
			token = crypto.decrypt(token);
		} catch (Exception e) {
			Util.error("Error obtaining -token-",e);
			token = null;
		}
		
		final String secretQuestion = token;
		
		View view = context.getLayoutInflater().inflate(R.layout.password_hint_dlg, null);                            
		Spinner question = (Spinner)view.findViewById(R.id.secretQuestion);
		List<String> questions = new ArrayList<String>();
		questions.addAll(Arrays.asList(context.getResources().getStringArray(R.array.questions)));
		// Appends the stored question when the resource list lacks it, so it can be selected; a
		// question already in the list is not duplicated.
		if (secretQuestion!=null && !questions.contains(secretQuestion)) {
			questions.add(secretQuestion);
		}
		question.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_dropdown_line, questions));
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(context)
    									.setTitle(R.string.txt_secret_answer)
    									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    										public void onClick(DialogInterface dialog,int witch) {
    											EditText answer = (EditText)((AlertDialog)dialog).findViewById(R.id.secretAnswer);
    											Spinner question = (Spinner)((AlertDialog)dialog).findViewById(R.id.secretQuestion);	
    											String q = question.getSelectedItem().toString();
    											String a = answer.getText().toString();
    											String password = null;
    											try {				
    												// The typed answer is the decryption key. If reading
    												// or decrypting throws, the error is logged and
    												// password stays null.
    												Crypto crypto = new Crypto(a);
    												password = (String)db.getProperty(context.getApplicationContext(), "net.velvero.dromoris.crc", null);
    												password = crypto.decrypt(password);
    											} catch (Exception e) {
    												Util.error("Error obtaining -crc-",e);
    												password = null;
    											}
    											// The decrypted password is written into the field
    											// only when the selected question equals the stored
    											// one; otherwise the field is cleared. A null stored
    											// question never matches, because q comes from
    											// toString.
    											if (TextUtils.equals(q, secretQuestion)) {
    												result.setText(password);  	
    												
    											}else {
    												result.setText(null);
    												
    											}
    											// Sets RESULT_OK but leaves the activity open, so
    											// the user still has to submit the filled-in
    											// password.
    											context.setResult(Activity.RESULT_OK);
    											dialog.dismiss();	
    										}
    									}).setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {												
    										public void onClick(DialogInterface dialog,int witch) {
    											result.setText(null);
    											context.setResult(Activity.RESULT_CANCELED);
    											// Cancel clears the field and finishes the hosting
    											// activity with RESULT_CANCELED.
    											context.finish();
    											dialog.dismiss();	
    										}
    									}).setIcon(android.R.drawable.ic_dialog_alert)
    									.setView(view);
    	// Returns the shown dialog so the caller can keep it and dismiss it later, for example on
    	// pause.
    	return builder.show();
	}
	
}
