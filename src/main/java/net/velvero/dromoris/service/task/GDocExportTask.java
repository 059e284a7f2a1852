/*
 * Exports the memories to a Google Docs document. The inherited export first renders HTML into a
 * temporary file, using this class's escaping and image markup. execute then uploads that file as
 * an authorized POST and parses the returned Atom entry. Upload progress is kept as a row in the
 * Extra table through updateStatus: a pending row is inserted before the upload and filled with
 * the created document's link, etag and title afterwards. updateStatus is static and is also used
 * by HtmlExportTask, and it keeps a bounded history per scheme and host.
 */
package net.velvero.dromoris.service.task;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.AtomParser;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.RemoteService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class GDocExportTask extends FileExportTask {
	
	/**
	 * Maximum number of Extra rows kept per scheme and host of sync_target. It is boxed as an
	 * Integer, which the %d in updateStatus's String.format accepts.
	 */
	private static final Object MAX_HISTORY = 5; 

	@Override
	protected String encode(StringBuffer string) {
		return string.toString();
	}

	/**
	 * Trims first, then collapses runs of newlines into one break, e.g. " a\n\n\nb " becomes
	 * "a<br/>b"; null or empty input gives an empty string.
	 */
	@Override
	protected String escape(String string) {
		return TextUtils.isEmpty(string) ? "" : string.trim().replaceAll("\n{2,}", "\n").replaceAll("\n", "<br/>");
	}
	
	/**
	 * Passes the Google-specific header, entry template and footer asset names; output is the
	 * temporary HTML file that execute later uploads and deletes.
	 */
	public GDocExportTask(Context context, boolean includeImages) throws IOException {
		super(context, "gheader.html", "gtemplate.html", "gfooter.html", includeImages);
		output = new File( App.getExportFolder() + File.separator + "gdoc.temp.html");
	}
	
	/**
	 * Shared scratch buffer that writeImage clears on each call, so calls must not overlap across
	 * threads.
	 */
	StringBuffer buffer = new StringBuffer();
	
	/**
	 * Images are not embedded or uploaded here: the paragraph points at the image's picasaUrl, so
	 * the document refers to the remote copy; a null description gives an empty caption.
	 */
	@Override
	protected void writeImage(Context context, OutputStream out, Memories.Attachement image) throws IOException {
		buffer.delete(0, buffer.length());
		buffer.append("	<p class=\"imgPara\">\n");
		buffer.append("		<img class=\"photo\" src=\"");
		buffer.append(image.picasaUrl);
		buffer.append("\"/>\n");
		buffer.append("		<br/>\n");
		buffer.append("		<span class=\"imgSummary\">");
		buffer.append(image.description != null ? image.description : "").append("</span>\n");
		buffer.append("	</p>\n");
		out.write(buffer.toString().getBytes());
	}
	
	/**
	 * Removes the file behind output and any Extra rows whose sync_target is exactly that Uri
	 * string.
	 */
	private void deleteTempFile(Context context,DataStoreManager manager, Uri output){
		IO.deleteResource(output);
		manager.delete(context, Memories.Extra.CONTENT_URI, 
				"sync_target" + "=?", new String[] { output.toString() });
	}
	
	
	@Override
	public Uri execute(Context context, DataStoreManager manager, Filter filter) {
		
		RemoteService.GLOBAL_RETRY_AMOUNT = 0;
		
		// The inherited export writes the HTML file and returns its Uri, which is used below both
		// for the size lookup and for the upload stream.
		Uri output = super.execute(context, manager, filter);
						
		ParcelFileDescriptor pfDescriptor;
		try {
			// The descriptor is opened only to read the file size, which becomes the request's
			// content length.
			pfDescriptor = context.getContentResolver().openFileDescriptor(output, "r");
		} catch (FileNotFoundException e) {
			deleteTempFile(context, manager, output);
			Util.error("Error accessing file " + output, e );
			// Errors are reported through the returned Uri: a warning built by ServiceActivity
			// replaces the document Uri.
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_gdoc_export)), 
					Util.getDisplayRepresentation(e)
					);			
		}
	
	
		StringBuffer url = new StringBuffer("https://docs.google.com").append("/feeds/documents/private/full");	
		
		Uri updateStatusUri = updateStatus(context, manager, null, null, 0, -1);
		long now = System.currentTimeMillis();
		// Every colon in the localized modification text is replaced by a hyphen, e.g. a time of
		// 10:15 appears as 10-15.
		String docName = "My Memories (" + context.getString(R.string.doc_date_time_modified, Util.dateShort(context, now),  Util.time(context, now)).replace(":", "-") + ")";
		
		// entity.xml is a format template whose first argument receives the document name; if the
		// asset is missing, entity stays null and only a warning is logged.
		StringBuffer xmlEntity = IO.readXMLAsset(context, "entity.xml");
		String entity=null;
		if (xmlEntity != null) {
			entity = String.format(xmlEntity.toString(), docName);
		} else {
			Util.warn("Google Doc Meta template is incorrect ");
		}
		 
		HttpPost post = new HttpPost( url.toString() );
		Authorizator oauth = Authorizator.getAuth(context);
		Authorizator.authorize(post, oauth);		
				
		post.addHeader(new BasicHeader("GData-Version", "2.0"));
		post.addHeader(new BasicHeader("Content-Type", "text/html"));
		// The Slug header gets the percent-encoded form of the name; the unencoded name is not
		// used after this point.
		docName = Encoder.percentEncode(docName);
		post.addHeader(new BasicHeader("Slug", docName));
				
		try {
			if (entity != null) {
				try {
					post.setEntity(new StringEntity(entity, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					Util.warn("Google Doc Meta is incorrect " + entity, e1);
				}
			}
			// The request body is the HTML file stream, sized by the descriptor's stat size and
			// sent with the text/html content type set above.
			post.setEntity(new InputStreamEntity( context.getContentResolver().
					openInputStream(output), pfDescriptor.getStatSize()));
		
		} catch (FileNotFoundException e) {
			deleteTempFile(context, manager, output);
			Util.error("Error accessing file " + output, e );
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_gdoc_export)), 
					Util.getDisplayRepresentation(e)
					);
		}
		

		// post to google
		Util.debug("Uploading google document..." + post.getURI());
		HttpClient client = new DefaultHttpClient();

		
		// Observers get an INFO event with progress -1 and the uploading message before the
		// blocking upload starts.
		SyncEvent<String> syncevent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
		syncevent.message = context.getString(R.string.uploading); 
		syncevent.progress = -1;
		setChanged();
		notifyObservers(syncevent);

		
		HttpResponse response;
		try {
			
			response = client.execute(post);
			
		} catch (Exception e) {
			Util.error("Error uploading document to google", e);
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_gdoc_export)), 
					context.getString(R.string.connection_error, Util.getDisplayRepresentation(e))
					);
			
		} finally {
			// This finally block deletes the temporary file on every outcome of the upload, before
			// the status is inspected.
			deleteTempFile(context, manager, output);
		}
		
		StatusLine statusLine = response.getStatusLine();
		
		// Only 201 Created counts as success. Any other code is returned to the user as
		// code:reason, e.g. 403:Forbidden.
		if(statusLine.getStatusCode() != HttpStatus.SC_CREATED){
			deleteTempFile(context, manager, output);
			Util.error("Error creating document at google: " + statusLine, null);
			
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_gdoc_export)), 
					new StringBuilder().append(statusLine.getStatusCode()).append(":").append(statusLine.getReasonPhrase()).toString()
					);
		}

		HttpEntity responseEntity = response.getEntity();
		
		Feed feed;
		
		try {
			AtomParser parser = new AtomParser();
			// The response body is parsed as an Atom feed; exactly one entry, describing the
			// created document, is expected.
			feed = parser.parse(responseEntity.getContent());
			

			// From here on, the returned Uri is the Docs site root rather than the temporary file.
			output = Uri.parse("https://docs.google.com");
			
			if(feed.entriesAvailable() != 1){
				Util.warn("Somehow not expected response returne (!?): %s [entries = %d]", statusLine, feed.entriesAvailable());
			} else {
				// Updates the pending row in place with status 1 and with the entry's alternate
				// link, etag, title and updated time. With any other entry count, the row stays at
				// status 0.
				updateStatus(context, manager, updateStatusUri, feed.entry(0), 1, -1);
			}
			
		} catch (Exception e) {
			Util.error("Error parsing google response: " + statusLine, e);
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_gdoc_export)), 
					Util.getDisplayRepresentation(e)				
					); 
		} 
		
		return output;
	}
	
	/**
	 * Writes one history row in the Extra table. Status goes to data4, and the other values come
	 * either from fixed values (meta null) or from the Atom element. With uri null, a new row is
	 * inserted after old history for the same scheme and host is pruned; otherwise the given row
	 * is updated and uri is returned unchanged. An updateTime of zero or less means now when meta
	 * is null, or the entry's updated time when meta is given.
	 */
	public static Uri updateStatus(Context context, DataStoreManager manager, Uri uri, Element meta, int status, long updateTime){		
		
		ContentValues values = new ContentValues();
		values.put("data4", status);
		values.put("operation", Memories.Extra.OPERATION_VIEW);
		
		if (meta == null) {
			values.putNull("sync_etag");
			values.put("sync_target", "https://docs.google.com/m");
			values.put("title", "N/A");
			values.put("sync_update", updateTime <= 0 ? System.currentTimeMillis() : updateTime);
		} else {
			// target is the href of the link whose rel is alternate, with all names in the Atom
			// namespace.
			String target = meta.elementBy(
					"link", 
					"http://www.w3.org/2005/Atom",  
					"rel", 
					"http://www.w3.org/2005/Atom", 
					"alternate")
					.attributeValue("href", "http://www.w3.org/2005/Atom");
	
			values.put("sync_etag", meta.etag());
			values.put("sync_target", target);
			values.put("sync_update", updateTime <= 0 ? meta.updated() : updateTime);
			values.put("title", meta.title());
		}		
					
		// The same link's type attribute goes to data5; errors reading it are logged and leave
		// data5 null.
		String type =  null; 
		if (meta != null)
			try {
				type = meta.elementBy(
					"link", 
					"http://www.w3.org/2005/Atom",  
					"rel", 
					"http://www.w3.org/2005/Atom", 
					"alternate")
					.attributeValue("type", "http://www.w3.org/2005/Atom");			
		} catch (Exception e){
			Util.error("Error parsing meta " + meta, e);
		}
		
		if(type == null)
			values.putNull("data5");
		else
			values.put("data5", type);
		
		if (uri == null) {

			
			String target = values.getAsString("sync_target");
			if (!TextUtils.isEmpty(target)){
				Uri uriTarget = Uri.parse(target);
				target = uriTarget.getScheme() + "%" + uriTarget.getHost();
			} else {
				target = "NA";
			}
			// once MAX_HISTORY records exist for this target, drop the oldest one
			String selection = 
					String.format(
							"%s LIKE ? AND (SELECT count(_id) FROM %s WHERE %s LIKE ?) >= %d AND %s=(SELECT min(%s) FROM %s WHERE %s LIKE ?)",
							"sync_target",
							"extra", "sync_target", MAX_HISTORY,
							"sync_update", "sync_update", "extra", "sync_target"
						);
			String pattern = target + "%";
			
			// Deletes the matching rows whose sync_update equals the smallest among them, but only
			// when there are already MAX_HISTORY or more. With 5 rows, the oldest goes and the
			// insert brings the count back to 5; with 3 rows, nothing is deleted. Rows tied at the
			// minimum time are all removed.
			int deleted = manager.delete(context, Memories.Extra.CONTENT_URI, selection,
					new String[] { pattern, pattern, pattern });
			Util.info("History records deleted: %d", deleted);
			
			uri = manager.insert(context, Memories.Extra.CONTENT_URI, values);
		} else {
			manager.update(context, uri, values, null, null);
		}
		
		return uri;
	}
	
		
}
