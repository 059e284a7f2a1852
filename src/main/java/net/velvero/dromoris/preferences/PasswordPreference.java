/*
 * A password preference that keeps the plain password only in memory and gives the superclass just
 * its hash to persist. The dialog view gets a checkbox that switches the password field between
 * visible and masked input. On dismissal the typed text is captured first. A positive close then
 * applies it through setPassword, after a confirmation prompt unless that prompt is turned off.
 * Text starting with the reset prefix is stripped of it and also secures or unsecures the data
 * store, depending on whether anything remains.
 */
package net.velvero.dromoris.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;

public class PasswordPreference extends EditTextPreference {
	/**
	 * Prefix that marks entered text as a reset request rather than a plain password change.
	 */
	protected static final String RESET_HACK = "memoires://password?";

	/**
	 * Dialog field contents captured in onDismiss and read later by onDialogClosed and the
	 * Continue button.
	 */
	private String mNewText;
	
	/**
	 * Plain password held only in memory; getText returns this rather than the persisted hash.
	 */
	private String mPassword;
	
	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {     
		super(context, attrs, defStyle);
	}
	
	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasswordPreference(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateDialogView(){
		View result = super.onCreateDialogView();

		CheckBox box = (CheckBox) result.findViewById(R.id.chk_password_visible);
		final EditText text = (EditText) result.findViewById(R.id.txt_password);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
				{
					text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else
				{
					text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
							InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		return result;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		//hack the reset text.
		if (positiveResult)
		{
			// The default message, replaced by the reset warning when the text carries the reset
			// prefix.
			int messageId = R.string.ext_notification_text;
			if (mNewText.startsWith(RESET_HACK))
			{
				messageId = R.string.ext_notification_password_reset_text;
			}
			
			SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
			// Confirmation defaults to on when its key has never been stored.
			boolean showConfirmation = preferences.getBoolean(getContext().getString(R.string.key_confirmation_password), true);
			if (showConfirmation) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setMessage(messageId)
					.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only Continue applies the new text; Cancel just closes, leaving the
							// old password in place.
							setPassword(mNewText);
							dialog.dismiss();					
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setTitle(R.string.txt_password)
					.setIcon(android.R.drawable.ic_dialog_alert);
				builder.show();
			} else {
				setPassword(mNewText);
			}
		}
	}
	
	private void setPassword(String password) {
		// A change listener can veto the new value, in which case nothing is set.
		if (callChangeListener(password)) {
			if (password.startsWith(RESET_HACK))
			{
				// For example, the prefix followed by nothing leaves an empty password, so the
				// store is unsecured.
				password = password.replace(RESET_HACK, "");
				setText(password);
				if (TextUtils.isEmpty(getText())) {
					DataStoreManager.instance.unsecure(getContext());
				} else {
					DataStoreManager.instance.secure(getContext());
				}
			}
			else
			{
				setText(password);
			}
		}			
	}
		
	@Override
	public void onDismiss(DialogInterface dialog) {
	    Dialog preferenceDialog = (Dialog) dialog;

	    final EditText text = (EditText) preferenceDialog.findViewById(R.id.txt_password);
	    // Captured before super.onDismiss, because the superclass dismissal is what calls
	    // onDialogClosed, which reads mNewText.
	    mNewText = text.getText().toString();
		super.onDismiss(dialog);
	}
	
	@Override
	public String getText() {
		return mPassword;
	}
	
	@Override
	public void setText(String text) {
		mPassword = text;
		// Only the hash reaches the superclass, which persists it.
		super.setText(Crypto.makeHash(mPassword));
	}
	
	/**
	 * Because nothing is restored, mPassword stays null until setText runs, and getText returns
	 * null until then.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		//do nothing -- we don't store the password in the preferences.
	}
}
