package net.velvero.gdata;

import java.io.IOException;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Feed;
import net.velvero.util.Util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class ElevationService extends GoogleService {

	public static final String ELEVATION_VERSION = "1.0";

	/**
	 * Values are substituted in order: latitude, longitude, and then the sensor flag as true or
	 * false.
	 */
	private static final String REQUEST_URL_FORMAT = "https://maps.googleapis.com/maps/api/elevation/xml?locations=%s,%s&sensor=%b";

	public ElevationService() {
		super(null);
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}

	/**
	 * Returns elevation of the location specified by {@code latitude}
	 * and {@code longitude}.
	 * 
	 * @param latitude
	 *            specifies latitude in degrees
	 * @param longitude
	 *            specifies longitude in degrees
	 * @param sensor
	 *            indicates whether or not the request came from a device using a
	 *            location sensor (such as GPS location) to determine the user's
	 *            location.
	 * @return elevation
	 * @throws IOException
	 */
	public double getElevation(double latitude, double longitude, boolean sensor) throws IOException {
		// Double.toString always uses a dot as the decimal separator, so the URL does not depend
		// on the locale.
		HttpRequestBase request = new HttpGet(String.format(REQUEST_URL_FORMAT, Double.toString(latitude), Double.toString(longitude), sensor));
		Feed feed = null;
		try {
			feed = getFeed(request, null);
		} catch (Exception ex) {
			Util.error("Error accessing Elevation service with " + request.getURI(), ex);
		}
		if (feed == null)
			throw new IOException("Error resolving elevation");
		// Any failure below is rethrown as IOException, whether from a non-OK status, a missing
		// element or an unparseable number.
		try {
			Element e = feed.element("ElevationResponse", null);
			if (!"OK".equalsIgnoreCase(e.contentOf("status", null)))
				throw new IOException("Incorrect response format: " + feed);
			e = e.element("result", null);
			return Double.parseDouble(e.contentOf("elevation", null));
		} catch (Exception e) {
			Util.error("Error processing elevation service response with " + request.getURI(), e);
			throw new IOException("Error processing elevation service response: " + e.getMessage());
		}
	}

	@Override
	public String getVersion() {
		return ELEVATION_VERSION;
	}
}
