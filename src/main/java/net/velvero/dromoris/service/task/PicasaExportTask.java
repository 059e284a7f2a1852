/*
 * Synchronizes image attachments in the local memo store with a Picasa web album. execute
 * validates the album, runs the inherited clean task, picks a conflict strategy and then runs
 * three passes in a fixed order. The first pass pushes metadata for uploaded images changed after
 * the last sync time. The second pulls remote changes for the other uploaded images by comparing
 * etags, and the third uploads images that have no remote id yet. All passes query with the shared
 * PROJECTION, write sync columns back through DataStoreManager and report through one reused
 * SyncEvent; the sync time is saved only when every pass succeeds.
 */
package net.velvero.dromoris.service.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Date;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.picasa.LocalStrategy;
import net.velvero.gdata.picasa.SyncStrategy;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * Picasa export consists on 3 local tasks<br/>
 * - validate the album<br/>
 * - commit modifications to the specific strategy and deletions<br/>
 * - commit newly added images<br/>
 */
public class PicasaExportTask extends PicasaCleanTask {

	/**
	 * Property key for the time of the last completed sync. execute reads it to choose the cutoff
	 * between locally changed rows (data7 after it) and rows to check remotely (data7 at or before
	 * it).
	 */
	public final static String KEY_PREF_PICASA_SYNC_TIMESTAMP = "picasa-sync-timestamp";
	
	/**
	 * Prefix added to the simple class name read from preferences, so a stored value such as
	 * "a.b.Foo" resolves to net.velvero.gdata.picasa.Foo.
	 */
	private static final String STRATEGY_CLASS_PACKAGE = "net.velvero.gdata.picasa.";	
	
	/**
	 * Column set shared by all three passes. The memo position columns and attachement.data7 get
	 * aliases so the loops can find them by name, since the query spans memo and attachement
	 * columns.
	 */
	final String[] PROJECTION = { "_id", "memo_id", "tags", "location", "data5", "data6",
			"uri", "data4", "data8", "memo.data3 as latitude",
			"memo.data4 as longitude", "memo.data5 as altitude", "attachement.data7 as last_modified" };
	
	/**
	 * One event object is reused for every progress report; each notifyProgress overwrites its
	 * fields, so an observer that keeps a reference sees later values.
	 */
	private SyncEvent<String> event;
	/**
	 * Taken from App at construction; getFile uses it to wrap each attachment stream before the
	 * bytes are copied to the temp file.
	 */
	private Crypto crypto;
	
	public PicasaExportTask(Context context) {
		super(context);
		event = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
		crypto = App.getCrypto();
	}

