/*
 * Fetches current conditions for a coordinate from the World Weather Online JSON feed and turns
 * them into a WeatherData, with a single-entry cache. getCurrentWeather serializes requests on a
 * static lock and asks getCached for the stored result. Only on a miss does it build the request
 * URL, parse the response's data object with parseWeather and fill in the distance to the
 * requested point. parseWeather lazily loads a static condition-code table from a bundled XML
 * resource, then reads the current_condition and nearest_area blocks, using findJSONObject to
 * reach values held in arrays. cache keeps the newest available result both in the static
 * lastWeather field and in shared preferences, where getCached can reload it in a new process.
 */
package net.velvero.open;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.AtomParser;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.geo.WeatherData;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the Integer-keyed HashMap used for CONDITIONS.
 */
@SuppressLint("UseSparseArrays")
public class WorldWeather extends WeatherBase {

	private static final String PROTOCOL = "http://";
	// latitude, longitude
	private static final String REQUEST_URL_LATLON_FORMAT = PROTOCOL
	+ "api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_API_KEY&q=%s,%s&cc=yes&fx=no&includeLocation=yes&format=json";
	/**
	 * Both formats take latitude then longitude, each a double substituted through %s.
	 */
	private static final String REQUEST_URL_CITY_FORMAT = PROTOCOL
	+ "api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_API_KEY&q=%s,%s&cc=yes&fx=no&includeLocation=yes&format=json";
	public static final String IMAGES_URL = "http://www.worldweatheronline.com/images/";
	/**
	 * One in-memory copy of the preference-stored entry, shared by every instance and read and
	 * replaced by getCached and cache.
	 */
	private static WeatherData lastWeather = null;

