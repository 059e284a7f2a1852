/*
 * Gathers diagnostic text and hands it to another app for sending. collect runs logcat, keeps the
 * tail of its output and puts the device report in front of it. getDeviceInformation builds that
 * report from the short version plus storage, database, folder, screen and theme details. The post
 * overloads take a finished report, turn it into a send intent through makePostIntent, which
 * writes the report to a temp file when it can, and start that intent from an activity.
 */
package net.velvero.dromoris.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class SystemLog {
    /**
     * Returns device information followed by recent logcat output. An IOException while running or
     * reading the process is logged and keeps whatever text was read so far, so the result still
     * carries the device header even when the log part is empty.
     */
    public static StringBuilder collect(Context ctx, ArrayList<String>... messages)
    {
        StringBuilder log = new StringBuilder();

        try {
            // Dumps the current log buffer and exits (-d) instead of streaming, with timestamps
            // (-vtime) and every tag at Debug level or above (*:D).
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-vtime");
            commandLine.add("*:D");

            // Only the first list in the varargs is used, and it is appended after the default
            // arguments, so callers can add further logcat options or filters.
            if (messages != null && messages.length > 0 && messages[0] != null)
                commandLine.addAll(messages[0]);

            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(LINE_SEPARATOR);
            }

            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));

            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(LINE_SEPARATOR);
            }

        } catch (IOException ioEx) {
            Util.error("Error collecting log", ioEx);
        }

        // keep only the tail of the log
        int start = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
        // Keeps the newest MAX_LOG_MESSAGE_LENGTH characters. With 250000 collected, start is
        // 50000 and the first 50000 characters are dropped; with 150000, start is 0 and nothing is
        // removed.
        if (start > 0)
            log.delete(0, start);

        // Each insert goes to position 0, so these steps build the text in reverse: two
        // separators, the device information, two separators, then the log. The header is added
        // after trimming, so it never counts against the length limit.
        log.insert(0, LINE_SEPARATOR).insert(0, LINE_SEPARATOR);
        log.insert(0, getDeviceInformation(ctx));
        log.insert(0, LINE_SEPARATOR).insert(0, LINE_SEPARATOR);

        return log;
    }

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String getDeviceInformationShort(Context ctx) {
        Crypto crypto = App.getCrypto();

        // The version number gets a protection note only when App.getCrypto() returns a Crypto: an
        // empty or null password reads as not protected, anything else as protected.
        String memoires = App.getVersionNumber(ctx) +
                (crypto == null ? "" : " (" + (TextUtils.isEmpty(crypto.getPassword()) ?
                        "not protected" : "protected") + ")"
                );

        String model =
                Build.MANUFACTURER + " (model: " + Build.MODEL +
                ",  product: " + Build.PRODUCT +
                ", device: " + Build.DEVICE +
                ", CPU: " + Build.CPU_ABI +
                ", brand: " + Build.BRAND +
                ")";


        // R.string.device_info is a format string that takes four arguments in this order: version
        // text, model text, OS release and build display id.
        StringBuffer b = new StringBuffer(
                ctx.getString(
                        R.string.device_info,
                        memoires,
                        model,
                        Build.VERSION.RELEASE,
                        Build.DISPLAY
                )
        );

        b.append("\nLocale: ")
                .append(Locale.getDefault().getLanguage()).append("-")
                .append(Locale.getDefault().getCountry());

        return b.toString();
    }

    public static String getDeviceInformation(Context ctx) {
        StringBuffer b = new StringBuffer(getDeviceInformationShort(ctx));

        // -1 marks a value that could not be read. Each probe below has its own try, so one
        // failure does not hide the others.
        String folderName = null;
        long size = -1;
        long sys = -1;

        try {
            folderName = Utility.getApplicationFolder(false);
        } catch (Exception ex) {
            Util.debug("Error obtaining application folder info", ex);
        }

        try {
            StatFs stat = new StatFs(App.getExternalStorageDirectory().getAbsolutePath());
            // Starting the product with 1L makes it long: 1,000,000 blocks of 4096 bytes is
            // 4,096,000,000, which would overflow an int.
            sys = 1L * stat.getBlockCount() * stat.getBlockSize();
        } catch (Exception ex) {
            Util.debug("Error obtaining external storage info", ex);
        }

        if (folderName != null) {
            try {
                // The database file name is appended straight onto the folder string, so the path
                // is right only when getApplicationFolder returns it with a trailing separator.
                size = new File(folderName + "memories.db3").length();
            } catch (Exception ex) {
                Util.debug("Error obtaining database info", ex);
            }

            long av = IO.getBytesAvailable(App.getExternalStorageDirectory().getAbsolutePath());
            b.append("\n\n");

            // Gives the database size, the total external storage size and the free bytes on that
            // storage; any value that could not be read stays -1.
            b.append(
                    String.format("%s: %s from %s used. %s left free",
                            folderName,
                            Visuals.humanReadableByteCount(size),
                            Visuals.humanReadableByteCount(sys),
                            Visuals.humanReadableByteCount(av)
                    )
            );

            Cursor c = null;
            try {
                size = new File(Utility.getApplicationFolder(false) + "memories.db3").length();
                // Only the _id column is requested because only the row count is needed. A query
                // failure goes into the report text instead of being thrown, and the cursor is
                // closed in finally either way.
                c = DataStoreManager.instance.query(ctx, Memories.Memo.CONTENT_URI, new String[] { "_id" }, null, null, null);
                int n = c.getCount();
                b.append("\n\n").append("Total database records: ").append(n);
            } catch (Exception ex) {
                b.append("\n\n").append("No access to database: ").append(ex.getMessage());
            } finally {
                DataStoreManager.closeCursor(c);
            }

            try {
                // Adds size and file count for the image and record attachment folders and their
                // thumbnail folders. An exception in any lookup skips the lines after it.
                folderName = App.getAttachementFolder("images");
                b.append("\n\n").append(folderName).append(": ").append(getFolderInfo(folderName));

                folderName = App.getThumbPathFor("images");
                b.append("\n").append(folderName).append(": ").append(getFolderInfo(folderName));

                folderName = App.getAttachementFolder("records");
                b.append("\n").append(folderName).append(": ").append(getFolderInfo(folderName));

                folderName = App.getThumbPathFor("records");
                b.append("\n").append(folderName).append(": ").append(getFolderInfo(folderName));
            } catch (Exception ex) {
                Util.debug("Error obtaining files info", ex);
            }
        }

        b.append(
                String.format(
                        "\n\nScreen:\n%s: %s\n%s: %s\n%s: %s\n%s: %s (%s)\n",
                        ctx.getString(R.string.form_factor_title),
                        ctx.getResources().getInteger(R.integer.form_factor),
                        ctx.getString(R.string.screen_qualifier_title),
                        ctx.getString(R.string.screen_qualifier),
                        ctx.getString(R.string.dpi_qualifier_title),
                        ctx.getString(R.string.dpi_qualifier),
                        ctx.getString(R.string.screen_orientation_title),
                        ctx.getString(R.string.screen_orientation),
                        ctx.getResources().getInteger(R.integer.orientation)
                )
        );

        try {
            TypedValue outValue = new TypedValue();
            // Resolves the theme_name attribute of the current theme. When the theme does not
            // define it, a fixed placeholder line is written instead.
            if (ctx.getTheme().resolveAttribute(R.attr.theme_name, outValue, true)) {
                b.append(String.format("Theme: %s\n", outValue.string));
            } else {
                b.append("Theme: Not available\n");
            }
        } catch (Exception ex) {
            Util.error("Error obtaining theme", ex);
        }

        return b.toString();
    }

    private static String getFolderInfo(String folderPath) {
        long size;
        int files;

        try {
            size = 0;
            File dir = new File(folderPath);
            // Counts only regular files directly in the folder, not subfolders or their contents.
            // When the folder is missing or unreadable, listFiles returns null, Arrays.asList then
            // throws, and the catch reports -1 for both size and count.
            HashSet<File> children = new HashSet<File>(Arrays.asList(dir.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return !pathname.isDirectory();
                        }
                    }
            )));

            for(File file : children) {
                size += file.length();
            }

            files = children.size();
        } catch (Exception ex) {
            size = -1;
            files = -1;
            Util.debug("Error counting files info", ex);
        }

        // Two files of 1000 and 2000 bytes give the readable form of 3000 bytes followed by "in 2
        // files".
        return String.format("%s in %s files", Visuals.humanReadableByteCount(size), files);
    }

    /**
     * Upper bound, in characters, on the logcat text that collect keeps; the device header is
     * added on top of it.
     */
    public static final int MAX_LOG_MESSAGE_LENGTH = 200000;

    public static void post(String report, final ActivityDeligate activityDeligate) {
        post(report, activityDeligate,  null);
    }

    public static void post(String report, final ActivityDeligate activityDeligate,
                            final ActivityDeligate.BlockingTask<? extends Object, ? extends Object, ? extends Object> task) {
        if (task != null) {
            // The task is reported finished to the delegate before the send activity starts.
            activityDeligate.onTaskFinished(task);
        }

        post(report, activityDeligate.getActivity());
    }

    public static void post(String report, Activity activity) {
        Intent intent = makePostIntent(activity, report);

        try {
            Util.toast(activity.getApplicationContext(), R.string.txt_log_description, Toast.LENGTH_LONG);
            activity.startActivity(intent);
        } catch(Exception ex) {
            Util.error(ex, "Error calling activity %s", intent);
            // If no handler could be started directly, the same intent is offered through a system
            // chooser titled with the application error string.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.application_error)));
        }
    }

    public static Intent makePostIntent(Context context, String report) {
        File file = null;

        try {
            // The report goes into report.log.txt in the temp folder and overwrites any earlier
            // file of that name.
            file = new File(App.getTempFolder() + File.separator + "report.log.txt");
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));

            writer.write(report);
            writer.flush();
            writer.close();

            // Clearing report after a successful write keeps it out of the message text, since it
            // already travels as an attachment.
            report = null;
        } catch (Exception ex) {
            // fall back to putting the report into the message text
            file = null;
            Util.error("Error generating report file", ex);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        // A dump.txt in the data folder is attached alongside the report when it exists, so the
        // stream list holds zero, one or two Uris.
        File dump = new File(App.getDataFolder() + "/dump.txt");
        ArrayList<Uri> uris = new ArrayList<Uri>(2);

        if (dump.exists()) {
            uris.add(Uri.fromFile(dump));
        }

        if (file != null) {
            uris.add(Uri.fromFile(file));
            // With the file attached, the body holds the attached-log note and the device
            // information. If writing failed, the body is the device information followed by the
            // full report, and no body is set when the report is null.
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.txt_log_attached) + "\n\n" +
                    getDeviceInformation(context));
        } else if (report != null) {
            intent.putExtra(Intent.EXTRA_TEXT, getDeviceInformation(context) + "\n\n" + report);
        }

        // EXTRA_STREAM is set even when the list is empty.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.application_error) +
            " (" + App.getVersionNumber(context) + ")");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.report_email)});
        return intent;
    }
}
