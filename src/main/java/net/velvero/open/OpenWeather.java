/*
 * Fetches current conditions from OpenWeatherMap for a latitude/longitude and turns the JSON into
 * one WeatherData. The public getCurrentWeather first queries the city search and falls back to
 * the station search only when the city attempt yields null. Each attempt parses every list entry
 * with parseWeather and sorts the entries by distance using the shared stationComparator. It then
 * drops entries that are too far away or whose temperature is an outlier, and returns the nearest
 * remaining entry. Weather supplies the cloud, rain and snow levels and maps them to an icon and a
 * condition text.
 */
package net.velvero.open;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import net.velvero.dromoris.R;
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
 * Weather service implementation for Open Weather Map.
 */
public class OpenWeather extends WeatherBase {
	private static final String PROTOCOL = "http://";
	private static final String KEY = "YOUR_OPENWEATHERMAP_APP_ID";
	/**
	 * Both formats take latitude, longitude, result count and language in that order; the caller
	 * formats them with Locale.US so the decimals always use a dot.
	 */
	private static final String REQUEST_URL_CITY_FORMAT = PROTOCOL + "openweathermap.org/data/2.1/find/city?lat=%f&lon=%f&cnt=%d&lang=%s&APPID=" + KEY;
	private static final String REQUEST_URL_STATION_FORMAT = PROTOCOL + "openweathermap.org/data/2.1/find/station?lat=%f&lon=%f&cnt=%d&lang=%s&APPID=" + KEY;

	public static String NAME = "OpenWeatherMap";
	
	/**
	 * Typed as Object but holds an Integer, which satisfies the %d in the URL formats.
	 */
	private static final Object MAX_AMOUNT = 10;
	/**
	 * Rain keys in order of preference; parseWeather uses the first key present whose amount
	 * yields a level.
	 */
	private static String[] RAIN_TIME = new String[] {"1h", "3h", "6h", "12h", "24h", "day", "today"};

	private Locale mLocale;
	
	public OpenWeather(Locale locale, boolean resolveLocation) {
		mLocale = locale;
	}

	public OpenWeather() {
		this(Locale.getDefault(), false);
	}

	/**
	 * Sorts stations by distance to the requested point.
	 */
	private StationComparator stationComparator = new StationComparator();
	
	/**
	 * Treats a missing level as 0 so the "c-r-s" code always has three numbers.
	 */
	private int valueOf(Integer value) {
		return value == null ? 0 : value;
	}

