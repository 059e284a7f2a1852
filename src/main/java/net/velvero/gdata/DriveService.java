package net.velvero.gdata;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Drive v2 files endpoint. Each request runs through execute(Executable) and is
 * signed with authorize() before it is sent.
 */
public class DriveService extends GoogleService {
	public static final String DRIVE_VERSION = "1.0";

	public static final String DRIVE_URL = "https://www.googleapis.com/drive/v2/files";
	public static final String DRIVE_UPLOAD_URL = "https://www.googleapis.com/upload/drive/v2/files";
	
	/**
	 * Name of fields returned in JSON response.
	 *
	 */
	public static class Fields{
		public static final String id = "id";
		
		public static final String kind = "kind";
		
		public static final String title = "title";
		
		public static String mimeType = "mimeType";
		
		public static String parents="parents";
		
		public static String downloadUrl = "downloadUrl";
		
		public static String description="description";
		
		public static String etag = "etag";

		public static String selfLink = "selfLink";
		
		public static String error = "error";
		public static String code = "code";
		public static String message = "message";

	}
	
	public DriveService(Authorizator authorizator) {
		super(authorizator);
	}
	
	@Override
	public String errorRedirectUrl(){
		return "http://docs.google.com/m";
	}
	
	@Override
	public String getVersion() {
		return DRIVE_VERSION;
	}

	/**
	 * Creates folder in drive with specified title
	 * @param title
	 * @return instance of new folder
	 * @throws OnlineServiceException
	 */
	public JSONObject createFolder(final String title) throws OnlineServiceException {
		return (JSONObject) execute(new Executable() {
			@Override
			public Object execute() throws OnlineServiceException {
				HttpPost post = authorize(new HttpPost(DRIVE_URL));
				post.addHeader(new BasicHeader("Content-Type", "application/json"));
				JSONObject folder;
				try{
					folder = new JSONObject();
					folder.put(Fields.title, title);
					folder.put(Fields.mimeType, "application/vnd.google-apps.folder");
					post.setEntity(new StringEntity(folder.toString(), "UTF-8"));
				}catch(Exception ex){
					throw new OnlineServiceException(post.getURI().toString(), null, ex.getMessage(), ex);
				}
				try{
					// Failures from the send and from JSON parsing both go to handleException,
					// which always throws. So folder is returned only when the response parsed.
					HttpResponse response = DriveService.this.execute(post);
					HttpEntity entity = response.getEntity();
						folder = new JSONObject(EntityUtils.toString(entity));
				}catch(Exception ex){
					handleException(post.getURI().toString(), ex);
				}
				return folder;
			}
		});
	}
	
	/**
	 * Uploads file from specified by supplied {@code filePath}.
	 * @param filePath
	 * @return JSON object which represent file uploaded.
	 * @throws OnlineServiceException
	 */
	public JSONObject upload(String filePath) throws OnlineServiceException{
		File f = new File(filePath);
		return upload(f);
	}
	
	/**
	 * Uploads specified {@link File}
	 * @param file
	 * @return JSON object which represent file uploaded.
	 * @throws OnlineServiceException
	 */
	public JSONObject upload(File file) throws OnlineServiceException{
		return upload(file, null);
	}
	
	/**
	 * Falls back to the file name as the title and to application/octet-stream as the MIME type,
	 * with no description.
	 */
	public JSONObject upload(File file, String parentId) throws OnlineServiceException{
		return upload(file, file.getName(), "application/octet-stream", parentId, null);
	}
	
	/**
	 * Uploads specified {@link File}.
	 * @param file
	 * @param mimeType optional
	 * @param parentId id of parent if specified
	 * @return JSON object which represent file uploaded.
	 * @throws OnlineServiceException
	 */
	public JSONObject upload(File file, String mimeType, String parentId) throws OnlineServiceException{
		return upload(file, file.getName(), mimeType, parentId, null);
	}
	
