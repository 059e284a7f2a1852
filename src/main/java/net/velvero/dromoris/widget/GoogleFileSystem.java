/*
 * Browses a remote document list as a FileSystem of Atom entries. getAdapter creates a list
 * adapter and starts a background DownloadTask. That task fetches the contents of mFolder and
 * attaches resolved icon Uris, then on the UI thread sorts the entries folders-first and adds
 * folders and filter-accepted items to the adapter. select and push drive navigation: selecting a
 * folder makes it mFolder for the next getAdapter call, and push puts the parent on top as "..".
 * mFolder and mSelection are shared with the background load, which sets both to a root entry on
 * the first load.
 */
package net.velvero.dromoris.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Attribute;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.DocumentService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.util.Authorizator;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.ui.widget.FileSystem;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class GoogleFileSystem
        implements
        FileSystem<Entry>
{
    /**
     * Parses published timestamps of the form year-month-day, T, hours:minutes:seconds, fractional
     * seconds and a literal Z. The zone is set to UTC so that the Z is honoured, and one static
     * instance serves every adapter.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat ISODateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
    static {
        ISODateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Maps a document kind term to a File named with an extension, so a java.io.FileFilter can
     * judge remote items.
     */
    private static final HashMap<String, File> extMap = new HashMap<String, File>();
    static {
        extMap.put("http://schemas.google.com/docs/2007#spreadsheet", new File("spreadsheet.xsl"));
    }

    private ArrayAdapter<Entry> mAdapter;
    private Drawable mFolderIcon, mBinaryIcon;
    private FileFilter mFilter;
    private Entry mFolder, mSelection;
    private Authorizator auth;

    /**
     * Icons come from the resources map under default_folder and default_file. A null filter is
     * replaced by one that accepts everything.
     */
    public GoogleFileSystem(Context ctx, Uri startLocation, FileFilter filter, Map<String, Drawable> resources) {
        mFolderIcon = resources.get("default_folder");
        mBinaryIcon = resources.get("default_file");
        mFilter = filter;

        if (mFilter == null) {
            mFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return true;
                }
            };
        }
    }

    @Override
    public String getCurrentPath() {
        // mFolder is null before the first load, so the path reads "/"; afterwards it is the
        // current folder's title.
        return mFolder == null ? "/" : mFolder.title();
    }

    private abstract class DownloadTask extends AsyncTask<Object, Integer, Feed> {
        @Override
        public void onPreExecute() {
        }

        @Override
        protected Feed doInBackground(Object... params) {
            Context ctx = (Context)params[0];
            // The start and complete broadcasts bracket the load. Complete is sent from finally,
            // so listeners get it even when loading fails.
            ctx.sendBroadcast(new Intent("net.velvero.file_chooser.read.start"));

            Feed feed = null;

            try {
                feed = loadFeed(params);
                // When loadFeed returns null, postProcess fails on it and the catch leaves feed
                // null, which onPostExecute treats as a failed load.
                feed = postProcess(ctx, feed);
            }
            catch(Exception ex) {
                Util.error("Error loading feed", ex);
            } finally {
                ctx.sendBroadcast(new Intent("net.velvero.file_chooser.read.complete"));
            }

            return feed;
        }

        protected Feed postProcess(Context ctx, Feed feed) {
            // For each entry with a Docs icon link, the href is resolved through
            // WeatherServiceFactory.getSymbolUri. When that yields a Uri, it is stored as a
            // drawable element that getView later decodes into the row icon.
            for (Entry e : feed.entries()) {
                Element el = e.elementBy(
                        "link", "http://www.w3.org/2005/Atom",
                        "rel", "http://www.w3.org/2005/Atom",
                        "http://schemas.google.com/docs/2007#icon");

                if (el != null) {
                    String url = el.attributeValue("href", "http://www.w3.org/2005/Atom");
                    if (url != null) {
                        Uri uri = null;
                        try {
                            uri = WeatherServiceFactory.getSymbolUri(ctx, Uri.parse(url));
                        } catch (Exception uriEx)
                        {
                            Util.warn(uriEx,"Error obtaining icon uri");
                        }

                        if (uri != null) {
                            el = new Element("drawable", "http://schemas.android.com/apk/res/net.velvero.dromoris");
                            el.content = uri.toString();
                            e.add(el);
                        }
                    }
                }
            }

            return feed;
        }

        @Override
        protected void onPostExecute(final Feed feed) {
            // only process feed items of interest
            if (feed != null) {
                Entry[] entries = feed.entries();

                // Sorting runs before filtering, so the adapter receives entries already ordered
                // folders-first and then by title.
                Arrays.sort(entries, new DocumentsComparator());

                for (Entry e : entries) {
                    Element el = e.elementBy(
                            "category", "http://www.w3.org/2005/Atom",
                            "scheme", "http://www.w3.org/2005/Atom",
                            "http://schemas.google.com/g/2005#kind")
                            ;

                    if (el != null) {
                        String term = el.attributeValue("term", "http://www.w3.org/2005/Atom");
                        File temp = extMap.get(term);

                        // Entries without a kind category are dropped. Folders always pass; any
                        // other kind is judged by the filter on its mapped File, so a spreadsheet
                        // is tested as spreadsheet.xsl and an unmapped kind is passed as null.
                        if (TextUtils.equals(term, "http://schemas.google.com/docs/2007#folder") || mFilter.accept(temp)) {
                            mAdapter.add(e);
                        }
                    }
                }
            } else {
                // A failed load empties the adapter, while a successful one only adds to it, so it
                // is the fresh adapter from getAdapter that keeps old folder contents out.
                mAdapter.clear();
            }

            mAdapter.notifyDataSetChanged();
        }

        protected abstract Feed loadFeed(Object... params);
    }

    private AsyncTask<Object, Integer, Feed> mDownloadTask;

    @Override
    public ListAdapter getAdapter(Context ctx, final int resourceId) {
        // Cancelling the running load means its onPostExecute will not run against the adapter
        // that replaces it.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }

        mAdapter = new ArrayAdapter<Entry>(ctx, resourceId) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Context context = getContext();

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // Rows are inflated from the same resourceId, and their children are looked up
                    // by the names filename, details and fileicon in the application package.
                    convertView = inflater.inflate(resourceId, null);
                }

                Entry e = getItem(position);
                convertView.setTag(e);
                Resources res = context.getResources();
                String pck = App.class.getPackage().getName();

                // File name
                int id = res.getIdentifier("filename", "id", pck);
                View nameView = convertView.findViewById(id);
                String title = e.title();

                // A display_name element overrides the title; push sets it to ".." for the parent
                // entry.
                Element el = e.element("display_name", "http://schemas.android.com/apk/res/net.velvero.dromoris");
                if (el != null)
                    title = el.content;

                ((TextView) nameView).setText(title);
                int nameColor, detailsColor;

                // Titles that contain MEMOIRES in any case use the enabled name and detail
                // colours; all other titles use the disabled ones.
                if (title != null && title.toUpperCase().contains("MEMOIRES")) {
                    nameColor = Visuals.resolveAttr(context, R.attr.file_name_color_enabled, R.color.bright_foreground_dark);
                    detailsColor = Visuals.resolveAttr(context, R.attr.file_details_color_enabled, R.color.bright_foreground_dark_disabled);
                } else {
                    nameColor = Visuals.resolveAttr(context, R.attr.file_name_color_disabled, R.color.dim_foreground_dark);
                    detailsColor = Visuals.resolveAttr(context, R.attr.file_details_color_disabled, R.color.dim_foreground_dark_disabled);
                }

                ((TextView) nameView).setTextColor(nameColor);

                // File details: date published
                id = res.getIdentifier("details", "id", pck);
                View detailsView = convertView.findViewById(id);
                ((TextView) detailsView).setTextColor(detailsColor);

                String details = " ";
                el = e.element("published", "http://www.w3.org/2005/Atom");
                if (el != null)
                    details = el.content;

                try {
                    // The published text becomes a short date plus a time. A missing published
                    // element leaves a single space, which fails to parse and is shown blank.
                    long t = ISODateTime.parse(details).getTime();
                    details = Util.dateShort(context, t) + " " + Util.time(context, t);
                } catch (ParseException parseEx)
                {
                    Util.warn("Error parsing ISO timestamp %s", details);
                    details = " ";
                }

                ((TextView) detailsView).setText(details);

                // File icon
                id = res.getIdentifier("fileicon", "id", pck);
                View iconView = convertView.findViewById(id);

                // Folders get the folder icon. Other entries start with the generic icon, which is
                // replaced when postProcess attached a drawable Uri and decoding it succeeds.
                if (DocumentService.isFolder(e)) {
                    ((ImageView) iconView).setImageDrawable(mFolderIcon);
                } else {
                    ((ImageView) iconView).setImageDrawable(mBinaryIcon);
                    el = e.element("drawable", "http://schemas.android.com/apk/res/net.velvero.dromoris");
                    if (el != null) {
                        try {
                            Uri uri = Uri.parse(el.content);
                            ((ImageView) iconView).setImageBitmap(Visuals.decodeUri(context, uri, false));
                        } catch (Exception decodeEx) {
                            Util.warn("Error decoding image Uri %s", el.content);
                        }
                    }
                }

                return convertView;
            }
        };

        // Authorisation is fetched here on the UI thread and then read by loadFeed in the
        // background.
        auth = Authorizator.getAuth(ctx);

        mDownloadTask = new DownloadTask() {
            @Override
            protected Feed loadFeed(Object... params) {
                DocumentService drive = new DocumentService(auth);
                Feed feed;

                try {
                    // mFolder is null on the first load. A service error ends the load with null,
                    // which clears the adapter.
                    feed = drive.getContent(mFolder, DocumentService.Type.any);
                } catch (OnlineServiceException e) {
                    Util.error("Error reading Drive document list", e);
                    return null;
                }

                // handle root folder
                if (mFolder == null) {
                    // After the first successful fetch, the root entry becomes both the current
                    // folder and the selection, so getCurrentPath returns "/" from its title.
                    mFolder = createRootEntry();
                    mSelection = mFolder;
                }

                return feed;
            }
        }.execute(ctx.getApplicationContext());

        return mAdapter;
    }

    private Entry createRootEntry() {
        // Builds an entry for the top of the tree. Its content src points at the root folder
        // contents feed, its kind category carries the folder term that onPostExecute tests, and
        // its title is "/".
        Entry root = new Entry("http://www.w3.org/2005/Atom");

        Element el = new Element("content", "http://www.w3.org/2005/Atom");
        el.addAttribute(new Attribute("src", "CDATA",
                "https://docs.google.com/feeds/default/private/full/folder%3Aroot/contents",
                "http://www.w3.org/2005/Atom"));
        root.add(el);

        el = new Element("category", "http://www.w3.org/2005/Atom");
        el.addAttribute(new Attribute("scheme", "CDATA", "http://schemas.google.com/g/2005#kind",
                "http://www.w3.org/2005/Atom"));
        el.addAttribute(new Attribute("term", "CDATA", "http://schemas.google.com/docs/2007#folder",
                "http://www.w3.org/2005/Atom"));
        root.add(el);

        el = new Element("title", "http://www.w3.org/2005/Atom");
        el.content = "/";
        root.add(el);

        return root;
    }

    public static class DocumentsComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry lhs, Entry rhs) {
            // folders on top, then compare by name
            boolean lIsFolder = DocumentService.isFolder(lhs);
            boolean rIsFolder = DocumentService.isFolder(rhs);

            // Folders sort before other entries. Within each group, titles compare with
            // String.compareTo, which is case-sensitive, so "Zeta" comes before "alpha".
            return rIsFolder && !lIsFolder ?
                    1 :
                    (lIsFolder && !rIsFolder ? -1 : lhs.title().compareTo(rhs.title()));
        }
    }

    @Override
    public Uri getSelectionUri() {
        // The selection's Atom id comes back as a Uri, or null before anything is selected or
        // loaded.
        return mSelection == null ? null : Uri.parse(mSelection.id());
    }

    @Override
    public Entry getSelection() {
        return mSelection;
    }

    @Override
    public Uri select(Entry file) {
        Uri uri;

        // Any entry becomes the selection. A folder also becomes mFolder and returns null, so the
        // next getAdapter call lists it; any other entry returns its id as a Uri.
        mSelection = file;

        if (DocumentService.isFolder(file)) {
            mFolder = file;
            uri = null;
        } else {
            uri = Uri.parse(file.id());
        }

        return uri;
    }

    @Override
    public void push(Entry parent) {
        // Only folders are pushed: the entry is relabelled ".." through display_name and inserted
        // at the top of the current adapter.
        if (DocumentService.isFolder(parent)) {
            parent.update("display_name", "..", "http://schemas.android.com/apk/res/net.velvero.dromoris");
            mAdapter.insert(parent, 0);
        }
    }

    @Override
    public Entry getParentFor(Entry file) {
        // No parent lookup is done, and this always returns null.
        return null;
    }
}
