/*
 * Resolves a conflict in favour of the remote image. When the base step keeps the local row, the
 * remote Atom summary replaces the local description in changes and nothing is sent to the server.
 * Any exception is logged and yields null.
 */
package net.velvero.gdata.picasa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.velvero.dromoris.atom.Entry;
import net.velvero.gdata.PicasaService;
import net.velvero.util.Util;

public class RemoteStrategy extends PicasaBaseStrategy {

	public RemoteStrategy(long lastSyncTime) {
	    
	}

	public Uri resolveConflict(Context context, Cursor c, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes) {
		Uri img = null;

		try {

			img = super.resolveConflict(context, c, remoteAlbum, remoteImage, changes);
			if (img != null) {
				changes.put("data4", remoteImage.contentOf("summary", "http://www.w3.org/2005/Atom"));
			}

		} catch (Exception e) {
			Util.error("Error resolving conflict in image", e);
			img = null;
		}

		return img;
	}
}
