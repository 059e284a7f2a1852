/*
 * Holds one weather reading together with the coordinates and address it belongs to, and converts
 * it to and from a semicolon-separated string and Java serialization. setWeather normalizes raw
 * input: it derives Fahrenheit and parses a wind speed out of free text into km/h and mph, leaving
 * a "%s %s" pattern that getWind fills with the chosen unit. Location and address are kept as
 * plain fields and rebuilt lazily into transient Location and Address caches, which the setters
 * clear.
 */
package net.velvero.geo;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velvero.dromoris.util.AddressHelper;
import net.velvero.util.Util;

public class WeatherData implements Serializable {

	private static final long serialVersionUID = -678252647093296330L;
	// core weather
	private boolean mAvailable = false;
	private boolean mIsMetric = true;
	/**
	 * Either temperature may be null; getTemp_C and getTemp_F derive and cache the missing one
	 * from the other.
	 */
	private Integer mTemp_C;
	private Integer mTemp_F;
	private String mCondition = STR_NA;
	private String mHumidityString = STR_NA;
	private String mPressureString = STR_NA;
	/**
	 * Free wind text; once detectWind finds a speed, its number and unit are replaced by a "%s %s"
	 * pattern that getWind fills.
	 */
	private String mWindString = STR_NA;
	/**
	 * Both speeds are set together from one parsed value; null means no speed has been detected,
	 * which lets detectWind run again.
	 */
	private Integer mKmh;
	private Integer mMph;
	/**
	 * Transient, so writeObject and readObject carry it separately as its string form.
	 */
	private transient Uri mSymbolUri = null;

	// location data
	private boolean mHasLocation = false;
	private double mLatitude;
	private double mLongitude;
	/**
	 * NaN until a distance is set; setDistance keeps one decimal place.
	 */
	private double mDistance = Double.NaN;
	private String mAddress;

	// meta data
	private boolean mEnabled = true;
	private long mTimestamp;
	private String mProvider = null;

	// transient variables
	private transient Location tLocation;
	private transient Address tAddress;

	private static final String STR_NA = "--";

	public WeatherData() {
	}

	/**
	 * The address is applied after the location, so coordinates carried by the Address replace
	 * those of the Location.
	 */
	public WeatherData(Location location, Address address) {
		setLocation(location);
		setAddress(address);
	}

	public WeatherData(String providerName, Location location, Address address, boolean metric, Integer degrees,
			String humidity, String pressure, String wind, String condition, Uri symbolUri) {
		setLocation(location);
		setAddress(address);
		setWeather(providerName, metric, degrees, humidity, pressure, wind, condition, symbolUri);
	}

	/**
	 * Empty text inputs become STR_NA; degrees is stored as Celsius and Fahrenheit is derived from
	 * it, so a null degrees leaves both null. Returns this for chaining.
	 */
	public WeatherData setWeather(String providerName, boolean metric, Integer degrees, String humidity,
			String pressure, String wind, String condition, Uri symbolUri) {
		mIsMetric = metric;
		mTemp_C = degrees;
		mTemp_F = toFarenheit(mTemp_C);
		mHumidityString = (TextUtils.isEmpty(humidity)) ? STR_NA : humidity;
		mPressureString = (TextUtils.isEmpty(pressure)) ? STR_NA : pressure;
		mCondition = (TextUtils.isEmpty(condition)) ? STR_NA : condition;
		// Parsing only happens while a speed is still missing, so a later call keeps the earlier
		// speeds and stores the new text unparsed.
		mWindString = detectWind((TextUtils.isEmpty(wind)) ? STR_NA : wind);
		mSymbolUri = symbolUri;
		mAvailable = (degrees != null) || !TextUtils.isEmpty(mCondition);
		mTimestamp = System.currentTimeMillis();
		mProvider = providerName;
		return this;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		// Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, and is stored as 12.3.
		mDistance = Math.round(distance * 10) / 10.0;
	}

