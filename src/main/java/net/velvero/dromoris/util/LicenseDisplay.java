/*
 * Builds the licence agreement dialog, shown only until the user accepts. Accepting stores a flag
 * in the default SharedPreferences, sets App.LICENSE_ACCEPTED and notifies the activity if it
 * implements OnLicenseAgreed. Refusing or cancelling finishes the activity. The dialog body
 * switches between the EULA and privacy texts, loaded from raw resources by read. For non-English
 * locales it also shows a link to a machine translation of the licence web page.
 */
package net.velvero.dromoris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.util.IO;

public class LicenseDisplay {

    public static final String KEY_LICENSE = "net.velvero.dromoris.license";
    public static final String KEY_LICENSE_ACCEPTED = "net.velvero.dromoris.license.accepted";

    /**
     * Sets the stored flag and the in-memory one together, so build returns null from then on in
     * this process.
     */
    private static void acceptLicense(SharedPreferences preferences) {
        preferences.edit()
                .putBoolean(LicenseDisplay.KEY_LICENSE_ACCEPTED, true).commit();
        App.LICENSE_ACCEPTED = true;
    }

    private static void refuseLicense(final Activity activity) {
        activity.finish();
    }

    /**
     * Implemented by the hosting activity to continue its work once the user accepts.
     */
    public interface OnLicenseAgreed {
        void onLicenseAgreed();
    }

    /**
     * Returns null when the licence is already accepted, so callers must check before showing. The
     * dialog is cancellable, and cancelling is handled as refusal.
     */
    public static AlertDialog build(final Activity activity) {
        if (!App.LICENSE_ACCEPTED) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_accept,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            acceptLicense(prefs);
                            if (activity instanceof OnLicenseAgreed) {
                                ((OnLicenseAgreed) activity).onLicenseAgreed();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.btn_refuse,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            refuseLicense(activity);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refuseLicense(activity);
                }
            });

            View view = LayoutInflater.from(activity).inflate(R.layout.license, null);
            final TextView message = (TextView) view.findViewById(R.id.message);
            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);

            // Starts on the EULA: R.id.btn_license is passed as a selector id, so read picks
            // R.raw.eula.
            message.setText(read(activity, R.id.btn_license));
            message.setMovementMethod(LinkMovementMethod.getInstance());

            RadioGroup linkRadioGroup = (RadioGroup) view.findViewById(R.id.messageSelector);
            linkRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Resets the scroll so the newly selected text is shown from its beginning.
                    scrollView.scrollTo(0, 0);
                    message.setText(read(activity, checkedId).toString());
                }
            });

            setTranslateLink(activity, (TextView) view.findViewById(R.id.translateView));
            builder.setView(view);
            return builder.create();
        }

        return null;
    }

    /**
     * Shows the user's language name, linked to a translation URL built from the language code and
     * the licence web page. For English the view is hidden instead.
     */
    public static void setTranslateLink(Context context, TextView translateView) {
        String langName = Locale.getDefault().getDisplayLanguage();
        String lang = Locale.getDefault().getLanguage();
        if (!Locale.ENGLISH.getLanguage().equals(lang)) {
            SpannableString ss = new SpannableString(langName);
            ss.setSpan(new URLSpan("http://translate.google.com/translate?langpair=en%7C"+lang+"&u="
                    + context.getString(R.string.web_site_license)),
                    0, langName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            translateView.setText(ss);
            translateView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            translateView.setVisibility(View.GONE);
        }
    }

    // --- helpers ---

    public static CharSequence read(Context context, int selectorId) {
        BufferedReader in = null;
        // An id other than the two buttons leaves asset at 0, so nothing is read and an empty
        // string is returned.
        int asset = 0;
        switch (selectorId) {
        case R.id.btn_license:
            asset = R.raw.eula;
            break;
        case R.id.btn_privacy:
            asset = R.raw.privacy;
            break;
        }

        CharSequence result = "";
        if (asset != 0) {
            try {
                in = new BufferedReader(new InputStreamReader(context
                        .getResources().openRawResource(asset)));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line ends, so '\n' is added back to keep the text's line breaks.
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                // Assigned only after the whole file is read, so an IOException leaves result as
                // the empty string rather than partial text.
                result = sb;
            } catch (IOException e) {
            } finally {
                IO.close(in);
            }
        }

        return result;
    }
}
