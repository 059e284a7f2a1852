/*
 * Base for the AuthSub and OAuth20 credential schemes, with static helpers they share. getAuth
 * rebuilds the active scheme from default shared preferences, authorize applies it to an HTTP
 * request and refreshes a deprecated token, and revoke clears the stored keys. Subclasses supply
 * the obtain, refresh, apply and persist steps, and authorize calls serialize after a refresh
 * attempt.
 */
package net.velvero.gdata.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URLEncoder;

import net.velvero.util.Util;

import org.apache.http.HttpRequest;

public abstract class Authorizator {
	
	protected Context applicationContext;
	
	protected Authorizator(Context context) {
		applicationContext = context.getApplicationContext();
	}
	
	/**
	 * On DeprecatedTokenException up to three refresh attempts are made, with a 3 second pause
	 * after each failed one. The request is then authorized once more; a second failure is only
	 * logged, so the request goes on without the header.
	 */
	public static void authorize(HttpRequest request, Authorizator auth) {
		if (auth == null)
			throw new AuthorizationException("Memoires has not been authorized for Google Account");
		
		try {
			auth.authorize(request);
		} catch (DeprecatedTokenException e) {
			Util.warn("Access token has been deprecated");
			
			String token = null;
			for (int i = 0; i<3; i++) {
				try {
					token = auth.refreshAccessToken();
				} catch (Exception ex) {
					Util.error("Error refreshing access token", ex);
					token = null;
				}
				if (token != null) break;
				Util.sleep_sec(3);
			}
			
			if (token == null)
				Util.error("Access token has not been refreshed", null);
			
			try {
				auth.authorize(request);
			} catch (DeprecatedTokenException e1) {
				Util.error("Error authenticating with refreshed token", e1);
			}
			// Runs whether or not the refresh worked, so a failed OAuth20 refresh also stores its
			// nulled access token.
			auth.serialize();
		}		
	}
	
	public static String getScopes() {
		StringBuffer scope = new StringBuffer();
		scope.append("https://picasaweb.google.com/data/").append(' ');
		scope.append("https://spreadsheets.google.com/feeds/").append(' ');
		scope.append("https://docs.google.com/feeds/").append(' ');	
		scope.append("https://www.googleapis.com/auth/drive.file").append(' ');
		return scope.toString();
	}
	
	public abstract String obtainAccessToken();
	
	public abstract void authorize(HttpRequest request) throws DeprecatedTokenException;
	
	public abstract String refreshAccessToken();
	
	public abstract void serialize();
	
	/**
	 * The separator depends on the URL so far: with no ? one is added, after a trailing ? or &
	 * nothing is added, and otherwise & is added. For example, base then a=1 and b=2 gives
	 * base?a=1&b=2.
	 */
	public static void addParameter(StringBuffer url, String name, String value) {
		String k = URLEncoder.encode(name);
		String v = URLEncoder.encode(value);
		
		if (url.indexOf("?") == -1)
    		url.append('?');
    	else switch (url.charAt(url.length()-1)) {
    	case '&':
    	case '?': break;
    	default:
    		url.append('&');
    	}
		
		url.append(k).append('=').append(v);
	}
	
	/**
	 * An OAuth20 code takes precedence and replaces any AuthSub object built first. With neither
	 * key non-empty the result is null, and passing that to authorize throws
	 * AuthorizationException.
	 */
	public static Authorizator getAuth(Context context) {
		Authorizator r = null;
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		String auth = prefs.getString("memoires.gdata-token", null);
		if (!TextUtils.isEmpty(auth)) {
			r = new AuthSub(appContext, null);
			((AuthSub)r).access_token = auth;
		}
		
		String code = prefs.getString(OAuth20.KEY_CODE, null);
		if (!TextUtils.isEmpty(code)) {
			r = new OAuth20(appContext, code);
			((OAuth20)r).access_token = prefs.getString(OAuth20.KEY_ACCESS_TOKEN, null);
			((OAuth20)r).refresh_token = prefs.getString(OAuth20.KEY_REFRESH_TOKEN, null);
			((OAuth20)r).token_type = prefs.getString(OAuth20.KEY_TOKEN_TYPE, null);
			((OAuth20)r).expires_at = prefs.getLong(OAuth20.KEY_EXPIRES_AT, -1);
		}
		
		return r;
	}
	
	/**
	 * Removes every key getAuth reads, so a following getAuth returns null.
	 */
	public static void revoke(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		prefs.edit()
			.remove("memoires.gdata-token")
			.remove(OAuth20.KEY_CODE)
			.remove(OAuth20.KEY_ACCESS_TOKEN)
			.remove(OAuth20.KEY_REFRESH_TOKEN)
			.remove(OAuth20.KEY_EXPIRES_AT)
			.remove(OAuth20.KEY_TOKEN_TYPE)
			.commit();
	}
}
