/*
 * Provides the shared request plumbing for services that talk to Google GData endpoints: it signs
 * requests and parses the Atom feeds they return. A caller builds a request, passes it through
 * authorize, and then calls a getFeed overload. When no response is supplied, getFeedStream
 * executes the request itself. The response entity is parsed into a Feed by the parser from
 * getParser, or streamed as SAX events into the caller's ContentHandler through handleFeedStream.
 * Parsing and network failures are logged and rethrown as OnlineServiceException, carrying the
 * request URI and errorRedirectUrl(), and the entity is always consumed afterwards.
 */
package net.velvero.gdata;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.velvero.dromoris.atom.AtomParser;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class GoogleService extends RemoteService
{

	/**
	 * XML declaration that fixes UTF-8 and ends in a newline, so XML text can start on the next
	 * line.
	 */
	public static final String xmlHeader = "<?xml version='1.0' encoding='UTF-8'?>\n";
    public static final String PROTOCOL = "https://";
    public static final String DRIVE_URL = PROTOCOL + "drive.google.com";
    public static final String GOOGLE_URL = PROTOCOL + "www.google.com";
    public static final String DOC_TARGET = PROTOCOL + "docs.google.com";
    public static final String SHEET_TARGET = PROTOCOL + "spreadsheets.google.com";
    /**
     * GData protocol versions; the spreadsheet API uses "3.0" while the others use "2.0".
     */
    public static final String GDATA_VERSION = "2.0";
    public static final String GDATA_PICASA_VERSION = "2.0";
    public static final String GDATA_SPREADSHEET_VERSION = "3.0";
    public static final String GOOGLE_DOCS_URL = "http://docs.google.com/m";
    public static final String DRIVE_FILES_TARGET = "https://www.googleapis.com";

    public static final String PICASA_URL = "http://picasaweb.google.com/m";
    public static final String PICASA_TARGET = PROTOCOL + "picasaweb.google.com";
    public static final String LOGIN_URL = "http://www.google.com/accounts/Login";

    /**
     * Credentials fixed at construction and handed to Authorizator.authorize for every request
     * passed through authorize.
     */
    private Authorizator auth;

	public GoogleService(Authorizator auth) 
	{
		super();
		this.auth = auth;
	}

	/**
	 * Applies the stored credentials, then attaches a GData-Version header carrying getVersion().
	 * It returns the same object, typed as its own subclass, so a call such as authorize(new
	 * HttpGet(url)) can be passed straight on. addHeader appends rather than replaces, so
	 * authorizing one request twice sends two version headers.
	 */
	protected <T extends HttpRequestBase> T authorize(T request)
	{
		Authorizator.authorize(request, auth);

        final BasicHeader versionHeader = new BasicHeader("GData-Version", getVersion());
        request.addHeader(versionHeader);
        return request;
    }

    /**
     * Status codes with distinct values: 0 when a network login is needed, -1 when access is
     * denied, 1 when access is granted.
     */
    public static final int NETWORK_LOGIN_REQUIRED = 0;

    public static final int ACCESS_DENIED = -1;
    public static final int ACCESS_GRANTED = 1;

    public Authorizator getAuthorizator()
	{
		return auth;
	}

    protected Feed getFeed(HttpRequestBase request, HttpResponse response)
            throws OnlineServiceException
    {
        return getFeed(request, response, (String[])null);
    }

    /**
     * Defaults the feed encoding to UTF-8.
     */
    protected Feed getFeed(HttpRequestBase request, HttpResponse response, String[] projection)
		throws OnlineServiceException
    {	
    	return getFeed(request, response, projection, Xml.Encoding.UTF_8);
    }

    /**
     * A new AtomParser is created per call, so no parser state carries over between feeds. Every
     * getFeed overload parses through this method, so overriding it changes how all of them parse.
     */
    public AtomParser getParser(String[] projection) {
        return new AtomParser(projection);
    }

    /**
     * Returns null when there is nothing to read, which happens when execution yields no response.
     * Any exception from reading or parsing becomes an OnlineServiceException with the message
     * "Remote data are corrupted".
     */
    protected Feed getFeed(HttpRequestBase request, HttpResponse response, String[] projection, Xml.Encoding encoding)
            throws OnlineServiceException
    {
        HttpEntity in = getFeedStream(request, response, projection);
        Feed entry = null;
        if(in != null)
            try
            {
               entry = getFeed(in.getContent(), projection, encoding);
            }
            catch(Exception sax) {
                Util.error("Error parsing document feed", sax);
                throw new OnlineServiceException(request.getURI().toString(), errorRedirectUrl(),
                    "Remote data are corrupted", sax);
            }
            finally
            {
                try
                {
                    // Runs on success and on failure alike, releasing the entity. A failure here
                    // is only logged, so the parsed feed or the parse exception still wins.
                    in.consumeContent();
                }
                catch(IOException ioe)
                {
                    Util.error("Error closing stream", ioe);
                }
            }

        return entry;
    }

    protected Feed getFeed(InputStream stream, String[] projection, Xml.Encoding encoding)
        throws IOException, SAXException
    {
        AtomParser parser = getParser(projection);
        return parser.parse(
            stream,
            encoding
        );
    }

    protected Feed getFeed(InputStream stream, String[] projection)
        throws IOException, SAXException
    {
        return getFeed(
            stream,projection, Xml.Encoding.UTF_8
        );
    }

    private HttpEntity getFeedStream(HttpRequestBase request, HttpResponse response, String[] projection)
        throws OnlineServiceException
    {
        // A response supplied by the caller is reused as is; the request is executed only when
        // none was given. A null from execute then yields a null entity.
        if (response == null) response = execute(request);

        return response == null ? null : response.getEntity();
    }

    /**
     * Wraps the work in a RemoteService.Executable and runs it through execute. Instead of
     * building a Feed, it pushes the entity's XML, always decoded as UTF-8, straight into the
     * caller's ContentHandler, which collects the results.
     */
    protected void handleFeedStream(final HttpRequestBase request, final HttpResponse response, final String[] projection, final ContentHandler parser)
            throws OnlineServiceException {

        // Construct an anonymous inner-class that implements the Executable interface.
        execute(new RemoteService.Executable() {
            @Override
            public Object execute() throws OnlineServiceException {
                HttpEntity in = getFeedStream(request, response, projection);
                if(in != null)
                    try
                    {
                        Xml.parse(in.getContent(), Xml.Encoding.UTF_8, parser);
                    }
                    catch(AssertionError ae) {
                        Util.error("Assertion error", ae);
                        throw new OnlineServiceException(request.getURI().toString(),
                                errorRedirectUrl(), "I/O Error: " + ae.getLocalizedMessage(), ae);
                    }
                    catch(SocketTimeoutException ste) {
                        Util.error("Socket (network) timeout occured", ste);
                        throw new OnlineServiceException(request.getURI().toString(),
                                errorRedirectUrl(), "Network timeout: " + ste.getLocalizedMessage(), ste);
                    }
                    catch(SocketException se) {
                        Util.error("Socket (network) error", se);
                        throw new OnlineServiceException(request.getURI().toString(),
                                errorRedirectUrl(), "Network error: " + se.getLocalizedMessage(), se);
                    }
                    catch(SAXException sax) {
                        // A SAXException whose cause is an InterruptedException is reported as an
                        // interrupted synchronization and is not logged as an error.
                        Throwable cause = sax.getCause();
                        if (cause != null && cause instanceof InterruptedException) {
                            throw new OnlineServiceException(request.getURI().toString(),
                                    errorRedirectUrl(), "Synchronization has been interrupted" +
                                    sax.getLocalizedMessage(), sax);
                        }
                        Util.error("Error parsing document feed", sax);
                        throw new OnlineServiceException(request.getURI().toString(),
                                errorRedirectUrl(), "Online Memoires data possibly corrupted: " +
                                sax.getLocalizedMessage(), sax);
                    }
                    catch(Exception sax) {
                        Util.error("Error parsing document feed", sax);
                        throw new OnlineServiceException(request.getURI().toString(),
                                errorRedirectUrl(), "Online Memoires data possibly corrupted: " +
                                sax.getLocalizedMessage(), sax);
                    }
                    finally
                    {
                        try
                        {
                            // Always consumes the entity, even when one of the catches above has
                            // thrown; a failure to close is only logged.
                            in.consumeContent();
                        }
                        catch(IOException ioe)
                        {
                            Util.error("Error closing stream", ioe);
                        }
                    }

                // Nothing to return, because the results were delivered to the ContentHandler.
                return null;
            }
        });
    }
}
