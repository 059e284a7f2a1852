package net.velvero.gdata;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.velvero.dromoris.atom.Attribute;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

/**
 * Client for the Picasa Web Albums GData v2 feeds of the signed-in user. A photo is known by the
 * Atom id of its entry, which is also the URL its metadata is read, written and deleted at.
 */
public class PicasaService extends GoogleService {

	public static final String FEED_URL = PICASA_TARGET + "/data/feed/api/user/default";
	public static final String ENTRY_URL = PICASA_TARGET + "/data/entry/api/user/default";

	private static final String ATOM = Feed.SCHEMA_ATOM_2005;

	public PicasaService(Authorizator authorizator) {
		super(authorizator);
	}

	@Override
	public String errorRedirectUrl() {
		return PICASA_URL;
	}

	@Override
	public String getVersion() {
		return GDATA_PICASA_VERSION;
	}

	/**
	 * Returns the album with the given gphoto id, or null when the server does not know it (404).
	 */
	public Album getAlbum(final String id) throws OnlineServiceException {
		return (Album) execute(new Executable() {
			@Override
			public Object execute() throws OnlineServiceException {
				HttpGet get = authorize(new HttpGet(ENTRY_URL + "/albumid/" + id));
				try {
					Entry meta = entry(getFeed(get, null));
					return meta == null ? null : new Album(meta);
				} catch (OnlineServiceException ex) {
					// A 404 becomes null, so callers test for an unknown album without catching.
					if (ex.getStatusCode() == 404)
						return null;
					throw ex;
				}
			}
		});
	}

	/**
	 * Creates an album; a hidden one can only be seen through its link. Title and summary are
	 * escaped here.
	 */
	public Album createAlbum(String title, String summary, boolean hidden) throws OnlineServiceException {
		final Entry album = new Entry(ATOM);
		album.update(Element.TITLE, escape(title), ATOM);
		album.update(Element.SUMMARY, escape(summary), ATOM);
		// The gphoto access value decides who can see the album.
		album.update("access", hidden ? "private" : "public", Feed.SCHEMA_GPHOTO);
		// The kind category tells the server which kind of entry is posted.
		album.add(kind("album"));
		return (Album) execute(new Executable() {
			@Override
			public Object execute() throws OnlineServiceException {
				HttpPost post = authorize(new HttpPost(FEED_URL));
				// A response without an entry gives null instead of an Album.
				Entry meta = entry(send(post, album));
				return meta == null ? null : new Album(meta);
			}
		});
	}

	/**
	 * Downloads an image into {@code target}. For a Picasa photo id the entry is read first and
	 * returned as {@link Image#mMeta}; any other URL is fetched as it is, without credentials, and
	 * gives no metadata. Returns null when the photo entry names no image.
	 */
	public Image download(String url, File target) throws IOException {
		Image image = new Image();
		image.mFile = target;
		String src = url;
		// Ids in the plain http form also count as Picasa photos; entryUrl turns them into https
		// entry URLs.
		if (url.startsWith(PICASA_TARGET + "/data/") || url.startsWith("http://picasaweb.google.com/data/")) {
			image.mMeta = getEntry(url, null);
			src = image.mMeta == null ? null : contentUrl(image.mMeta);
			if (src == null)
				return null;
		}
		// This request is not authorized, so no credentials are sent to the host of an arbitrary
		// URL.
		HttpResponse response = execute(new HttpGet(src));
		InputStream in = null;
		OutputStream out = null;
		// Both streams are closed even when the copy fails, while either may still be null.
		try {
			in = response.getEntity().getContent();
			out = new FileOutputStream(target);
			IO.copy(in, out);
		} finally {
			IO.close(out);
			IO.close(in);
		}
		// Only the bounds are decoded; a file that is no image leaves -1 for both.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(target.getAbsolutePath(), opts);
		image.width = opts.outWidth;
		image.height = opts.outHeight;
		return image;
	}

	/**
	 * Reads a photo entry. An etag, when given, is sent as If-None-Match, and an unchanged entry
	 * (304) then gives null.
	 */
	private Entry getEntry(final String photoId, final String etag) throws OnlineServiceException {
		return (Entry) execute(new Executable() {
			@Override
			public Object execute() throws OnlineServiceException {
				HttpGet get = authorize(new HttpGet(entryUrl(photoId)));
				// Without an etag no condition is sent and the full entry is always read.
				if (!TextUtils.isEmpty(etag))
					get.addHeader(new BasicHeader("If-None-Match", etag));
				try {
					return entry(getFeed(get, null));
				} catch (OnlineServiceException ex) {
					// A 304 can only come back when an etag was sent.
					if (ex.getStatusCode() == 304)
						return null;
					throw ex;
				}
			}
		});
	}

