package net.velvero.gdata.picasa;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.util.Encoder;
import net.velvero.util.Util;

/**
 * Shared conflict handling: deletes the local image when the remote one is gone, and sends local
 * meta data to the remote album.
 */
abstract public class PicasaBaseStrategy implements SyncStrategy {
	
	/**
	 * Reused escape buffer; guarded by synchronized so concurrent updateMeta calls on one strategy
	 * do not interleave.
	 */
	protected final StringBuffer buffer = new StringBuffer();

	/**
	 * Update local image meta data onto remote
	 * 
	 * @param context Application context
	 * @param c Image being synchronized
	 * @return the updated remote entry, or null if the update failed
	 */
	public Element updateMeta(Context context, Cursor c, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes) {
		String imgId = c.getString(c.getColumnIndex("data5"));
		String meta = null;
		Integer latitude = null;
		Integer longitude = null;
		Double altitude = null;

		// The description, from changes or else from the cursor, is sent escaped; a missing one
		// stays null.
		if (changes.containsKey("data4"))
			meta = Encoder.escape(changes.getAsString("data4"));
		else {
			synchronized (buffer) {
				buffer.delete(0, buffer.length());
				if (Encoder.escape(c.getString(c.getColumnIndex("data4")), buffer))
					meta = buffer.toString();
			}
		}

		String keywords; 
		if (changes.containsKey("tags"))
			keywords = changes.getAsString("tags");
		else
			keywords = c.getString(c.getColumnIndex("tags"));

		String addr;
		// Coordinates are only read from the cursor when the location is not changed; a changed
		// location goes to parseLocation with null coordinates.
		if (changes.containsKey("location"))
			addr = changes.getAsString("location");
		else {
			addr = c.getString(c.getColumnIndex("location"));
			latitude = c.getInt(c.getColumnIndex("latitude"));
			longitude = c.getInt(c.getColumnIndex("longitude"));
			altitude = c.getDouble(c.getColumnIndex("altitude"));
		}

		Location loc = AddressHelper.parseLocation(addr, latitude, longitude, altitude);
		Element updatedEntry = null;

		try {
			// Remote service failures are logged and give null, so callers keep the local-only
			// changes.
			updatedEntry =  remoteAlbum.updateMeta(context, imgId,  null, meta, keywords, loc, null);
		} catch (OnlineServiceException e) {
			Util.error("Error resolving conflict for an image", e);
		}		

		return updatedEntry;

	}	

	/**
	 * Returns the local image uri to continue with, or null when the remote image is missing and
	 * the local row was deleted.
	 */
	public Uri resolveConflict(Context context, Cursor c, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes) {
		ContentResolver cr = context.getContentResolver();
		Uri img = getImageUri(c);

		if (remoteImage == null) {
			// Only exactly one deleted row counts as success; otherwise the uri is returned and
			// the caller goes on as if the image still existed.
			if (cr.delete(img, null, null) == 1)
				img = null;
			else
				Util.warn("Error deleting an image %s", img);
		}

		return img;
	}

	/**
	 * Returns uri of the local image that is to be resolved.
	 * @param c Cursor pointing to the local image
	 * @return uri of the referenced image 
	 */
	protected Uri getImageUri(Cursor c) {
		long id = c.getLong(c.getColumnIndex("_id"));
		Uri img = Memories.Attachement.getUri(id);
		return img;
	}
}