	public static String NAME = "World Weather Online";
	private Locale mLocale;
	/**
	 * Condition codes mapped to descriptions and icons, filled once by parseWeather and shared by
	 * all instances.
	 */
	public static HashMap<Integer, WeatherCondition> CONDITIONS = null;
	/**
	 * Static, so requests from every instance in the process are serialized.
	 */
	private static final Lock sHttpLock = new ReentrantLock();
	/**
	 * Parses the observation time as UTC with a 12-hour clock and AM/PM marker, after parseWeather
	 * prefixes today's UTC date.
	 */
	private static SimpleDateFormat UTCDateTime = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm aaa");
	static {
		UTCDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public WorldWeather() {
		this(Locale.getDefault(), false);
	}

	public WorldWeather(Locale locale, boolean resolveLocation) {
		this.mLocale = locale;
	}

	@Override
	public WeatherData getCurrentWeather(Context ctx, double lat, double lon) {
		WeatherData weather = null;
		boolean locked;
		try {
			// Waits up to ten seconds for another request; on timeout or interruption the request
			// still goes ahead, and the finally block unlocks only when locked is true.
			locked = sHttpLock.tryLock(10, TimeUnit.SECONDS);
		} catch (InterruptedException tex) {
			Util.warn("Interrupted lock. Continue requesting weather...", tex);
			locked = false;
		}
		try {
			Location reqLoc = new Location(LocationManager.PASSIVE_PROVIDER);
			reqLoc.setLatitude(lat);
			reqLoc.setLongitude(lon);
			weather = getCached(ctx, reqLoc);
			// A cached entry is reused only if getCached kept it and it reports itself available;
			// otherwise the service is queried.
			if (weather == null || !weather.isAvailable()) {// not cached

				String url = String.format(REQUEST_URL_LATLON_FORMAT, lat, lon);
				HttpRequestBase request = new HttpGet(url);
				HttpResponse response = execute(request);
				HttpEntity entity = (response == null) ? null : response
						.getEntity();
				String responseText = EntityUtils.toString(entity);
				// handle the json response
				JSONObject responseObject = new JSONObject(responseText);

				// A response without a data object leaves weather as it was, so a miss ends in an
				// empty WeatherData.
				if (responseObject.has("data")) {
					
					weather = parseWeather(
							ctx,
							responseObject.getJSONObject("data"));
					Location location = weather.getLocation();
					
					// With no area location from the feed the requested point is used; otherwise
					// the gap is stored in kilometres, e.g. 3,450 m gives 3.45.
					if (location == null) {
						weather.setLocation(lat, lon);
					} else {
						try {
							weather.setDistance(reqLoc.distanceTo(location)
									/ 1000.0);
						} catch (Exception ex) {
							weather.setDistance(Double.NaN);
						}
					}
				}
			}

		} catch (OnlineServiceException ex) {
			// Each failure is only logged and weather keeps whatever it already held.
			Util.error("Error accessing Open Weather", ex);
		} catch (ParseException e) {
			Util.error("Error parsing Open Weather data", e);
		} catch (JSONException e) {
			Util.error("Error extracting Open Weather data", e);
		} catch (IOException e) {
			Util.error("I/O Error processing Open Weather", e);
		} finally {
			if (locked) {
				sHttpLock.unlock();
			}
		}
		// cache stores the result only when it is available and returns the static lastWeather,
		// not necessarily the argument.
		return (weather == null ? new WeatherData() : cache(ctx, weather));
	}

	private WeatherData getCached(Context ctx, Location reqLoc) {
		// query cache if available. Return if stored weather is less than 2
		// hours old and within 10 km of the requested location

		if (lastWeather == null) {
			// The first call in a process reads the marshalled entry from the private "cache"
			// preferences; a missing key or failed unmarshall leaves lastWeather null.
			try {
				SharedPreferences prefs = ctx.getSharedPreferences("cache",
						Context.MODE_PRIVATE);
				lastWeather = WeatherData
						.unmarshall(prefs.getString("weather", null));
			} catch (Exception ex) {
				Util.error("Error caching weather", ex);
				lastWeather = null;
			}
		}
		if (lastWeather != null) {
			Location location = lastWeather.getLocation();

			if (location != null && reqLoc != null) {
				try {
					// The timestamp compared here is the observation time set by parseWeather;
					// e.g. a request 12 km from the stored location discards the entry even when
					// it is fresh.
					if ((System.currentTimeMillis() - lastWeather
							.getTimestamp()) > 2 * Util.HOUR_MSEC
							|| (reqLoc.distanceTo(lastWeather.getLocation()) > 10000)) {
						lastWeather = null;
					}
				} catch (Exception e) {
					lastWeather = null;
				}
			} else {
				// Without a stored location the distance cannot be checked, so the entry is
				// discarded.
				lastWeather = null;
			}
			// Removing the key keeps a later process from reloading the rejected entry.
			if (lastWeather == null) {
				SharedPreferences prefs = ctx.getSharedPreferences("cache",
						Context.MODE_PRIVATE);
				// drop stale cached weather
				prefs.edit().remove("weather").commit();
			}
		}
		return lastWeather;
	}

	private WeatherData cache(Context ctx, WeatherData weather) {
		// cache if available
		if (weather.isAvailable()) {
			// An unavailable result never replaces the stored entry.
			lastWeather = weather;
			try {
				SharedPreferences prefs = ctx.getSharedPreferences("cache",
						Context.MODE_PRIVATE);
				// cache weather
				prefs.edit()
						.putString("weather",
								WeatherData.marshall(lastWeather)).commit();
			} catch (Exception ex) {
				Util.error("Error caching weather", ex);
			}
		}
		return lastWeather;
	}

	private JSONObject findJSONObject(String name, JSONObject data) {

		// Takes the first element when the named value is an array.
		return findJSONObject(name, data, 0);

	}

	/**
	 * Find an object in an array inside container object, or the named
	 * object itself if it is not an array
	 * 
	 * @param name
	 *            The name of the container
	 * @param data
	 *            The object holding the container
	 * @param idx
	 *            The index of the object in the array
	 * @return The object at the given index, or null if not found
	 */
	private JSONObject findJSONObject(String name, JSONObject data, int idx) {
		JSONObject result = null;
		if (data.has(name)) {
			try {
				// getJSONArray throws when the value is not an array, routing to the fallback that
				// reads it as a plain object; an index past the end returns null.
				JSONArray array = data.getJSONArray(name);
				if (array != null && array.length() > idx) {
					result = array.getJSONObject(idx);
				}
			} catch (JSONException ex) {
				Util.warn(ex, "Requested element is not an array", name);
				try {
					result = data.getJSONObject(name);
				} catch (JSONException ex2) {
					Util.warn(ex2, "Requested element is not an array", name);
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param data
	 *            The JSONObject that represent the weather retrieved from the
	 *            online service
	 * 
	 * @return The parsed WeatherData, or an empty WeatherData if there is no
	 *         current condition
	 * @throws JSONException
	 */
	private WeatherData parseWeather(Context ctx, JSONObject data)
			throws JSONException {
		WeatherData weather;
		if (data == null || !data.has("current_condition")) {
			weather = new WeatherData();
		} else {
			
			// Double-checked under the class lock so the table is read once per process; after a
			// load failure the map keeps whatever entries were added and, being non-null, is not
			// loaded again.
			if (CONDITIONS == null) {// create static condition codes
				synchronized (WorldWeather.class) {
					if (CONDITIONS == null) {
						CONDITIONS = new HashMap<Integer, WeatherCondition>();
						try {
							InputStream rawStream = ctx.getResources()
									.openRawResource(R.raw.wwo_condition_codes);

							// Expects a codes element of condition children with code,
							// description, day_icon and night_icon text; a non-numeric code is
							// caught by the generic handler and ends the loop.
							AtomParser parser = new AtomParser(null);
							Feed feed = parser.parse(rawStream);
							Element codesElement = feed
									.element("codes", null);
							Element[] conditionElements = codesElement
									.elements("condition", null);
							for (Element condElement : conditionElements) {
								int code = Integer.parseInt(condElement
										.contentOf("code", null));
								CONDITIONS.put(
										code,
										WeatherCondition.create(
												ctx,
												code,
												condElement.contentOf(
														"description", null),
												condElement.contentOf(
														"day_icon", null),
												condElement.contentOf(
														"night_icon", null)));
							}

						} catch (IOException e) {
							Util.error("Error opening weather condition codes",
									e);
						} catch (Exception e) {
							Util.error("Error decoding weather condition codes",
									e);
						}

					}
				}
			}

			// Fields missing from the feed stay null, or "--" for wind direction, and the display
			// strings below show "--" for them.
			JSONObject details = findJSONObject("current_condition", data);
			Double temperature = null;
			Double speed = null;
			Double pressure = null;
			Integer windDirDeg = null;
			String windDirTerm = "--";
			Integer humidity = null;
			Integer cloudCover = null;
			Integer conditionCode = null;
			String conditionDesc = null;
			String iconUri = null;
			String wind = null;
			String humiT = null;
			String presT = null;
			Uri icon = null;
			String observationTime = null;
			long observationTimeMsec = 0;
			if (details != null) {

				
				if (details.has("temp_C")) {
					temperature = details.getDouble("temp_C");
				}
				if (details.has("observation_time")) {
					observationTime = details.getString("observation_time");
				}
				if (observationTime != null) {
					Calendar c = Calendar.getInstance(UTCDateTime.getTimeZone());
					try {
						observationTime = String.format("%s-%s-%s %s",
								c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
								c.get(Calendar.DAY_OF_MONTH), observationTime);
						// The feed gives only a UTC clock time, so today's UTC date is prefixed,
						// e.g. "2024-5-7 09:15 AM"; the hh/aaa pattern needs a 12-hour time with
						// an AM/PM marker, and a parse failure leaves 0 so the current time is
						// used below.
						observationTimeMsec = UTCDateTime.parse(observationTime)
								.getTime();
						// The date prefix can push a late-evening observation into the future: at
						// 00:30 UTC, "11:45 PM" parses to almost 23 hours ahead, so one day is
						// taken off, giving 45 minutes ago.
						if (observationTimeMsec > c.getTimeInMillis() + TimeUnit.HOURS.toMillis(1)) {
							observationTimeMsec -= TimeUnit.DAYS.toMillis(1);
						}
					} catch (Exception ex) {
						Util.warn("Error parsing observation time", ex);
						observationTimeMsec = 0;
					}
				}
				if (observationTimeMsec == 0) {
					observationTimeMsec = System.currentTimeMillis();
				}

				if (details.has("weatherCode")) {
					conditionCode = details.getInt("weatherCode");
				}
				// A description from the bundled table wins over the feed's weatherDesc; without
				// weatherCode the key is null and containsKey returns false.
				if (CONDITIONS != null && CONDITIONS.containsKey(conditionCode)) {
					conditionDesc = CONDITIONS.get(conditionCode).desc;
				}
				if (details.has("weatherDesc") && conditionDesc == null) {
					JSONObject desc = findJSONObject("weatherDesc", details);
					if (desc != null) {
						conditionDesc = desc.getString("value");
					}
				}
				if (details.has("windspeedKmph")) {
					speed = details.getDouble("windspeedKmph");
				}
				if (details.has("pressure")) {
					pressure = details.getDouble("pressure");
				}
				if (details.has("winddirDegree")) {
					windDirDeg = details.getInt("winddirDegree");
				}

				if (details.has("winddir16Point")) {
					windDirTerm = details.getString("winddir16Point");
				}
				if (details.has("humidity")) {
					humidity = details.getInt("humidity");
				}
				if (details.has("cloudcover")) {
					cloudCover = details.getInt("cloudcover");
				}
				if (details.has("weatherIconUrl")) {
					JSONObject iconObj = findJSONObject("weatherIconUrl",
							details);
					if (iconObj != null) {
						iconUri = iconObj.getString("value");
					}
				}
				// Speed is rounded to whole km/h, e.g. 12.6 gives "13", and the resource format
				// gets direction, speed and unit as arguments.
				wind = String.format(
						ctx.getString(R.string.wind_at),
						windDirTerm == null ? "--" : windDirTerm,
						speed == null ? "--" : Long.toString(Math
								.round(speed)), "km/h");
				humiT = String.format(ctx.getString(R.string.humidity),
						humidity == null ? "--" : humidity);
				presT = String.format(ctx.getString(R.string.pressure),
						pressure == null ? "--" : pressure);

				if (!TextUtils.isEmpty(iconUri)) {
					try {
						// A failed icon lookup is only logged, leaving icon null.
						icon = WeatherServiceFactory.getSymbolUri(ctx,
								Uri.parse(iconUri));
					} catch (Exception ex) {
						Util.warn(ex, "Error obtaining icon uri %s", iconUri);
					}
				}

			}
			// nearest_area supplies the weather's own position; unless it has both coordinates,
			// neither wl nor addr gets a position or time.
			details = findJSONObject("nearest_area", data);
			Address addr = new Address(Locale.getDefault());
			Location wl = new Location(LocationManager.PASSIVE_PROVIDER);
			if (details != null) {

				Double latitude = null;
				Double longitude = null;
				if (details.has("latitude") && details.has("longitude")) {
					latitude = details.getDouble("latitude");
					longitude = details.getDouble("longitude");
				}
				// Area and country show "--" when the feed lacks them.
				String area = "--", country = "--";
				JSONObject obj;
				if (details.has("areaName")) {
					obj = findJSONObject("areaName", details);
					if (obj != null) {
						area = obj.getString("value");
					}
				}
				if (details.has("country")) {
					obj = findJSONObject("country", details);
					if (obj != null) {
						country = obj.getString("value");
					}
				}
				if (area != null) {
					addr.setAddressLine(0, area == null ? "--" : area);
					addr.setAddressLine(1, country == null ? "--" : country);
				}

				if (latitude != null && longitude != null) {

					wl.setLatitude(latitude);
					wl.setLongitude(longitude);
					wl.setTime(observationTimeMsec);
					addr.setLatitude(latitude);
					addr.setLongitude(longitude);
				}
			}

			// The temperature is rounded to a whole degree, e.g. 21.5 gives 22.
			weather = new WeatherData(NAME, wl, addr, true,
					temperature == null ? null : (int) Math.round(temperature),
					humiT, presT, wind, conditionDesc, icon);
			weather.setTimestamp(observationTimeMsec);

		}

		return weather;

	}

	@Override
	public String getLocaleFormat() {
		String lang = mLocale.getLanguage();
		Util.debug("World Weather locale (determined): %s. Preferences: %s",
				lang, Utility.weatherScale);
		// The automatic scale uses the locale's language cut to two letters; every other setting
		// forces English.
		switch (Utility.weatherScale) {
		case Utility.UNITS_SCALE_AUTO:
			// e.g. a three-letter language code such as "fil" becomes "fi".
			lang = (lang.length() > 2) ? lang.substring(0, 2) : lang;
			break;

		default:
			lang = Locale.ENGLISH.getLanguage();
			break;
		}
		Util.info("World Weather locale (selected): %s. Preferences: %s", lang,
				Utility.weatherScale);
		return lang;
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean hasLimits() {
		// Reports that this service has usage limits.
		return true;
	}

}
