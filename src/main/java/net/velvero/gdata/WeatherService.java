/*
 * Fetches current conditions from a weather XML API by coordinate or by address and converts them
 * into WeatherData. The public getCurrentWeather overloads build a request URL with a language
 * code from getLocaleFormat. getForecast fetches it through retrieveForecast and, on failure,
 * retries once with "-GB" removed, and the private parser fills WeatherData from the weather
 * element. Optionally a geocoder adds the missing address or coordinates. In demo mode every
 * public lookup returns the factory's demo weather without network access.
 */
package net.velvero.gdata;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Utility;
import net.velvero.geo.GeocoderImpl;
import net.velvero.geo.IWeatherService;
import net.velvero.geo.WeatherData;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.util.Util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class WeatherService extends GoogleService implements IWeatherService {

	public static String NAME = "Google Inc.";
	public static final String IMAGES_URL = "https://www.google.com/ig/images/weather/";
	private static final String WEATHER_VERSION = "1";

	private static final String REQUEST_URL_LOC_FORMAT = "https://www.google.com/ig/api?weather=,,,%d,%d&hl=%s&oe=UTF-8";
	private static final String REQUEST_URL_ADDRESS_FORMAT = "https://www.google.com/ig/api?weather=%s&hl=%s&oe=UTF-8";

	/**
	 * When true, a geocoder is consulted to add an address to coordinate lookups or coordinates to
	 * address lookups.
	 */
	private boolean mResolveLocation;
	
	private Locale mLocale = null;

	public WeatherService() {
		this(Locale.getDefault(), false);
	}
	
	public WeatherService(Locale loc, boolean resolveLocation) {
		super(null);
		mLocale = loc;
		mResolveLocation = resolveLocation;
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}
	
	public Locale getLocale() {
		return mLocale;
	}
	
	/**
	 * Derives the hl language code from the locale and the user's units preference. A scale value
	 * matching none of the cases leaves the locale's language untouched, not even truncated.
	 */
	public String getLocaleFormat(){
		String lang = mLocale.getLanguage();
		String country = mLocale.getCountry();
		Util.debug("Google weather locale (determined): %s-%s. Preferences: %s", lang, country, Utility.weatherScale);
		// With the automatic scale, en_CA gives "en-GB", en_US gives "en" and de_DE gives "de".
		// Imperial always gives "en" and metric always gives "en-GB".
		switch (Utility.weatherScale) {
			// automatic
			case Utility.UNITS_SCALE_AUTO: {
				// force language to correct 2 char format
				if (lang.length() > 2) {
					// A three-letter language code such as "deu" is cut to "de".
					lang = lang.substring(0, 2);
				}
				// non-US English gets the British variant
				if (Locale.ENGLISH.getLanguage().equals(lang) && !Locale.US.getCountry().equals(country)) {
					lang+="-GB";
				}
				break;
			}
			// plain English, no matter dimensional units 
			case Utility.UNITS_SCALE_IMPERIAL:
				lang = Locale.ENGLISH.getLanguage();
				break;
			// English with metric
			case Utility.UNITS_SCALE_METRIC: {
				lang = Locale.ENGLISH.getLanguage() + "-GB";
				break;
			}
		}
		Util.info("Google weather locale (selected): %s. Preferences: %s", lang, Utility.weatherScale);
		return lang;
	}

	/**
	 * Always returns a WeatherData, left unset when the forecast is missing or parsing throws; the
	 * coordinate overload tests isAvailable rather than null.
	 */
	private WeatherData getCurrentWeather(Context context, HttpRequestBase request) {
		WeatherData weather = new WeatherData();
		try {
			Element forecast = getForecast(context, request);
			if (forecast != null) {
				Element info = forecast.element("forecast_information", null);
				Element scales = info.element("unit_system", null);
				// Units are metric unless unit_system reports "US". A missing forecast_information
				// or unit_system element throws here and leaves the result unset.
				boolean metric = !"US".equals(scales.attributeValue("data", null));
				Element current = forecast.element("current_conditions", null);
				String condition = getData(current.element("condition", null));
				Integer temp = null; 
				try {
					// Temperature is read only from the Celsius field. A missing or non-numeric
					// value leaves it null while the other fields are still filled.
					temp = Integer.parseInt(getData(current.element("temp_c", null)));
				} catch (NumberFormatException ne) {
					Util.warn(ne, "Error obtaining temperature");
				}
				String humidity = getData(current.element("humidity", null));
				String wind = getData(current.element("wind_condition", null));
				// full path to service icon
				String icon = getData(current.element("icon", null));
				Uri symbolUri = null;
				if (!TextUtils.isEmpty(icon)) {
					if (!icon.startsWith("http")) {
						// A relative icon path is prefixed with the service host before being
						// mapped to a local symbol URI; a mapping failure leaves the symbol null.
						icon = "https://www.google.com" + icon;
					}
					try {
						symbolUri = WeatherServiceFactory.getSymbolUri(context, Uri.parse(icon));
					} catch(Exception ve) {
						Util.warn(ve, "Error obtaining icon uri");
					}
				}
				weather.setWeather(WeatherService.NAME, metric, temp, humidity, null, wind, condition, symbolUri);
			}
		} catch (Exception e) {
			Util.error("Error processing weather service response with " + request.getURI(), e);
		}
		return weather;
	}

	/**
	 * Returns null when offline, when the request or parse fails, when the reply version is not
	 * "1", or when the weather element lacks forecast_information, so getForecast treats all of
	 * these as a failed attempt.
	 */
	private Element retrieveForecast(Context context, HttpRequestBase request) {
		Feed feed = null;
		Element result = null;
		if (Util.isOnline(context)) {
			try {
				feed = getFeed(request, null, null, Xml.Encoding.UTF_8);
			} catch (Exception e) {
				Util.error("Error accessing weather service with " + request.getURI(), e);
			}
			if (feed != null) {
				try {
					Element reply = feed.element("xml_api_reply", null);
					String version = reply.attributeValue("version", null);
					if (!WEATHER_VERSION.equals(version)) {
						throw new IOException("Service version is not supported : " + version);
					}
					Element forecact = reply.element("weather", null);
					if (forecact != null) {
						// some useful information for user probably was not
						// set
						if (forecact.element("forecast_information", null) != null) {
							result = forecact;
						}
					}
				} catch (Exception e) {
					Util.error("Error parsing weather service with " + request.getURI(), null);
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * A null result triggers one more request with every "-GB" removed from the URL, so "hl=en-GB"
	 * becomes "hl=en". The second result is returned as is, null or not.
	 */
	private Element getForecast(Context context, HttpRequestBase request) {
		Element feed = retrieveForecast(context, request);
		if (feed == null) {
			// switch to locale with "simple" Google locale
			String originUrl = request.getURI().toString(); 
			request = new HttpGet(originUrl.replaceAll("-GB", ""));
			feed = retrieveForecast(context, request);
		}
		return feed;
	}

	/**
	 * A missing element gives an empty string. A present element returns whatever attributeValue
	 * yields for "data".
	 */
	private String getData(Element e) {
		return e == null ? "" : e.attributeValue("data", null);
	}

	/**
	 * @param lat : latitude (multiplied by 10^6)
	 * @param lon : longitude (multiplied by 10^6)
	 */
	public WeatherData getCurrentWeather(Context context, int lat, int lon) {
		// Coordinates arrive as integer microdegrees, e.g. 48.5 degrees is 48500000.
		WeatherData res = null;
		if (Util.DEMO_MODE) {
			return WeatherServiceFactory.getDemoWeather();
		}
		HttpRequestBase request = null;
		try {
			request = new HttpGet(String.format(REQUEST_URL_LOC_FORMAT, Integer.valueOf(lat), Integer.valueOf(lon), getLocaleFormat()));
			res = getCurrentWeather(context, request);
			// Coordinates, and then the first geocoded address if enabled and still missing, are
			// attached only for a non-US locale whose reply is not metric.
			if (res.isAvailable()) {
				if (!Locale.US.getCountry().equals(mLocale.getCountry())) {
					// resolve automatic metric to imperial
					if (!res.isMetric()) {
						res.setLocation(lat, lon);
						Address addr = res.getAddress();
						if (mResolveLocation && (addr == null)) {
							GeocoderImpl g = new GeocoderImpl(context);
							List<Address> locs = g.getFromLocation(lat, lon,
									1);
							if ((locs != null) && (locs.size() > 0)) {
								Address loc = locs.get(0);
								if (loc != null) {
									res.setAddress(loc);
								}
							}
						}
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException, e.g. from a malformed URI, is logged separately. Both
			// failure paths return null rather than an unset WeatherData.
			Util.error("Incorrect lat/lon for weather", e);
			res = null;
		} catch (Exception e) {
			Util.error("Error obtaining weather", e);
			res = null;
		}
		return res;
	}

	private WeatherData getCurrentWeather(Context context, String address) {
		WeatherData res = null;
		try {
			HttpRequestBase request = new HttpGet(String.format(REQUEST_URL_ADDRESS_FORMAT, URLEncoder.encode(address), getLocaleFormat()));
			res = getCurrentWeather(context, request);
			// The requested address is set even when the reply held no weather data.
			res.setAddress(address);
			// resolve geo location
			if (mResolveLocation && (res.getLocation() == null)) {
				GeocoderImpl g = new GeocoderImpl(context);
				List<Address> locs = g.getFromLocationName(address, 1);
				if ((locs != null) && (locs.size() > 0)) {
					Address loc = locs.get(0);
					if (loc.hasLatitude() && loc.hasLongitude()) {
						res.setLocation(loc.getLatitude(), loc.getLongitude());
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Util.error("Incorrect address for weather", e);
			res = null;
		} catch (Exception e) {
			Util.error("Error obtaining weather", e);
			res = null;
		}
		return res;
	}

	@Override
	public WeatherData getCurrentWeather(Context context, Location loc) {
		if (Util.DEMO_MODE) {
			return WeatherServiceFactory.getDemoWeather();
		}
		WeatherData res = null;
		// A null location yields an empty WeatherData without any request. Otherwise degrees are
		// scaled by 1e6 and truncated toward zero, e.g. 48.5 becomes 48500000.
		if (loc == null) {
			res = new WeatherData();
			res.setLocation(loc);
		} else {
			res = getCurrentWeather(context, (int) (loc.getLatitude()*1e6), (int)(loc.getLongitude()*1e6));
		}
		return res;
	}

	@Override
	public WeatherData getCurrentWeather(Context context, Address addr) {
		// The address string is built before the demo check. An empty one gives an unset
		// WeatherData without any request.
		String address = AddressHelper.buildAddressString(addr, null);
		if (Util.DEMO_MODE) {
			return WeatherServiceFactory.getDemoWeather();
		}
		return TextUtils.isEmpty(address) ? new WeatherData() : getCurrentWeather(context, address);
	}

	@Override
	public String getVersion() {
		return WEATHER_VERSION;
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