	private Feed send(HttpEntityEnclosingRequestBase request, Entry entry) throws OnlineServiceException {
		request.addHeader(new BasicHeader("Content-Type", "application/atom+xml"));
		// The XML is sent as UTF-8 bytes.
		request.setEntity(new ByteArrayEntity(entry.toXML(true).getBytes(Charset.forName("UTF-8"))));
		return getFeed(request, null);
	}

	private static Entry entry(Feed feed) {
		// Only the first entry is used; an entry URL answers with a single one.
		return feed == null ? null : feed.entry(0);
	}

	/**
	 * Photo ids are Atom ids such as .../data/entry/user/{user}/albumid/{a}/photoid/{p}; the
	 * entry URL of the photo has "entry/api/" in that place, whatever form the id came in.
	 */
	private static String entryUrl(String photoId) {
		return photoId.replaceFirst("^http:", "https:")
				.replaceFirst("/data/(entry|feed)/(api/)?", "/data/entry/api/");
	}

	/**
	 * The Atom content src is preferred; the media:group content url is the fallback.
	 */
	private static String contentUrl(Entry meta) {
		Element content = meta.element(Element.CONTENT, ATOM);
		// A content element without src gives null; the media fallback is then not tried.
		if (content != null)
			return content.attributeValue("src", ATOM);
		Element group = meta.element("group", Feed.SCHEMA_MEDIA);
		content = group == null ? null : group.element(Element.CONTENT, Feed.SCHEMA_MEDIA);
		return content == null ? null : content.attributeValue("url", Feed.SCHEMA_MEDIA);
	}

	private static Element kind(String kind) {
		Element category = new Element(Element.CATEGORY, ATOM);
		category.addAttribute(new Attribute("scheme", Attribute.TYPE_CDATA, Feed.SCHEMA_GD_2005 + "#kind", null));
		category.addAttribute(new Attribute("term", Attribute.TYPE_CDATA, Feed.SCHEMA_GPHOTO + "#" + kind, null));
		return category;
	}

	/** Element.toXML writes text as it is, so text read from a parsed entry is escaped again. */
	private static String escape(String text) {
		return text == null ? null : Encoder.escape(text);
	}

	/**
	 * An album of the user; {@link #id} is its gphoto id.
	 */
	public class Album {
		public String id;
		public Entry meta;

		Album(Entry meta) {
			this.meta = meta;
			// The gphoto id, not the Atom id, is what album URLs are built from.
			this.id = meta.contentOf("id", Feed.SCHEMA_GPHOTO);
		}

		public PicasaService service() {
			return PicasaService.this;
		}

		/**
		 * Deletes a photo; without an etag the photo is deleted whatever its version.
		 */
		public void delete(final String photoId, final String etag) throws OnlineServiceException {
			execute(new Executable() {
				@Override
				public Object execute() throws OnlineServiceException {
					HttpDelete delete = authorize(new HttpDelete(entryUrl(photoId)));
					// "*" matches any version of the entry.
					delete.addHeader(new BasicHeader("If-Match", TextUtils.isEmpty(etag) ? "*" : etag));
					PicasaService.this.execute(delete);
					return null;
				}
			});
		}

		public Entry getMeta(String photoId, String etag) throws OnlineServiceException {
			return getEntry(photoId, etag);
		}

		/**
		 * Writes the metadata of a photo. A null title, summary, keywords or location keeps the
		 * current value. The summary must come escaped; the others are escaped here. With an etag
		 * a photo changed meanwhile fails with 412; without one it is overwritten. A missing photo
		 * fails with 404.
		 */
		public Entry updateMeta(Context context, String photoId, String title, String summary,
				String keywords, Location location, String etag) throws OnlineServiceException {
			// The current entry is read without an etag so it always comes back; the caller's etag
			// only guards the PUT.
			Entry current = getEntry(photoId, null);
			// An empty answer is reported as a missing photo, in the same form as a server 404.
			if (current == null)
				throw new OnlineServiceException(new StatusLineImpl(404, "Photo not found"), photoId, PICASA_URL, null);
			return putMeta(current, title, summary, keywords, location, etag);
		}

