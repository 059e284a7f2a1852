/*
 * Contract for settling one local/remote image conflict. Pending column updates go into changes,
 * and the local image Uri is returned, or null.
 */
package net.velvero.gdata.picasa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.velvero.dromoris.atom.Entry;
import net.velvero.gdata.PicasaService;

public interface SyncStrategy {
	
	Uri resolveConflict(Context context, Cursor localImage, PicasaService.Album remoteAlbum, Entry remoteImage, ContentValues changes);

}
