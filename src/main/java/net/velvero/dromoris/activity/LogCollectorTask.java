/*
 * Asks the user whether to collect the system log after an application error and, on yes, collects
 * and posts it in the background. show() opens the confirmation dialog, whose positive button
 * starts the task. onPreExecute reports the start to the delegate, doInBackground gathers the log
 * with the given parameters, and onPostExecute posts it as an error report. The delegate is held
 * only weakly, and each step checks it is still alive before using it.
 */
package net.velvero.dromoris.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.velvero.dromoris.R;
import net.velvero.dromoris.util.SystemLog;

public class LogCollectorTask extends ActivityDeligate.BlockingTask<ArrayList<String>, Void, StringBuilder> {

    /**
     * Weak, so a running task does not keep the delegate and its activity alive; once it is
     * collected each step does nothing or returns an empty log.
     */
    WeakReference<ActivityDeligate> delegate;

    public LogCollectorTask(ActivityDeligate delegate) {
        super(delegate.getActivity());
        this.delegate = new WeakReference<ActivityDeligate>(delegate);
    }

    @Override
    public void onPreExecute() {
        ActivityDeligate context = delegate.get();
        if (context != null) {

            // Lets the delegate show the processing text while the log is collected.
            context.onTaskStarted(this, null, context.getActivity().getString(R.string.processing));
        }
    }

    @Override
    protected StringBuilder doInBackground(ArrayList<String>... params) {
        ActivityDeligate context = delegate.get();
        // Returns an empty builder when the delegate is gone, so onPostExecute never receives null
        // from here.
        return context != null ? SystemLog.collect(context.getActivity().getApplicationContext(), params)
                : new StringBuilder();

    }

    @Override
    protected void onPostExecute(StringBuilder log) {
        ActivityDeligate context = delegate.get();
        if (context != null) {
            // The collected log follows a fixed report heading before it is posted.
            SystemLog.post("Application Error Report\n\n" + log.toString(), context, this);
        }
    }

    public static AlertDialog show(ActivityDeligate delegate,
                                   final DialogInterface.OnDismissListener dismissListener,
                                   final ArrayList<String>... params) {
        // The click listener keeps only a weak reference, so an open dialog does not keep the
        // delegate alive.
        final WeakReference<ActivityDeligate> context = new WeakReference<ActivityDeligate>(delegate);
        return delegate.showConfirmationDialog(R.string.application_error,
                                               R.string.collect_log_on_error,
                                               new DialogInterface.OnClickListener() {

                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Only the positive button starts collecting; the
                                                       // other buttons start nothing.
                                                       if (which == DialogInterface.BUTTON_POSITIVE) {
                                                           ActivityDeligate ref = context.get();
                                                           if (ref != null) {
                                                               new LogCollectorTask(context.get()).execute(params);
                                                           }
                                                       }
                                                   }
                                               }, R.string.yes, R.string.no, -1, dismissListener);

    }
}
