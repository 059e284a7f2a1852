/*
 * Checks whether the stored authorization can read a Google Docs feed and turns the result into a
 * Uri for the caller. The Uri is the login page when the check throws, an AuthSub request URL when
 * access is denied, the login page when a network login is required, or a ServiceActivity info
 * message when access is granted. execute owns that mapping; isGDataAccessGranted does the
 * authorized HTTP request.
 */
package net.velvero.dromoris.service.task;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.GoogleService;
import net.velvero.gdata.util.AuthSub;
import net.velvero.gdata.util.AuthorizationException;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class GDataAccessCheck implements ExportTask {
	Authorizator auth;

	public GDataAccessCheck(Context context, Authorizator auth) {
		this.auth = auth;
	}

	@Override
	public Uri execute(Context context, DataStoreManager store, Filter filter) {
		Uri output = null;
		int result;
		try {
			result = isGDataAccessGranted(context);
		} catch (Exception ex) {
			Util.error("Error checking access to google", ex);
			output = Uri.parse("http://www.google.com/accounts/Login");
			return output;
		}

		// A result matching none of these cases leaves output null.
		switch (result) {
			case GoogleService.ACCESS_DENIED:
				Util.warn("Access to google denied");
				// The redirect target uses the app's own scheme, so the authorization response
				// comes back into the app.
				StringBuilder url = new StringBuilder(AuthSub.getAuthSubRequest(AuthSub.getScopes(),
						"memoires://net.velvero.dromoris/imex/auth/AuthSub"));
				output = Uri.parse(url.toString());
				break;
			case GoogleService.NETWORK_LOGIN_REQUIRED:
				Util.warn("Seems a login to a WLAN access point required...");
				output = Uri.parse("http://www.google.com/accounts/Login");
				break;
			case GoogleService.ACCESS_GRANTED:
				Util.warn("Access to google granted");
				output = ServiceActivity.build(ServiceActivity.MessageType.INFO,
						context.getString(R.string.msg_job_exec_success, context.getString(R.string.authorization)), null);
				break;
		}
		return output;
	}

	private int isGDataAccessGranted(Context context) throws IOException {
		// Stays denied unless the feed request answers HTTP 200.
		int access = GoogleService.ACCESS_DENIED;
		StringBuffer sUrl = new StringBuffer("https://docs.google.com").append("/feeds/documents/private/full");

		HttpGet get = new HttpGet(sUrl.toString());
		try {
			// An authorization failure is reported as denied rather than thrown, so execute then
			// asks for an AuthSub grant.
			Authorizator.authorize(get, auth);
		} catch (AuthorizationException | IllegalAccessError ex) {
			Util.error("Error authorizing at google", ex);
			return access;
		}
		get.addHeader(new BasicHeader("GData-Version", "2.0"));

		HttpClient client = new DefaultHttpClient();
		Util.info(new StringBuilder("Requesting ").append(get.getURI()).toString());
		// An IOException here propagates to execute, which maps it to the login page.
		HttpResponse response = client.execute(get);
		StatusLine status = response.getStatusLine();
		Util.info(new StringBuilder("Response : ").append(status).toString());
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			access = GoogleService.ACCESS_GRANTED;
		} else {
			Util.warn(new StringBuilder("Authorization failed with response : ").append(status).toString());
		}
		return access;
	}
}