	/**
	 * Scans space-separated chunks for a number followed by a unit chunk in mph, km/h or m/s
	 * style; the first match sets both speeds and turns the pair into "%s %s". For "NW 10 km/h"
	 * the km/h pattern matches, mKmh is 10, mMph rounds 6.21 to 6, and the result is "NW %s %s".
	 */
	private String detectWind(String wind) {
		if (mMph == null || mKmh == null) {
			Pattern mph = Pattern.compile("^m[p/]{0,1}h", Pattern.CASE_INSENSITIVE);
			Pattern kmh = Pattern.compile("^k[m]{0,1}[p/]{0,1}h", Pattern.CASE_INSENSITIVE);
			Pattern mseconds = Pattern.compile("^[(m|м)]{0,1}[p/]{0,1}(sec|s|с|сек)", Pattern.CASE_INSENSITIVE);
			Pattern numbers = Pattern.compile("[0-9]++[.,]{0,1}[0-9]*+");
			String[] chunks = wind.split(" ");
			if (chunks != null) {
				wind = "";
				int index = 0;
				int limit = (chunks != null) ? chunks.length - 1 : 0;
				// The last chunk is never visited as a value because each value needs a following
				// unit chunk; it is appended as it stands after the loop.
				for (index = 0; index < limit; index++) {
					String chunk = chunks[index];
					Matcher numbermatcher = numbers.matcher(chunks[index]);
					if (numbermatcher.find() && (mMph == null || mKmh == null)) {
						try {
							if (mph.matcher(chunks[index + 1].trim()).find()) {
								mMph = Math.round(Float.parseFloat(chunks[index].trim()));
								mKmh = Math.round(mMph * 1.609344f);
							} else if (kmh.matcher(chunks[index + 1].trim()).find()) {
								mKmh = Math.round(Float.parseFloat(chunks[index].trim()));
								mMph = Math.round(mKmh * .6213712f);
							} else if (mseconds.matcher(chunks[index + 1].trim()).find()) {
								// Metres per second times 3.6 gives km/h: 5 m/s becomes 18 km/h
								// and then 11 mph.
								mKmh = Math.round(Float.parseFloat(chunks[index].trim()) * 3.6f);
								mMph = Math.round(mKmh * .6213712f);
							}
							// No unit matched, so the number stays as text with its separating
							// space.
							if (mMph == null || mKmh == null) {
								chunk = chunk + " ";
							} else {
								// The unit chunk is blanked so it is not written again when the
								// loop or the tail step reaches it.
								chunk = "%s %s";
								chunks[index + 1] = "";
							}
						} catch (Exception e) {
							Util.error("Error parsing wind speed", e);
						}
						wind += chunk;
					} else {
						wind += chunk + " ";
					}
				}
				if (limit >= 0)
					wind += chunks[limit];
			}
		}
		return wind;
	}

	public boolean isMetric() {
		return mIsMetric;
	}

