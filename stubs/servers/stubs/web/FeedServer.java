/*
 * Stand-in for the app maker's news feed (www.velvero.net, the app's feed_link): an Atom feed of
 * the entries the test gives it, newest first.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedServer extends PlainServer {

	public static final String[] HOSTS = { "www.velvero.net" };

	private static volatile FeedServer current;

	public static FeedServer get() {
		return current;
	}

	private final List<String> mEntries = new CopyOnWriteArrayList<String>();

	public FeedServer() {
		current = this;
	}

	/** Publishes an article; content is HTML. */
	public void publish(String title, String content, long updated) {
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		mEntries.add(0, "<entry><id>tag:www.velvero.net," + updated + "</id><title type=\"html\">" + esc(title)
				+ "</title><updated>" + rfc3339.format(new Date(updated)) + "</updated><content type=\"html\">"
				+ esc(content) + "</content></entry>");
	}

	@Override
	void answer(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
		if (path.startsWith("/feeds/")) {
			StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>News</title>");
			for (String entry : mEntries) {
				feed.append(entry);
			}
			send(ex, 200, "application/atom+xml", feed.append("</feed>").toString());
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}
}