	/**
	 * Check for local modifications by iterating over the list of image with an attachement data5 (picasa id)
	 * Identify strategy to apply (default is local strategy)
	 */
	public int commitModifiedImages(Context context, PicasaService.Album album, DataStoreManager db, SyncStrategy sync, final Filter filter, Long toTimestamp) throws OnlineServiceException, InterruptedException {
		Cursor c = null;
		String strFilter = null;
		if(filter != null) {
			strFilter = filter.getQuerySelection("memo");
		}
		// Holds the memo of the row in progress so a wrapped OnlineServiceException can point at
		// that memo's view URI.
		long memoId = 0;
		
		int nCommitted = 0;
		ContentValues values = new ContentValues();
		String msg = context.getString(R.string.picasa_update_remote);
		String msgCount = context.getString(R.string.n_from_m);
		StringBuffer b = new StringBuffer();

		notifyProgress(msg, 0);
		try {
			// Selects images that already have a remote id and whose data7 is later than the
			// cutoff. For example, with toTimestamp 1000 a row with data7 1500 is pushed here,
			// while one with data7 1000 is left to checkForModification.
			String selection = String.format("(%s IS NOT NULL AND %s > %s AND %s LIKE '%s')", 
					"attachement.data5", "attachement.data7", toTimestamp, "attachement.mime", "image/%");
			
			// The filter is wrapped in parentheses so any OR inside it cannot escape the AND with
			// the base condition.
			if (strFilter != null) {
				selection += " AND (" + strFilter + ")";
			}
			
			c = db.query(context, Memories.Attachement.CONTENT_URI, PROJECTION, selection, null, null);
			Util.warn("Update image changes to Picasa album %s : %s local changes found", album.id, c.getCount());
			
			final int idx_id = c.getColumnIndex("_id");
			final int idx_uri = c.getColumnIndex("uri");
			final int idx_descr = c.getColumnIndex("data4");
			final int idx_location = c.getColumnIndex("location");
			final int idx_tags = c.getColumnIndex("tags");
			final int idx_memoid = c.getColumnIndex("memo_id");
			final int idx_picasa_id = c.getColumnIndex("data5");
			final int idx_etag = c.getColumnIndex("data6");
			
			final int idx_lat = c.getColumnIndex("latitude");
			final int idx_lon = c.getColumnIndex("longitude");
			final int idx_alt = c.getColumnIndex("altitude");
			final int idx_modified = c.getColumnIndex("last_modified");

			values.clear();
			Entry meta = null;
			int count = c.getCount();
			String rid = null;
			while (c.moveToNext()) {
				// for each local modification, either we are in conflict, the file has been changed, or the file has been deleted
				// In this case we force upload of the local image summary
				long id = c.getLong(idx_id);
				String uri = c.getString(idx_uri);
				memoId = c.getLong(idx_memoid);
				
				// The memo coordinates are read as ints and the altitude as a double, then merged
				// with the attachment's own location text by AddressHelper.
				final int lat = c.getInt(idx_lat);
				final int lon = c.getInt(idx_lon);
				final double alt = c.getDouble(idx_alt);
				Location location = AddressHelper.parseLocation(c.getString(idx_location), lat, lon, alt);
				
				try {	
					meta = null;
					// The buffer is shared across rows and must be emptied so the escaped
					// description of the previous image is not prefixed to this one.
					b.delete(0, b.length());					
					Encoder.escape(c.getString(idx_descr), b);
					String imageId = c.getString(idx_picasa_id);
					String etag = c.getString(idx_etag);
					// Checked before each remote call, so a cancel stops the pass between images
					// rather than midway through a request.
					mInterrupt.assertInterrupted();
					
					// Sends the escaped description, tags and location together with the stored
					// etag; per the 412 case below, the server rejects the update when that etag
					// is stale.
					meta = album.updateMeta(context, imageId, null, b.toString(), c.getString(idx_tags), location, etag);
					// On success data7 is written back with the row's own last_modified value, so
					// the update itself does not push the row's modification time any later.
					if (fillUpdateValues(values, meta)) {
						Util.warn("Sync: Image %s locally changed (%s) -> updated remotely with new summary", id, uri);
						values.put("data7", c.getLong(idx_modified));
						rid = ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, id).toString();
						db.update(context, Uri.parse(rid), values, null, null);
						nCommitted++;
					} else {
						// Concurrent changes ?
						Util.warn("Sync: Error commiting image %s (%s)", id, uri);
					}
				} catch (OnlineServiceException ex) {
					// meta was reset to null before the call, so a 404 reaches resolveConflict
					// with null meta. A 412 refetches the remote entry, and any other status is
					// rethrown and wrapped by the outer catch.
					switch (ex.getStatusCode()) {
					case 404:
						// resource has been remotely deleted
						break;
					case 412:
						// meta data updated in the meantime by another request
						// keep remote version of data
						Util.warn(ex, "Sync: Handling concurrent changes of %s", id);
						meta = album.getMeta( c.getString(idx_picasa_id), null);
						break;
					default:
						throw ex;
					}
					
					if (meta == null) {
						Util.warn("Sync Image %s remotely deleted (%s) -> deleting locally. Meta: %s", id, uri, meta);
					}
					
					values.clear();
					// The strategy decides what to write locally and which row to change. Stamping
					// data7 with the cutoff moves that row to the side checkForModification
					// examines later in the same run.
					Uri u = sync.resolveConflict(context, c, album, meta, values);
					if(u != null) {
						values.put("data7", toTimestamp);
						db.update(context, u, values, null, null);
						nCommitted++;
					}
				} 
				
				values.clear();
				
				// Positions are zero-based. For example, with count 4 and the cursor at position
				// 1, idx is 2 and the reported percentage is round(200/4) = 50; with no rows the
				// loop never divides.
				int idx = c.getPosition() + 1;
				notifyProgress(msg + String.format(msgCount, idx, count), Math.round((idx * 100f) / count));
			}

			return nCommitted;
		} catch (InterruptedException ex) {
			// Rethrown here so the broad Exception handler below does not swallow a cancellation.
			throw ex;
		} catch (OnlineServiceException ex) {
			// Rewraps the failure with the view URI of the memo whose image failed; execute turns
			// it into an error message.
			throw new OnlineServiceException(ex.getRequestUrl(), Memories.Memo.getViewUri(memoId, filter).toString(), "Error commiting locally modified images", ex);
		} catch (Exception ex) {
			// Other failures are only logged and fall through to return -1, which execute treats
			// as a failed sync and answers with null.
			Util.error("Local modifications check error occured (interrupting sync)", ex);
		} finally {
			// Runs on every exit path, so the cursor is closed and observers always receive a
			// final 100%.
			DataStoreManager.closeCursor(c);
			notifyProgress(msg, 100);
		}
		
