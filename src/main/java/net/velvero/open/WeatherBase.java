/*
 * Shared base for weather providers that reduces every lookup to one abstract latitude/longitude
 * call. An Address with coordinates is used directly; one without coordinates is geocoded to its
 * first match; a Location supplies its own coordinates. Each entry point returns an empty
 * WeatherData instead of null when no position can be found.
 */
package net.velvero.open;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import java.util.List;

import net.velvero.dromoris.util.AddressHelper;
import net.velvero.gdata.RemoteService;
import net.velvero.geo.GeocoderImpl;
import net.velvero.geo.IWeatherService;
import net.velvero.geo.WeatherData;
import net.velvero.util.Util;

/**
 * Base for other weather services
 *
 */
public abstract class WeatherBase extends RemoteService implements IWeatherService {
	/**
	 * Kept as a double in metres, so subclasses compare it directly with Location.distanceTo
	 * results.
	 */
	protected static final double DISTANCE_THRESHOLD = 100000.0f; // if distance to the point > 100 km then we do NOT use this source
	protected static final double DISTANCE_OBSOLETE_THRESHOLD = 10000.0f;
	
	@Override
	public WeatherData getCurrentWeather(Context ctx, Address address) {
		WeatherData data;
		if (AddressHelper.isEmpty(address)) {
			data = new WeatherData();
		} else if (address.hasLatitude() && address.hasLongitude()) {
			data = getCurrentWeather(ctx, address.getLatitude(), address.getLongitude());
		} else {
			// Build address string
			GeocoderImpl g = new GeocoderImpl(ctx);
			String sAddress = AddressHelper.buildAddressString(address, null);
			if (!TextUtils.isEmpty(sAddress)) {
				try {
					// Requests at most one match and uses it only if it carries both coordinates.
					List<Address> locs = g.getFromLocationName(sAddress, 1);
					if (locs != null && locs.size() > 0) {
						Address firstAddress = locs.get(0);
						if (firstAddress.hasLatitude() && firstAddress.hasLongitude()) {
							return getCurrentWeather(ctx, firstAddress.getLatitude(), firstAddress.getLongitude()); 
						}
					}
				} catch (Exception e) {
					// A geocoding failure is only logged, and the method falls through to the
					// empty result below.
					Util.error("Error obtaining location from address", e);
				}
			}
			data = new WeatherData();
		}
		return data;
	}
	
	@Override
	public WeatherData getCurrentWeather(Context ctx, Location location) {
		return location == null ? new WeatherData() : getCurrentWeather(ctx, location.getLatitude(), location.getLongitude());
	}
	
	public abstract WeatherData getCurrentWeather(Context ctx, double latitude, double longitude);
}