	/**
	 * Builds a WeatherData from one list entry and never fails on a missing section: an absent
	 * temperature stays null, and absent humidity or pressure become "--". Example: clouds all=60
	 * gives level 2, rain 1h=12 gives level 2, and no snow gives code "2-2-0", which maps to icon
	 * 18.png and the rain text.
	 */
	private WeatherData parseWeather(Context ctx, JSONObject data)
			throws JSONException {
		JSONObject main;
		Double temp = null;
		Double speed;
		String dir;
		Integer deg;

		String humidity = null;
		String pressure = null;
		// parse 'main'
		if (data.has("main")) {
			main = data.getJSONObject("main");
			if (main != null) {
				if (main.has("temp")) {
					temp = main.getDouble("temp");
					if (temp != null) {
						// The API reports Kelvin, so 293.15 becomes 20.0 °C, which is rounded to
						// 20 when the result is built.
						temp = temp - 273.15;
					}
				}
				if (main.has("humidity")) {
					humidity = main.getString("humidity");
				}
				humidity = String.format(ctx.getString(R.string.humidity), humidity == null ? "--" : humidity);
				if (main.has("pressure")) {
					pressure = main.getString("pressure");
				}
				pressure = String.format(ctx.getString(R.string.pressure), pressure == null ? "--" : pressure);
			}
		}

		String wind = null;
		// parse 'wind'
		if (data.has("wind")) {
			main = data.getJSONObject("wind");
			speed = null;
			dir = "--";
			if (main != null) {
				if (main.has("speed")) {
					speed = main.getDouble("speed");
				}
				if (main.has("deg")) {
					deg = main.getInt("deg");
					if (deg != null) {
						dir = WeatherServiceFactory.getWindDirection(deg);
					}
				}
			}
			// Speed stays null when absent, so the formatted text depends on how the string
			// resource prints a null argument.
			wind = String.format(ctx.getString(R.string.wind_at), dir, speed, "mps");
		}

		Integer clouds = null;
		Integer rain = null;
		Integer snow = null;
		// parse 'clouds'
		main = null;
		if (data.has("clouds")) {
			// Accepts "clouds" either as an array, taking its first object, or as a plain object;
			// getJSONArray throws on an object, which sends control to the catch.
			try {
				JSONArray cloudsData = data.getJSONArray("clouds");
				if (cloudsData.length() > 0) {
					main = cloudsData.getJSONObject(0);
				}
			} catch (Exception e) {
				main = data.getJSONObject("clouds");
			}

			if (main != null) {
				if (main.has("condition")) {
					clouds = Weather.getCloudLevel(main.getString("condition"));
				} else if (main.has("all")) {
					// Only used when no METAR-style "condition" code is given; the percentage goes
					// through the quarter buckets.
					clouds = Weather.getCloudLevel(main.getDouble("all"));
				}
			}
		}

		if (data.has("snow")) {
			snow = Weather.getSnowLevel(data.getDouble("snow"));
		}

		if (data.has("rain")) {
			main = data.getJSONObject("rain");
			String t;
			for (int i=0, len = RAIN_TIME.length; i < len; i++) {
				t = RAIN_TIME[i];
				if (main.has(t)) {
					rain = Weather.getRainLevel(main.getDouble(t));
					if (rain != null) {
						break;
					}
				}
			}
		}

		String code = String.format("%s-%s-%s", valueOf(clouds), valueOf(rain), valueOf(snow));
		String icon = Weather.getIconName(code);
		String conditions = ctx.getString(Weather.getConditions(code));

		Double lat = null;
		Double lon = null;
		long timestamp = 0L;
		if (data.has("dt")) {
			// "dt" is in seconds; a missing or zero value leaves 0, which the next step replaces
			// with the current time.
			timestamp = data.optLong("dt") * 1000L;
		}
		if (timestamp == 0L) {
			timestamp = System.currentTimeMillis();
		}
		
		if (data.has("coord")) {
			main = data.getJSONObject("coord");

			if (main.has("lat") && main.has("lon")) {
				lat = main.getDouble("lat");
				lon = main.getDouble("lon");
			}
		}

		String name = "--";
		if (data.has("name")) {
			name = data.getString("name");
		}
		Address address = new Address(Locale.getDefault());
		// At this point main holds whichever object was read last (coord, rain or clouds), so the
		// name line is only set when at least one of those sections existed.
		if (main != null) {
			address.setAddressLine(0, name != null ? name : "--");
		}

		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		if (lat != null && lon != null) {
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setTime(timestamp);
			address.setLatitude(lat);
			address.setLongitude(lon);
		}
		
		WeatherData result = new WeatherData(NAME, location, address, true, 
                temp == null ? null : Integer.valueOf((int)Math.round(temp)), 
                humidity, 
                pressure, 
                wind, 
                conditions, 
                Uri.parse(icon));
		
		result.setTimestamp(timestamp);
		
		if (data.has("distance")) {
			result.setDistance(data.optDouble("distance"));
		}

		return result;
	}

	/**
	 * Orders stations nearest first, with stations lacking a location placed after those that have
	 * one. setLatLon must be called before compare, because p is null until then.
	 */
	private static class StationComparator implements Comparator<WeatherData> {
		private Location p;
		public StationComparator setLatLon(double lat, double lon) {
			p = new Location(LocationManager.PASSIVE_PROVIDER);
			p.setLatitude(lat);
			p.setLongitude(lon);
			return this;
		}
		
		@Override
		public int compare(WeatherData l, WeatherData r) {
			try {
				if (l != null) {
					Location ll = l.getLocation();
					if (ll == null) {
						return 1;
					} else {
						Location rl = r.getLocation();
						if (rl != null) {
							float result =  p.distanceTo(ll) - p.distanceTo(rl);
							// Reduces the distance difference to its sign: for example, 300 m
							// minus 800 m gives -500, and -500/500 rounds to -1. Equal distances
							// give 0/0, which is NaN, and Math.round(NaN) is 0.
							return Math.round(result/Math.abs(result));
						} else {
							return -1;
						}
					}
				} else {
					return -1;
				}
			} catch (Exception e) {
				Util.error("Error comparing stations", e);
				return 0;
			}
		}
	}
	
