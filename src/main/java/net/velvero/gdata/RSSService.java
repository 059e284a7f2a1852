package net.velvero.gdata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.SAXException;

/**
 * Reads news feeds in Atom format; no account is used.
 */
public class RSSService extends GoogleService {

	public static final String RSS_VERSION = "1.0";

	public RSSService() {
		// No authorizator is passed, since public feeds need no account.
		super(null);
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}

	/**
	 * Downloads the feed at {@code url} and keeps only the entries updated after
	 * {@code sinceMillis}; 0 or less keeps them all. Entries without a readable updated time count
	 * as 0, so they are dropped whenever a limit is given.
	 * 
	 * @return the feed, or null when the server sent no content
	 */
	public Feed getArticlesSince(String url, long sinceMillis) throws OnlineServiceException {
		Feed feed = getFeed(new HttpGet(url), null);
		if (feed != null && sinceMillis > 0) {
			// Feed has no way to drop a single entry, so all entries are removed and the newer
			// ones are added back in their original order.
			List<Entry> fresh = new ArrayList<Entry>();
			// The count is taken before any entry is removed.
			int count = feed.entriesAvailable();
			for (int i = 0; i < count; i++) {
				Entry entry = feed.entry(i);
				// The comparison is strict: an entry updated exactly at sinceMillis is dropped.
				if (entry != null && entry.updated() > sinceMillis) {
					fresh.add(entry);
				}
			}
			// This removes every Atom entry element, the old ones included, before the kept
			// entries go back.
			feed.remove(Element.ENTRY, Feed.SCHEMA_ATOM_2005);
			for (Entry entry : fresh) {
				feed.add(entry);
			}
		}
		return feed;
	}

	/**
	 * Parses a feed stored earlier, e.g. a cached copy; the stream is not closed here.
	 */
	public Feed getArticles(InputStream in) throws IOException, SAXException {
		return getFeed(in, null);
	}

	@Override
	public String getVersion() {
		return RSS_VERSION;
	}
}
