/*
 * Takes images shared into the app with a single or multi-item send intent and copies each one, on
 * an AsyncTask, into a new row of the external MediaStore image table. Sources inside the app's
 * own data directory or served by one of its own content providers are skipped. When the copy
 * ends, onPostExecute finishes the activity, which opens an image picker, and connects a
 * MediaScannerConnection. The scanner's connected callback rescans every row carrying the shared
 * title and then posts a finish to the main-thread handler. mTask, scanner and mHandler are the
 * state shared across these steps, and the scanner must be created before its callback can use it.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore.Images.Media;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.velvero.dromoris.R;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class GalleryShareActivity extends Activity
                                              implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Written as title and description of every inserted image; onMediaScannerConnected selects
     * rows by this same title, so changing it changes which rows are rescanned.
     */
    private static final String SUBJECT = "Shared with Memories";

    /**
     * Non-null once a task has been created; onSaveInstanceState stores that as "running", and a
     * recreated activity seeing true starts no new task.
     */
    private AsyncTask<Intent, Integer, List<Uri>> mTask = null;

    /**
     * Created in onPostExecute and read in onMediaScannerConnected, so the callback depends on
     * that order.
     */
    protected MediaScannerConnection scanner;
    /**
     * Built in onCreate on the main thread, so Runnables posted from the scanner callback run
     * there.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sending_dialog);

        // A fresh launch has no saved state; after recreation the task is started again only if
        // none had been created before.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("running")) {
            mHandler = new Handler();
            mTask = new AsyncTask<Intent, Integer, List<Uri>>() {

                @Override
                protected List<Uri> doInBackground(Intent... params) {
                    // Holds the destination URIs of successful copies; every early exit below
                    // returns it empty rather than null.
                    List<Uri> result = new ArrayList<Uri>();
                    Intent intent = params[0];
                    if(intent == null) {
                        Util.warn("Not defined intent received.");
                    } else {
                        String action = intent.getAction();
                        Bundle extras = intent.getExtras();

                        if(extras == null) {
                            Util.warn("Incorrect intent %s received. No extras.", intent);
                        } else {
                            List<Parcelable> uris;
                            String type = intent.getType();
                            // Only MIME types starting with "image" are handled; anything else,
                            // including a null type, is logged and yields an empty result.
                            if(type != null && type.startsWith("image")) {
                                if(Intent.ACTION_SEND.equals(action)) {
                                    uris = new ArrayList<Parcelable>();
                                    // A single send carries one stream; wrapping it in a list lets
                                    // the loop below treat both actions alike.
                                    uris.add((Parcelable) extras.get(Intent.EXTRA_STREAM));
                                } else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                                    uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                                } else {
                                    // unknown action ... do nothing
                                    return result;
                                }

                                // Declared outside the loop so the catch block can name the source
                                // and destination in its log message.
                                OutputStream os = null;
                                InputStream is = null;
                                Uri uriOut = null;

                                for(Parcelable p : uris) {
                                    // Null or non-Uri entries are passed over without a log line.
                                    if(p != null && p instanceof Uri) {
                                        // Checked before the insert, so no MediaStore row is
                                        // created for a skipped source.
                                        if(isPrivateToApp((Uri) p)) {
                                            Util.warn("Skipping %s as defined in %s. Not a shared location.", p, intent);
                                            continue;
                                        }
                                        try {

                                            ContentValues values = new ContentValues();
                                            values.put(Media.TITLE, SUBJECT); // caption
                                            // For the current subject this yields
                                            // "bucket_Shared_with_Memories".
                                            values.put(Media.BUCKET_ID, "bucket_" + SUBJECT.replaceAll(" ", "_"));
                                            values.put(Media.DESCRIPTION, SUBJECT); // description
                                            // The MIME type is fixed to JPEG whatever image
                                            // subtype the sender declared.
                                            values.put(Media.MIME_TYPE, "image/jpeg");

                                            // The insert creates the row and returns its URI,
                                            // which becomes the write target for the copy.
                                            uriOut = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);

                                            Util.info("Copying from %s to %s as defined in %s", p, uriOut, intent);

                                            os = getContentResolver().openOutputStream(uriOut);
                                            is = getContentResolver().openInputStream((Uri)p);
                                            IO.copy(is, os);
                                            // Added only after the copy returns without throwing.
                                            result.add(uriOut);
                                        } catch (Exception e) {
                                            // A failure on one item is logged and the loop
                                            // continues with the next.
                                            Util.error(e, "Error copying from %s to %s as defined in %s", p, uriOut, intent);
                                        } finally {
                                            // Closing in finally after each item keeps a failed
                                            // copy from leaving streams open while the next item
                                            // is processed.
                                            IO.close(is);
                                            IO.close(os);
                                        }
                                    }
                                }


                            } else {
                                Util.warn("Incorrect intent %s received. No type.", intent);
                            }
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(List<Uri> result) {
                    super.onPostExecute(result);
                    // doInBackground returns a list on every path, so this branch always runs and
                    // the picker is launched before the scanner connects.
                    if(result != null) {
                        finish();
                    }

                    try {
                        // The activity is passed as both context and client, so
                        // onMediaScannerConnected and onScanCompleted receive the callbacks.
                        scanner = new MediaScannerConnection(GalleryShareActivity.this, GalleryShareActivity.this);
                        scanner.connect();
                    } catch(Exception ex) {
                        Util.error(ex, "Error connecting to scanner.");
                    }
                }

            };

            mTask.execute(getIntent());
        }
    }

    /**
     * Returns true when the URI points inside the app's data directory or at one of its own
     * providers, and false for other file or content locations and for any other scheme. A file
     * path is made canonical first, so segments such as "../" are resolved before the prefix test.
     */
    private boolean isPrivateToApp(Uri uri) {
        String scheme = uri.getScheme();
        if(scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            // A file URI with no path counts as private, so it is skipped.
            if(path == null) {
                return true;
            }
            try {
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // With dataDir "/data/data/pkg", "/data/data/pkg/files/a.jpg" matches, while
                // "/data/data/pkg2/a.jpg" does not, because of the appended separator.
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch(IOException e) {
                // If the path cannot be made canonical the URI counts as private and is skipped.
                return true;
            }
        }
        if(ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if(authority == null) {
                return true;
            }
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            // An authority that resolves to no provider counts as not private.
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether a task was ever created, not whether it is still running.
        outState.putBoolean("running", mTask != null);
    }

    @Override
    public void finish() {
        // intent to open the gallery
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        try {
            startActivity(intent);
        } catch(Exception e) {
            Util.error(e, "Error starting gallery.");
        }
        super.finish();
    }

    @Override
    public void onMediaScannerConnected() {
        Cursor cursor = null;
        try {
            // Selects the file path of every external image whose title is SUBJECT, which includes
            // rows inserted by earlier shares.
            cursor = getContentResolver().query(
                                               Media.EXTERNAL_CONTENT_URI,
                                               new String[] { Media.DATA },
                                               Media.TITLE + " = ?",
                                               new String[] { SUBJECT },
                                               null);

            while(cursor.moveToNext()) {
                String path = cursor.getString(0);
                Util.info("Scanning file %s", path);
                // A null MIME type leaves the scanner to work out the type from the file.
                scanner.scanFile(path, null);
            }
            scanner.disconnect();
        } catch(Exception ex) {
            Util.error(ex, "Error rescanning gallery.");
        } finally {
            try {
                // Closed only when the query returned a cursor that is still open.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch(Exception e2) {
                Util.error(e2, "Error closing cursor.");
            }

            // The finish is posted to the main thread because this callback can arrive on another
            // thread; an activity already finished by the task opens no second picker.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if(!isFinishing()) {
                        finish();
                    }
                }
            });
        }

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Only logs each scanned path with its media URI.
        Util.info("Scanned file: %s (%s)", path, uri);
    }

}
