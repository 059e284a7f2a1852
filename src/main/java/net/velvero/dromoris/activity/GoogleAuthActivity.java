/*
 * Lets the user pick a Google account and asks the AccountManager for an auth token for it. On
 * each resume that the delegate allows, it invalidates the token saved under "temp-token", lists
 * every "com.google" account as a radio button with the first one pre-selected, and opens sync
 * settings when the device has no accounts at all. The chosen Account is kept as the tag of the
 * radio group, which onCheckedChanged updates and onSelect reads. Lifecycle events are forwarded
 * to an ActivityDeligate.
 */
package net.velvero.dromoris.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.util.Util;

public class GoogleAuthActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private ActivityDeligate deligate;

    /**
     * Creates the delegate on first use; onResume reads the field directly, relying on onCreate
     * having already created it through this method.
     */
    private ActivityDeligate deligate() {
        if (deligate == null) {
            deligate = new ActivityDeligate(this);
        }

        return deligate;
    }

    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        setContentView(R.layout.google_auth_layout);

        getLastNonConfigurationInstance();
        deligate().onCreate(savedState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (deligate().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    protected void onPause() {
        super.onPause();
        deligate().onPause();
    }

    protected void onResume() {
        super.onResume();

        // The account list is built only when the delegate's onResume returns true.
        if (deligate.onResume()) {

            if (App.getApiLevel() < 8) {
                // Below API level 8 the screen fails with an error instead of listing accounts.
                throw new IllegalAccessError("API level must be 8+: " + App.getApiLevel());
            }

            AccountManager accountManager = AccountManager.get(this);
            if (accountManager != null) {
                // Drops the token saved in default preferences under "temp-token" before listing;
                // the stored value is null when nothing was saved.
                accountManager.invalidateAuthToken("com.google", PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getString("temp-token", null));
                Account[] accounts = accountManager.getAccounts();
                if (accounts.length == 0) {
                    // Only a device with no accounts of any type goes to settings; accounts of
                    // other types alone leave the group empty and its tag null.
                    onCreateAccount(null);
                } else {
                    RadioGroup group = (RadioGroup) findViewById(R.id.accGroup);

                    for (Account account : accounts) {
                        // only accounts from Google
                        if (account.type.compareToIgnoreCase("com.google") == 0) {
                            RadioButton rb = new RadioButton(this);
                            group.addView(rb);
                            rb.setText(account.name);
                            rb.setTag(account);

                            // The first matching account becomes the initial selection; the
                            // listener is attached after setChecked, so this first check does not
                            // pass through onCheckedChanged.
                            if (group.getTag() == null) {
                                group.setTag(account);
                                // first selected
                                rb.setChecked(true);
                            }

                            rb.setOnCheckedChangeListener(this);

                        }
                    }
                }
            } else {
                    Util.toast(this, R.string.no_account_manager, Toast.LENGTH_LONG);
                    // Without an AccountManager the caller gets RESULT_CANCELED and the screen
                    // closes.
                    setResult(RESULT_CANCELED);
                    finish();
            }

        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        deligate().onSaveInstanceState(outState);

    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        deligate().onRestoreInstanceState(inState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returning null carries nothing across a configuration change.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deligate().onDestroy();

    }

    public void onCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onCreateAccount(View view) {
        // The view id R.id.setup_google_account serves as request code; the result reaches
        // onActivityResult, which hands it to the delegate.
        startActivityForResult(new Intent(Settings.ACTION_SYNC_SETTINGS), R.id.setup_google_account);
    }

    public void onSelect(View view) {
        // Uses the Account held in the group's tag, which is null when no Google account was
        // listed.
        authenticate((Account) findViewById(R.id.accGroup).getTag());
    }

    private void authenticate(Account account) {
        AccountManager am = AccountManager.get(this);
        // Passing the activity lets the AccountManager show its own prompts from this screen; the
        // result goes to OnTokenAcquired.
        am.getAuthToken(
                account,
                "<TOKEN TYPE>",
                null,
                this,
                new OnTokenAcquired(),
                new Handler(new OnError())
                );
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
        }

    }

    private class OnError implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks every message as handled.
            return true;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button updates the tag; the unchecked button's event is ignored.
        if (isChecked) {
            RadioGroup group = (RadioGroup) findViewById(R.id.accGroup);
            group.setTag(buttonView.getTag());
        }
    }

}
