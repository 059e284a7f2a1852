/*
 * Queries the Street View panorama endpoint for a coordinate and returns the panorama element when
 * it carries data properties. getPanoramaData does the blocking request and parsing and reports
 * every failure as IOException. isPanoramaAvailable runs that lookup on an AsyncTask and reports
 * the outcome through AvailabilityCallback.
 */
package net.velvero.gdata;

import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Feed;
import net.velvero.util.Util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class StreetViewService extends GoogleService {

	public static final String STREET_VIEW_VERSION = "1.0";

	private static final String REQUEST_URL_FORMAT = "http://cbk0.google.com/cbk?output=xml&ll=%s,%s";

	public StreetViewService() {
		super(null);
	}

	public static interface AvailabilityCallback {
		void onPanoramaAvailable(Element panorama);
		void OnPanoramaNotAvailable();
	}

	@Override
	public String errorRedirectUrl() {
		return null;
	}

	public Element getPanoramaData(double latitude, double longitude) throws IOException {
		Feed panoramaFeed = null;
		HttpRequestBase request = null;
		// Double.toString keeps full precision and always uses a dot as decimal separator whatever
		// the default locale, e.g. 48.8584 and 2.2945.
		request = new HttpGet(String.format(REQUEST_URL_FORMAT, Double.toString(latitude), Double.toString(longitude)));
		try {
			panoramaFeed = getFeed(request, null);
		} catch (Exception e) {
			Util.error("Error accessing Street View Panorama service with " + request.getURI(), e);
		}

		if (panoramaFeed == null) {
			throw new IOException("Error resolving Street View Panorama");
		}
		// The "no data" IOException thrown inside this try is caught below as well, so callers see
		// it rewrapped with the processing-error message.
		try {
			Element panorama = panoramaFeed.element("panorama", null);
			Element data_properties = panorama == null ? null : panorama.element("data_properties", null);
			if (data_properties != null) {
				Util.debug("Street View Panorama service gived a response");
				return panorama;
			}
			throw new IOException("No Street View data available: " + panoramaFeed);
		} catch (Exception e) {
			Util.error("Error processing Street View Panorama service response with " + request.getURI(), e);
			throw new IOException("Error processing Street View Panorama service response: " + e.getMessage());
		}

	}

	/**
	 * Returns at once. The lookup runs in the background on a new service instance, and the
	 * callback fires on the UI thread. A missing location or any IOException is reported as not
	 * available.
	 */
	public void isPanoramaAvailable(Location loc, final AvailabilityCallback callback) {
		final StreetViewService streetViewService = new StreetViewService();
		AsyncTask<Location, Object, Element> mStreetViewChecker = new AsyncTask<Location, Object, Element>() {
			protected Element doInBackground(Location... loc) {
				Element result = null;
				if ((loc != null) && (loc.length != 0) && (loc[0] != null)) {
					try {
						result = streetViewService.getPanoramaData(loc[0].getLatitude(), loc[0].getLongitude());
					} catch (IOException e) {
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Element result) {
				if (result != null) {
					callback.onPanoramaAvailable(result);
				} else {
					callback.OnPanoramaNotAvailable();
				}
			}
		};
		mStreetViewChecker.execute(loc);
	}


	@Override
	public String getVersion() {
		return STREET_VIEW_VERSION;
	}
}
