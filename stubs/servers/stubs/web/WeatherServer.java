/*
 * Stand-in for the weather services the app asks in turn: OpenWeatherMap (openweathermap.org),
 * World Weather Online (api.worldweatheronline.com, its icons on www.worldweatheronline.com) and
 * Google's weather feed (www.google.com/ig). Each answers with the reading the test gives it, in
 * that service's own format and units, until the test takes the service down.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherServer extends PlainServer {

	public static final String OPEN_WEATHER = "openweathermap.org";
	public static final String WORLD_WEATHER = "api.worldweatheronline.com";
	public static final String GOOGLE = "www.google.com";
	public static final String[] HOSTS = { OPEN_WEATHER, WORLD_WEATHER, "www.worldweatheronline.com", GOOGLE + "/ig" };

	/** The weather at a station, in metric units. */
	public static class Reading {
		public String place, country = "Germany";
		public double latitude, longitude;
		public int celsius, humidity = 40, pressure = 1012, windKmh = 18, windDegrees = 90;
		/** Cloud cover in percent and rain in mm over the last three hours. */
		public int clouds, rain;
		/** World Weather Online's condition code and icon, Google's condition and icon name. */
		public int code = 113;
		public String icon = "wsymbol_0001_sunny", condition = "Sunny", googleIcon = "sunny";

		public Reading(String place, double latitude, double longitude, int celsius) {
			this.place = place;
			this.latitude = latitude;
			this.longitude = longitude;
			this.celsius = celsius;
		}
	}

	private static volatile WeatherServer current;

	public static WeatherServer get() {
		return current;
	}

	private volatile Reading mReading;
	private final Set<String> mDown = ConcurrentHashMap.newKeySet();

	public WeatherServer() {
		current = this;
	}

	/** Every service reports this reading from now on. */
	public void report(Reading reading) {
		mReading = reading;
	}

	/** The service on this host fails every request from now on. */
	public void down(String host) {
		mDown.add(host);
	}

	@Override
	void answer(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
		Reading r = mReading;
		if (mDown.contains(host)) {
			send(ex, 503, "text/html", "<html><body>Service unavailable</body></html>");
		} else if (path.endsWith(".png") || path.startsWith("/ig/images/")) {
			byte[] png = asset("preloads/" + path.replaceAll(".*/|\\.\\w+$", "") + ".png");
			send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
		} else if (r == null) {
			send(ex, 404, "text/plain", "No weather here");
		} else if (OPEN_WEATHER.equals(host) && path.startsWith("/data/2.1/find/")) {
			send(ex, 200, "application/json", openWeather(r, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
		} else if (WORLD_WEATHER.equals(host) && path.equals("/free/v1/weather.ashx")) {
			send(ex, 200, "application/json", worldWeather(r));
		} else if (GOOGLE.equals(host) && path.equals("/ig/api")) {
			send(ex, 200, "text/xml", google(r));
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** The station's reading, with its distance in km from the point asked, as the service gives it */
	private static String openWeather(Reading r, double lat, double lon) {
		return String.format(Locale.US, "{\"list\":[{\"name\":\"%s\",\"coord\":{\"lat\":%f,\"lon\":%f},\"distance\":%.3f,\"dt\":%d,"
				+ "\"main\":{\"temp\":%.2f,\"humidity\":%d,\"pressure\":%d},\"wind\":{\"speed\":%.1f,\"deg\":%d},"
				+ "\"clouds\":{\"all\":%d},\"rain\":{\"3h\":%d}}]}",
				r.place, r.latitude, r.longitude, km(lat, lon, r.latitude, r.longitude), System.currentTimeMillis() / 1000, r.celsius + 273.15,
				r.humidity, r.pressure, r.windKmh / 3.6, r.windDegrees, r.clouds, r.rain);
	}

	/** Great-circle distance in km between two points given in degrees */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(a));
	}

	private static String worldWeather(Reading r) {
		SimpleDateFormat time = new SimpleDateFormat("hh:mm aa", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		return String.format(Locale.US, "{\"data\":{\"current_condition\":[{\"observation_time\":\"%s\","
				+ "\"temp_C\":\"%d\",\"weatherCode\":\"%d\",\"weatherDesc\":[{\"value\":\"%s\"}],"
				+ "\"weatherIconUrl\":[{\"value\":\"http://www.worldweatheronline.com/images/wsymbols01_png_64/%s.png\"}],"
				+ "\"windspeedKmph\":\"%d\",\"winddirDegree\":\"%d\",\"winddir16Point\":\"%s\",\"humidity\":\"%d\","
				+ "\"pressure\":\"%d\",\"cloudcover\":\"%d\"}],\"nearest_area\":[{\"areaName\":[{\"value\":\"%s\"}],"
				+ "\"country\":[{\"value\":\"%s\"}],\"latitude\":\"%f\",\"longitude\":\"%f\"}]}}",
				time.format(new Date()), r.celsius, r.code, r.condition, r.icon, r.windKmh, r.windDegrees,
				compass(r.windDegrees), r.humidity, r.pressure, r.clouds, r.place, r.country, r.latitude, r.longitude);
	}

	private static String google(Reading r) {
		return String.format(Locale.US, "<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>"
				+ "<forecast_information><city data=\"%s\"/><unit_system data=\"SI\"/></forecast_information>"
				+ "<current_conditions><condition data=\"%s\"/><temp_c data=\"%d\"/><humidity data=\"Humidity: %d%%\"/>"
				+ "<icon data=\"/ig/images/weather/%s.gif\"/><wind_condition data=\"Wind: %s at %d km/h\"/>"
				+ "</current_conditions></weather></xml_api_reply>",
				esc(r.place), esc(r.condition), r.celsius, r.humidity, r.googleIcon, compass(r.windDegrees), r.windKmh);
	}

	private static String compass(int degrees) {
		String[] points = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
		// Only eight points, though World Weather Online's winddir16Point uses sixteen: 110
		// degrees gives "E" here where the service gives "ESE".
		return points[Math.round(degrees / 45f) % 8];
	}
}
