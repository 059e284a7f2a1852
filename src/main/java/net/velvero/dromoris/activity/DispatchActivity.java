/*
 * Routes incoming intents to the matching screen and closes itself. For VIEW or SEND intents, a
 * URI with the "memoires" scheme is dispatched by its last path segment to a redirect helper. Each
 * helper starts another activity directly or shows a CommandSelector dialog whose listeners call
 * finish(). Any other URI is read as a text stream: its header names a content type, which is
 * looked up in TYPE_MAP, and the matching ContentHandler is created by reflection to build the
 * next intent. INSERT and INSERT_OR_EDIT intents become an editor or timeline intent built from
 * the extras.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.commons.music.Track;
import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.CommandSelector;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;
import net.velvero.util.Util;

public class DispatchActivity extends Activity {
    /**
     * Intent extra key whose value is a layout resource id for the toolbar of the launched
     * timeline; redirectToMain passes main_limited_toolbar under it.
     */
    public static final String TIMELINE_TOOLBAR_LAYOUT_ID = "net.velvero.dromoris.timeline.header.id";

    /**
     * Intent extra key carrying a boolean; both timeline redirects in this class put false under
     * it.
     */
    public static final String TOOLBAR_CONTROLS_VISIBILITY = "net.velvero.dromoris.timeline.warning.filter.controls.visibility";

    // Content type named in a shared file -> class name of its handler
    static final HashMap<String, String> TYPE_MAP = new HashMap<String, String>();
    static {
        // The only registered type, so a header line "MEMOIRES:TOKENS" selects SyncTokenHandler;
        // the value is a class name because onCreate instantiates it through Class.forName and the
        // public no-argument constructor.
        TYPE_MAP.put("TOKENS", SyncTokenHandler.class.getName());
    }

    /**
     * Receives the MD5 header value and the reader positioned just after the header lines, and
     * returns the intent onCreate should start; throwing aborts the import, and onCreate shows the
     * message in a toast.
     */
    interface ContentHandler {
        Intent handleContent(Context context, String controlCode, BufferedReader input)
                throws IOException;
    }

    /**
     * Must stay public and static with an accessible no-argument constructor, or the reflective
     * getConstructor().newInstance() call in onCreate fails.
     */
    public static class SyncTokenHandler implements ContentHandler {

        /**
         * Reads three body lines in order: spreadsheet id, album id and folder id. A read failure
         * is only logged and leaves that value null, and only a missing spreadsheet id is fatal
         * before the checksum check.
         */
        @Override
        public Intent handleContent(final Context context, final String controlCode,
                final BufferedReader input) throws IOException {
            String spreadSheetId = null;
            try {
                spreadSheetId = input.readLine();
            } catch (IOException e) {
                Util.warn("Error reading Spreadsheet ID from token-file");
            }
            // Covers both an empty line and end of stream, since readLine returns null at the end.
            if (TextUtils.isEmpty(spreadSheetId))
                throw new IOException("No spreadsheet ID is found in token-file");

            String albumId = null;
            try {
                albumId = input.readLine();
            } catch (IOException e) {
                Util.warn("Error reading Picasa Album ID from token-file");
            }

            String folderId = null;
            try {
                folderId = input.readLine();
            } catch (IOException e) {
                Util.warn("Error reading Drive Folder ID from token-file");
            }

            // Hashes the three ids joined by "/", with an empty string for each missing id; for
            // example ids "S", none and "F" hash the text "S//F". The header value must match this
            // result exactly.
            final String sum = Crypto.makeHash(new StringBuilder().append(
                    (TextUtils.isEmpty(spreadSheetId) ? (String) "" : spreadSheetId)).append("/")
                    .append((TextUtils.isEmpty(albumId) ? (String) "" : albumId)).append("/")
                    .append((TextUtils.isEmpty(folderId) ? (String) "" : folderId)).toString());

            // The comparison is case sensitive. If the header had no MD5 line, controlCode is
            // null, this call throws NullPointerException, and onCreate reports it like any other
            // failure.
            if (!controlCode.equals(sum))
                throw new IOException("Token-file is corrupted. MD5 is not valid");

            // Normalised only after the checksum, which already used "" for the missing album, so
            // the stored preference is null rather than empty.
            if (TextUtils.isEmpty(albumId))
                albumId = null;

            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // commit() writes synchronously, so these ids and the zeroed sync timestamp are saved
            // before onCreate starts the returned intent.
            prefs.edit().putString("google-table-key", spreadSheetId)
                    .putString("memoires.picasa-album.id", albumId)
                    .putString("memoires.drive.folder.id", folderId)
                    .putLong("google-sync-timestamp", 0L).commit();

            // Explicit intent to ImexActivity with a custom action; onCreate then sets its data to
            // the shared file's URI.
            final Intent intent = new Intent("net.velvero.memoires.sync.full", null, context,
                    ImexActivity.class);
            return intent;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        Uri incomingUri = intent.getData();
        Bundle bundle = intent.getExtras();
        Util.info("Dispatcher is called with: %s", intent);
        setContentView(R.layout.dispatch_activity);

        final String action = intent.getAction();

        // SEND intents usually carry the file in EXTRA_STREAM rather than in the data field, hence
        // the fallback below.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            if (incomingUri == null && bundle != null)
                incomingUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);

            if (incomingUri != null) {
                if ("memoires".equals(incomingUri.getScheme())) {
                    String path = incomingUri.getPath();
                    String target = incomingUri.getLastPathSegment();
                    if (path == null || !path.startsWith("/redirect")) {
                        Util.warn("Incorrect redirect request: %s", path);
                        finish();
                        return;
                    }
                    if (target == null)
                        return;
                    // Each branch returns so the finish() at the end of onCreate is skipped; the
                    // helpers that show a dialog need the activity alive until a listener finishes
                    // it.
                    if (target.equals("people")) {
                        redirectToPeople(incomingUri);
                        return;
                    }
                    if (target.equals("hash")) {
                        redirectToHash(incomingUri);
                        return;
                    }
                    if (target.equals("content")) {
                        redirectToContent(incomingUri);
                        return;
                    }
                    if (target.equals("contact")) {
                        redirectToContact(incomingUri);
                        return;
                    }
                    if (target.equals("filter")) {
                        redirectToMain(incomingUri);
                        return;
                    }
                    if (target.equals("music")) {
                        redirectToMusic(incomingUri);
                        return;
                    }
                    Util.warn("Incorrect redirect request: %s", path);
                    finish();
                    return;
                }

                // Any other URI is treated as a text file with "KEY:VALUE" header lines followed
                // by a body that the handler reads.
                BufferedReader input = null;
                try {
                    String content = null;
                    String controlCode = null;

                    input = new BufferedReader(new InputStreamReader(getContentResolver()
                            .openInputStream(incomingUri)));

                    String line = input.readLine();

                    // Header lines are "KEY:VALUE"; stop once type and checksum are known
                    while (line != null) {
                        // split(":") cuts at every colon, so a line whose value itself contains a
                        // colon has more than two parts and is ignored; "MD5:abc" gives ["MD5",
                        // "abc"].
                        final String[] parts = line.split(":");
                        if (parts.length == 2) {
                            if ("MEMOIRES".equals(parts[0])) {
                                content = parts[1];
                            }
                            if ("MD5".equals(parts[0])) {
                                controlCode = parts[1];
                            }
                        }
                        // Stopping here leaves the reader just past the later of the two header
                        // lines, which is where the handler's body reading starts. If the stream
                        // ends first, either value may still be null.
                        if ((controlCode != null) && (content != null)) {
                            break;
                        }
                        line = input.readLine();
                    }

                    // An unknown or missing type makes TYPE_MAP.get return null, and
                    // Class.forName(null) throws NullPointerException, which the catch below turns
                    // into a toast.
                    final ContentHandler handler = (ContentHandler) Class.forName(
                            TYPE_MAP.get(content)).getConstructor().newInstance();
                    final Intent result = handler.handleContent(this, controlCode, input);
                    result.setData(incomingUri);
                    if (result != null) {
                        startActivity(result);
                    }
                } catch (Exception e) {
                    // Every failure, including reflection errors, a missing spreadsheet id and a
                    // checksum mismatch, ends here with a toast and a log entry; the activity
                    // still finishes at the end of onCreate.
                    Util.toast(getApplicationContext(),
                            getString(R.string.error_handling_content, incomingUri, e.getMessage()));
                    Util.error(e, "Error handling content of %s", incomingUri);
                } finally {
                    // Runs on success and on failure, so the stream opened from the content
                    // resolver is closed in both cases.
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            Util.error("Error closing reader", e);
                        }
                }
            }
        }

        // Also reached after the file-handling branch above, because that branch does not return;
        // for VIEW or SEND actions this check is simply false.
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)
                || Intent.ACTION_INSERT.equals(action)) {
            if (incomingUri != null) {
                final String url = incomingUri.toString();
                Intent ii = null;
                // Matching is a prefix test on the whole URI string, so the scheme, host and
                // "/contact" or "/music" path must appear exactly as written.
                if (url.startsWith("memoires://net.velvero.memoires/contact")) {
                    ii = insertContact(action, incomingUri, bundle);
                } else if (url.startsWith("memoires://net.velvero.memoires/music")) {
                    ii = insertMusic(action, incomingUri, bundle);
                }
                if(ii != null)
                    startActivity(ii);
            }

        }
        // Closes the dispatcher right after any follow-up activity has been started; only the
        // redirect branches above avoid this line by returning.
        finish();
    }

    /**
     * Builds a SEND intent for MemoEditor that carries the incoming URI, an optional "tag" extra
     * and the track fields that Track.toExtra writes.
     */
    private Intent insertMusic(final String action, Uri incomingUri, Bundle bundle) {
        Intent ii = null;
        final Track track = Track.createFrom(bundle);
        Util.warn("Inserting music: %s", track);
        boolean isAdded = false;
        if (!isAdded) {
            ii = new Intent(Intent.ACTION_SEND);
            ii.setClass(this, MemoEditor.class);
            ii.setData(incomingUri);
            if (bundle != null && bundle.containsKey("tag"))
                ii.putExtra("tag", bundle.getString("tag"));
            if (track != null)
                track.toExtra(ii);
        }
        return ii;
    }

    /**
     * Builds a Contact from "contact.*" extras and chooses between the timeline and the editor
     * depending on whether stored memos already mention the contact.
     */
    private Intent insertContact(final String action, Uri incomingUri, Bundle bundle) {
        // A missing bundle is replaced by an empty one, so every getter below returns null or its
        // default, and the id becomes 0.
        if (bundle == null)
            bundle = new Bundle();
        final Contact contact = Contact.create(this,
                bundle.getString("contact.firstname"),
                bundle.getString("contact.lastname"),
                bundle.getString("contact.account"))
                .setDisplayName(bundle.getString("contact.displayName"))
                .setMiddleName(bundle.getString("contact.middleName"))
                .setIconUri(((Uri) bundle.getParcelable("contact.photo.uri")))
                .setIcon(((Bitmap) bundle.getParcelable("contact.photo.bitmap")))
                .setId(bundle.getLong("contact.id", 0L));
        // Counts memos whose people column contains the quoted first, middle and last names, each
        // as its own LIKE pattern. The query runs only when a display name is present; otherwise
        // the count stays 0 and the editor path is taken.
        int dbCount = 0;
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            dbCount = ((App) getApplication()).getDatabaseManager().count(getApplicationContext(),
                    Memories.Memo.CONTENT_URI, "people LIKE ? AND people LIKE ? AND people LIKE ?",
                    new String[] {
                            "%\"" + contact.getFirstNameOrEmpty() + "\"%",
                            "%\"" + contact.getMiddleNameOrEmpty() + "\"%",
                            "%\"" + contact.getLastNameOrEmpty() + "\"%",
                    });
        }
        Intent ii = new Intent();
        ii.setData(incomingUri);
        // The contact is attached only if it carries a positive id; a contact built without
        // "contact.id" is passed on through the other extras alone.
        if (contact.getId() > 0) {
            ii.putExtra("contact", (Parcelable) contact);
        }

        if (bundle != null) {
            if (bundle.containsKey(Intent.EXTRA_SUBJECT)) {
                ii.putExtra(Intent.EXTRA_SUBJECT, bundle.getString(Intent.EXTRA_SUBJECT));
            }
            if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                ii.putExtra(Intent.EXTRA_TEXT, bundle.getString(Intent.EXTRA_TEXT));
            }
            if (bundle.containsKey("tag")) {
                ii.putExtra("tag", bundle.getString("tag"));
            }
        }
        // Matching memos send non-INSERT actions to Dromoris. There the contact filter is handed
        // over through default shared preferences rather than the intent.
        if ((dbCount != 0) && (!Intent.ACTION_INSERT.equals(action))) {
            // There are notes for this contact
            if (dbCount == 0) {
                // Jump in to Dromoris subscription filtered by this contact
                ii.setAction(Intent.ACTION_VIEW);
                ii.setClass(this, Dromoris.class);
                // Deffered command
                final Filter filter = new net.velvero.dromoris.util.Filter();
                filter.contact = contact;
                filter.save(android.preference.PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()));
            } else {
                // With EXTRA_TEXT present, the timeline is opened for editing (INSERT_OR_EDIT);
                // without it, for viewing only.
                if (!ii.hasExtra(Intent.EXTRA_TEXT))
                    ii.setAction(Intent.ACTION_VIEW);
                else
                    ii.setAction(Intent.ACTION_INSERT_OR_EDIT);
                ii.setClass(this, Dromoris.class);
                // Deffered command
                final Filter filter = new net.velvero.dromoris.util.Filter();
                filter.contact = contact;
                filter.save(android.preference.PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()));
            }
        } else {
            // Let's see what we are going to post
            ii.setAction(Intent.ACTION_INSERT);
            // Reached when no memo matched, the display name was empty, or the action was
            // ACTION_INSERT.
            ii.setClass(this, MemoEditor.class);
        }
        return ii;
    }

    /**
     * Closes without starting anything, so a music redirect link has no visible effect.
     */
    private void redirectToMusic(Uri incomingUri) {
        Util.warn("Viewing music is not yet implemented");
        finish();
    }

    /**
     * Copies the incoming query string into a Filter, applies it to the memo content URI, and
     * opens the timeline with the limited toolbar. onActivityResult closes this activity when the
     * timeline returns.
     */
    private void redirectToMain(Uri incomingUri) {
        final Filter filter = new net.velvero.dromoris.util.Filter();
        Intent ii = new Intent();
        ii.setClass(getApplicationContext(), DromorisFlowActivity.class);
        filter.extendFrom(incomingUri.getQuery());
        ii.setData(filter.updateUri(Memories.Memo.CONTENT_URI));
        ii.putExtra(DispatchActivity.TIMELINE_TOOLBAR_LAYOUT_ID, R.layout.main_limited_toolbar);
        ii.putExtra(DispatchActivity.TOOLBAR_CONTROLS_VISIBILITY, false);
        startActivityForResult(ii, 3);
    }

    /**
     * Handles any request code, including the 3 used by both timeline launches: it passes the
     * child's result and data back to this activity's caller and then closes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    private void redirectToContact(final Uri url) {
        // When "mode" equals the localised lbl_contact text, the choice dialog is skipped and the
        // contact is opened directly.
        final String mode = url.getQueryParameter("mode");
        final String title = url.getQueryParameter("displayname");
        if (TextUtils.equals(getString(R.string.lbl_contact), mode)) {
            // Without the contacts service installed, Contacts.advertise is called instead;
            // otherwise the same redirect URI is passed to the service as a VIEW intent.
            if (!Contacts.isServiceInstalled(getApplicationContext()))
                Contacts.advertise(getApplicationContext());
            else {
                var clientRequestIntent = new Intent(Intent.ACTION_VIEW, url);
                startService(clientRequestIntent);
            }
            finish();
        } else {
            final CommandSelector cs = new CommandSelector(title,
                    new DialogInterface.OnClickListener() {

                        @SuppressWarnings("fallthrough")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The cases compare which against the same string resource ids
                                // registered with addCommand below.
                                switch (which) {
                                    case R.string.lbl_contact:
                                        if (!Contacts.isServiceInstalled(getApplicationContext()))
                                            Contacts.advertise(getApplicationContext());
                                        else {
                                            var clientRequestIntent = new Intent(Intent.ACTION_VIEW, url);
                                            startService(clientRequestIntent);
                                        }
                                        finish();
                                        break;
                                    case R.string.lbl_notes:
                                        var filter = new Filter();
                                        filter.contact = Contact.fromUrl(url);
                                        Intent ii = new Intent();
                                        ii.setClass(getApplicationContext(),
                                                DromorisFlowActivity.class);
                                        ii.setData(filter
                                                .updateUri(Memories.Memo.CONTENT_URI));
                                        ii.putExtra(
                                                DispatchActivity.TOOLBAR_CONTROLS_VISIBILITY,
                                                false);
                                        // No finish() here: the activity waits for the timeline,
                                        // and onActivityResult finishes it. Control falls into
                                        // default, which only breaks, hence the fallthrough
                                        // suppression.
                                        startActivityForResult(ii, 3);
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                // Any failure, for example while parsing the contact from the URL,
                                // is shown as a toast and closes the activity.
                                Util.toast(getApplicationContext(), e.getLocalizedMessage());
                                finish();
                            }
                        }
                    });

            cs.addCommand(0, R.string.lbl_contact, getString(R.string.lbl_contact),
                    R.drawable.user);
            cs.addCommand(1, R.string.lbl_notes, getString(R.string.lbl_notes),
                    R.drawable.filter);
            // Dismissing the dialog without a choice also closes the activity, so it never stays
            // open behind a closed dialog.
            cs.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            cs.show(this);
        }
    }

    /**
     * Opens the content named by the "url" query parameter if it resolves to at least one row.
     * Otherwise it falls back to the "mime" parameter, which currently handles audio only.
     */
    private void redirectToContent(final Uri url) {
        Util.info("Checking %s", url);
        Uri contentUri = null;
        try {
            final String fileUrl = url.getQueryParameter("url");
            if (!TextUtils.isEmpty(fileUrl))
                contentUri = Uri.parse(fileUrl);
        } catch (Exception e) {
            Util.error(e, "Error parsing incoming content uri %s", url);
        }
        Cursor query = null;
        try {
            if (contentUri != null) {
                // Only a non-null cursor with at least one row counts as existing content; the
                // view intent is then started and the method returns at once.
                query = getContentResolver().query(contentUri, null, null, null, null);
                if (query != null && query.getCount() > 0) {
                    try {
                        Intent vi = new Intent(Intent.ACTION_VIEW, contentUri);
                        startActivity(vi);
                    } catch (Exception ex) {
                        Util.error(ex, "Error starting activity for %s", contentUri);
                    }
                    finish();
                    return;
                }
            }
            List<Uri> storage = new LinkedList<Uri>();
            if (contentUri != null) {
                try {
                    storage.add(Uri.parse(contentUri.toString().replaceFirst("/[0-9]*$", "")));
                } catch (Exception e) {
                    storage.clear();
                }
            }
            storage.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
            storage.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

            // Without a "mime" parameter this is null, and startsWith throws; the outer catch logs
            // it and finishes.
            final String mime = url.getQueryParameter("mime");
            if (mime.startsWith("audio")) {
                final Track track = Track.createFrom(url);
                // Returns without finishing, because searchMusic shows a dialog whose listeners
                // call finish().
                if (!track.isValid()) {
                    Util.warn("Not enought information %s, %s, %s",
                            track.title, track.album, track.artist);
                    searchMusic(track.title, track.album, track.artist);
                    return;
                }
                var si = new Intent(Intent.ACTION_VIEW);
                track.toExtra(si);

                // Explicit component in another package; the intent is started only when
                // Util.isIntentAvailable reports it can be resolved, and otherwise the activity
                // just closes.
                si.setComponent(new ComponentName("net.velvero.music",
                        "net.velvero.music.activity.ReceiverActivity"));
                if (Util.isIntentAvailable(this, si)) {
                    startActivity(si);
                }
            } else {
                Util.warn("Not supported mime type %s", mime);
            }
            finish();
        } catch (Exception e) {
            Util.error(e, "Error getting content from %s", url);
            finish();
        } finally {
            // Runs on every path, including the early returns above; query may still be null here.
            DataStoreManager.closeCursor(query);
        }
    }

    /**
     * Offers two web searches for a track. The store query joins artist and album with "+" before
     * URL encoding, so artist "A" and album "B" give the text "A+B", which is encoded as "A%2BB".
     * The second query quotes each present field, giving "\"A\" \"B\" \"T\"" before encoding.
     */
    private void searchMusic(String title, String album, String artist) {
        String q = !TextUtils.isEmpty(artist) ? artist + "+" : "";
        q = q + (!TextUtils.isEmpty(album) ? album : "");
        final Uri pmURL = Uri.parse(String.format("https://play.google.com/store/search?q=%s&c=music", URLEncoder.encode(q)));
        q = !TextUtils.isEmpty(artist) ? "\"" + artist + "\" " : "";
        q = q + (!TextUtils.isEmpty(album) ? "\"" + album + "\" " : "");
        q = q + (!TextUtils.isEmpty(title) ? "\"" + title + "\"" : "");
        final Uri lastfmURL = Uri.parse("http://www.last.fm/search?q=" + URLEncoder.encode(q));
        var cs = new CommandSelector(title,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (which) {
                                case R.string.play_music:
                                    var si = new Intent(Intent.ACTION_VIEW, pmURL);
                                    startActivity(si);
                                    break;
                                case R.string.lastfm:
                                    si = new Intent(Intent.ACTION_VIEW, lastfmURL);
                                    startActivity(si);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            Util.toast(getApplicationContext(), e.getLocalizedMessage());
                        } finally {
                            // finish() in finally closes the activity whether the chosen search
                            // started, failed or matched no case.
                            finish();
                        }
                    }
                });

        cs.addCommand(0, R.string.play_music, getString(R.string.play_music), R.drawable.play_music);
        cs.addCommand(1, R.string.lastfm, getString(R.string.lastfm), R.drawable.lastfm);
        cs.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        cs.show(this);
    }

    /**
     * Offers external searches for the "tag" query parameter; without a tag the activity closes
     * immediately.
     */
    private void redirectToHash(final Uri incomingUri) {
        final String tag = incomingUri.getQueryParameter("tag");
        if (TextUtils.isEmpty(tag)) {
            finish();
            return;
        }
        final CommandSelector cs = new CommandSelector(getString(R.string.search) + " #" + tag,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() only marks the activity for closing, so the startActivity call
                        // below still runs from this context.
                        finish();
                        var vi = new Intent(Intent.ACTION_VIEW);
                        // which is a string resource id from the commands below; each is a URL
                        // template formatted with the tag to build the chosen search page.
                        vi.setData(Uri.parse(getString(which, tag)));
                        startActivity(vi);
                    }
                });

        cs.addCommand(0, R.string.url_hash_on_twitter, "@Twitter", R.drawable.twitter_bird_blue);
        cs.addCommand(1, R.string.url_hash_on_facebook, "@Facebook", R.drawable.facebook_logo_32x32);
        cs.addCommand(2, R.string.url_hash_on_linkedin, "@LinkedIn", R.drawable.linkedin_logo_32x32);
        cs.addCommand(3, R.string.url_hash_in_memoires, "@Memoires", R.drawable.notebook_boy_small);
        cs.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        cs.show(this);
    }

    /**
     * Same pattern as redirectToHash, but for the "name" query parameter; each command's string
     * resource is a URL template formatted with that name.
     */
    private void redirectToPeople(final Uri incomingUri) {
        final String name = incomingUri.getQueryParameter("name");
        if (TextUtils.isEmpty(name)) {
            finish();
            return;
        }
        final CommandSelector cs = new CommandSelector(getString(R.string.search) + " " + name,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final var vi = new Intent(Intent.ACTION_VIEW);
                        vi.setData(Uri.parse(getString(which, name)));
                        startActivity(vi);
                        finish();
                    }
                });

        cs.addCommand(0, R.string.url_user_on_twitter, "@Twitter", R.drawable.twitter_bird_blue);
        cs.addCommand(1, R.string.url_user_on_facebook, "@Facebook", R.drawable.facebook_logo_32x32);
        cs.addCommand(2, R.string.url_user_on_linkedin, "@LinkedIn", R.drawable.linkedin_logo_32x32);
        cs.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        cs.show(this);
    }
}
