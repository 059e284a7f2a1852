/*
 * An HttpResponseException that also carries the URL of the failed request and a redirect URL for
 * reporting the error. Both are readable through getters and shown in toString.
 */
package net.velvero.gdata;

import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

public class OnlineServiceException extends HttpResponseException
{

    private static final long serialVersionUID = -5420902325755584831L;
    private String url;
    private String redirect;

    /**
     * With a status line of 404 "Not Found", the code is 404 and the message is "404: Not Found".
     * A null status line gives code -1 and the message "-1: Error requesting online service".
     */
    public OnlineServiceException(StatusLine statusLine, String reqUrl, String redirectUrl, Throwable cause)
    {
        super(statusLine == null ? -1 : statusLine.getStatusCode(),
                statusLine == null ? "-1: Error requesting online service" :
                statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase());

        url = reqUrl;
        redirect = redirectUrl;
        if(redirectUrl == null)
        {
            String s = "memoires://net.velvero.dromoris/info?progress=false&message=" + getMessage()
                    + "&message-type=error";
        }
        // HttpResponseException takes no cause in its constructor, so the cause is attached
        // afterwards; initCause may be called only once.
        initCause(cause);
    }

    /**
     * Used for failures that have no HTTP status, such as parse or socket errors; the status code
     * is always -1.
     */
    public OnlineServiceException(String reqUrl, String redirectUrl, String errotMessage, Throwable cause)
    {
        super(-1, errotMessage);

        url = reqUrl;
        redirect = redirectUrl;
        if(redirectUrl == null)
        {
            String s = "memoires://net.velvero.dromoris/info?progress=false&message=" + getMessage()
                    + "&message-type=error";
        }

        initCause(cause);
    }

    /**
     * Joins the message, request URL, redirect URL and cause into one line; any of them that is
     * null prints as "null".
     */
    @Override
    public String toString()
    {
        return "OnlineServiceException: " + getMessage()
            + ". Url: " + url
            + ". Redirect: "
            + redirect
            + " .Cause: "
            + getCause();
    }

    public String getRedirectUrl() { return redirect; }
    public String getRequestUrl() { return url; }
}
