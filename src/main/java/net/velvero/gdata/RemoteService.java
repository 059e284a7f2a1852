/*
 * Wraps HTTP calls to remote services. execute(HttpRequestBase) sends one request on a fresh
 * client and turns transport errors and non-success statuses into OnlineServiceException.
 * execute(Executable) reruns a caller-supplied action up to MAX_RETRY times, pausing longer after
 * each failure. Retries share the static GLOBAL_RETRY_AMOUNT counter across all instances, so once
 * failures anywhere pass GLOBAL_MAX_RETRY_AMOUNT no further retries run. Subclasses supply the
 * error redirect URL and a version string, and StatusLineImpl lets code build a status line
 * without a real response.
 */
package net.velvero.gdata;

import java.io.IOException;
import java.io.InputStreamReader;

import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public abstract class RemoteService {
	/**
	 * Pause unit: attempt n sleeps n times this many seconds, so 10, 20 and 30 s across the three
	 * attempts.
	 */
	public static final int MAX_SLEEP_SEC = 10;
	public static final int MAX_RETRY = 3;
	public static final int GLOBAL_MAX_RETRY_AMOUNT = 40;
	/**
	 * Static and mutable, so every subclass instance shares it. It counts retryable failures since
	 * the last success, and each constructor call and each successful execute resets it to 0.
	 */
	public static int GLOBAL_RETRY_AMOUNT = 0;

	public RemoteService() {
		super();
		GLOBAL_RETRY_AMOUNT = 0;
	}

	public interface Executable {
		Object execute() throws OnlineServiceException;
	}

	/**
	 * Returns the action's result from the first attempt that does not throw; otherwise it
	 * rethrows the last OnlineServiceException. A 412, 404 or 400 status ends the loop at once,
	 * with no sleep.
	 */
	public Object execute(Executable executable) throws OnlineServiceException {
		Object result = null;
		OnlineServiceException exception = null;
		for (int i = 0; i < MAX_RETRY; i++) {
			try {
				result = executable.execute();
				exception = null; // success!
				GLOBAL_RETRY_AMOUNT = 0;
				break;
			} catch (OnlineServiceException e) {
				exception = e;
				int s = e.getStatusCode();
				// do not retry on these errors
				if (s == HttpStatus.SC_PRECONDITION_FAILED || s == HttpStatus.SC_NOT_FOUND || 
						s == HttpStatus.SC_BAD_REQUEST) {
					break;
				}
				int en = i + 1;
				Util.warn(e, "Error executing request. Retry %s in %s sec...", en, en * MAX_SLEEP_SEC);
				Util.sleep_sec(en * MAX_SLEEP_SEC);
				
				// Checked after the sleep. With the counter at 41 the loop stops even if attempts
				// remain; at 40 or below the counter is incremented and the next attempt runs.
				if (GLOBAL_RETRY_AMOUNT > GLOBAL_MAX_RETRY_AMOUNT) {
					Util.warn(e, "Max amount of http failure reached: %s from %s", GLOBAL_RETRY_AMOUNT, GLOBAL_MAX_RETRY_AMOUNT);
					break;
				} else {
					Util.warn(e, "Globally detected http failures: %s from %s", GLOBAL_RETRY_AMOUNT, GLOBAL_MAX_RETRY_AMOUNT);
					GLOBAL_RETRY_AMOUNT++;
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
		return result;
	}

	/**
	 * Sends the request on a new DefaultHttpClient with a 10 s socket read timeout. The response
	 * is returned only for 200 or 201, with its entity left unread for the caller.
	 */
	public HttpResponse execute(HttpRequestBase request) throws OnlineServiceException {
		Util.info("HTTP:: Execute request %s : %s", request.getMethod(), request.getURI());
		HttpResponse response = null;
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		if ("GET".equals(request.getMethod())) {
		}
		try {
			response = client.execute(request);
		} catch (Exception e) {
			Util.error(e, "Error requesting online service %s", request.getURI());
			// Any failure before a response arrives, such as a timeout or an unreachable host, is
			// rethrown as OnlineServiceException carrying the cause's message.
			throw new OnlineServiceException(request.getURI().toString(), errorRedirectUrl(), e.getLocalizedMessage(), e);
		}
		StatusLine status = response.getStatusLine();
		// 404 and 400 each get their own log line with the body, and both are thrown with the
		// status line so the code can be read from the exception.
		if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			Util.error("Entity not found : " + status +
					". Content: " + getRawContent(response), null);
			throw new OnlineServiceException(status, request.getURI().toString(), "https://accounts.google.com", null);
		}
		if (status.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
			HttpEntity entity = response.getEntity();
			String msg = "Error accessing Google: " + status;
			try {
				msg += ". Message: " + IO.convertStreamToString(entity.getContent());
			} catch (Exception e) {
				msg += ". Message: N/A";
			}
			Util.error(msg, null);
			throw new OnlineServiceException(status, request.getURI().toString(), "https://accounts.google.com", null);
		}
		if (status.getStatusCode() == HttpStatus.SC_CREATED) {
			Util.info("Entity created " + status);
		} else if (status.getStatusCode() != HttpStatus.SC_OK) {
			String rowContent = getRawContent(response);
			Util.error("Error retrieving entity " + status +
					". Content: " + rowContent, null);
			// Any other status, e.g. 503, is thrown with the response body wrapped as the
			// IOException cause.
			throw new OnlineServiceException(status, request.getURI().toString(), errorRedirectUrl(), new IOException(rowContent));
		}
		return response;
	}

	/**
	 * Reads the whole entity as text using the platform default charset. It returns null when
	 * there is no entity and the exception message when reading fails.
	 */
	public static final String getRawContent(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		String res = null;
		if (entity != null) {
			try {
				StringBuffer sb = new StringBuffer();
				IO.copy(new InputStreamReader(entity.getContent()), sb);
				res = sb.toString();
			} catch (Exception e) {
				Util.error("Error getting response raw content", e);
				res = e.getMessage();
			}
		}
		return res;
	}

	public abstract String errorRedirectUrl();

	public abstract String getVersion();

	
	public static class StatusLineImpl implements StatusLine {
		private int mCode;
		private String mReason;
		private ProtocolVersion mProtocol;
		
		/**
		 * The protocol is fixed at HTTP/1.1, so toString gives e.g. "HTTP/1.1 503 Unavailable" for
		 * code 503 with reason "Unavailable".
		 */
		public StatusLineImpl(int code, String reason) {
			this.mCode = code;
			this.mReason = reason;
			this.mProtocol = new ProtocolVersion("HTTP", 1, 1);
		}

		public ProtocolVersion getProtocolVersion() {
			return mProtocol;
		}
		
		public String getReasonPhrase() {
			return mReason;
		}

		public int getStatusCode() {
			return mCode;
		}
		
		public String toString() {
			return _toString();
		}
		
		private String _toString() {
			return mProtocol + " " + getStatusCode() + " " + getReasonPhrase();
		}
	}
}