		/**
		 * Uploads an image file ({@code mimeType} defaults to image/jpeg) and then writes the given
		 * metadata, as for {@link #updateMeta}. When only that second step fails, the uploaded
		 * entry is returned all the same.
		 */
		public Entry uploadImage(Context context, final String title, String summary, String keywords,
				Location location, String mimeType, final File file) throws OnlineServiceException {
			final String mime = TextUtils.isEmpty(mimeType) ? "image/jpeg" : mimeType;
			Entry photo = (Entry) execute(new Executable() {
				@Override
				public Object execute() throws OnlineServiceException {
					// The photo is posted to this album's feed, addressed by its gphoto id.
					HttpPost post = authorize(new HttpPost(FEED_URL + "/albumid/" + id));
					// The Slug header names the photo, percent-encoded; an empty title falls back
					// to the file name.
					post.addHeader(new BasicHeader("Slug", Encoder.percentEncode(TextUtils.isEmpty(title) ? file.getName() : title)));
					post.setEntity(new FileEntity(file, mime));
					return entry(getFeed(post, null));
				}
			});
			// The second request is made only when there is metadata to write.
			if (photo != null && (title != null || summary != null || keywords != null || location != null)) {
				try {
					// The etag of the fresh upload is used, so the PUT fails with 412 if the photo
					// changed in between.
					photo = putMeta(photo, title, summary, keywords, location, photo.etag());
				} catch (OnlineServiceException ex) {
					// The failure is only logged; the caller gets the uploaded entry without the
					// metadata.
					Util.warn(ex, "Metadata of the uploaded image %s not written", photo.id());
				}
			}
			return photo;
		}

		/**
		 * PUT replaces the whole entry, so values left null are copied from {@code current}.
		 */
		private Entry putMeta(Entry current, String title, String summary, String keywords,
				Location location, String etag) throws OnlineServiceException {
			final Entry meta = new Entry(ATOM);
			// Text copied from current is escaped again; a summary given by the caller is passed
			// as it is, since it must come escaped.
			meta.update(Element.TITLE, title != null ? escape(title) : escape(current.title()), ATOM);
			meta.update(Element.SUMMARY, summary != null ? summary
					: escape(current.contentOf(Element.SUMMARY, ATOM)), ATOM);
			Element group = current.element("group", Feed.SCHEMA_MEDIA);
			if (keywords == null && group != null)
				keywords = group.contentOf("keywords", Feed.SCHEMA_MEDIA);
			// A new group holding only keywords replaces the old one, so other media:group
			// children of current are not sent.
			group = new Element("group", Feed.SCHEMA_MEDIA);
			group.update("keywords", escape(keywords), Feed.SCHEMA_MEDIA);
			meta.add(group);
			// The old location is kept unless a new one is given.
			Element where = current.element("where", Feed.SCHEMA_GEORSS);
			if (location != null) {
				where = new Element("where", Feed.SCHEMA_GEORSS);
				Element point = new Element("Point", Feed.SCHEMA_GML);
				// GML pos holds latitude then longitude, separated by a space, e.g. "48.85 2.35".
				point.update("pos", Double.toString(location.getLatitude()) + " "
						+ Double.toString(location.getLongitude()), Feed.SCHEMA_GML);
				where.add(point);
			}
			if (where != null)
				meta.add(where);
			meta.add(kind("photo"));

			String edit = current.link("edit");
			// The edit link is preferred; without one the URL is derived from the Atom id.
			final String url = TextUtils.isEmpty(edit) ? entryUrl(current.id()) : edit;
			final String match = TextUtils.isEmpty(etag) ? "*" : etag;
			return (Entry) execute(new Executable() {
				@Override
				public Object execute() throws OnlineServiceException {
					HttpPut put = authorize(new HttpPut(url));
					put.addHeader(new BasicHeader("If-Match", match));
					return entry(send(put, meta));
				}
			});
		}
	}

	/**
	 * A downloaded image: its file, its size in pixels and, for a Picasa photo, its entry.
	 */
	public static class Image {
		public Entry mMeta;
		public File mFile;
		public int width;
		public int height;
	}
}
