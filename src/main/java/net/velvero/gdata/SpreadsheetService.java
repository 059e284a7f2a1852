package net.velvero.gdata;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.xml.sax.ContentHandler;

public class SpreadsheetService extends GoogleService {

    public static final String COLUMNS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Entry spreadsheetMeta;

    private Hashtable<String, Entry> tables = new Hashtable<String, Entry>();

    private String key;

    private Hashtable<String, Worksheet> worksheets = new Hashtable<String, Worksheet>();
    
    public SpreadsheetService(Authorizator auth, String key) {
        super(auth);
        // An empty key is stored as null, so later checks only have to test for null.
        this.key = TextUtils.isEmpty(key) ? null : key;
    }

    @Override
    public String errorRedirectUrl()
    {
        return "http://docs.google.com/m";
    }

    public String getKey() {
        return key;
    }

    public Entry getSpreadsheetMeta() throws OnlineServiceException {
        return getSpreadsheetMeta(false);
    }

    /**
     * On a 403, 404 or 500 the error is swallowed and the previously cached metadata is returned
     * unchanged. That is null if nothing was fetched yet, so callers must accept a null result.
     */
    public Entry getSpreadsheetMeta(boolean refresh) throws OnlineServiceException {
        if (spreadsheetMeta == null || refresh) {
            StringBuilder sb = new StringBuilder("https://spreadsheets.google.com");
            sb.append("/feeds/spreadsheets/private/full").append("/").append(key);
            HttpGet request =
                (HttpGet)authorize(new HttpGet(sb.toString()));
            Feed feed = null;
            try {
                feed = getFeed(request, null);
            }
            catch (OnlineServiceException ex) {
                // Only these three statuses are tolerated here. Every other failure reaches the
                // caller.
                if (ex.getStatusCode() != 403 && ex.getStatusCode() != 404
                    && ex.getStatusCode() != 500)
                    throw ex;
            }
            if (feed != null)
                spreadsheetMeta = feed.entry(0);
        }
        return spreadsheetMeta;
    }

    /**
     * The result is true unless the stored etag equals the current one. A null etag counts as
     * changed, and any failure while reading, including missing metadata, leaves the result true
     * so the caller syncs again.
     */
    public boolean isChanged(String spreadsheetEtag) {
        boolean changed = true;
        try {
            if (spreadsheetEtag != null) {
                Entry meta = getSpreadsheetMeta();
                Util.warn("Last sheet sync: %s (%s%s%s). ", meta.updated(),
                    meta.etag(), TextUtils.equals(meta.etag(), spreadsheetEtag) ?"=":"<>",
                    spreadsheetEtag);
                changed = !TextUtils.equals(meta.etag(), spreadsheetEtag);
            }
        }
        catch (Exception ex) {
            Util.error("Error reading and comparing sheet etags", ex);
        }
        return changed;
    }

    /**
     * An unknown worksheet or a failed request also yields true.
     */
    public boolean isChanged(String worksheet, String worksheetEtag)
    {
        boolean changed = true;
        try {
            Worksheet ws=getWorksheet(worksheet);
            changed = ws.isChanged(worksheetEtag);
        }
        catch (Exception ex) {
            Util.error("Error reading and comparing worksheet etags", ex);
        }
        return changed;
    }
    

    public Feed getSpreadsheetContent() throws OnlineServiceException {
        StringBuilder sb = new StringBuilder("https://spreadsheets.google.com");
        sb.append("/feeds/worksheets").append("/").append(key).append("/private/full");
        HttpGet request = (HttpGet)authorize(new HttpGet(sb.toString()));
        Feed feed = null;
        try {
            feed = getFeed(request, null);
        }
        catch (OnlineServiceException ex) {
            // Only a 403 is tolerated here. The method then returns null without touching the
            // cache.
            if (ex.getStatusCode() != 403)
                throw ex;
        }
        // cache all tables (hope doc doesn't have tons of them)
        if (feed != null) {
            // Every worksheet in the feed is cached by title. Entries with the same title replace
            // one another, and cached worksheets missing from the feed are kept.
            Entry[] worksheets = feed.entries();
            for (Entry table : worksheets) {
                Worksheet meta = new Worksheet(table);
                this.worksheets.put(meta.title(), meta);
            }
        }
        return feed;
    }

