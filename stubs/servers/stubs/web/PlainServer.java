/*
 * Base of the plain web stand-ins in this package (weather, places, news feed): a request's query
 * as a map, and answers written whole. Each stand-in answers the requests the app's code makes,
 * in the format its parser reads, from what the test gives it.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class PlainServer implements HttpHandler {

	/** The requests answered, as "host/path?query", oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Answers one request; the host is lower case, without a port. */
	abstract void answer(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String raw = ex.getRequestURI().getRawQuery();
		requests.add(host + ex.getRequestURI().getPath() + (raw == null ? "" : "?" + raw));
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		answer(ex, host, ex.getRequestURI().getPath(), query);
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** A picture the app ships in its assets, or null. */
	static byte[] asset(String name) throws IOException {
		File file = new File("src/main/assets", name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
