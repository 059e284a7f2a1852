/*
 * Resolves a sync conflict in favour of the local image. Once the base step has kept the row, the
 * local description, tags and location are sent to the remote entry through updateMeta. The
 * returned etag, id and source are then copied into changes for the local update. Any exception is
 * logged and turns the result into null.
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

public class LocalStrategy extends PicasaBaseStrategy {

	public LocalStrategy(long lastSyncTime) {
		
	}

	@Override
	public Uri resolveConflict(Context context, Cursor c, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes) {
		Uri img = null;

		try {

			// A null result here means the base step deleted the local row, so nothing is pushed.
			img = super.resolveConflict(context, c, remoteAlbum, remoteImage, changes);
			if (img != null) {
				// Copies the local description into changes; updateMeta escapes it before sending.
				DataStoreManager.putValue(changes, "data4",
						c.getString(c.getColumnIndex("data4")));
				Element updatedEntry = updateMeta(context, c, remoteAlbum, remoteImage, changes);
				if (updatedEntry != null) {
					DataStoreManager.putValue(changes, "data6", updatedEntry.etag());
					DataStoreManager.putValue(changes, "data5", updatedEntry.contentOf("id", "http://www.w3.org/2005/Atom"));
					DataStoreManager.putValue(changes, "data3", updatedEntry.attributeValue("src", "http://www.w3.org/2005/Atom"));
				}
			}

		} catch (Exception e) {
			Util.error("Error resolving conflict in image", e);
			img = null;
		}

		return img;
	}
}