    /**
     * The query already asks for an exact title, and the title is compared again here. Entries
     * carrying an Atom "deleted" element are in the trash and are skipped. Any error while
     * scanning returns null instead of throwing.
     */
    public Entry getDocumentMeta(String title) throws OnlineServiceException {
        Util.info("GOOGLE:: Searching for " + title);
        StringBuilder sb = new StringBuilder("https://docs.google.com");
        sb.append("/feeds/default/private/full").append('?').append("title=").append(Encoder.encodeUrlParam(title)).append(
            "&title-exact=true");
        HttpGet request = (HttpGet)authorize(new HttpGet(sb.toString()));
        Feed feed = getFeed(request, null);
        if (feed != null) {
            try {
                for (Entry e : feed.entries()) {
                    // the document is deleted in trash
                    Util.info("Checking document " + e);
                    if (e.elements("deleted", "http://www.w3.org/2005/Atom").length == 0) {
                        if (title.equals(e.title())) {
                            Util.info("Document found " + title);
                            return e;
                        }
                    } else
                        Util.info("Document deleted " + title);
                }
            }
            catch (Exception ex) {
                return null;
            }
        }
        Util.info("Document not found: " + title);
        return null;
    }

    public Worksheet getWorksheet(String title) throws OnlineServiceException {
        return getWorksheet(title, false);
    }

    /**
     * With refresh set, the cached entry is removed before the request. If the request then fails
     * with 403 or 400, or the title is not in the feed, the result is null and the title stays
     * uncached.
     */
    public Worksheet getWorksheet(String title, boolean refresh) throws OnlineServiceException {
        if (refresh)
            worksheets.remove(title);
        Worksheet result = worksheets.get(title);
        if (result == null) {
            Util.info("GOOGLE:: Obtaining table meta information for " + title);
            StringBuilder sb = new StringBuilder("https://spreadsheets.google.com");
            sb.append("/feeds/worksheets").append("/").append(key).append("/private/full");
            HttpGet request = (HttpGet)authorize(new HttpGet(sb.toString()));
            Feed feed = null;
            try {
                feed = getFeed(request, null);
            }
            catch (OnlineServiceException e) {
                int statusCode = e.getStatusCode();
                if (statusCode != 403 && statusCode != 400)
                    throw e;
            }
            if (feed != null) {
                // The worksheet is matched by its Atom title, and the result is cached under the
                // title that was asked for.
                Entry worksheet = feed.findEntryBy("title", "http://www.w3.org/2005/Atom", title);
                if (worksheet != null) {
                    result = new Worksheet(worksheet);
                    this.worksheets.put(title, result);
                }
            }
        }
        return result;
    }

    public Entry getWorksheetMeta(String title) throws OnlineServiceException {
        return getWorksheetMeta(title, false);
    }

    public Entry getWorksheetMeta(String title, boolean refresh) throws OnlineServiceException {
        Worksheet worksheet = getWorksheet(title, refresh);
        return worksheet == null ? null : worksheet.mMeta;
    }

    /**
     * The result is the whole cache, not just this feed. Worksheets cached earlier but absent from
     * the feed are still returned, and on a 403 or 400 the cache is returned as it was.
     */
    public Worksheet[] getWorksheets() throws OnlineServiceException {
        Util.info("GOOGLE:: Obtaining worksheets meta information...");
        StringBuilder sb = new StringBuilder("https://spreadsheets.google.com");
        sb.append("/feeds/worksheets").append("/").append(key).append("/private/full");
        HttpGet request = (HttpGet)authorize(new HttpGet(sb.toString()));
        Feed feed = null;
        try {
            feed = getFeed(request, null);
        }
        catch (OnlineServiceException e) {
            int statusCode = e.getStatusCode();
            if (statusCode != 403 && statusCode != 400)
                throw e;
        }
        if (feed != null) {
            for (Entry e : feed.entries())
                worksheets.put(e.title(), new Worksheet(e));
        }
        return worksheets.values().toArray(new Worksheet[worksheets.size()]);
    }

    public String getWorksheetIdUrl(String title) throws OnlineServiceException {
        Entry worksheet = getWorksheetMeta(title);
        return worksheet != null ? worksheet.id() : null;
    }

    public String getWorksheetId(String title) throws OnlineServiceException {
        String id = getWorksheetIdUrl(title);
        // Only the part after the last "/" is kept, so an id "a/b/c" gives "c".
        return id != null ? id.substring(id.lastIndexOf("/") + 1) : null;
    }

    public String getWorksheetContentUrl(String title) throws OnlineServiceException {
        Entry meta = getWorksheetMeta(title);
        // The src attribute of the Atom content element is the worksheet's list feed URL used for
        // row queries.
        return meta != null ? meta.element("content", "http://www.w3.org/2005/Atom").attributeValue("src",
            "http://www.w3.org/2005/Atom") : null;
    }

