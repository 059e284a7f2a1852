/*
 * Implements AuthSub authorization. getAuthSubRequest builds the browser URL, obtainAccessToken
 * exchanges the code given to the constructor for a session token, and authorize adds that token
 * to each HTTP request. The token lives in access_token, is returned unchanged by
 * refreshAccessToken, and is saved by serialize under the preference key that Authorizator.getAuth
 * reads back.
 */
package net.velvero.gdata.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.message.BasicHeader;

public class AuthSub extends Authorizator {
	
	public static final String NEXT_URL = "memoires://net.velvero.dromoris/imex/auth/AuthSub";
	
	public static final String KEY_GOOGLE_TOKEN = "token";
	
	public String code = null;
	
	public String access_token = null;
	
	
	protected AuthSub(Context context, String code) {
		super(context);
		this.code = code;
	}
	
	/**
	 * Parameters are appended in this order, giving
	 * .../AuthSubRequest?next=...&scope=...&secure=0&session=1 with each value URL-encoded.
	 */
	public static String getAuthSubRequest(String scope, String next) {
		StringBuffer url = new StringBuffer("https").append("://");
		url.append("www.google.com").append("/accounts/AuthSubRequest");
		
		Authorizator.addParameter(url, "next", next);
		Authorizator.addParameter(url, "scope", scope);
		Authorizator.addParameter(url, "secure", "0");
		Authorizator.addParameter(url, "session", "1");
		
		return url.toString();
	}
	
	public String obtainAccessToken() {
		StringBuffer sUrl = new StringBuffer("https").append("://").append("www.google.com").append("/accounts/AuthSubSessionToken");
	
	    try {

	        URL url = new URL(sUrl.toString());
	        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
	        
	        String header = String.format("AuthSub token=\"%s\"", code);
	        httpConn.setRequestProperty("Authorization", header);
	        
	        // Any status other than 200 becomes an exception that the catch below logs, so the
	        // method returns null and leaves access_token as it was.
	        if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
	        	throw new AuthenticationException(new StringBuilder().append(httpConn.getResponseCode()).append(": ").append(httpConn.getResponseMessage()).toString());
	        
	    	StringBuffer response = new StringBuffer();
	    	
	        IO.copy(new InputStreamReader(httpConn.getInputStream(), "ISO-8859-1"), response);
	        
	        // The reply is read as &-separated key=value pairs. For example, "Token=abc" yields
	        // access_token "abc", and a reply without a Token key sets access_token to null.
	        String[] parts = response.toString().split("&");
	        Map<String, String> map = new HashMap<String, String>();
	        for (String part: parts) {
	        	String[] pair = part.split("=");
	        	map.put(pair[0].trim(), pair.length > 1?pair[1].trim():"");
	        }
	        access_token = map.get("Token");
	    } catch (Exception ex) {
			Util.error("Error obtaining session token", ex);
			return null;
		}
	    
		return access_token;
	}
	
	public String refreshAccessToken() {
		return access_token;
	}
	
	public void authorize(HttpRequest request) throws DeprecatedTokenException {
		request.addHeader(new BasicHeader("Authorization", String.format("AuthSub token=\"%s\"", access_token)));
	}
	
	/**
	 * Only access_token is stored and code is not, so getAuth later rebuilds this object with a
	 * null code.
	 */
	public void serialize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		prefs.edit()
			.putString("memoires.gdata-token", access_token)
			.commit();
	}
}
