/*
 * Implements the OAuth 2.0 installed-application flow against the Google accounts endpoints.
 * getAuthRequest builds the consent URL, obtainAccessToken trades the authorization code for
 * access and refresh tokens, refreshAccessToken renews the access token, and authorize sets the
 * Authorization header while the token is valid. The token fields are mutable state written by
 * both token methods, read by authorize and persisted by serialize under the KEY_ constants that
 * Authorizator.getAuth reads back. Failures clear tokens and return null rather than throw.
 */
package net.velvero.gdata.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class OAuth20 extends Authorizator {

	public static final String ACCOUNT_URL = "https://accounts.google.com";

	/**
	 * OAuth 2.0 client_id
	 */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";

	/**
	 * OAuth 2.0 client_secret
	 */
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * OAuth 2.0, redirect URI for installed applications 
	 */
	public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
	
	public static final String KEY_CODE = "oauth20-code";
	
	public static final String KEY_ACCESS_TOKEN = "oauth20-access-token";
	
	public static final String KEY_REFRESH_TOKEN = "oauth20-refresh-token";
	
	public static final String KEY_TOKEN_TYPE = "oauth20-token-type";
	
	public static final String KEY_EXPIRES_AT = "oauth20-exipes-at";
	
	protected String  code = null;

	protected String	access_token  = null;

	protected String	refresh_token = null;

	protected String	token_type    = null;

	/**
	 * Absolute expiry in epoch milliseconds. The value -1 makes authorize treat the token as
	 * expired.
	 */
	protected long		expires_at    = -1;	

	protected OAuth20(Context context, String code) {
		super(context);
		this.code = code;
	}
	
	public static String getAuthRequest(String scope) {
		StringBuffer url = new StringBuffer("https").append("://");
		url.append("accounts.google.com").append("/o/oauth2/auth");
		Authorizator.addParameter(url, "response_type", "code");
		Authorizator.addParameter(url, "scope", scope);
		Authorizator.addParameter(url, "client_id", OAuth20.CLIENT_ID);
		Authorizator.addParameter(url, "redirect_uri", OAuth20.REDIRECT_URI);
		
		return url.toString();
	}
	
	/**
	 * Clears every token field but keeps code, so a later obtainAccessToken can repeat the
	 * exchange.
	 */
	private void reset() {
		refresh_token = null;
		access_token = null;
		expires_at = -1;
		token_type  = null; 
	}

	public String obtainAccessToken() {
		StringBuffer sUrl = new StringBuffer("https").append("://").append("accounts.google.com").append("/o/oauth2/token");
	    try {

	    	HttpPost post = new HttpPost(sUrl.toString());
	    	
	    	post.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
	    	
	    	String body = String.format("code=%1$s&client_id=%2$s&client_secret=%3$s&redirect_uri=%4$s&grant_type=%5$s", code, OAuth20.CLIENT_ID, OAuth20.CLIENT_SECRET, OAuth20.REDIRECT_URI, "authorization_code");
	    	post.setEntity(new StringEntity(body));
	    	
			HttpClient client = new DefaultHttpClient();

			HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

			HttpResponse response;
			// A transport failure clears the tokens and is rethrown into the outer catch, which
			// logs again and returns null.
			try {
				response = client.execute(post);
			} catch (Exception e) {
				Util.error(e, "Error requesting online service %s", post.getURI());
				reset();
				throw e;
			}

			HttpEntity entity = response.getEntity();

			// A missing body clears the tokens, and the method then returns the now-null
			// access_token.
			if (entity != null) {
				JSONObject o = new JSONObject(IO.convertStreamToString(entity.getContent()));
				// An error reply is turned into an exception that the outer catch below
				// handles.
				if (o.has("error"))
					throw new Exception(o.getString("error"));
				// getString throws if any of these fields is absent, which the outer catch turns
				// into a reset and a null result.
				access_token = o.getString("access_token");
				token_type  = o.getString("token_type"); 
				refresh_token = o.getString("refresh_token");
				String st = o.getString("expires_in");
				try {
					// One second is taken off the lifetime as a margin, so expires_in 3600 read at
					// time T gives T + 3,599,000 ms. A non-numeric value falls back to ten
					// minutes.
					expires_at = System.currentTimeMillis() + (Long.parseLong(st) - 1)*1000;
				} catch (Exception e) {
					Util.error("No expiration time received", e);
					expires_at = System.currentTimeMillis() + 600000;
				}
				entity.consumeContent();
			} else  {
				reset();
			}

		} catch (Exception ex) {
			Util.error("Error obtaining session token", ex);
			reset();
			return null;
		}

		return access_token;
	}

	/**
	 * Without a refresh token the full code exchange is repeated. With one, only access_token,
	 * token_type and the expiry are replaced and the refresh token is kept. On failure
	 * access_token becomes null, but the refresh token remains for the next attempt.
	 */
	public String refreshAccessToken() {
		String r = null;
		if (refresh_token == null)
			// no refresh token - request a new access token with the authorization code
			r = obtainAccessToken();
		else {
			StringBuffer sUrl = new StringBuffer("https").append("://").append("accounts.google.com").append("/o/oauth2/token");
			try {

				HttpPost post = new HttpPost(sUrl.toString());
				post.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
				
				String body = String.format("client_id=%1$s&client_secret=%2$s&refresh_token=%3$s&grant_type=%4$s", OAuth20.CLIENT_ID, OAuth20.CLIENT_SECRET, refresh_token, "refresh_token");
				post.setEntity(new StringEntity(body));

				HttpClient client = new DefaultHttpClient();

				HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

				HttpResponse response;
				try {
					response = client.execute(post);
				} catch (Exception e) {
					Util.error(e, "Error requesting online service %s", post.getURI());
					access_token = null;
					throw e;
				}

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					JSONObject o = new JSONObject(IO.convertStreamToString(entity.getContent()));
					// No error key is checked here; an error reply lacks access_token, so
					// getString throws and the token ends up null.
					access_token = o.getString("access_token");
					token_type  = o.getString("token_type"); 
					String st = o.getString("expires_in");
					try {
						expires_at = System.currentTimeMillis() + (Long.parseLong(st) - 1)*1000;
					} catch (Exception e) {
						Util.error("No expiration time received", e);
						expires_at = System.currentTimeMillis() + 600000;
					}
					entity.consumeContent();
				} else
					access_token = null;
			} catch (Exception ex) {
				Util.error("Error obtaining session token", ex);
				access_token = null;
			}
			r = access_token;
		}

		return r;
	}

	/**
	 * A token at or past expires_at is dropped before use, which always happens when expires_at is
	 * -1, and the exception starts the refresh loop in Authorizator.authorize. setHeader replaces
	 * any earlier Authorization header with, for example, "Bearer abc".
	 */
	public void authorize(HttpRequest request) throws DeprecatedTokenException {
		if ((expires_at - System.currentTimeMillis()) <= 0)
			access_token = null;

		if (access_token == null)
			throw new DeprecatedTokenException("OAuth 2.0 access token has bee deprecated");
		
		request.setHeader(new BasicHeader("Authorization", String.format("%s %s", token_type, access_token)));
	}
	
	public void serialize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		prefs.edit()
			.putString(KEY_CODE, code)
			.putString(KEY_ACCESS_TOKEN, access_token)
			.putString(KEY_REFRESH_TOKEN, refresh_token)
			.putString(KEY_TOKEN_TYPE, token_type)
			.putLong(KEY_EXPIRES_AT, expires_at)
			.commit();
	}
}