		return -1;
	}

	/** check modification done server side on the images of given filter */
	public int checkForModification(Context context, PicasaService.Album album, DataStoreManager db, SyncStrategy sync, final Filter filter, Long toTimestamp) throws InterruptedException {
		Cursor c = null;
		String strFilter = null;
		if(filter != null) {
			strFilter = filter.getQuerySelection("memo");
		}
		
		ContentValues values = new ContentValues();
		String msg = context.getString(R.string.picasa_checking_consistency);
		String msgCount = context.getString(R.string.n_from_m);
		
		notifyProgress(msg, 0);
		try {
			// This selection is the complement of the one in commitModifiedImages: uploaded images
			// whose data7 is at or before the cutoff, meaning they were not changed locally since
			// then.
			String selection = String.format("(%s IS NOT NULL AND %s <= %s AND %s LIKE '%s')", 
					"attachement.data5", "attachement.data7", toTimestamp, "attachement.mime", "image/%");

			if (strFilter != null) {
				selection += " AND (" + strFilter + ")";
			}
			
			c = db.query(context, Memories.Attachement.CONTENT_URI, PROJECTION, selection, null, null);
			int count = c.getCount();
			
			final int idx_id = c.getColumnIndex("_id");
			final int idx_uri = c.getColumnIndex("uri");
			final int idx_picasa_id = c.getColumnIndex("data5");
			final int idx_etag = c.getColumnIndex("data6");
			
			Util.warn("Sync: Update image changes from Picasa album %s : %s local images to be checked", album.id, c.getCount());
		
			while (c.moveToNext()) {
				values.clear();
				long id = c.getLong(idx_id);
				try {
					mInterrupt.assertInterrupted();
					
					// Fetches the current remote entry. TextUtils.equals treats two nulls as
					// equal, so a missing local etag counts as a change only when the remote etag
					// is set.
					Entry meta = album.getMeta(c.getString(idx_picasa_id), null);
					String local_etag = c.getString(idx_etag);
					String remote_etag = meta.etag();
					
					if (!TextUtils.equals(local_etag, remote_etag)) {
						Util.info("Sync: Image %s has been updated remotely. Updating... %s != %s", id, local_etag, remote_etag);	
						
						// GData assume the file has changed .. download the file
						// Reset to <toTimestamp> such image will be not be checked again afterwards.
						PicasaService.Image image = download(album.service(), meta.id());
						
						// When the download returns an image, its metadata replaces the entry
						// fetched above before the local values are filled.
						if (image != null) {
							meta = image.mMeta;
						}
						
						// Replaces the local row with the downloaded copy: summary, JPEG mime, new
						// file URI and dimensions. data7 is set to the cutoff so the row stays on
						// the not-locally-changed side.
						if (fillUpdateValues(values, meta)) {
							DataStoreManager.putValue(values, "data4", meta.contentOf("summary", "http://www.w3.org/2005/Atom"));
							values.put("mime", "image/jpeg");
							values.put("uri", image.mFile.toString());
							values.put("data1", image.width);
							values.put("data2", image.height);
							values.put("data7", toTimestamp);
							Uri rid = ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, c
									.getLong(idx_id));
							db.update(context, rid, values, null, null);
						} else {
							Util.warn("Sync: Error updating image locally %s (%s)", id, c.getString(idx_uri));
						}
					} else {
						Util.info("Sync: Image %s is OK: %s == %s", id, local_etag, remote_etag);
					}
				} catch (OnlineServiceException ex) {
					// A 404 asks the strategy how to handle a remote deletion, passing null meta.
					// Other status codes are logged and the loop moves on, so this pass never
					// aborts on a single image.
					switch (ex.getStatusCode()) {
					case 404:
						Util.warn("Sync: Image %s remotely deleted. Deleting locally...", id);
						values.clear();
						Uri u = sync.resolveConflict(context, c, album, null, values);
						if(u != null) {
							values.put("data7", toTimestamp);
							db.update(context, u, values, null, null);
						}
						break;
					default:
						Util.error("Sync: Local modifications check error occured (ignoring...)", ex);
						break;
					}
				} catch (InterruptedException ex) {
					throw ex;
				} catch (Exception ex) {
					Util.error("Sync: Local modifications check error occured (ignoring...)", ex);
				}
				int idx = c.getPosition() + 1;
				notifyProgress(msg + String.format(msgCount, idx, count), Math.round((idx * 100f) / count));
			}
			// Returns the number of rows examined, not the number updated; execute ignores the
			// value.
			return count;
		} catch (InterruptedException ex) {
			throw ex;
		} catch (Exception ex) {
			Util.error("Sync: Local modifications check error occured (ignoring...)", ex);
		} finally {
			DataStoreManager.closeCursor(c);
			notifyProgress(msg, 100);
		}
		
		return -1;
	}

	/**
	 * Upload by filter and directory 
	 */
	public int commitNewImages(Context context, PicasaService.Album album, DataStoreManager db, final Filter filter) throws OnlineServiceException, InterruptedException {
		Cursor c = null;
		String strFilter = null;
		if(filter != null) {
			strFilter = filter.getQuerySelection("memo");
		}
		long memoId = 0;
			
		ContentValues values = new ContentValues();
		String msg = context.getString(R.string.picasa_upload);
		String msgCount = context.getString(R.string.n_from_m);
		StringBuffer b = new StringBuffer();
		
		notifyProgress(msg, 0);
		File file = null;
		Constructor<?> c_exif_intf = null;
		Method m_getLatlon = null;
		// ExifInterface is looked up by reflection and only on API level 5 or higher. If the
		// lookup fails, both handles stay null and the EXIF check is skipped for every image.
		if(App.getApiLevel() >= 5) {
			try {
				Class<?> c_exif = Class.forName("android.media.ExifInterface");
				c_exif_intf = c_exif.getConstructor(new Class[]{String.class});
				m_getLatlon = c_exif.getMethod("getLatLong", new Class[]{float[].class});
			} catch (Exception e) {
				c_exif_intf = null;
				m_getLatlon = null;
			}
		 }
		
		 try {
			// New images are those with no remote id; the sync timestamp plays no part in this
			// selection.
			String selection = String.format("(%s IS NULL AND %s LIKE '%s')", "attachement.data5", "attachement.mime", "image/%");
			if (strFilter != null) {
				selection += " AND (" + strFilter + ")";
			}
			values.clear();
			c = db.query(context, Memories.Attachement.CONTENT_URI, PROJECTION, selection, null, null);
			
			final int idx_id = c.getColumnIndex("_id");
			final int idx_uri = c.getColumnIndex("uri");
			final int idx_descr = c.getColumnIndex("data4");
			final int idx_location = c.getColumnIndex("location");
			final int idx_tags = c.getColumnIndex("tags");
			
			final int idx_memoid = c.getColumnIndex("memo_id");
			final int idx_lat = c.getColumnIndex("latitude");
			final int idx_lon = c.getColumnIndex("longitude");
			final int idx_alt = c.getColumnIndex("altitude");
			final int idx_rotation = c.getColumnIndex("data8");

			final int idx_modified = c.getColumnIndex("last_modified");
			
			Util.warn("Upload images to Picasa album %s : %s new images found", album.id, c.getCount());
			int count = c.getCount();
			Location location;
			// Output array reused by every getLatLong call; only the boolean result is used.
			float[] lat_long = new float[2];
			while (c.moveToNext()) {
			
				memoId = c.getLong(idx_memoid);
				int rotation = c.getInt(idx_rotation);
				try {
					// getFile writes a decrypted and, if needed, rotated copy to a temp file. A
					// missing source file skips the upload, but the row still counts toward
					// progress.
					file = getFile(context, c.getString(idx_uri), rotation);
				} catch (FileNotFoundException ex) {
					file = null;
				}
				
				if (file != null) {
					mInterrupt.assertInterrupted();
						
					final int lat = c.getInt(idx_lat);
					final int lon = c.getInt(idx_lon);
					final double alt = c.getDouble(idx_alt);
					location = AddressHelper.parseLocation(c.getString(idx_location), lat, lon, alt);
					if(m_getLatlon != null) {
						try {
							Object exif = c_exif_intf.newInstance(file.getAbsolutePath());
							
							if((Boolean)m_getLatlon.invoke(exif, (Object)lat_long)) {
								// the image already carries its own position in EXIF
								location = null;
							}
						} catch (Exception e) {
							// A reflection failure clears both handles, so later images are
							// uploaded with the memo location and no further EXIF reads are
							// attempted.
							c_exif_intf = null;
							m_getLatlon = null;
						}
					}
					
					b.delete(0, b.length());
					Encoder.escape(c.getString(idx_descr), b);					
					Entry meta = album.uploadImage(context, null, b.toString(), c.getString(idx_tags), location, null, file);
					// The remote id and etag come from the upload response. data7 keeps the row's
					// own modification time, and the owning memo's modified column is then set to
					// the current time.
					if (fillUpdateValues(values, meta)) {
						values.put("data7", c.getLong(idx_modified));
						Uri rid = ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, c.getLong(idx_id));
						db.update(context, rid, values, null, null);
						
						// TODO: we should improve here, for multiple images, update only latest id
						values.clear();
						values.put("modified", System.currentTimeMillis());
						
						rid = ContentUris.withAppendedId(Memories.Memo.CONTENT_URI, c.getLong(idx_memoid));
						db.update(context, rid, values, null, null);
						values.clear();

						mInterrupt.assertInterrupted();
					} else {
						Util.warn("Error uploading image %s (%s)", c.getString(idx_id), c.getString(idx_uri));
					}
					// The temp file is removed after each row. The finally block deletes it again
					// if an exception leaves it behind mid-row.
					IO.deleteResource(file);
				}
				
				int idx = c.getPosition() + 1;
				notifyProgress(msg + String.format(msgCount, idx, count), Math.round((idx * 100f) / count));
			}
			
			// Returns the number of rows found, including any skipped because their file could not
			// be opened.
			return count;
		} catch (InterruptedException ex) {
			throw ex;
		} catch (OnlineServiceException ex) {
			throw new OnlineServiceException(ex.getRequestUrl(), Memories.Memo.getViewUri(memoId, filter).toString(), "Error commiting new images", ex);
		} catch (Exception ex) {
			Util.error("Local modifications check error occured (interrupting sync)", ex);
		} finally {
			DataStoreManager.closeCursor(c);
			IO.deleteResource(file);
			notifyProgress(msg, 100);
		}
		
		return -1; 
	}
	
	/**
	 * returns strategy for managing concurrent updates on images
	 */
	public SyncStrategy getStrategy(Context context, long lastSyncTime) {	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to LocalStrategy when no strategy is configured; any package part of the
		// stored name is dropped below.
		String temp = prefs.getString(context.getString(R.string.key_sync_strategy), "LocalStrategy");
		int n = temp.lastIndexOf(".");
		if(n >= 0) {
			temp = temp.substring(n+1);
		}
		
		String strategyClassName = STRATEGY_CLASS_PACKAGE + temp;
		Class<?> clazz = null;
		
		try {
			clazz = Class.forName(strategyClassName);
		} catch (ClassNotFoundException e) {
			Util.error(e, "Strategy class %s not found", strategyClassName);
			// An unknown class name falls back to LocalStrategy, whose constructors are then tried
			// in the same way.
			clazz = LocalStrategy.class;
		}
		
		// prefer the constructor taking the last sync time, fall back to the default one
		SyncStrategy sync = null;
		Constructor<?> ctor = null;
		try {
			// A constructor taking the last sync time is preferred; only when it is absent is the
			// no-argument constructor tried.
			ctor = clazz.getConstructor(new Class[]{long.class});
			sync = (SyncStrategy)ctor.newInstance(lastSyncTime);			
		} catch (NoSuchMethodException ex) {
			try {
				ctor = clazz.getConstructor();
				sync = (SyncStrategy)ctor.newInstance();
			} catch (Exception e) {
				Util.error(ex, "Constructor %s not found", strategyClassName);
			}
		} catch (Exception ex) {
			Util.error(ex, "Error instantiating Strategy class %s. Default is used", strategyClassName);
		}
		
		// Covers every failed instantiation path, so the caller always gets a strategy.
		if(sync == null) {
			sync = new LocalStrategy(lastSyncTime);
		}
		Util.warn("%s sync strategy selected", sync.getClass().getName());
		
		return sync;
	}

	@Override
	public Uri execute(Context context, DataStoreManager db, final Filter filter) throws InterruptedException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The album id may be null; validateAlbum receives it as is, and its failure ends the task
		// with an error result.
		String albumId = prefs.getString("memoires.picasa-album.id", null);
		
		Authorizator auth = Authorizator.getAuth(context);
		PicasaService picasaService = new PicasaService(auth);		
		PicasaService.Album album = null;
		try {
			album = validateAlbum(context, picasaService, albumId, db);
		} catch (OnlineServiceException ex) {
			Util.error("Error synchronizing with Google Picasa", ex);
				
			// The error is reported to the user whether or not it carries an http redirect.
			return ServiceActivity.build(ServiceActivity.MessageType.ERROR,
				context.getString(R.string.error_job_exec, context.getString(R.string.imex_sheet_synch)) ,
				Util.getDisplayRepresentation(ex));
		}
		
		mInterrupt.assertInterrupted();
		// Records the sync as started (state 0). The same status row is updated to state 1 with
		// the final timestamp once all passes finish.
		Uri resultId = GDocExportTask.updateStatus(context, db, null, album.meta, 0, System.currentTimeMillis());
		Uri uri;
		// The inherited clean task must succeed; a null result stops the export before any image
		// pass runs.
		if (super.execute(context, db, filter) == null) {
			uri = ServiceActivity.build(
					ServiceActivity.MessageType.ERROR,
					context.getString(R.string.error_job_exec, "Error synchronizing with Picasa"),
					null,
					Uri.parse("http://picasaweb.google.com/m"));
		} else {
			long lastSyncTime = 0;
			try {
				// A missing or unreadable property leaves 0. Every uploaded image with a positive
				// data7 then counts as locally changed in the first pass.
				lastSyncTime = (Long)db.getProperty(context, KEY_PREF_PICASA_SYNC_TIMESTAMP, 0L);
			} catch (Exception e) {}
			Util.warn("Last synchronization time used by Picasa Sync: " + new Date(lastSyncTime).toLocaleString());
			
    		SyncStrategy sync = getStrategy(context, lastSyncTime);

    		mInterrupt.assertInterrupted();
    		try {
	    		// A negative result means an unexpected error that was already logged, and the
	    		// task returns null instead of a message.
	    		if(commitModifiedImages(context, album, db, sync, filter, lastSyncTime) < 0) {
	    			return null;
	    		}
    		} catch(OnlineServiceException ex) {
    			return ServiceActivity.build(
    					ServiceActivity.MessageType.ERROR,
    					context.getString(R.string.error_job_exec, context.getString(R.string.imex_sheet_synch)),
    					Util.getDisplayRepresentation(ex), Uri.parse(ex.getRedirectUrl()));
    		}
			
			mInterrupt.assertInterrupted();
    		// Its result is ignored, and its per-image errors are only logged, so a failing remote
    		// check never stops the upload pass.
    		checkForModification(context, album, db, sync, filter, lastSyncTime);

			mInterrupt.assertInterrupted();
			try {
	    		if(commitNewImages(context, album, db, filter) < 0) {
	    			return null;
	    		}
    		} catch(OnlineServiceException ex) {
    			return ServiceActivity.build(
    					ServiceActivity.MessageType.ERROR,
    					context.getString(R.string.error_job_exec, context.getString(R.string.imex_sheet_synch)),
    					Util.getDisplayRepresentation(ex), Uri.parse(ex.getRedirectUrl()));
    		}

			notifyProgress(context.getString(R.string.picasa_sync), 100);
			// The new sync time is stored only after all three passes, so an aborted run reuses
			// the old cutoff next time.
			long timestamp = System.currentTimeMillis();
	        db.setProperty(context, KEY_PREF_PICASA_SYNC_TIMESTAMP, timestamp);

	        GDocExportTask.updateStatus(context, db, resultId, album.meta, 1, timestamp);

			mInterrupt.assertInterrupted();
	        Util.warn("Picasa synchronization with album %s is finished", album.id);
	        uri = Uri.parse("http://picasaweb.google.com/m");
		}
		      
        return uri;
	}
	
	/**
	 * Publishes the current progress message and percentage to the observers
	 */	
	@Override
	protected void notifyProgress(final String msg, final int percent) {
		event.progress = percent;
		event.message = msg;
        // notifyObservers notifies only after setChanged, so both are called on every report.
        setChanged();
        notifyObservers(event);
	}
	
	private File getFile(Context context, final String uri, int rotate) throws URISyntaxException, IOException {
		// Every call reuses the same temp path, so each image overwrites the previous copy;
		// commitNewImages deletes it after each upload.
		String fileName = App.getTempFolder("images") + File.separator + "picasa.temp";

		boolean isStored = false;
		final Uri imageUri = Uri.parse(uri);
		// The source size is passed to the crypto wrapper, which produces the readable bytes from
		// the attachment stream.
		final long length = IO.sizeOf(imageUri);
		
		InputStream imageIs = null;
		InputStream is = null;
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(new File(fileName));
			imageIs = context.getContentResolver().openInputStream(imageUri);
			is = crypto.getInputStreamWrapper(imageIs, length);
			
	    	// A non-zero rotation decodes the image, rotates it by the stored degrees and
	    	// re-encodes it as JPEG at quality 100.
	    	if(rotate != 0) {
	    		Matrix matrix = new Matrix();
	    		matrix.postRotate(rotate);
	    		
	    		try {
		    		Bitmap image = Visuals.getBitmap(context, is, null, null, matrix);
		    		isStored = image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			    	image.recycle();
	    		} catch (Throwable t) {
	    			IO.close(is);
	    			IO.close(imageIs);
					IO.close(out);
					
	    			out = new FileOutputStream(new File(fileName));
	    			imageIs = context.getContentResolver().openInputStream(imageUri);
	    			is = crypto.getInputStreamWrapper(imageIs, length);
	    			
	    			isStored = false;
	    		}
	    	}
	    	
	    	// Copies the bytes unchanged when there is no rotation or when re-encoding failed or
	    	// reported failure.
	    	if(!isStored) {
	    		IO.copy(is, out);	    		
	    	}				
		} finally {
			IO.close(is);
			IO.close(imageIs);
			IO.close(out);
		}
		return new File(fileName);
	}
}