	/**
	 * Uploads specified {@link File}
	 * @param file
	 * @param title
	 * @param mimeType
	 * @param parentId
	 * @param description
	 * @return JSON object which represent file uploaded.
	 * @throws OnlineServiceException
	 */
	public JSONObject upload(File file, String title, String mimeType, String parentId, String description) throws OnlineServiceException{
		// A missing file is logged and gives null instead of an exception, so callers must check
		// for a null result.
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Util.error("File not found for uploading", e);
			return null;
		}
		// The stream opened above is handed on as it is. file.length() becomes the declared size
		// of the content part.
		return upload(in, file.length(), title, mimeType, parentId, description);
	}
	
	/**
	 * Uploads stream to drive.
	 * @param in
	 * @param length
	 * @param title
	 * @param mimeType
	 * @param parentId
	 * @param description
	 * @return JSON object which represents upload file.
	 * @throws OnlineServiceException
	 */
	public JSONObject upload(final InputStream in, final long length, final String title, final String mimeType, final String parentId, final String description) throws OnlineServiceException{
		return (JSONObject) execute(new Executable(){
			@Override
			public Object execute() throws OnlineServiceException {
				HttpPost post = authorize(new HttpPost(DRIVE_UPLOAD_URL + "?uploadType=multipart"));
				post.addHeader(new BasicHeader("If-Match", "*"));
				JSONObject file;
				try{
					JSONObject meta = new JSONObject();
					meta.put(Fields.title, Encoder.escape(title));
					if (!TextUtils.isEmpty(parentId)){
						JSONArray parentIds = new JSONArray();
						// A parent is attached only when parentId is non-empty. Without one, the
						// metadata has no parents field.
						parentIds.put(new JSONObject().put("kind", "drive#fileLink").put("id", parentId));
						meta.put(Fields.parents, parentIds);
					}
					String mimeTypeFinal = mimeType;
					if (TextUtils.isEmpty(mimeTypeFinal))
						mimeTypeFinal = "application/octet-stream";
					if (!TextUtils.isEmpty(description))
						meta.put(Fields.description, Encoder.escape(description));
					MultipartEntity entity = new MultipartEntity();
					// The metadata part uses the platform default charset. Non-ASCII titles
					// therefore depend on that default matching what the server decodes.
					StringBody metaPart = new StringBody(meta.toString(), "application/json", Charset.defaultCharset());
					entity.addPart("meta", metaPart);
					// The length is wrapped so the part reports a known size. A plain
					// InputStreamBody would report an unknown length for the stream.
					entity.addPart("content", new InputStreamKnownSizeBody(in, length, mimeTypeFinal, title));
					post.setEntity(entity);
					HttpResponse response = DriveService.this.execute(post);
					HttpEntity responseEntity = response.getEntity();
					file = new JSONObject(EntityUtils.toString(responseEntity));
				}catch(Exception ex){
					handleException(post.getURI().toString(), ex);
					file = null;
				}
				return file;
			}
			
		});
	}
	
	/**
	 * Gets metadata (name, description, etc.) of file specified by {@code id}.
	 * @param id
	 * @return
	 * @throws OnlineServiceException
	 */
	public JSONObject get(String id) throws OnlineServiceException{
		// The id is appended without encoding, so it must already be safe to use as a path
		// segment.
		return getFile(Uri.parse(DRIVE_URL + "/" + id));
	}
	
	/**
	 * Gets metadata (name, description, etc.) of file.
	 * @param uri
	 * @return
	 * @throws OnlineServiceException
	 */
	public JSONObject getFile(final Uri uri) throws OnlineServiceException {
		JSONObject metadata = (JSONObject) execute(new Executable(){
			@Override
			public Object execute() throws OnlineServiceException {
				HttpGet get = authorize(new HttpGet(uri.toString()));
				get.addHeader(new BasicHeader("If-Match", "*"));
				JSONObject file;
				try{
					HttpResponse response = DriveService.this.execute(get);
					HttpEntity responseEntity = response.getEntity();
					file = new JSONObject(EntityUtils.toString(responseEntity));
				}catch(Exception ex){
					// A null request URI is passed here, so errors from this call carry no URI.
					handleException(null, ex);
					file = null;
				}
				return file;
			}
			
		});
		// A null result is turned into an OnlineServiceException with status 404, so a successful
		// call never returns null.
		if (metadata == null){
			StatusLine line = new StatusLineImpl(404, String.format("File not found at %s", uri));
			throw new OnlineServiceException(line, uri.toString(), DRIVE_URL, null);
		}
		return metadata;

	}
	
	/**
	 * Downloads data for file specified by supplied {@code fileId}.
	 * @param fileId valid ID of file.
	 * @return input stream of file content.
	 * @throws OnlineServiceException
	 */
	public IO.MimeInputStream download(String fileId) throws OnlineServiceException{
		return download(Uri.parse(DRIVE_URL + "/" + fileId));
	}
	
	/**
	 * Downloads content of the file whose metadata is found at supplied URI
	 * (see {@link #getFile(Uri)}).
	 * @param uri
	 * @return input stream of file content.
	 * @throws OnlineServiceException
	 */
	public IO.MimeInputStream download(Uri uri) throws OnlineServiceException{
		IO.MimeInputStream input = null;
		try {
			JSONObject file = getFile(uri);
			input = download(file);
		} catch (Exception e) {
			handleException(null, e);
		}
		return input;

	}
	
	/**
	 * Downloads data for file described by supplied metadata.
	 * @param file should not be null.
	 * @return input stream of file content.
	 * @throws OnlineServiceException
	 */
	public IO.MimeInputStream download(JSONObject file) throws OnlineServiceException{
		IO.MimeInputStream input = null;
		if (file == null)
			throw new OnlineServiceException((String) null, "https://drive.google.com", "No file metadata", new NullPointerException());
		try {
			// Needs a downloadUrl field in the metadata. When it is absent, getString throws
			// JSONException, which becomes an OnlineServiceException.
			Uri uri = Uri.parse(file.getString(Fields.downloadUrl));
			input = downloadByUri(uri);
		} catch (Exception e) {
			handleException(null, e);
		}
		return input;
	}
	private IO.MimeInputStream downloadByUri(final Uri downloadUri) throws OnlineServiceException{
		return (IO.MimeInputStream) execute(new Executable(){

			@Override
			public Object execute() throws OnlineServiceException {
				try {
					// Uses a new client instead of the service's own execute, so the response
					// stream stays open for the caller to read. The 10 s socket timeout applies
					// only to this client.
					HttpClient client = new DefaultHttpClient();
					HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
					
					HttpRequestBase request = authorize(new HttpGet(
							downloadUri.toString()));
					
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
				
					String mimeType = "application/octet-stream";
					Header contentType = entity.getContentType();
					if (contentType != null)
						try{
							// Keeps only the media type, so "text/plain; charset=UTF-8" gives
							// "text/plain".
							mimeType = contentType.getValue().split(";")[0].trim();
						}catch(Exception ex){
							Util.warn(ex, "No mime type is provided by HTTP response");
						}
					// This is -1 when the server sends no length.
					long contentLength = entity.getContentLength();
					// The caller owns the returned stream and must close it to release the
					// connection.
					return new IO.MimeInputStream(entity.getContent(), mimeType,
							contentLength);
				} catch (IOException e) {
					handleException(downloadUri.toString(), e);
					return null;
				}
			}
			
		});
	}

	/**
	 * Removes file specified by {@code fileId} to trash.
	 * @param fileId
	 * @return metadata of file trashed
	 * @throws OnlineServiceException
	 */
	public JSONObject trash(String fileId) throws OnlineServiceException {
		return trash(Uri.parse(DRIVE_URL + "/" + fileId));
	}
	
	/**
	 * Posts to "<uri>/trash". Errors are thrown through handleException, so a null result is not
	 * expected.
	 */
	public JSONObject trash(final Uri uri) throws OnlineServiceException{
		JSONObject file = (JSONObject)execute(new Executable(){
			public Object execute() throws OnlineServiceException {
				HttpPost post = authorize(new HttpPost(uri.toString() + "/trash"));
				JSONObject metadata;
				try{
					HttpResponse response = DriveService.this.execute(post);
					HttpEntity entity = response.getEntity();
					metadata = new JSONObject(EntityUtils.toString(entity));
				}catch(Exception ex){
					handleException(post.getURI().toString(), ex);
					metadata = null;
				}
				return metadata;
			}
		});
		return file;
	}

	/**
	 * Deletes file specified by {@code fileId}.
	 * @param fileId
	 * @return metadata of file deleted
	 * @throws OnlineServiceException
	 */
	public JSONObject delete(String fileId) throws OnlineServiceException{
		return delete(Uri.parse(DRIVE_URL + "/" + fileId));
	}
	
	/**
	 * Returns whatever JSON object the server sends back. An empty or non-JSON body fails the
	 * parse and raises an exception.
	 */
	public JSONObject delete(final Uri uri) throws OnlineServiceException{
		JSONObject file = (JSONObject)execute(new Executable(){
			public Object execute() throws OnlineServiceException {
				HttpDelete post = authorize(new HttpDelete(uri.toString()));
				JSONObject metadata;
				try{
					HttpResponse response = DriveService.this.execute(post);
					HttpEntity entity = response.getEntity();
					metadata = new JSONObject(EntityUtils.toString(entity));
				}catch(Exception ex){
					handleException(post.getURI().toString(), ex);
					metadata = null;
				}
				return metadata;
			}
		});
		return file;
	}
	
	/**
	 * Returns current metadata of the remote file specified by {@code fileId}.
	 * @param context
	 * @param fileId
	 * @param title
	 * @param description
	 * @param tags
	 * @param location
	 * @param etag
	 * @return
	 * @throws OnlineServiceException
	 */
	public JSONObject updateMeta(Context context, final String fileId, String title, String description, String tags, Location location, String etag) throws OnlineServiceException{
		JSONObject metadata = (JSONObject)execute(new Executable(){
			@Override
			public Object execute() throws OnlineServiceException {
				return get(fileId);
			}
		});
		if (metadata == null){
			StatusLine line = new StatusLineImpl(404, String.format("File %s not found at %s", fileId, DRIVE_URL));
			throw new OnlineServiceException(line, DRIVE_URL + "/" + fileId, DRIVE_URL, null);
		}
		return metadata;
	}
	
	/**
	 * Converts {@code t} into an {@link OnlineServiceException}, using the JSON error
	 * description carried by its cause when available.
	 * @param requestUri
	 * @param t
	 * @throws OnlineServiceException
	 */
	private void handleException(String requestUri, Throwable t) throws OnlineServiceException{
		if (!(t instanceof OnlineServiceException))
			throw new OnlineServiceException(requestUri, null, t.getLocalizedMessage(), t);
		if (t.getCause() != null){
			try{
				// The cause message is expected to be a Drive error body such as
				// {"error":{"code":404,"message":"..."}}. That gives "404: ..." as the message.
				JSONObject o = new JSONObject(t.getCause().getMessage());
				JSONObject err = o.getJSONObject(Fields.error);
				throw new OnlineServiceException(requestUri, null, err.get(Fields.code) + ": " + err.get(Fields.message), t.getCause());
			}catch(JSONException ex){
				// When the cause message is not JSON in that shape, the original exception is
				// rethrown unchanged.
				throw (OnlineServiceException) t;
			}
		}
		throw (OnlineServiceException) t;
	}
	
	/**
	 * A multipart body whose length comes from the caller instead of from the stream.
	 */
	private class InputStreamKnownSizeBody extends InputStreamBody{

		private long lenght;
		
		public InputStreamKnownSizeBody(InputStream in, long lenght, String mimeType, String filename) {
			super(in, mimeType, filename);
			this.lenght = lenght;
		}
		
		@Override
		public long getContentLength(){
			return lenght;
		}
		
	}

}
