/*
 * Stand-in for Google's place services as the app calls them: the Elevation API and Static Maps
 * on maps.googleapis.com, and the Street View panorama lookup on cbk0.google.com. It knows the
 * places the test gives it; a static map is a plain picture of the size asked, with a marker.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class PlacesServer extends PlainServer {

	public static final String[] HOSTS = { "maps.googleapis.com", "cbk0.google.com" };

	/** A place the services know: its height in metres and whether it has a panorama. */
	public static class Place {
		public final double latitude, longitude, elevation;
		public final boolean panorama;

		public Place(double latitude, double longitude, double elevation, boolean panorama) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.elevation = elevation;
			this.panorama = panorama;
		}
	}

	private static volatile PlacesServer current;

	public static PlacesServer get() {
		return current;
	}

	private final List<Place> mPlaces = new CopyOnWriteArrayList<Place>();

	public PlacesServer() {
		current = this;
	}

	public void add(Place place) {
		mPlaces.add(place);
	}

	/** The place within about 100 m of "lat,lon", or null. */
	private Place find(String latLon) {
		String[] p = latLon == null ? new String[0] : latLon.split(",");
		for (Place place : mPlaces) {
			if (p.length == 2 && Math.abs(place.latitude - Double.parseDouble(p[0])) < 0.001
					&& Math.abs(place.longitude - Double.parseDouble(p[1])) < 0.001) {
				return place;
			}
		}
		return null;
	}

	@Override
	void answer(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
		if (path.equals("/maps/api/elevation/xml")) {
			// The real Elevation API answers any point; here a point away from known places, or a
			// "|" list of points, gets ZERO_RESULTS.
			Place place = find(query.get("locations"));
			send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ElevationResponse>"
					+ (place == null ? "<status>ZERO_RESULTS</status>" : "<status>OK</status><result><location><lat>"
							+ place.latitude + "</lat><lng>" + place.longitude + "</lng></location><elevation>"
							+ place.elevation + "</elevation></result>") + "</ElevationResponse>");
		} else if (path.equals("/cbk")) {
			Place place = find(query.get("ll"));
			send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><panorama>"
					+ (place != null && place.panorama ? "<data_properties image_width=\"13312\" image_height=\"6656\""
							+ " lat=\"" + place.latitude + "\" lng=\"" + place.longitude + "\"><copyright>Stand-in</copyright>"
							+ "</data_properties>" : "") + "</panorama>");
		} else if (path.equals("/maps/api/staticmap")) {
			// Always JPEG, whatever format is asked, while Static Maps defaults to PNG.
			send(ex, 200, "image/jpeg", map(query.get("size"), query.get("scale")));
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** Land with a red marker in the middle, size "WxH" times scale. */
	private static byte[] map(String size, String scale) throws IOException {
		String[] wh = size.split("x");
		int s = scale == null ? 1 : Integer.parseInt(scale);
		int w = Integer.parseInt(wh[0]) * s, h = Integer.parseInt(wh[1]) * s;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8E0C8));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		g.fillOval(w / 2 - 6 * s, h / 2 - 6 * s, 12 * s, 12 * s);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
