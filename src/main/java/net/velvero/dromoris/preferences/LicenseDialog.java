/*
 * Shows license texts in a dialog preference, with a radio group that picks which text to show.
 * Each text comes from LicenseDisplay.read, looked up by the id of the checked radio button, and
 * is rendered in a scrollable message view with clickable links.
 */
package net.velvero.dromoris.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import net.velvero.dromoris.R;
import net.velvero.dromoris.util.LicenseDisplay;

/**
 * Dialog preference that shows the license texts, switchable with a radio group.
 */
public class LicenseDialog extends DialogPreference {

	public LicenseDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
        
	}

    
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
	    super.onPrepareDialogBuilder(builder);
	    // Passing null clears the negative button, so the dialog keeps only the positive button
	    // set up by the base class.
	    builder.setNegativeButton(null, null);
	}  
	
	@Override
	protected View onCreateDialogView() {	    
		View view = LayoutInflater.from(getContext()).inflate(R.layout.license, null, false);
		final TextView message = (TextView) view.findViewById(R.id.message);
		message.setMovementMethod(LinkMovementMethod.getInstance());
		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
		// The initial text is read with R.id.btn_license, the same kind of id the radio group
		// later reports as checkedId, so the dialog opens on that license.
		message.setText(LicenseDisplay.read(getContext(),R.id.btn_license));
		LicenseDisplay.setTranslateLink(getContext(), (TextView)view.findViewById(R.id.translateView));
		
    	((RadioGroup)view.findViewById(R.id.messageSelector)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group,int checkedId) {				
				// Scrolls back to the top first, so a newly selected text does not open at the
				// previous text's scroll offset.
				scrollView.scrollTo(0, 0);
				message.setText(LicenseDisplay.read(getContext(),checkedId));				
			}
        });
    	
		return view;
	}
}
