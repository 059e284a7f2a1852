package net.velvero.geo;

import android.content.Context;
import android.location.Address;
import android.location.Location;

/** Weather service		<br>
 * 	Find out weather at the specific location	
 * */
public interface IWeatherService {
	
	/**
	 * Returns a format string describing the locale this service expects; callers pass it as they
	 * get it.
	 */
	public String getLocaleFormat();

	public WeatherData getCurrentWeather(Context ctx, Location location);

	public WeatherData getCurrentWeather(Context ctx, Address location);

	public String getName();

	public boolean hasLimits();

}
