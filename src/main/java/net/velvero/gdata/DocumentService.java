/*
 * Lists documents and folders of a Google Docs account through the Documents List feed, version
 * 3.0. Each listing method has an Entry overload that reads the folder's content src link and
 * hands it to the String overload. When the link is empty, the String overload falls back to the
 * root folder's contents feed. It then adds an optional category filter and showfolders/showroot
 * query flags, authorizes an HttpGet and parses the response with getFeed. isFolder checks an
 * entry's kind category against the folder term.
 */
package net.velvero.gdata;

import android.text.TextUtils;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Util;

import org.apache.http.client.methods.HttpGet;

public class DocumentService extends GoogleService {
    public static final String GDATA_DOC_LIST_VERSION = "3.0";

    public static final String ATTR_SCHEME = "scheme";
    public static final String ATTR_TERM = "term";
    public static final String ATTR_LABEL = "label";

    public static final String TERM_SPREADSHEET = "http://schemas.google.com/docs/2007#spreadsheet";
    public static final String TERM_PRESENTATION = "http://schemas.google.com/docs/2007#presentation";
    public static final String TERM_DRAWING = "http://schemas.google.com/docs/2007#drawing";
    public static final String TERM_DOCUMENT = "http://schemas.google.com/docs/2007#document";
    public static final String TERM_FOLDER = "http://schemas.google.com/docs/2007#folder";
    public static final String TERM_PDF = "http://schemas.google.com/docs/2007#pdf";

    public static final String SCHEME_KIND = "http://schemas.google.com/g/2005#kind";

    /**
     * Constant names are inserted directly into URLs as category path segments, so they must stay
     * lowercase. The value any adds no filter.
     */
    public enum Type { spreadsheet, presentation, drawing, document, any };

    public DocumentService(Authorizator auth) {
        super(auth);
    }

    @Override
    public String errorRedirectUrl() {
        return "http://docs.google.com/m";
    }

    @Override
    public String getVersion() {
        return GDATA_DOC_LIST_VERSION;
    }

    public Feed getContent(Entry folder, Type type) throws OnlineServiceException {
        String folderLink = null;
        if (folder != null) {
            // A null folder leaves the link null, which the String overload replaces with the root
            // contents feed.
            folderLink = folder.element("content", "http://www.w3.org/2005/Atom").attributeValue("src", "http://www.w3.org/2005/Atom");
        }
        return getContent(folderLink, type);
    }

    public Feed getContent(String link, Type type) throws OnlineServiceException {
        if (TextUtils.isEmpty(link)) {
            link = new StringBuilder().append("https://docs.google.com").append("/feeds/default/private/full/folder%3Aroot/contents").toString();
        }
        // For example, type spreadsheet on the root gives
        // .../folder%3Aroot/contents/-/spreadsheet?showfolders=true&showroot=true.
        if (type != Type.any) {
            link += "/-/" + type;
        }
        link += "?showfolders=true&showroot=true";
        Util.info("GOOGLE:: Retrieving content of: %s", link);
        HttpGet get = (HttpGet)authorize(new HttpGet(link));
        return getFeed(get, null);
    }

    public Feed getDocuments(Entry folder, Type type) throws OnlineServiceException {
        String folderLink = null;
        if (folder != null) {
            folderLink = folder.element("content", "http://www.w3.org/2005/Atom").attributeValue("src", "http://www.w3.org/2005/Atom");
        }
        return getDocuments(folderLink, type);
    }

    public Feed getDocuments(String link, Type type) throws OnlineServiceException {
        if (TextUtils.isEmpty(link)) {
            link = new StringBuilder().append("https://docs.google.com").append("/feeds/default/private/full/folder%3Aroot/contents").toString();
        }
        if (type != Type.any) {
            link += "/-/" + type;
        }
        // Same request as getContent, except that showfolders=false leaves folders out of the
        // result.
        link += "?showfolders=false&showroot=true";
        Util.info("GOOGLE:: Retrieving documents of: %s", link);
        HttpGet get = (HttpGet)authorize(new HttpGet(link));
        return getFeed(get, null);
    }

    public Feed getCollections(Entry folder) throws OnlineServiceException {
        String folderLink = null;
        if (folder != null) {
            folderLink = folder.element("content", "http://www.w3.org/2005/Atom").attributeValue("src", "http://www.w3.org/2005/Atom");
        }
        return getCollections(folderLink);
    }

    public Feed getCollections(String link) throws OnlineServiceException {
        if (TextUtils.isEmpty(link)) {
            link = new StringBuilder().append("https://docs.google.com").append("/feeds/default/private/full/folder%3Aroot/contents").toString();
        }
        // The folder category filter is always added, so only collections are listed, and no type
        // parameter applies.
        link += "/-/folder";
        link += "?showfolders=true&showroot=true";
        Util.info("GOOGLE:: Retrieving collections of: %s", link);
        HttpGet get = (HttpGet)authorize(new HttpGet(link));
        return getFeed(get, null);
    }

    public Feed getMeta(String link) throws OnlineServiceException {
        Feed feed = null;
        // An empty or null link returns null without making any request.
        if (!TextUtils.isEmpty(link)) {
            Util.info("GOOGLE:: Retrieving meta for: %s", link);
            HttpGet get = (HttpGet)authorize(new HttpGet(link));
            feed = getFeed(get, null);
        }
        return feed;
    }

    public static boolean isFolder(Entry entry) {
        if (entry == null) {
            return false;
        }
        // Finds the category whose scheme is the kind scheme and compares its term with the folder
        // term. Null entries and entries without that category count as non-folders.
        Element category = entry.elementBy("category", "http://www.w3.org/2005/Atom", ATTR_SCHEME, "http://www.w3.org/2005/Atom", SCHEME_KIND);
        return (category != null) && TextUtils.equals(category.attributeValue(ATTR_TERM, "http://www.w3.org/2005/Atom"), TERM_FOLDER);
    }

}
