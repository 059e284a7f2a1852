package net.velvero.dromoris.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal busy indicator: a spinning ProgressBar on a transparent, untitled dialog.
 */
public class ProgressDialog extends Dialog {

    /**
     * requestWindowFeature must come before setContentView; Android throws once content has been
     * added to the window.
     */
    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // The transparent background hides the dialog frame, so only the spinner shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside never dismisses it; only Back can, and only when cancelable.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a dialog that the Back key can cancel.
     */
    public static ProgressDialog show(Context context) {
        return show(context, true);
    }

    /**
     * Must be called on the UI thread; throws if the activity window is gone.
     */
    public static ProgressDialog show(Context context, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