	/**
	 * Returns null when the response has no non-empty "list" or when a request or parse error is
	 * caught. If every station is filtered out, it instead returns an empty WeatherData, which
	 * stops the caller from trying the station search.
	 */
	private WeatherData getCurrentWeather(Context context, String url, double latitude, double longitude) {
		HttpRequestBase request = new HttpGet(url);
		HttpResponse response;
		HttpEntity entity;

		WeatherData weather = null;
		try {
			response = super.execute(request);
			entity = (response == null) ? null : response.getEntity();
			JSONObject data = new JSONObject(EntityUtils.toString(entity));
			JSONArray list;
			
			if (data.has("list")) {
				list = data.getJSONArray("list");
				if (list != null && list.length() > 0) {
					ArrayList<WeatherData> stations = new ArrayList<WeatherData>();
					for (int i=0; i < list.length(); i++) {
						stations.add(parseWeather(context, list.getJSONObject(i)));
					}

					// sort by distance to given location
					Collections.sort(stations, stationComparator.setLatLon(latitude, longitude));
					
					Location reqLoc = new Location(LocationManager.PASSIVE_PROVIDER);
					reqLoc.setLatitude(latitude);
					reqLoc.setLongitude(longitude);
					Location l;
					WeatherData w;
					Integer t;
					float r;
					
					// work out mean temperature from all stations
					double avg = 0, dev, s2 = 0; 
					int n = 1, size;
					size = stations.size();
					Util.debug("Found %s stations around %s, %s from OpenWeatherMap", size, latitude, longitude);
					for (Iterator<WeatherData> iter = stations.iterator(); iter.hasNext();) {
						w = iter.next();
						t = w.getTemp_C();
						l = w.getLocation();
						r = reqLoc.distanceTo(l);
						// DISTANCE_THRESHOLD is in metres, matching Location.distanceTo.
						if (l == null || r > DISTANCE_THRESHOLD || t == null) {						
							Util.debug("OpenWeatherMap station is too far with %sm : %s", r, w);
							iter.remove();
						} else {
							dev = t - avg;
							avg += dev / n;
							s2 = (n - 1.0d) / n * (dev * dev / n + s2); // running variance, used for filtering
							n++;
						}
					}
					Util.debug("OpenWeatherMap stations average temperature %s with %s", avg, s2);
					// exclude stations which have invalid data for this area
					s2 = 3 * Math.sqrt(s2);
					for (Iterator<WeatherData> iter = stations.iterator(); iter.hasNext();) {
						w = iter.next();
						// getTemp_C is non-null here because the first pass removed entries with
						// no temperature.
						if (Math.abs(w.getTemp_C() - avg) > s2) {
							Util.debug("OpenWeatherMap station data mistaken: %s from %s :: %s", s2, avg, w);
							iter.remove();
						}
					}
					
					if (stations.size() > 0) {
						// The list is still in sorted order after the removals, so index 0 is the
						// nearest plausible station.
						weather = stations.get(0);
					} else {
						weather = new WeatherData(); // last check point
					}
				}
			}
		} catch (OnlineServiceException e) {
			Util.error("Error accessing Open Weather", e);
		} catch (ParseException e) {
			Util.error("Error parsing Open Weather data", e);
		} catch (JSONException e) {
			Util.error("Error extracting Open Weather data", e);
		} catch (IOException e) {
			Util.error("I/O Error processing Open Weather", e);
		}
		return weather;
	}

	@Override
	public WeatherData getCurrentWeather(Context context, double latitude, double longitude) {
		if (Util.DEMO_MODE) {
			return WeatherServiceFactory.getDemoWeather();
		} else {
			WeatherData weather = null;
			try {
				weather = getCurrentWeather(
						context,
						String.format(Locale.US, REQUEST_URL_CITY_FORMAT, latitude, longitude, MAX_AMOUNT, getLocaleFormat()),
						latitude, longitude);
				
				if (weather == null) {
					weather = getCurrentWeather(context,
						String.format(Locale.US, REQUEST_URL_STATION_FORMAT, latitude, longitude, MAX_AMOUNT, getLocaleFormat()), 
						latitude, longitude);
				}
			} catch (IllegalArgumentException e) {
				Util.error("Incorrect lat/lon for Open Weather", e);
			} catch (Exception e) {
				Util.error("Error obtaining Open Weather", e);
			}

			// Callers always receive an object and never null, even after a failure.
			return weather == null ? new WeatherData() : weather;
		}
	}
	
	@Override
	public String getLocaleFormat() {
    	// Open Weather Map supports only two-letter codes, while system has 3 letter codes sometimes
    	String language = mLocale.getLanguage();
		Util.debug("Open weather locale (determined): %s. Preferences: %s", language, Utility.weatherScale);
    	
		// Only the automatic scale keeps the device language; every other scale requests English.
		switch (Utility.weatherScale) {
		case Utility.UNITS_SCALE_AUTO:
			// Trims three-letter language codes to their first two letters, for example "abc"
			// becomes "ab".
			if (language.length() > 2) {
				language = language.substring(0, 2);
			}
			break;
		default:
			language = Locale.ENGLISH.getLanguage();
			break;
		}
		Util.info("Open weather locale (selected): %s. Preferences: %s", language, Utility.weatherScale);
		return language;
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean hasLimits() {
		return false;
	}
}
