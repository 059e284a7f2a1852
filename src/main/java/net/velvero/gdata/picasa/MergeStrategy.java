/*
 * Runs the base deletion check first. It then writes the combined description into changes and
 * sends it, with the local tags and location, through updateMeta. Only the returned etag is
 * recorded, and any exception is logged and yields null.
 */
package net.velvero.gdata.picasa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.gdata.PicasaService;
import net.velvero.util.Util;

/**
 * Sync conflict handler that keeps the local description, appends the remote
 * summary to it and pushes the merged meta data onto the remote image.
 */
public class MergeStrategy extends PicasaBaseStrategy {

	public MergeStrategy(long lastSyncTime) {
	}

	public Uri resolveConflict(Context context, Cursor c, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes) {
		Uri img = null;

		try {

			img = super.resolveConflict(context, c, remoteAlbum, remoteImage, changes);
			if (img != null) {
				// Example: local "Beach" and remote summary "Sunset" give "Beach (Sunset)". A null
				// on either side is concatenated as the text null.
				DataStoreManager.putValue(changes, "data4", c.getString(c.getColumnIndex("data4")) + " (" + remoteImage.contentOf("summary", "http://www.w3.org/2005/Atom") + ")");
				Element updatedEntry = updateMeta(context, c, remoteAlbum, remoteImage, changes);
				if (updatedEntry != null)
					DataStoreManager.putValue(changes, "data6", updatedEntry.etag());
			}

		} catch (Exception e) {
			Util.error("Error resolving conflict in image", e);
			img = null;
		}
		
		return img;
	}
}
