/*
 * Builds the list of apps that can share a memo. After the user picks one, it passes the chosen
 * intent and the attachment URIs to a confirmation activity or an encryption service.
 * doInBackground gathers image and recording URIs from the supplied intent's extras or from the
 * database. It then queries the package manager for plain-text, single-stream and multi-stream
 * targets and merges them into one map keyed by app label. onPostExecute turns the map into a
 * dialog whose click handler forwards everything with ACTION_SHARE. The confirm flag and URI
 * arrays are set in the background step and read later by the click handler.
 */
package net.velvero.dromoris;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.activity.SharingActivity;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.Utility;
import net.velvero.ui.widget.BindableAdapter;
import net.velvero.util.Util;

public class IntentsSelectorTask
    extends ActivityDeligate.BlockingTask<Intent, Integer, Map<IntentsSelectorTask.IntentTargetInfo, Intent>> {

    private ActivityDeligate mDeligate;
    private Memories.Memo mMemo;
    /**
     * Source URIs of the attachments, either taken from the supplied intent or built from database
     * rows with a mime query parameter.
     */
    private Parcelable[] mImageUris, mRecordingUris;
    /**
     * Read from preferences, default true, and forced false when an intent is supplied; it picks
     * SharingActivity over EncryptionService.
     */
    private boolean confirm;

    public static final String EXTRA_URIS = "net.velvero.dromoris.extra.share.uris";
    public static final String EXTRA_IMAGE_URIS = "net.velvero.dromoris.extra.share.image.uris";
    public static final String EXTRA_RECORDING_URIS = "net.velvero.dromoris.extra.share.recording.uris";
    public static final String EXTRA_MEMO_URI = "net.velvero.dromoris.extra.uri";
    public static final String EXTRA_SHARE_INTENT = "net.velvero.dromoris.extra.share.intent";
    public static final String EXTRA_MIME_TYPE = "net.velvero.dromoris.extra.share.mime";

    /**
     * Preference keys read with a default of true.
     */
    public static final String KEY_SHARE_NOTE = "share.note";
    public static final String KEY_SHARE_IMAGES = "share.allImages";
    public static final String KEY_SHARE_RECORDINGS = "share.allRecordings";
    public static final String KEY_SHARE_TIME = "share.time";
    public static final String KEY_SHARE_LOCATION = "share.location";

    /**
     * Action set on the intent forwarded to SharingActivity or EncryptionService.
     */
    public static final String ACTION_SHARE = "net.velvero.dromoris.Encoder.SHARE";

    private SharedPreferences prefs;

    public IntentsSelectorTask(ActivityDeligate deligate, Memories.Memo memo) {
        super(deligate.getActivity());

        Activity a = deligate.getActivity();
        mDeligate = deligate;
        mMemo = memo;

        prefs = PreferenceManager.getDefaultSharedPreferences(a);
        confirm = prefs.getBoolean(a.getString(R.string.key_confirmation_share), true);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    protected Map<IntentTargetInfo, Intent> doInBackground(Intent... params) {

        Map<IntentTargetInfo, Intent> map = new Hashtable<IntentTargetInfo, Intent>();
        Context c = mDeligate.getActivity();
        Cursor img = null, rec = null;
        DataStoreManager ds = mDeligate.getDatabaseManager();
        PackageManager pm = c.getPackageManager();
        boolean shareImages = prefs.getBoolean(KEY_SHARE_IMAGES, true), shareRecordings = prefs.getBoolean(KEY_SHARE_RECORDINGS, true);
        Intent share;

        // With no argument a plain-text ACTION_SEND with a subject is built. A supplied intent
        // must carry extras; any URI array it holds turns that kind of sharing on and turns
        // confirmation off.
        if (params == null || params.length == 0) {
            share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, Utility.getSharingSubject(c));
        } else {
            share = params[0];
            mImageUris = share.getExtras().getParcelableArray(EXTRA_IMAGE_URIS);
            confirm = false;
            if (null != mImageUris) {
                shareImages = true;
            }
            mRecordingUris = share.getExtras().getParcelableArray(EXTRA_RECORDING_URIS);
            if (null != mRecordingUris) {
                shareRecordings = true;
            }
        }

        if (null == mImageUris) {
            img = ds.getImages(c, mMemo.id, new String[] { "uri" }, null, null);

            int count = img.getCount();

            // With more than one row the array fills from the end: for three rows the first goes
            // to index 2 and the last to index 0, reversing cursor order.
            if (count > 0) {
                mImageUris = new Uri[count];
                if (count > 1) {
                    while (img.moveToNext()) {
                        Uri uri = Uri.parse(img.getString(0)).buildUpon()
                                .appendQueryParameter("mime", "image/jpeg").build();
                        mImageUris[--count] = uri;
                    }
                } else if (img.moveToFirst()) {
                    Uri uri = Uri.parse(img.getString(0)).buildUpon()
                            .appendQueryParameter("mime", "image/jpeg").build();
                    mImageUris[0] = uri;
                }
            }
            // The cursor is closed once its URIs are copied.
            DataStoreManager.closeCursor(img);
        }

        // Recordings follow the same steps as images, tagged audio/amr, but only when a memo is
        // present.
        if (null == mRecordingUris && mMemo != null) {
            rec = ds.getAudioRecordings(c, mMemo.id, new String[] { "uri" }, null,
                    null);

            int count = rec.getCount();

            if (count > 0) {
                mRecordingUris = new Uri[count];
                if (count > 1) {
                    while (rec.moveToNext()) {
                        Uri uri = Uri.parse(rec.getString(0)).buildUpon()
                                .appendQueryParameter("mime", "audio/amr").build();
                        mRecordingUris[--count] = uri;
                    }
                } else if (rec.moveToFirst()) {
                    Uri uri = Uri.parse(rec.getString(0)).buildUpon()
                            .appendQueryParameter("mime", "audio/amr").build();
                    mRecordingUris[0] = uri;
                }
            }
            DataStoreManager.closeCursor(rec);

        }

        // Text-only targets are added first, mapped to the same share object that is changed
        // below, so those entries see the new text extras.
        update(map, pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY), share, pm);

        String message = Utility.buildShareContent(c, mMemo, prefs.getBoolean(KEY_SHARE_NOTE, true),
                prefs.getBoolean(KEY_SHARE_TIME, true), prefs.getBoolean(KEY_SHARE_LOCATION, true));
        // A null message removes EXTRA_TEXT so no leftover text travels with a supplied intent.
        if (null != message) {
            share.putExtra(Intent.EXTRA_TEXT, message);
        } else {
            share.removeExtra(Intent.EXTRA_TEXT);
        }

        // Without confirmation the sharing preferences can drop the arrays; with confirmation they
        // stay whole and the memo URI is added.
        if (!confirm) {
            if (!shareImages) {
                mImageUris = null;
            }
            if (!shareRecordings) {
                mRecordingUris = null;
            }
        } else {
            share.putExtra(EXTRA_MEMO_URI, Memories.Memo.getUri(mMemo.id));
        }

        // These are file URIs in the temp export folder named image0.jpg, recording0.amr and so
        // on, not the source URIs, which travel later in EXTRA_URIS; an entry is null if getOutUri
        // failed.
        ArrayList<Uri> uris = new ArrayList<Uri>();

        String mimeType = null;
        if (null != mImageUris) {
            mimeType = "image/jpeg";

            for (int i = 0; i < mImageUris.length; i++) {
                uris.add(getOutUri("image" + i + ".jpg"));
            }
        }

        if (null != mRecordingUris) {
            if (uris.size() > 0) {
                mimeType = "*/*";
            } else {
                mimeType = "audio/amr";
            }
            for (int i = 0; i < mRecordingUris.length; i++) {
                uris.add(getOutUri("recording" + i + ".amr"));
            }
        }
        // Each copy keeps the text extras; because the map key is the label, an app that also took
        // plain text now maps to the stream intent.
        if (uris.size() == 1) {
            Intent singleShare = new Intent(share);
            singleShare.setAction(Intent.ACTION_SEND);
            singleShare.setType(mimeType);
            singleShare.putExtra(Intent.EXTRA_STREAM, uris.get(0));

            update(map, pm.queryIntentActivities(singleShare, PackageManager.MATCH_DEFAULT_ONLY), singleShare, pm);

        } else if (uris.size() > 1) {
            Intent recordingShare = new Intent(share);
            recordingShare.setAction(Intent.ACTION_SEND_MULTIPLE);
            recordingShare.setType(mimeType);
            recordingShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            update(map, pm.queryIntentActivities(recordingShare, PackageManager.MATCH_DEFAULT_ONLY), recordingShare, pm);

        }

        return map;
    }

    /**
     * Adds one entry per resolved activity. Hashtable.put keeps an existing key and replaces its
     * value, so for a repeated label the first component stays and the last intent wins.
     */
    private void update(Map<IntentTargetInfo, Intent> results, List<ResolveInfo> resolve, Intent intent, PackageManager pm) {

        for (ResolveInfo r : resolve) {
            IntentTargetInfo info = new IntentTargetInfo();

            info.label = r.loadLabel(pm).toString();
            info.icon = r.loadIcon(pm);
            info.component = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            Util.debug("Updating %s with %s", info, intent);
            results.put(info, intent);
        }
    }

    /**
     * Returns a file URI under the temp export folder, or null after logging if the folder lookup
     * throws IOException.
     */
    private Uri getOutUri(String fileName) {

        Uri out = null;

        try {
            out = Uri.fromFile(new File(App.getTempFolder("export") + File.separator
                    + fileName));
        } catch (IOException e) {
            Util.warn("Error prefetching image name");
        }
        return out;

    }

    /**
     * Each map entry becomes a HashMap with command, icon, componentObj and intentObj for
     * BindableAdapter; the order follows Hashtable iteration, not insertion.
     */
    @Override
    protected void onPostExecute(final Map<IntentTargetInfo, Intent> result) {
        final Activity activity = mDeligate.getActivity();
        final ArrayList<Map<String, Object>> intents = new ArrayList<Map<String, Object>>();

        for (Map.Entry<IntentTargetInfo, Intent> entry : result.entrySet()) {
            HashMap<String, Object> _share = new HashMap<String, Object>();
            _share.put("command", entry.getKey().label);
            _share.put("icon", entry.getKey().icon);
            _share.put("componentObj", entry.getKey().component);
            _share.put("intentObj", entry.getValue());
            intents.add(_share);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        BindableAdapter adapter = new BindableAdapter(activity, R.layout.command_item,
                intents.toArray(new HashMap[intents.size()]));
        b.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                @SuppressWarnings("unchecked")
                Map<String, Object> _data = (Map<String, Object>) intents.get(which);
                Intent context = (Intent) _data.get("intentObj");
                // The stored intent is aimed at the chosen app before it is forwarded.
                context.setComponent((ComponentName) _data.get("componentObj"));
                Intent share;

                // Plain-text intents skip the service and start directly when not confirming;
                // every other case forwards attachments.
                if (confirm) {
                    share = new Intent(activity, SharingActivity.class);
                } else {
                    if ("text/plain".equals(context.getType())) {
                        activity.startActivity(context);
                        return;
                    }
                    share = new Intent(activity, EncryptionService.class);
                }
                ArrayList<Parcelable> extras = new ArrayList<Parcelable>();

                if (null != mImageUris) {
                    for (Parcelable uri : mImageUris) {
                        if (null != uri) {
                            // Null entries are skipped with a warning, so EXTRA_URIS may hold
                            // fewer URIs than the arrays.
                            uri = Utility.appendAttachementName((Uri) uri, "jpg");
                            extras.add(uri);
                        } else {
                            Util.warn("Empty image attachment uri!");
                        }
                    }
                }

                if (null != mRecordingUris) {
                    for (Parcelable uri : mRecordingUris) {
                        if (null != uri) {
                            // The attachment name is the last path segment plus .amr, so a URI
                            // ending in /7 is named 7.amr.
                            uri = ((Uri) uri).buildUpon().appendQueryParameter("attachment-name",
                                    ((Uri) uri).getLastPathSegment() + ".amr").build();
                            extras.add(uri);
                        } else {
                            Util.warn("Empty recording attachment uri!");
                        }
                    }
                }

                share.setAction(ACTION_SHARE);
                share.putExtra(EXTRA_SHARE_INTENT, context);
                share.putExtra(EXTRA_URIS, extras.toArray(new Parcelable[extras.size()]));

                // Confirmation opens SharingActivity; otherwise a toast shows and
                // EncryptionService is started with the same intent.
                if (confirm) {
                    activity.startActivity(share);
                } else {
                    Util.toast(activity, R.string.preparing_attachments, Toast.LENGTH_LONG);
                    activity.startService(share);
                }
            }
        });

        // Creating or showing the dialog can throw once the activity is gone, so it is caught and
        // logged.
        try {
            AlertDialog dialog = b.create();
            dialog.setTitle(R.string.txt_share_chooser_title);
            dialog.show();
        } catch (Exception e) {
            // Activity was closed
            Util.warn(e, "Activity has been closed already");
        }
    }

    /**
     * Identity rests only on label, so two apps with the same label collapse into one dialog
     * entry; hashCode uses label to stay consistent with equals.
     */
    public static class IntentTargetInfo {
        public String label;
        public Drawable icon;
        public ComponentName component;

        @Override
        public int hashCode() {
            return label.hashCode();
        }

        @Override
        public boolean equals(Object o) {

            boolean result = false;

            if (o != null && o instanceof IntentTargetInfo) {
                if (label == null) {
                    result = ((IntentTargetInfo) o).label == null;
                } else {
                    result = label.equals(((IntentTargetInfo) o).label);
                }
            }

            return result;
        }

        /**
         * Used by the debug log in update.
         */
        public String toString() {
            return label.toString();
        }
    }

}
