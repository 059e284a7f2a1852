/*
 * Stand-in for the Internet hosts the app names: one listener on 127.0.0.1:80 (HTTP) and
 * 127.0.0.1:443 (HTTPS) that hands each request to the stand-in server registered for the
 * request's Host. The app's code keeps its hosts; the build points them here with settings only:
 * a JVM hosts file (-Djdk.net.hosts.file) and a self-signed certificate made by keytool, which is
 * both this listener's key and the JVM's trust store (-Djavax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.google.GoogleServer;
import stubs.web.FeedServer;
import stubs.web.PlacesServer;
import stubs.web.WeatherServer;

/**
 * Started by the tests and the runner, never by the app. The listener lives once per JVM; its
 * table of hosts is kept in the system properties, so test sandboxes with their own class loaders
 * share it and each registers its own handlers.
 */
public final class StubServer {

	private static final String ROUTES = "stubs.server.routes";

	private static boolean registered;

	private StubServer() {
	}

	/** The stand-ins and the hosts each serves; a new one is added here. */
	private static void registerAll() {
		register(GoogleServer::new, GoogleServer.HOSTS);
		register(WeatherServer::new, WeatherServer.HOSTS);
		register(PlacesServer::new, PlacesServer.HOSTS);
		register(FeedServer::new, FeedServer.HOSTS);
	}

	/** Starts the listener if this JVM has none yet and registers the stand-ins once. */
	public static synchronized void start() {
		routes();
		if (!registered) {
			registerAll();
			registered = true;
		}
	}

	/** Replaces every stand-in by a fresh one, forgetting what they were sent. */
	public static synchronized void reset() {
		routes();
		registerAll();
		registered = true;
	}

	public static void register(Supplier<? extends HttpHandler> factory, String... hosts) {
		HttpHandler handler = factory.get();
		for (String host : hosts) {
			routes().put(host, handler);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> routes() {
		synchronized (System.getProperties()) {
			Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties().get(ROUTES);
			if (routes == null) {
				routes = new ConcurrentHashMap<String, HttpHandler>();
				try {
					listen(routes);
				} catch (Exception e) {
					throw new IllegalStateException("Stand-in servers cannot listen on 127.0.0.1:80 and :443", e);
				}
				System.getProperties().put(ROUTES, routes);
			}
			return routes;
		}
	}

	private static void listen(final Map<String, HttpHandler> routes) throws Exception {
		HttpHandler dispatch = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
				// A stand-in may take one path of a host: "host/first-segment" before "host".
				HttpHandler handler = routes.get(host + exchange.getRequestURI().getPath().replaceFirst("^(/[^/]*).*", "$1"));
				handler = handler == null ? routes.get(host) : handler;
				try {
					if (handler == null) {
						byte[] body = ("No stand-in for " + host).getBytes("UTF-8");
						exchange.sendResponseHeaders(404, body.length);
						exchange.getResponseBody().write(body);
					} else {
						handler.handle(exchange);
					}
				} finally {
					exchange.close();
				}
			}
		};
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", dispatch);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				t.setUncaughtExceptionHandler((th, e) -> e.printStackTrace());
				return t;
			}));
		}
		// The dispatcher threads take their daemon flag from the thread that starts them, so the
		// listener never keeps the JVM alive.
		Thread starter = new Thread(() -> {
			http.start();
			https.start();
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		// The JVM's first TLS provider: under Robolectric that is Conscrypt, as for the clients.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
