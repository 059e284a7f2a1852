package net.velvero.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static file, stream and HTTP helpers. The copy and read helpers never close the streams they
 * are given; callers close them, for instance with {@link #close(Closeable)}.
 */
public final class IO {

	/**
	 * One buffer of 8 KiB is allocated per copy call, so concurrent copies never share it.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;
	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s of silence while reading.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final String UTF8 = "UTF-8";

	private IO() {
	}

	/**
	 * Input stream that knows the MIME type of its content.
	 */
	public static class MimeInputStream extends FilterInputStream {

		private final String mime;

		/**
		 * @param in
		 *            the content
		 * @param mime
		 *            media type without parameters, may be null
		 * @param length
		 *            content length, -1 when unknown. It is not kept: the stream is read to its
		 *            end anyway.
		 */
		public MimeInputStream(InputStream in, String mime, long length) {
			super(in);
			this.mime = mime;
		}

		public String mime() {
			return mime;
		}
	}

	/**
	 * Quiet close: accepts null and swallows any error.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * Quiet close of a cursor (a Cursor is Closeable only from API 16 on).
	 */
	public static void close(Cursor cursor) {
		if (cursor != null) {
			try {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * Copies the stream to its end.
	 * 
	 * @return number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		// The loop ends only at -1. An empty stream copies nothing and returns 0.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			// The total is a long so that a stream over 2 GiB still counts correctly.
			total += n;
		}
		return total;
	}

	/**
	 * Appends all text of the reader to the buffer.
	 * 
	 * @return number of chars copied
	 */
	public static long copy(Reader in, StringBuffer out) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.append(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Reads the stream to its end as UTF-8 text.
	 */
	public static String convertStreamToString(InputStream in) throws IOException {
		StringBuffer result = new StringBuffer();
		// Bytes that are not valid UTF-8 are decoded to replacement characters rather than
		// failing.
		copy(new InputStreamReader(in, UTF8), result);
		return result.toString();
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Opens the URL exactly as given (redirects are followed by the connection itself).
	 * 
	 * @throws IOException
	 *             also for an HTTP status of 400 and above
	 */
	private static URLConnection open(String url) throws IOException {
		// Opening does not connect yet. The timeouts below must be set before the first request is
		// sent.
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			// Asking for the status sends the request. Connections that are not HTTP, such as
			// file: URLs, get no status check.
			int status = http.getResponseCode();
			// Statuses below 400 pass through. Only client and server errors fail here.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				http.disconnect();
				throw new IOException("HTTP " + status + " " + http.getResponseMessage() + " for " + url);
			}
		}
		return connection;
	}

	/**
	 * GET request for the URL.
	 * 
	 * @return the body with its media type (without parameters) and length
	 */
	public static MimeInputStream download(String url) throws IOException {
		URLConnection connection = open(url);
		String type = connection.getContentType();
		// For example, "text/html; charset=utf-8" gives "text/html".
		String mime = type == null ? null : type.split(";")[0].trim();
		// The caller owns the returned stream and must close it.
		return new MimeInputStream(connection.getInputStream(), mime, connection.getContentLength());
	}

	/**
	 * GET request for the URL.
	 * 
	 * @return the body as text in the charset of the response, UTF-8 if none is given
	 */
	public static String httpGET(String url) throws IOException {
		URLConnection connection = open(url);
		// This is used when the header has no charset parameter.
		String charset = UTF8;
		String type = connection.getContentType();
		if (type != null) {
			for (String param : type.split(";")) {
				param = param.trim();
				// The match ignores case, and the length check skips an empty "charset=". For
				// example, Charset="ISO-8859-1" gives ISO-8859-1. If the parameter appears more
				// than once, the last one wins.
				if (param.regionMatches(true, 0, "charset=", 0, 8) && param.length() > 8) {
					charset = param.substring(8).replace("\"", "").trim();
				}
			}
		}
		InputStream in = connection.getInputStream();
		try {
			StringBuffer result = new StringBuffer();
			// An unknown charset name throws an IOException, and the finally block still closes
			// the stream.
			copy(new InputStreamReader(in, charset), result);
			return result.toString();
		} finally {
			close(in);
		}
	}

	/**
	 * Reads the text of an asset file.
	 * 
	 * @return null on error
	 */
	public static StringBuffer readXMLAsset(Context context, String name) {
		InputStream in = null;
		// If opening the asset fails, in stays null, which close accepts.
		try {
			in = context.getAssets().open(name);
			StringBuffer result = new StringBuffer();
			copy(new InputStreamReader(in, UTF8), result);
			return result;
		} catch (IOException e) {
			Util.error(e, "Error reading asset %s", name);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * @return the file behind a file:// URI or a bare path, null for other URIs
	 */
	public static File uri2file(Uri uri) {
		// Opaque URIs such as "mailto:x" have no path and give null.
		if (uri == null || uri.getPath() == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A URI without a scheme counts as a bare path. content: and every other scheme give null.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return new File(uri.getPath());
		}
		return null;
	}

	/**
	 * @return length of the file behind the URI, -1 when it is not a file or does not exist
	 */
	public static long sizeOf(Uri uri) {
		File file = uri2file(uri);
		// Directories and missing files give -1, while an existing empty file gives 0.
		return file != null && file.isFile() ? file.length() : -1L;
	}

	/**
	 * @return total length of the files in the folder and its subfolders
	 */
	public static long sizeOfDirectory(File dir) {
		long total = 0;
		// listFiles gives null for a plain file or an unreadable folder, so these count as 0.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				total += file.isDirectory() ? sizeOfDirectory(file) : file.length();
			}
		}
		return total;
	}

	/**
	 * @return true when the file was deleted; false for null
	 */
	public static boolean deleteResource(File file) {
		return file != null && file.delete();
	}

	/**
	 * Deletes the file behind a file:// URI.
	 * 
	 * @return true when the file was deleted; false for null and for other URIs
	 */
	public static boolean deleteResource(Uri uri) {
		return deleteResource(uri2file(uri));
	}

	/**
	 * Deletes the file named by a file:// URI string or a bare path.
	 * 
	 * @return true when the file was deleted; false for null and for other URIs
	 */
	public static boolean deleteResource(String uri) {
		if (uri == null) {
			return false;
		}
		Uri parsed = Uri.parse(uri);
		return parsed.getScheme() == null ? deleteResource(new File(uri)) : deleteResource(parsed);
	}

	/**
	 * Deletes the files (not the subfolders) of the folder that were last modified before the
	 * given time; 0 or less deletes them all.
	 * 
	 * @throws IOException
	 *             when the folder exists but cannot be listed
	 */
	public static void clearFolder(String folder, long olderThan) throws IOException {
		if (folder == null) {
			throw new IOException("No folder to clear");
		}
		File dir = new File(folder);
		// A folder that does not exist is not an error, because there is nothing to delete.
		if (dir.exists() && !deleteOlder(dir, olderThan)) {
			throw new IOException("Cannot list folder " + folder);
		}
	}

	/**
	 * Same as {@link #clearFolder(String, long)}, but a folder that cannot be listed is skipped
	 * quietly.
	 */
	public static void deleteFiles(File dir, long olderThan) {
		if (dir != null) {
			deleteOlder(dir, olderThan);
		}
	}

	private static boolean deleteOlder(File dir, long olderThan) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			// olderThan is in epoch milliseconds, like lastModified. isFile leaves subfolders
			// alone.
			if (file.isFile() && (olderThan <= 0 || file.lastModified() < olderThan)) {
				// A file that cannot be deleted is only logged. The folder still counts as
				// cleared.
				if (!file.delete()) {
					Util.warn("Could not delete %s", file);
				}
			}
		}
		// True means only that the folder could be listed, not that every file is gone.
		return true;
	}

	public static String buildFullName(String dir, String name) {
		if (dir == null || dir.length() == 0) {
			return name;
		}
		// "/a" or "/a/" with "b" both give "/a/b". A null or empty dir returns name unchanged.
		return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
	}

	public static File buildFullName(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * @return the text after the last dot of the name (empty when the name ends with a dot), or
	 *         null when there is no dot
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		// A dot before the last separator belongs to a folder: "/x.d/file" gives null. "a.tar.gz"
		// gives "gz".
		if (dot < 0 || dot < fileName.lastIndexOf(File.separatorChar)) {
			return null;
		}
		return fileName.substring(dot + 1);
	}

	/**
	 * @return free bytes on the file system of the path, -1 when unknown
	 */
	@SuppressWarnings("deprecation")
	public static long getBytesAvailable(String path) {
		try {
			StatFs stat = new StatFs(path);
			// The cast comes before the multiplication. For example, 1,000,000 blocks of 4096
			// bytes is 4,096,000,000, which is above the int range.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			Util.warn(e, "Error reading free space of %s", path);
			return -1L;
		}
	}

	/**
	 * @return the external cache folder, or the internal one when there is no external storage
	 */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * Deletes a file of the application's private storage.
	 * 
	 * @return true when the file was deleted
	 */
	public static boolean deletePrivateFile(Context context, String name) {
		return context.deleteFile(name);
	}
}