    public String getWorksheetCellsUrl(String title) throws OnlineServiceException {
        Entry meta = getWorksheetMeta(title);
        return meta != null ? meta.link("http://schemas.google.com/spreadsheets/2006#cellsfeed") : null;
    }

    /*
     * ****************************************************************
     * Low level table functions
     * ****************************************************************
     */

    /**
     * Deletes the given table
     * 
     * @param uri the canonical URI of a table or a document. If the table or document is in
     *            the trash, it really is deleted. Use <b>/edit</b> link to delete a document "as is"
     * @return <b>true</b> if document was deleted, <b>false</b> otherwise
     * @throws OnlineServiceException
     */
    public boolean deleteDocument(Uri uri) throws OnlineServiceException {
        // If-Match "*" deletes regardless of the current etag. Only a 200 status counts as
        // deleted.
        HttpDelete request = (HttpDelete)authorize(new HttpDelete(uri.toString()));
        request.addHeader(new BasicHeader("If-Match", "*"));
        HttpResponse response = execute(request);
        return response.getStatusLine().getStatusCode() == 200;
    }

    /**
     * Creates new spreadsheet by the given XML feed. 
     * 
     * @param xmlDescriptor the xml feed node
     * @return created spreadsheet {@link Entry} object
     * @throws OnlineServiceException
     */
    public Entry createSpreadsheet(String xmlDescriptor) throws OnlineServiceException {
        Util.info("GOOGLE:: Creating spreadsheet " + xmlDescriptor);
        // The caches belong to the previous key, so they are cleared before the new spreadsheet is
        // requested.
        spreadsheetMeta = null;
        tables.clear();
        worksheets.clear();
        StringBuilder sb = new StringBuilder("https://docs.google.com");
        sb.append("/feeds/default/private/full");
        HttpPost request = (HttpPost)authorize(new HttpPost(sb.toString()));
        request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
        try {
            request.setEntity(new StringEntity(xmlDescriptor, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1) {
            throw new OnlineServiceException(request.getURI().toString(), null, e1.getMessage(), e1);
        }
        Feed result = getFeed(request, null);
        try {
            // The new key is the "key" query parameter of the first entry's content src. If it
            // cannot be read, including when no feed came back, creation fails with an
            // OnlineServiceException.
            String url = result.entry(0).elements("content", "http://www.w3.org/2005/Atom")[0].attribute("src",
                "http://www.w3.org/2005/Atom").value;
            key = Uri.parse(url).getQueryParameter("key");
        }
        catch (Exception ex) {
            Util.error("Error parsing document feed " + result, ex);
            throw new OnlineServiceException("Online Memoires data are corrupted", request.getURI()
                .toString(), "http://docs.google.com/m", ex);
        }
        spreadsheetMeta = result.entry(0);
        Util.info("Spreadsheet created: %s", spreadsheetMeta.id());
        return spreadsheetMeta;
    }

    /**
     * Creates new worksheet by the given XML feed. 
     * 
     * @param xmlDescription the xml feed node
     * @return created {@link Worksheet} object
     * @throws OnlineServiceException
     */
    public Worksheet createEmptyWorksheet(String xmlDescription) throws OnlineServiceException {
        Util.info("GOOGLE:: Creating worksheet " + xmlDescription);
        StringBuilder sb = new StringBuilder("https://spreadsheets.google.com");
        sb.append("/feeds/worksheets").append("/").append(key).append("/private/full");
        HttpPost request = (HttpPost)authorize(new HttpPost(sb.toString()));
        request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
        try {
            request.setEntity(new StringEntity(xmlDescription, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1) {
            throw new OnlineServiceException(request.getURI().toString(), null, e1.getMessage(), e1);
        }

        Worksheet result = null;
        Feed feed = getFeed(request, null);
        if (feed != null) {
            // Only the first returned entry is used, and it is cached under its own title.
            Entry worksheet = feed.entry(0);
            result = new Worksheet(worksheet);
            this.worksheets.put(worksheet.title(), result);
            Util.info("Worksheet created: " + worksheet.id());
        } else
            Util.info("Worksheet is not created: " + request.getURI());

        return result;
    }

    /**
     * Updates the given entry 
     * 
     * @param entry the Entry object to be updated
     * @return updated Entry object
     * @throws OnlineServiceException
     */
    private Entry updateEntry(Entry entry) throws OnlineServiceException {
        String url =
            entry.elementBy("link", "http://www.w3.org/2005/Atom", "rel", "http://www.w3.org/2005/Atom", "edit")
                .attributeValue("href", "http://www.w3.org/2005/Atom");
        return updateEntry(entry, url);
    }

    /**
     * Updates the given entry, retrying while the server answers 400 for up to two minutes
     * 
     * @param entry the Entry object to be updated
     * @param url url to use for entry update 
     * @return updated Entry object
     * @throws OnlineServiceException
     */
    private Entry updateEntry(Entry entry, String url) throws OnlineServiceException {
        // The entry is sent up to as many times as the server answers 400, for at most 120000 ms
        // from the first try, with no pause between tries. statusCode starts at 400 so the loop
        // runs at least once. Any other status ends the loop, and that response goes to getFeed.
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        int statusCode = 400;
        long time = System.currentTimeMillis();
        HttpPut request = null;
        // Links and the etag attribute are removed from the caller's entry object itself, before
        // the first try, so the body never carries them. The same entry loses them for any later
        // use.
        entry.remove("link", "http://www.w3.org/2005/Atom");
        entry.removeAttribute("etag", "http://www.w3.org/2005/Atom");
        while (statusCode == 400 && System.currentTimeMillis() - time < 1000 * 120) {
            try {
                request = (HttpPut)authorize(new HttpPut(url));
                request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
                Util.info("GOOGLE: Trying to update entry: " + request.getURI() + " ("
                    + (System.currentTimeMillis() - time) + ")");

                try {
                    // An If-Match of "*" makes the PUT unconditional, so a newer server copy is
                    // overwritten.
                    request.addHeader(new BasicHeader("If-Match", "*"));
                    String str = entry.toXML(true);
                    request.setEntity(new StringEntity(str, "UTF-8"));
                }
                catch (UnsupportedEncodingException e1) {
                    Util.error("Error putting entity ", e1);
                    throw new OnlineServiceException(request.getURI().toString(), null, null, null);
                }
                response = client.execute(request);
                statusCode = response.getStatusLine().getStatusCode();
                HttpEntity responseEntity = response.getEntity();
                if (response.getEntity() != null && statusCode == 400) {
                    if (responseEntity != null)
                        Util.error("GOOGLE: Entry modification failed with error: "
                            + IO.convertStreamToString(responseEntity.getContent()), null);
                    Util.warn("Entry is not yet updated... Trying again...");
                    responseEntity.consumeContent();
                }
            }
            catch (Exception ex) {
                Util.error("Error updating Memoires entry " + url, ex);
                throw new OnlineServiceException(url, null, null, ex);
            }
        }
        Feed result = getFeed(request, response);
        return result != null ? result.entry(0) : null;
    }

    /**
     * Updates the given worksheet entry
     * 
     * @param meta the Entry object to be updated
     * @return updated {@link Worksheet} object
     * @throws OnlineServiceException
     */
    public Worksheet updateWorksheet(final Entry meta) throws OnlineServiceException {
        // The update runs through execute so it gets the same handling as the other server calls.
        // The updated worksheet replaces the cached one under its returned title.
        return (Worksheet)execute(new Executable() {
            @Override
            public Object execute() throws OnlineServiceException
            {
                Worksheet result = null;
                Entry worksheet = updateEntry(meta);
                if (worksheet != null) {
                    result = new Worksheet(worksheet);
                    worksheets.put(worksheet.title(), result);
                    Util.info("Worksheet updated: " + worksheet.id());
                }
                return result;
            }
        });
    }

    /**
     * Updates the given spreadsheet entry
     * 
     * @param sheet the Entry object to be updated
     * @return updated spreadsheet Entry object
     * @throws OnlineServiceException
     */
    public Entry updateSpreadsheet(Entry sheet) throws OnlineServiceException {
        // The URL is built from the current key instead of the entry's edit link. If the update
        // returns nothing, the previous metadata is returned.
        String url = "https://docs.google.com/feeds/default/private/full/" + key;
        sheet = updateEntry(sheet, url);
        if (sheet != null) {
            spreadsheetMeta = sheet;
            Util.info("Spreadsheet updated: %s", spreadsheetMeta.id());
        }
        return spreadsheetMeta;
    }

    /*
     * ****************************************************************
     * Low level feed functions (atom + gdata): rows & cells
     * ****************************************************************
     */

    /**
     * Parses table feed of a document by using the given {@link ContentHandler}
     * 
     * @param worksheet
     * @param sq
     * @param contentHandler
     * @throws OnlineServiceException
     */
    public void handleWorksheetContentStream(String worksheet, String sq,
        ContentHandler contentHandler) throws OnlineServiceException
    {
        String url = getWorksheetContentUrl(worksheet);
        // The structured query is URL-encoded and added with "?", so the content URL is used as
        // having no query of its own.
        url += TextUtils.isEmpty(sq) ? "" : ("?sq=" + Encoder.encodeUrlParam(sq));

        HttpGet request = (HttpGet)authorize(new HttpGet(url));
        Util.info("GOOGLE:: Handling worksheet rows by content url: %s", request.getURI());
        handleFeedStream(request, null, projection, contentHandler);
    }

    /**
     * Retrieves a row with the given ID
     * 
     * @param worksheetTitle 
     * @param id the row ID
     * @return the existing row
     * @throws OnlineServiceException
     */
    private Entry getRow(String worksheetTitle, String id) throws OnlineServiceException {
        Entry result = null;
        String rowUrl = getRowUrl(id);
        HttpGet request = (HttpGet)authorize(new HttpGet(rowUrl));
        Util.info("GOOGLE:: Requesting row " + request.getURI());
        try {
            Feed feed = getFeed(request, null);
            // A row is returned only when exactly one entry comes back. A 404 means the row is
            // missing and gives null.
            if (feed != null && feed.entriesAvailable() == 1)
                result = feed.entry(0);
        }
        catch (OnlineServiceException e) {
            // 404 is a valid response
            if (e.getStatusCode() != 404)
                throw e;
        }
        return result;

    }

    /**
     * Retrieves a row with the given index/position
     * 
     * @param worksheetTitle 
     * @param index the row position
     * @return the existing row
     * @throws OnlineServiceException
     */
    private Entry getRow(String worksheetTitle, int index) throws OnlineServiceException {
        Entry result = null;
        // The index is sent unchanged as start-index, and max-results limits the answer to one
        // row.
        String url = getWorksheetContentUrl(worksheetTitle) + "?start-index=" + (index);
        url += "&max-results=1";
        HttpGet request = (HttpGet)authorize(new HttpGet(url));
        Util.info("GOOGLE:: Requesting row %s by %s", index, request.getURI());
        try {
            Feed feed = getFeed(request, null);
            if (feed != null) {
                if (feed.entriesAvailable() == 1)
                    result = feed.entry(0);
                else if (feed.entriesAvailable() > 1) {
                    Util.warn("Google returned more than one spreadsheet row (!?)");
                } else
                    Util.warn("Google returned no entry. Entires available returns: "
                        + (feed != null ? feed.entriesAvailable() : "null"));
            }
            else
                Util.warn("Google returned no feed");
        }
        catch (OnlineServiceException e) {
            // 404 is a valid response
            if (e.getStatusCode() != 404)
                throw e;
        }
        return result;
    }

    /**
     * Inserts the given row into the existing worksheet
     * 
     * @param title 
     * @param row the new row
     * @return a new row created on Google servers
     * @throws OnlineServiceException
     */
    private Entry insertRow(String title, Entry row) throws OnlineServiceException {
        Util.info("GOOGLE:: Inserting row " + row.id());
        // Every occurrence of "worksheets" in the worksheet id is replaced, since replaceAll
        // treats it as a pattern, and "/private/full" is appended. The worksheet must be known
        // here, because getWorksheetIdUrl returns null otherwise.
        String url = getWorksheetIdUrl(title).replaceAll("worksheets", "list");
        // NB: the row must be inserted to the updateable feed of "/private/full!!!
        HttpPost request = (HttpPost)authorize(new HttpPost(url + "/private/full"));
        request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
        return uploadRow(row, request);
    }

    /**
     * Updates the given row 
     * 
     * @param title 
     * @param row the existing row
     * @param force true to force overwrite
     * @return a row modified on Google servers
     * @throws OnlineServiceException
     */
    private Entry updateRow(String title, Entry row, boolean force) throws OnlineServiceException {
        Util.info("GOOGLE:: Updating row " + row.id());
        String url = getRowUrl(row.id());
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Row ID must be provided " + row.toString());
        HttpPut request = (HttpPut)authorize(new HttpPut(url));
        // A forced update drops the row's gd etag and sends If-Match "*", so the server overwrites
        // its copy. Otherwise the row's own etag is sent, and the server may refuse the update if
        // the row changed since it was read. A row with no etag is sent with no If-Match header at
        // all.
        if (force) {
            row.removeAttribute("etag", "http://schemas.google.com/g/2005");
            request.addHeader(new BasicHeader("If-Match", "*"));
        } else {
            String etag = row.attributeValue("etag", "http://schemas.google.com/g/2005");
            if (!TextUtils.isEmpty(etag))
                request.addHeader(new BasicHeader("If-Match", etag));
        }

        return uploadRow(row, request);
    }

    /**
     * Deletes the given row 
     * 
     * @param title 
     * @param id the row ID
     * @param etag the ETAG
     * @throws OnlineServiceException
     */
    private void deleteRow(String title, String id, String etag) throws OnlineServiceException {
        Util.info("GOOGLE:: Deleting row " + id);
        HttpDelete request = (HttpDelete)authorize(new HttpDelete(getRowUrl(id)));
        // With no etag the delete is unconditional.
        if (TextUtils.isEmpty(etag))
            request.addHeader(new BasicHeader("If-Match", "*"));
        else
            request.addHeader(new BasicHeader("If-Match", etag));

        execute(request);
    }

    /**
     * Uploads the given row by using the target request
     * 
     * @param row 
     * @param request the target request
     * @return the row returned by Google servers
     * @throws OnlineServiceException
     */
    private Entry uploadRow(Entry row, HttpEntityEnclosingRequestBase request)
        throws OnlineServiceException
    {
        Entry result = null;
        request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
        try {
            String strRow = row.toXML(true);
            request.setEntity(new StringEntity(strRow, "UTF-8"));
        }
        catch (UnsupportedEncodingException e1) {
            throw new OnlineServiceException(request.getURI().toString(), null, null, e1);
        }

        Feed feed = getFeed(request, null, projection);
        // Anything other than exactly one returned entry gives null.
        return feed != null && feed.entriesAvailable() == 1 ? feed.entry(0) : result;
    }

    /**
     * Returns a corrected URL to the existing row
     * 
     * @param id the row ID
     * @return a URL to the existing row.
     */
    private String getRowUrl(String id) {
        // ENSURE GOOGLE SPREADSHEET COMPATIBLE!!!
        if (id.indexOf("/private/full") < 0) {
            // The segment "/private/full" is inserted before the last path segment unless it is
            // already present. For example, "a/b/R1" becomes "a/b/private/full/R1". An id without
            // any "/" makes substring(0, -1) throw.
            int idx = id.lastIndexOf("/");
            id = id.substring(0, idx) + "/private/full" + id.substring(idx);
        }
        return id;
    }

    /**
     * Returns a workbook cells feed
     * 
     * @param title 
     * @param minRow
     * @param maxRow
     * @param minCol
     * @param maxCol
     * @return a cells feed
     * @throws OnlineServiceException
     */
    public Feed getCells(String title, int minRow, int maxRow, int minCol, int maxCol)
        throws OnlineServiceException
    {
        Feed result = null;
        String url = String.format("%s?min-row=%s&max-row=%s&min-col=%s&max-col=%s",
            getWorksheetCellsUrl(title), minRow, maxRow, minCol, maxCol);
        HttpGet request = (HttpGet)authorize(new HttpGet(url));
        Util.info("GOOGLE:: Requesting cells by %s", request.getURI());
        try {
            result = getFeed(request, null);
        }
        catch (OnlineServiceException ex) {
            // A 404 gives null instead of an exception.
            if (ex.getStatusCode() != 404)
                throw ex;
        }
        return result;
    }

    /**
     * Modifies the existing cell
     * 
     * @param worksheetTitle
     * @param row the spreadsheet row
     * @param col the spreadsheet col
     * @param value the cell value
     * @return the modified entry
     * @throws OnlineServiceException
     */
    private Entry updateCell(String worksheetTitle, int row, int col, String value)
        throws OnlineServiceException
    {
        Util.info("GOOGLE:: Updating cell %d-%d", row, col);
        String id = getWorksheetIdUrl(worksheetTitle).replaceAll("worksheets", "cells");
        // The cell address is R<row>C<col>, so row 2 and column 3 give "R2C3". The same URL serves
        // as the cell's id and edit link.
        id += "/private/full" + "/" + 'R' + row + 'C' + col;
        HttpPut request = (HttpPut)authorize(new HttpPut(id));
        request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
        request.addHeader(new BasicHeader("If-Match", "*"));

        Entry cell = new Entry("http://www.w3.org/2005/Atom");
        cell.add(Element.createId(id));
        cell.add(Element.createLink("edit", "application/atom+xml", id));
        cell.add(Element.createCell(row, col, value));
        try {
            request.setEntity(new StringEntity(cell.toXML(true), "UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            throw new OnlineServiceException(request.getURI().toString(), null, null, ex);
        }
        Feed feed = getFeed(request, null, projection);
        return feed != null && feed.entriesAvailable() == 1 ? feed.entry(0) : null;
    }

    /**
     * Executes a cells batch request, one PUT per cell entry
     * 
     * @param batch
     * @return Feed instance
     * @throws OnlineServiceException
     */
    public Feed executeBatch(Batch batch) throws OnlineServiceException {
        // This is not one server-side batch request. Each entry is sent as its own unconditional
        // PUT to its own id, with the batch id and operation elements removed first. The first
        // failing PUT throws, and the entries already sent stay applied. The returned Feed is
        // always new and empty.
        Util.info("GOOGLE:: Executing batch", 0);
        Entry[] entries = batch.entries();
        for (Entry entry : entries) {
            entry.remove("id", "http://schemas.google.com/gdata/batch");
            entry.remove("operation", "http://schemas.google.com/gdata/batch");
            HttpPut request = (HttpPut)authorize(new HttpPut(entry.id()));
            request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
            request.addHeader(new BasicHeader("If-Match", "*"));
            try {
                request.setEntity(new StringEntity(entry.toXML(true), "UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                throw new OnlineServiceException(request.getURI().toString(), null, null, ex);
            }
            getFeed(request, null, null);
        }

        return new Feed();
    }

    /*
     * ****************************************************************
     * Higher level methods
     * ****************************************************************
     */

    /**
     * Returns a XML string for spreadsheet creation request.
     * 
     * @param context
     * @param title
     * @return an XML feed descriptor.
     */
    public final static String getSpreadsheetDefinitionFeed(Context context, String title) {
        StringBuffer buffer = IO.readXMLAsset(context, "gspreadsheet.xml");
        // The asset text is a format string. For a spreadsheet it takes the title, for a worksheet
        // the title, rows and columns in that order. A missing asset gives null.
        return buffer != null ? String.format(buffer.toString(), title) : null;
    }

    /**
     * Returns a XML string for worksheet creation request
     * 
     * @param context
     * @param title
     * @param rows the number of rows
     * @param columns the number of columns
     * @return an XML feed descriptor.
     */
    public final static String getWorksheetDefinitionFeed(Context context, String title, int rows,
        int columns)
    {
        StringBuffer buffer = IO.readXMLAsset(context, "gworksheet.xml");
        return buffer != null ? String.format(buffer.toString(), title, rows, columns) : null;
    }

    /**
     * Creates new table in the given document
     * 
     * @param context 
     * @param worksheetTitle a worksheet title
     * @param rows the number of rows
     * @param columns the number of columns
     * @return a created {@link Worksheet}
     * @throws OnlineServiceException
     */
    public Worksheet createWorksheet(Context context, String worksheetTitle, int rows, int columns)
        throws OnlineServiceException
    {
        String xml = getWorksheetDefinitionFeed(context, worksheetTitle, rows, columns);
        return createEmptyWorksheet(xml);
    }

    /**
     * Creates new table in the given document and writes the header row
     * 
     * @param context 
     * @param worksheetTitle a worksheet title
     * @param projection the column names of the header row
     * @return a created {@link Worksheet}
     * @throws OnlineServiceException
     */
    public Worksheet createWorksheet(Context context, String worksheetTitle, String[] projection)
        throws OnlineServiceException
    {
        // The worksheet is created with one row and as many columns as there are names. Each
        // header cell is then written in its own request, in columns 1 to n of row 1, so a failure
        // partway leaves only the first names written.
        String xml = getWorksheetDefinitionFeed(context, worksheetTitle, 1, projection.length);
        Worksheet worksheet = createEmptyWorksheet(xml);
        int col = 1;
        for (String field : projection)
            worksheet.updateCell(1, col++, field);

        return worksheet;
    }

    /*
     * ****************************************************************
     * Worksheet class
     * ****************************************************************
     */
    public class Worksheet {

        Entry mMeta;

        public Worksheet(Entry worksheetMeta) {
            mMeta = worksheetMeta;
        }

        public Entry getMeta()
        {
            return mMeta;
        }

        /**
         * Missing metadata counts as changed. Otherwise the result is true only when the etags
         * differ.
         */
        public boolean isChanged(String worksheetEtag)
        {
            boolean changed = true;
            
            if (mMeta != null) {
                Util.warn("Last worksheet sync: %s (%s%s%s). ", mMeta.updated(),
                    mMeta.etag(), TextUtils.equals(mMeta.etag(), worksheetEtag) ?"=":"<>",
                    worksheetEtag);
                changed = !TextUtils.equals(mMeta.etag(), worksheetEtag);
            }

            return changed;
        }

        public String title() {
            return mMeta.title();
        }

        public String id() {
            return mMeta.id();
        }

        /**
         * Parent document
         * 
         * @return {@link SpreadsheetService} instance
         */
        public SpreadsheetService getSpreadsheet() {
            return SpreadsheetService.this;
        }

        /**
         * Deletes the existing row
         * 
         * @param id the row ID
         * @param etag the ETAG
         * @throws OnlineServiceException
         */
        public void deleteRow(String id, String etag) throws OnlineServiceException {
            SpreadsheetService.this.deleteRow(title(), id, etag);
        }

        /**
         * Inserts the given row into the existing worksheet
         * 
         * @param row the new row
         * @return a new row created on Google servers
         * @throws OnlineServiceException
         */
        public Entry insertRow(final Entry row) throws OnlineServiceException {
            return (Entry)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException {
                    return SpreadsheetService.this.insertRow(title(), row);
                }
            });
        }

        /**
         * Updates the given row
         * 
         * @param row the existing row
         * @param ovewrite true to force overwrite
         * @return a row modified on Google servers
         * @throws OnlineServiceException
         */
        public Entry updateRow(final Entry row, final boolean ovewrite) throws OnlineServiceException
        {
            return (Entry)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException {
                    return SpreadsheetService.this.updateRow(title(), row, ovewrite);
                }
            });
        }

        /**
         * Returns a cells feed
         * 
         * @param minRow
         * @param maxRow
         * @param minCol
         * @param maxCol
         * @return a cells feed
         * @throws OnlineServiceException
         */
        public Feed getCells(final int minRow, final int maxRow, final int minCol, final int maxCol)
            throws OnlineServiceException
        {

            return (Feed)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException {
                    return SpreadsheetService.this.getCells(title(), minRow, maxRow, minCol, maxCol);
                }
            });
        }

        /**
         * Updates the existing cell
         * 
         * @param row the spreadsheet row
         * @param col the spreadsheet col
         * @param value the cell value
         * @return the modified entry
         * @throws OnlineServiceException
         */
        public Entry updateCell(final int row, final int col, final String value)
            throws OnlineServiceException {
            return (Entry)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException {
                    return SpreadsheetService.this.updateCell(title(), row, col, value);
                }
            });
        }

        /**
         * Retrieves a row with the given ID
         * 
         * @param id the row ID
         * @return the existing row
         * @throws OnlineServiceException
         */
        public Entry getRow(final String id) throws OnlineServiceException {
            return (Entry)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException
                {
                    return SpreadsheetService.this.getRow(title(), id);
                }
            });
        }

        /**
         * Retrieves a row with the given index/position
         * 
         * @param idx the row position
         * @return the existing row
         * @throws OnlineServiceException
         */
        public Entry getRow(final int idx) throws OnlineServiceException {
            return (Entry)execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException
                {
                    return SpreadsheetService.this.getRow(title(), idx);
                }
            });
        }

        /**
         * Returned batch should be executed by the using executeBatch method
         * of SpreadsheetService service.
         * 
         * @return {@link Batch} instance
         */
        public Batch createBatch() {
            // The batch is only built here. Nothing is sent until executeBatch is called.
            Batch batch = new Batch(this);
            return batch;
        }
        
        /**
         * The cached metadata entry is changed in place and then sent. Because updateEntry removes
         * its links, this entry no longer carries an edit link afterwards. The service cache keeps
         * this worksheet under its old title.
         */
        public void setTitle(final String title) throws OnlineServiceException {
            execute(new Executable() {

                @Override
                public Object execute() throws OnlineServiceException {
                    Entry meta = getMeta();
                    meta.setTitle(title);
                    updateEntry(meta);
                    return null;
                }
                
            });
        }
    }

    /**
     * Element paths passed as the projection when row and cell responses are parsed.
     */
    private static final String[] projection = {"http://www.w3.org/2005/Atom/feed",
        "http://www.w3.org/2005/Atom/entry", "http://www.w3.org/2005/Atom/id",
        "http://www.w3.org/2005/Atom/link", "http://www.w3.org/2005/Atom/updated",
        "http://www.w3.org/2007/app/edited"};

    @Override
    public String getVersion()
    {
        return "3.0";
    }
}