	/**
	 * Clears the displayed weather so isAvailable reports false; Celsius becomes 0, while wind,
	 * pressure, location and timestamp are kept.
	 */
	public void reset() {
		mAvailable = false;
		mTemp_C = 0;
		mHumidityString = STR_NA;
		mCondition = STR_NA;
		mSymbolUri = null;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	/**
	 * Rebuilt from the stored coordinates under the GPS provider name and cached; null when no
	 * location is stored.
	 */
	public Location getLocation() {
		if (tLocation == null && mHasLocation) {
			tLocation = new Location(LocationManager.GPS_PROVIDER);
			tLocation.setLatitude(mLatitude);
			tLocation.setLongitude(mLongitude);
		}
		return tLocation;
	}

	/**
	 * Parsed from the stored address string and cached; stored coordinates are set on it only when
	 * a location is present.
	 */
	public Address getAddress() {
		if (tAddress == null && mAddress != null) {
			tAddress = AddressHelper.parse(mAddress);
			if (tAddress != null && mHasLocation) {
				tAddress.setLatitude(mLatitude);
				tAddress.setLongitude(mLongitude);
			}
		}
		return tAddress;
	}

	public String getCondition() {
		return mCondition;
	}

	/**
	 * Chooses km/h unless imperial is requested; when the chosen speed is missing the stored text
	 * is returned as is. With "NW %s %s" and 10 km/h stored, a metric call gives "NW 10 km/h".
	 */
	public String getWind(boolean imperial) {
		int param = -1;
		String symbol = null;
		if (imperial || mKmh == null) {
			if (!imperial || mMph == null) {
				return mWindString;
			}
			param = mMph;
			symbol = "mph";
		} else {
			param = mKmh;
			symbol = "km/h";
		}
		String format = mWindString;
		return String.format(format, param, symbol);
	}

	public Integer getTemp_C() {
		if (mTemp_C == null) {
			mTemp_C = toCelcius(mTemp_F);
		}
		return mTemp_C;
	}

	public Integer getTemp_F() {
		if (mTemp_F == null) {
			mTemp_F = toFarenheit(mTemp_C);
		}
		return mTemp_F;
	}

	public String getHumidityAsString() {
		return mHumidityString != null ? mHumidityString : STR_NA;
	}

	public String getPressureAsString() {
		return mPressureString != null ? mPressureString : STR_NA;
	}

	public Uri getSymbol() {
		return mSymbolUri;
	}

	/**
	 * Returns null for null input; 20 gives 20 * 1.8 + 32 = 68.
	 */
	public final static Integer toFarenheit(Integer celcius) {
		Integer i = null;
		if (celcius != null)
			i = Math.round(celcius * 1.8f + 32);
		return i;
	}

	/**
	 * Returns null for null input; 68 gives (68 - 32) * 0.5555556, which rounds to 20.
	 */
	public final static Integer toCelcius(Integer farenheit) {
		Integer i = null;
		if (farenheit != null)
			i = Math.round((farenheit - 32.0f) * 0.5555556f);
		return i;
	}

	/**
	 * Builds a one-line debug summary that starts with the first two values Util.hoursMinSec
	 * returns for the time since mTimestamp.
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		long[] t = Util.hoursMinSec(System.currentTimeMillis() - mTimestamp);
		b.delete(0, b.length());
		b.append(String.format("%s:%s", t[0], t[1]));
		b.append(" @ ").append(mAddress);
		b.append("(").append(mLatitude).append(";").append(mLongitude).append(" = ").append(mDistance).append("km");
		b.append(" - ").append(mProvider).append(": ");
		b.append(mTemp_C).append("C(").append(mTemp_F).append("F)");
		b.append("/").append(mCondition);
		b.append("/").append(getHumidityAsString());
		b.append("/").append(getPressureAsString());
		b.append("/").append(getWind(!mIsMetric)).append(" (").append(mKmh).append("kmh/").append(mMph).append("Mph)");
		return b.toString();
	}

	/**
	 * Writes "false" alone when no weather is available, otherwise a fixed order of
	 * semicolon-separated fields that unmarshall reads back by position, so both methods must
	 * change together. Text fields are quoted, but no field may contain a semicolon, since
	 * unmarshall splits on every one.
	 */
	public static String marshall(WeatherData w) {
		StringBuffer b = new StringBuffer();
		b.append(w.mAvailable);
		if (w.mAvailable) {
			b.append(";").append(w.mTimestamp);
			b.append(";").append(w.mIsMetric);
			// Both getters run first so a temperature missing on one side is derived and written
			// too.
			Integer tc = w.getTemp_C();
			Integer tf = w.getTemp_F();
			b.append(";").append((tc == null) ? "" : w.mTemp_C.toString());
			b.append(";").append((tf == null) ? "" : w.mTemp_F.toString()).append(";");
			b.append("\"").append(w.mCondition).append("\"").append(";");
			b.append("\"").append(w.getHumidityAsString()).append("\"").append(";");
			b.append("\"").append(w.mWindString).append("\"").append(";");
			b.append("\"").append((w.mSymbolUri == null) ? "" : w.mSymbolUri.toString()).append("\"").append(";");
			b.append((w.mKmh == null) ? "" : w.mKmh.toString()).append(";");
			b.append((w.mMph == null) ? "" : w.mMph.toString()).append(";");
			b.append((w.mEnabled) ? "on" : "off").append(";");
			b.append((w.mProvider == null) ? "" : w.mProvider).append(";");
			b.append(w.mDistance).append(";");
			b.append(w.mLatitude).append(";");
			b.append(w.mLongitude).append(";");
			b.append(w.mAddress).append(";");
			b.append(w.mHasLocation).append(";");
			b.append("\"").append(w.getPressureAsString()).append("\"").append(";");
		}
		return b.toString();
	}

	/**
	 * Splits on every semicolon and reads fields in marshall's order, stopping when they run out
	 * so the rest keep their defaults. A string without a semicolon, including marshall's lone
	 * "false", yields unavailable data; a parse failure outside the distance and coordinate fields
	 * is logged and yields a new empty instance.
	 */
	public static WeatherData unmarshall(String properties) {
		WeatherData w = new WeatherData();
		String p[] = null;
		if (properties != null && properties.contains(";"))
			p = properties.split(";");
		if (p != null && p.length > 0) {
			try {
				w.mAvailable = Boolean.parseBoolean(p[0].trim());
				int part = 1;
				String temp = null;
				if (w.mAvailable) {
					if (p.length > part)
						w.mTimestamp = Long.parseLong(p[part++].trim());
					if (p.length > part)
						w.mIsMetric = Boolean.parseBoolean(p[part++].trim());
					if (p.length > part) {
						temp = p[part++].trim();
						w.mTemp_C = TextUtils.isEmpty(temp) ? null : Integer.parseInt(temp);
					}
					if (p.length > part) {
						temp = p[part++].trim();
						w.mTemp_F = TextUtils.isEmpty(temp) ? null : Integer.parseInt(temp);
					}
					if (p.length > part) {
						w.mCondition = p[part++].trim();
						w.mCondition = w.mCondition.replaceAll("\"", "");
					}
					if (p.length > part) {
						w.mHumidityString = p[part++].trim();
						w.mHumidityString = w.mHumidityString.replaceAll("\"", "");
					}
					if (p.length > part) {
						w.mWindString = p[part++].trim();
						w.mWindString = w.mWindString.replaceAll("\"", "");
					}
					if (p.length > part) {
						temp = p[part++].trim();
						w.mSymbolUri = (TextUtils.isEmpty(temp)) ? null : Uri.parse(temp.replaceAll("\"", ""));
					}
					if (p.length > part) {
						temp = p[part++].trim();
						w.mKmh = TextUtils.isEmpty(temp) ? null : Integer.parseInt(temp);
					}
					if (p.length > part) {
						temp = p[part++].trim();
						w.mMph = TextUtils.isEmpty(temp) ? null : Integer.parseInt(temp);
					}

					// in case of unit parsing error
					if (w.mKmh == null || w.mMph == null)
						w.mWindString = w.detectWind(w.mWindString);

					// in case of missing temperature data
					if (w.mIsMetric) {
						if (w.mTemp_C != null)
							w.mTemp_F = toFarenheit(w.mTemp_C);
					} else {
						if (w.mTemp_F != null)
							w.mTemp_C = toCelcius(w.mTemp_F);
					}

					if (p.length > part)
						w.mEnabled = !"off".equals(p[part++].trim());
					if (p.length > part) {
						temp = p[part++].trim();
						w.mProvider = TextUtils.isEmpty(temp) ? null : temp;
					}
					if (p.length > part) {
						temp = p[part++].trim();
						try {
							// An empty field makes the conditional yield a null Double, whose
							// unboxing throws; the catch turns that, like unparseable text, into
							// NaN.
							w.mDistance = TextUtils.isEmpty(temp) ? null : Double.parseDouble(temp);
						} catch (Exception e) {
							w.mDistance = Double.NaN;
						}
					}
					Double lat = null;
					Double lon = null;
					if (p.length > part) {
						temp = p[part++].trim();
						try {
							lat = TextUtils.isEmpty(temp) ? null : Double.parseDouble(temp);
						} catch (Exception e) {

						}
					}
					if (p.length > part) {
						temp = p[part++].trim();
						try {
							lon = TextUtils.isEmpty(temp) ? null : Double.parseDouble(temp);
						} catch (Exception e) {

						}
					}
					// Coordinates count only when both parse; the stored flag read further on can
					// still override mHasLocation.
					if (lat != null && lon != null) {
						w.mHasLocation = true;
						w.mLatitude = lat;
						w.mLongitude = lon;
					}
					if (p.length > part) {
						temp = p[part++].trim();
						w.mAddress = TextUtils.isEmpty(temp) ? null : temp;
					}

					if (p.length > part)
						w.mHasLocation = Boolean.parseBoolean(p[part++].trim());

					if (p.length > part) {
						w.mPressureString = p[part++].trim();
						w.mPressureString = w.mPressureString.replaceAll("\"", "");
					}
				}
			} catch (RuntimeException e) {
				// Both catch blocks log and replace the partly filled object, so the caller gets
				// either a full parse or an empty instance.
				Util.error("Error unmarshalling weather data", e);
				w = new WeatherData();
			} catch (Exception e) {
				Util.error("Error unmarshalling weather data", e);
				w = new WeatherData();
			}
		} else {
			w.mAvailable = false;
		}
		return w;
	}

	public String getWeatherConditions() {
		String sTC = (mTemp_C == null) ? STR_NA : mTemp_C.toString();
		String sTF = (mTemp_F == null) ? STR_NA : mTemp_F.toString();
		// Uses the stored unit; a metric reading of 20 with "Sunny" gives "20C  Sunny", with two
		// spaces.
		return ((mIsMetric) ? sTC + "C" : sTF + "F") + "  " + mCondition;
	}

	public String getWeatherConditions(boolean imperial) {
		String sTC = (mTemp_C == null) ? STR_NA : mTemp_C.toString();
		String sTF = (mTemp_F == null) ? STR_NA : mTemp_F.toString();
		return ((imperial) ? sTF + "F" : sTC + "C") + "  " + mCondition;
	}

	public String getWeatherDetails(boolean imperial) {
		StringBuilder sb = new StringBuilder();
		sb.append(getHumidityAsString()).append(";").append(getPressureAsString()).append(";").append(getWind(imperial));
		return sb.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Symbol Uri is written as a string, possibly null, after the default fields; readObject
		// reads it back in the same order.
		out.writeObject((mSymbolUri != null) ? mSymbolUri.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String suri = (String) in.readObject();
		// Null or empty leaves the symbol null; a parse error is logged and the object still
		// loads.
		if (!TextUtils.isEmpty(suri)) {
			try {
				mSymbolUri = Uri.parse(suri);
			} catch (Exception ex) {
				Util.error(ex, "Error parsing weather symbol uri", suri);
			}
		}
	}

	public void setLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		mHasLocation = true;
		tLocation = null;
	}

	public void setLocation(Location l) {
		// A null Location or one with time 0 counts as none and zeroes the coordinates.
		mHasLocation = (l != null && l.getTime() > 0);
		if (mHasLocation) {
			mLatitude = l.getLatitude();
			mLongitude = l.getLongitude();
		} else {
			mLatitude = 0;
			mLongitude = 0;
		}
		tLocation = null;
	}

	public void setAddress(String address) {
		mAddress = address;
		tAddress = null;
	}

	public void setAddress(Address address) {
		// An empty Address clears the stored string; otherwise it is stored as a string, and its
		// coordinates, when it has both, replace the location.
		if (!AddressHelper.isEmpty(address)) {
			mAddress = AddressHelper.buildAddressString(address, null);
			if (address.hasLatitude() && address.hasLongitude())
				setLocation(address.getLatitude(), address.getLongitude());
		} else {
			mAddress = null;
		}
		tAddress = null;
	}

	public String getProvider() {
		return mProvider;
	}
}
