/*
 * Holds static lookup tables that turn raw cloud, rain and snow readings into small integer
 * levels. It joins those levels into a "cloud-rain-snow" code and maps the code to an icon asset
 * and a condition string resource. OpenWeather builds the code with missing levels as 0. Cloud
 * 0–3, rain 0–3 and snow 0–1 give 32 combinations, and both CONDITIONS_ICONS and CONDITIONS
 * contain every one of them.
 */
package net.velvero.open;

import java.util.Date;
import java.util.HashMap;

import net.velvero.dromoris.R;

public final class Weather {
	// Cloudiness
	private static HashMap<String, Integer> CLOUDS_RANK = new HashMap<String, Integer>();
	private static HashMap<String, Integer> CONDITIONS = new HashMap<String, Integer>();
	/**
	 * Indexed by the cloud percentage divided by 25, so the order of this array defines the
	 * quarter buckets.
	 */
	private static final String[] CLOUDS_DEFAULT = new String[] {
				// 0-25%
				"CLR",
				// 25-50%
				"FEW",
				// 50-75%
				"BKN",
				// 75-100%
				"OVC"
	};
	
	private static HashMap<String, String[]> CONDITIONS_ICONS = new HashMap<String, String[]>();
	
	// prepare initial list
	static {
		CLOUDS_RANK.put("CAVOK", 0);
		CLOUDS_RANK.put("SKC", 0);
		CLOUDS_RANK.put("CLR", 0); // 0-25%
		CLOUDS_RANK.put("NSC", 1);
		CLOUDS_RANK.put("FEW", 1); // 25 - 50
		CLOUDS_RANK.put("SCT", 2);
		CLOUDS_RANK.put("BKN", 2); // 50-75
		CLOUDS_RANK.put("OVC", 3); // 75-100%
		
		// key: cloudiness-rain-snow levels
		CONDITIONS_ICONS.put("0-0-0", new String[]{"01d.png","01n.png"});
		CONDITIONS_ICONS.put("0-0-1", new String[]{"08d.png","08n.png"});
		CONDITIONS_ICONS.put("0-1-0", new String[]{"05d.png","05n.png"});
		CONDITIONS_ICONS.put("0-1-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("0-2-0", new String[]{"05d.png","05n.png"});
		CONDITIONS_ICONS.put("0-2-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("0-3-0", new String[]{"05d.png","05n.png"});
		CONDITIONS_ICONS.put("0-3-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("1-0-0", new String[]{"02d.png","02n.png"});
		CONDITIONS_ICONS.put("1-0-1", new String[]{"08d.png","08n.png"});
		CONDITIONS_ICONS.put("1-1-0", new String[]{"05d.png","05n.png"});
		CONDITIONS_ICONS.put("1-1-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("1-2-0", new String[]{"05d.png","05n.png"});
		CONDITIONS_ICONS.put("1-2-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("1-3-0", new String[]{"18.png"});
		CONDITIONS_ICONS.put("1-3-1", new String[]{"07d.png","07n.png"});
		CONDITIONS_ICONS.put("2-0-0", new String[]{"03d.png","03n.png"});
		CONDITIONS_ICONS.put("2-0-1", new String[]{"19.png"});
		CONDITIONS_ICONS.put("2-1-0", new String[]{"18.png"});
		CONDITIONS_ICONS.put("2-1-1", new String[]{"12.png"});
		CONDITIONS_ICONS.put("2-2-0", new String[]{"18.png"});
		CONDITIONS_ICONS.put("2-2-1", new String[]{"12.png"});
		CONDITIONS_ICONS.put("2-3-0", new String[]{"9.png"});
		CONDITIONS_ICONS.put("2-3-1", new String[]{"12.png"});
		CONDITIONS_ICONS.put("3-0-0", new String[]{"04.png"});
		CONDITIONS_ICONS.put("3-0-1", new String[]{"13.png"});
		CONDITIONS_ICONS.put("3-1-0", new String[]{"10.png"});
		CONDITIONS_ICONS.put("3-1-1", new String[]{"12.png"});
		CONDITIONS_ICONS.put("3-2-0", new String[]{"10.png"});
		CONDITIONS_ICONS.put("3-2-1", new String[]{"12.png"});
		CONDITIONS_ICONS.put("3-3-0", new String[]{"10.png"});
		CONDITIONS_ICONS.put("3-3-1", new String[]{"12.png"});

		// key: cloudiness-rain-snow levels
		CONDITIONS.put("0-0-0", R.string.weather_sunny);
		CONDITIONS.put("0-0-1", R.string.weather_chance_of_snow);
		CONDITIONS.put("0-1-0", R.string.weather_chance_of_rain);
		CONDITIONS.put("0-1-1", R.string.weather_sleet);
		CONDITIONS.put("0-2-0", R.string.weather_rain);
		CONDITIONS.put("0-2-1", R.string.weather_sleet);
		CONDITIONS.put("0-3-0", R.string.weather_shower);
		CONDITIONS.put("0-3-1", R.string.weather_sleet);
		CONDITIONS.put("1-0-0", R.string.weather_mostly_sunny);
		CONDITIONS.put("1-0-1", R.string.weather_chance_of_snow);
		CONDITIONS.put("1-1-0", R.string.weather_chance_of_rain);
		CONDITIONS.put("1-1-1", R.string.weather_sleet);
		CONDITIONS.put("1-2-0", R.string.weather_rain);
		CONDITIONS.put("1-2-1", R.string.weather_sleet);
		CONDITIONS.put("1-3-0", R.string.weather_shower);
		CONDITIONS.put("1-3-1", R.string.weather_sleet);
		CONDITIONS.put("2-0-0", R.string.weather_cloudy);
		CONDITIONS.put("2-0-1", R.string.weather_chance_of_snow);
		CONDITIONS.put("2-1-0", R.string.weather_chance_of_rain);
		CONDITIONS.put("2-1-1", R.string.weather_sleet);
		CONDITIONS.put("2-2-0", R.string.weather_rain);
		CONDITIONS.put("2-2-1", R.string.weather_sleet);
		CONDITIONS.put("2-3-0", R.string.weather_shower);
		CONDITIONS.put("2-3-1", R.string.weather_sleet);
		CONDITIONS.put("3-0-0", R.string.weather_cloudy);
		CONDITIONS.put("3-0-1", R.string.weather_chance_of_snow);
		CONDITIONS.put("3-1-0", R.string.weather_rain);
		CONDITIONS.put("3-1-1", R.string.weather_sleet);
		CONDITIONS.put("3-2-0", R.string.weather_rain);
		CONDITIONS.put("3-2-1", R.string.weather_sleet);
		CONDITIONS.put("3-3-0", R.string.weather_shower);
		CONDITIONS.put("3-3-1", R.string.weather_sleet);
	}
	
	public static Integer getCloudLevel(Double cloudiness) {
		Integer result = null;
		if (cloudiness != null) {
			// 60% gives index 2 ("BKN", rank 2); 100% falls in the last quarter ("OVC"). A value
			// below 0 gives no level.
			int v = (int) Math.min(cloudiness / 25, CLOUDS_DEFAULT.length - 1);
			if (v >= 0 && v < CLOUDS_DEFAULT.length) {
				result = CLOUDS_RANK.get(CLOUDS_DEFAULT[v]);	
			}
		}
        return result;
	}
	
	public static Integer getCloudLevel(String cloudiness) {
		return cloudiness == null ? null : CLOUDS_RANK.get(cloudiness);
	}
	
	/**
	 * Thresholds: 4.9 gives 0, 5 gives 1, 10 gives 2, and 30 or more gives 3. Negative amounts
	 * also give 0.
	 */
	public static Integer getRainLevel(Double rain) {
		return rain == null ? null : (rain < 5 ? 0 : (rain < 10 ? 1 : (rain < 30 ? 2 : 3)));
	}

	public static Integer getSnowLevel(Double snow) {
		// Only two snow levels exist: below 5 gives 0, and 5 or more gives 1.
		return snow == null ? null : (snow < 5 ? 0 : 1);
	}
	
	/**
	 * Returns null for a code not in the table; otherwise it returns an asset path under
	 * openweather/.
	 */
	public static String getIconName(String weatherCode) {
		String[] icons = CONDITIONS_ICONS.get(weatherCode);
		Integer level;
		
		int hours = new Date().getHours();
		// Uses the device's local hour: 06:00 through 20:59 counts as day, and any other hour as
		// night.
		if (hours >= 6 && hours <= 20) {
			level = 0; // day
		} else {
			level = 1; // night
		}
		return icons != null ? ("android.asset:///openweather/" + (icons.length > level ? icons[level] : icons[0])) : null;
	}
	
	public static Integer getConditions(String weatherCode) {
		Integer result = CONDITIONS.get(weatherCode);
		// Falls back to the generic unknown text for unmapped codes, so callers always get a valid
		// resource id.
		return (result==null) ? R.string.weather_unknown : result;
	}
}
