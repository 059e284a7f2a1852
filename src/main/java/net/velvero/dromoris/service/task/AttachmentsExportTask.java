/*
 * Synchronizes non-image attachments with a Drive folder, after the inherited clean step has
 * succeeded. execute resolves the folder, reads the last sync timestamp and runs three passes over
 * the attachment rows that match the filter. The first pushes metadata of rows changed locally
 * since the timestamp. The second pulls remote edits for rows unchanged locally, detected by
 * comparing etags. The third uploads rows that have no remote id yet. All passes share PROJECTION,
 * delete a local row when Drive answers 404, and report progress through one reused event object;
 * the timestamp is saved only after all three passes finish.
 */
package net.velvero.dromoris.service.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Date;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories.Attachement;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.json.JSONObject;

public class AttachmentsExportTask extends AttachmentsCleanTask {
	
	// online sync properties
	public static final String KEY_PREF_DRIVE_SYNC_TIMESTAMP = "drive-sync-timestamp";
	/**
	 * Built from the device manufacturer and product, so devices that differ in these get
	 * different folder names.
	 */
	public static final String DRIVE_ATTACHMENTS_FOLDER = String.format("Memoires Attachments (%s-%s)",Build.MANUFACTURER,Build.PRODUCT);
	/**
	 * The methods look up columns by these names and aliases: latitude, longitude and altitude
	 * come from the memo table, and last_modified is attachement.data7. Renaming an alias makes
	 * getColumnIndex return -1 for it.
	 */
	final String[] PROJECTION = new String[]{"_id","memo_id","tags","location","data5","data6","uri","data4","data8","memo.data3 as latitude","memo.data4 as longitude","memo.data5 as altitude","attachement.data7 as last_modified","data1","data2","mime"};
	
	/**
	 * One instance is reused for every notification, so observers receive the same object with its
	 * progress and message overwritten each time.
	 */
	private SyncEvent<String> event = new SyncEvent<String>(SyncEvent.EventType.INFO,this); 
	
	/**
	 * Used by getFile to wrap the attachment stream before it is copied for upload.
	 */
	private Crypto crypto;
	
	public AttachmentsExportTask(Context context) {
		super(context);
		crypto = App.getCrypto();
	}

	/**
	 * Commits files modified (descriptions, tags, location) since the last synchronization timestamp
	 * @param from the last synchronization timestamp
	 * @return the number of checked files or -1 on error
	 */
	public int commitModifiedFiles(Context context,DriveService service,String folderId,DataStoreManager db,Filter filter,Long from) throws OnlineServiceException,InterruptedException {
	
		String criteria = null;
		if( filter != null )
		{
			// The selection is scoped to the memo table and later ANDed onto this method's own
			// query in parentheses.
			criteria = filter.getQuerySelection("memo");
		}
		Cursor cur = null;
		ContentValues vals = new ContentValues();
		StringBuffer b = new StringBuffer();
		long memoId = 0;
		
		final String msgCount = context.getString(R.string.n_from_m);
		final String msg = context.getString(R.string.drive_update_remote);
		notifyProgress(msg, 0);
		
		try {
			// commit file updates (modified timestamp > last drive sync)
			String query = String.format("(%s IS NOT NULL AND %s > %s AND %s NOT LIKE '%s')","attachement.data5","attachement.data7",from,"attachement.mime","image/%");	
			if( criteria != null ) {query+=" AND ("+criteria+")";}
			cur = db.query(context, Attachement.CONTENT_URI, PROJECTION, query,null,null);
			
			Util.warn("Update file changes to Drive folder %s : %s local changes found",folderId,cur.getCount());
			
			// the data columns
			final int idx_id = cur.getColumnIndex("_id");
			final int idx_remote_id = cur.getColumnIndex("data5");	
			final int idx_etag = cur.getColumnIndex("data6");
			final int idx_uri = cur.getColumnIndex("uri");
			final int idx_descr = cur.getColumnIndex("data4");
			final int idx_location = cur.getColumnIndex("location");
			final int idx_tags = cur.getColumnIndex("tags");
			final int idx_memoid = cur.getColumnIndex("memo_id");
			final int idx_lat = cur.getColumnIndex("latitude");
			final int idx_lon = cur.getColumnIndex("longitude");
			final int idx_alt = cur.getColumnIndex("altitude");
			final int idx_modified = cur.getColumnIndex("last_modified");
			JSONObject r = null;
			vals.clear();
			
			final int total = cur.getCount();
			
			while( cur.moveToNext() )
			{
				final long id = cur.getLong(idx_id);
				memoId = cur.getLong(idx_memoid);
				final String uri = cur.getString(idx_uri);
				
				int lat = cur.getInt(idx_lat);
				int lon = cur.getInt(idx_lon);
				double alt = cur.getDouble(idx_alt);
				
				Location location = AddressHelper.parseLocation(cur.getString(idx_location),
						lat,
						lon,
						alt);
				r = null;
				try
				{
					// The buffer is shared across rows, so it is emptied before each description
					// is escaped into it.
					b.delete(0, b.length());
					Encoder.escape( cur.getString(idx_descr), b );
							
					final String fileId = cur.getString(idx_remote_id);
					final String etag = cur.getString(idx_etag);
					
					mInterrupt.assertInterrupted();
					// normally, uri should have not been changed (descr, location)
					r = service.updateMeta(context,
						fileId,
						null,
						b.toString(),
						cur.getString(idx_tags),
						location,
						etag);
					
					// On success, data7 is rewritten with the row's own last_modified, so the
					// stored timestamp goes into the same update as the values taken from the
					// response.
					if( fillUpdateValues(vals,r))
					{
						Util.warn("File %s locally changed (%s) -> updated remotely summary",id,uri);
						vals.put("data7", cur.getLong(idx_modified));
						db.update(context, ContentUris.withAppendedId(Attachement.CONTENT_URI,id),vals,null,null);
					}else
					{
						Util.warn("Sync: Error commiting file %s (%s)",id,uri);
					}
				}catch( InterruptedException e )
				{
					throw e;
				}catch( OnlineServiceException e )
				{
					switch( e.getStatusCode() )
					{
					// For 412 the remote metadata is fetched and control falls through to the 404
					// case. A null result is treated as a remote deletion; otherwise the row is
					// left as is. An exception from service.get here leaves the loop and reaches
					// the outer handler.
					case HttpURLConnection.HTTP_PRECON_FAILED:
						// the etag of the file has been changed remotely, check if the file still exists
						Util.warn(e,"Sync: (NO) Handling concurrent changes of %s",id );
						r = service.get(cur.getString(idx_remote_id));
						// do not break
					case HttpURLConnection.HTTP_NOT_FOUND:
						// file does not exist anymore
						if( r == null )
						{
							Util.warn("Sync: File %s remotely deleted (%s) -> deleting locally. Meta: %s",id,uri,r );
							Uri contentUri = ContentUris.withAppendedId(Attachement.CONTENT_URI,id);
							if( db.delete(context, contentUri, null, null) != 1)
							{
								Util.warn("Error deleting a file %s",id);
							}
							break;
						}break;
					// Any other status aborts the whole pass; the outer handler wraps it with a
					// link to the memo being processed.
					default:
						throw e;
					}
					
				}
				// Cleared so values from this row cannot leak into the next row's update.
				vals.clear();
				
				int idx = cur.getPosition()+1;
				// The cursor position is 0-based, hence +1. With 4 rows, after the third row idx=3
				// and the percentage is round(100*3/4)=75.
				notifyProgress(new StringBuilder(msg).append( String.format( msgCount, idx, total)).toString(), Math.round( 100f*idx/total));
			}
			// Returns the number of rows visited, not the number successfully updated.
			return total;
		}
		catch( InterruptedException e )
		{
			throw e;
		}
		catch( OnlineServiceException e )
		{
			// memoId holds the memo of the last row reached, so the error links to that memo's
			// view.
			throw new OnlineServiceException(e.getRequestUrl(),Memo.getViewUri(memoId, filter).toString(),"Error commiting locally modified attachments",e); 
		}catch( Exception e )
		{
			// Other failures are logged and the method falls through to return -1 after the
			// finally block.
			Util.error("Local modifications check error occured (interrupting sync)", e );
		}finally
		{
			// Runs on every exit path, so the cursor is closed and progress is always reported as
			// 100.
			DataStoreManager.closeCursor(cur);
			
			notifyProgress(msg,100);
		}
		return -1;
	}
	
	/**
	 * Pulls remote changes for uploaded rows not modified locally since from and returns how many
	 * rows were updated locally. Per-row failures are logged and skipped, and only
	 * InterruptedException propagates. Any other failure outside the loop yields -1.
	 */
	public int checkForModification(Context context,DriveService service,String folderId,DataStoreManager db,Filter filter,Long from) throws InterruptedException
	{
		String criteria = null;
		if( filter != null )
		{
			criteria = filter.getQuerySelection("memo");
		}
		Cursor cur = null;
		ContentValues vals = new ContentValues();
		final String msg = context.getString(R.string.drive_checking_consistency);
		final String msgCount = context.getString(R.string.n_from_m);
		int processed = 0;
		
		notifyProgress(msg, 0);
		
		try
		{
			// files not modified locally since last drive sync
			String query = String.format("(%s IS NOT NULL AND %s <= %s AND %s NOT LIKE '%s')","attachement.data5","attachement.data7",from,"attachement.mime","image/%");
			
			if( criteria != null ) {query+=" AND ("+criteria+")";}
			cur = db.query(context, Attachement.CONTENT_URI, PROJECTION, query,null,null);
			
			// the data columns
			final int total = cur.getCount();
			Util.warn("Update file changes from Google Drive %s : %s local files to be checked",folderId,cur.getCount());
			
			final int idx_id = cur.getColumnIndex("_id");
			final int idx_remote_id = cur.getColumnIndex("data5");	
			final int idx_etag = cur.getColumnIndex("data6");
			final int idx_uri = cur.getColumnIndex("uri");
			
			while( cur.moveToNext() )
			{
				final long id = cur.getLong(idx_id);
			
				vals.clear();
				
				try
				{
					JSONObject r = service.get(cur.getString(idx_remote_id));
					mInterrupt.assertInterrupted();
					final String localEtag = cur.getString(idx_etag);
					final String remoteEtag = r.getString(DriveService.Fields.etag);
		
					// if etag does not match the remote one (i.e. a file has been updated through web) -> update local description
					if( ! TextUtils.equals( localEtag, remoteEtag ))
					{
						Util.info("File %s has been updated remotely. Updating description. %s != %s",id,localEtag,remoteEtag);
						if( fillUpdateValues(vals,r))
						{
							// The description is unescaped, which reverses the Encoder.escape
							// applied before it is sent to Drive.
							DataStoreManager.putValue(vals, "data4", Encoder.unescape(r.getString(DriveService.Fields.description)));
							// Setting data7 to from rather than the current time keeps the row at
							// or below the next sync timestamp, so the next run does not push it
							// back as a local change.
							vals.put("data7", from);
							db.update(context, ContentUris.withAppendedId(Attachement.CONTENT_URI,cur.getLong(idx_id)), vals, null, null);
							++processed;	
						}else
						{
							Util.warn("Error updating file locally %s (%s)",id, cur.getString(idx_uri));
						}
					}else
					{
						Util.info("File %s is OK: %s == %s",id,localEtag,remoteEtag);
					}
				}catch( OnlineServiceException e )
				{
					switch( e.getStatusCode() )
					{
					// Only a 404 deletes the local row; every other status is logged and the loop
					// moves on to the next row.
					case HttpURLConnection.HTTP_NOT_FOUND:
							Util.warn("Sync: File %s remotely deleted (%s) -> deleting locally.",id,cur.getString(idx_uri));
							Uri contentUri = ContentUris.withAppendedId(Attachement.CONTENT_URI,id);
							if( db.delete(context, contentUri, null, null) != 1)
							{
								Util.warn("Error deleting a file %s",id);
							}
							break;
					default:
						Util.error("Sync: Local modifications check error occured (ignoring...)", e );	
					}
				}catch( InterruptedException e )
				{
					throw e;
				}catch( Exception e )
				{
					Util.error("Local modifications check error occured (ignoring...)", e );	
				}
				int idx = cur.getPosition()+1;
				notifyProgress(new StringBuilder(msg).append( String.format( msgCount, idx, total)).toString(), Math.round( 100f*idx/total));
			}
			return processed;
		}catch( InterruptedException e )
		{
			throw e;
		}catch( Exception e )
		{
			Util.error("Local modifications check error occured (ignoring...)", e );	
		}
		finally{
			
			DataStoreManager.closeCursor(cur);
			
			notifyProgress(msg, 100);
		}
		return -1;
	}
	
	/**
	 * Uploads matching non-image attachments that have no remote id (data5 NULL) and returns the
	 * number of rows visited, or -1 on an unexpected failure.
	 */
	public int commitNewFiles(Context context,DriveService service,String folderId,DataStoreManager db,Filter filter) throws OnlineServiceException,InterruptedException {
		
		String criteria = null;
		if( filter != null )
		{
			criteria = filter.getQuerySelection("memo");
		}
		Cursor cur = null;
		ContentValues vals = new ContentValues();
		StringBuffer b = new StringBuffer();
		long memoId = 0;
		
		final String msg = context.getString(R.string.drive_upload);
		final String msgCount = context.getString(R.string.n_from_m);
		notifyProgress(msg, 0);
		File f = null;
	
		try {
			// non-image attachments not uploaded yet
			String query = String.format("(%s IS NULL AND %s NOT LIKE '%s')","attachement.data5","attachement.mime","image/%");	 
			if( criteria != null ) {query+=" AND ("+criteria+")";}
			vals.clear();
			cur = db.query(context, Attachement.CONTENT_URI, PROJECTION, query,null,null);
			
			final int idx_id = cur.getColumnIndex("_id");		
			final int idx_uri = cur.getColumnIndex("uri");
			final int idx_descr = cur.getColumnIndex("data4");
			final int idx_memoid = cur.getColumnIndex("memo_id");
			final int idx_height = cur.getColumnIndex("data2");
			final int idx_mime = cur.getColumnIndex("mime");
			
			final int idx_modified = cur.getColumnIndex("last_modified");
			
			Util.warn("Upload files to Google Drive folder %s : %s new files found",folderId,cur.getCount());
			 
			final int total = cur.getCount();
			while( cur.moveToNext() )
			{
				 memoId = cur.getLong(idx_memoid);
				 // Read from the data2 column and passed to getFile as the expected size.
				 long size = cur.getInt(idx_height);
				 String mimeType = cur.getString(idx_mime);
				 
				 File origFile = null;
				 // copy the attachment into a temporary file
				 try{
					 // If the URI cannot be resolved to a file, f is set to null and the row is
					 // skipped, though it still counts toward progress.
					 Uri uri = Uri.parse(cur.getString(idx_uri));
					 origFile = IO.uri2file(uri);
					 f = getFile(context,uri,size);
				 }catch(FileNotFoundException e){f = null;}
				 
				 if( f != null )
				 {
					 b.delete(0, b.length());
					 Encoder.escape(cur.getString(idx_descr), b);
					 mInterrupt.assertInterrupted();
					 // The encrypted temp copy is uploaded under the original file's name, with
					 // the escaped description.
					 JSONObject r = service.upload(f,origFile.getName(),mimeType,folderId,b.toString());
	
					 // On success the remote values and last_modified go into the attachment row,
					 // then the same vals object is cleared and reused to set the parent memo's
					 // modified time to now.
					 if( fillUpdateValues(vals,r))
					 {
						 // store last_modified
						 vals.put("data7", cur.getLong(idx_modified));
						 
						 db.update(context, ContentUris.withAppendedId(Attachement.CONTENT_URI,cur.getLong(idx_id)), vals, null, null);
						 vals.clear();
						 //update memo modified date
						 vals.put("modified", System.currentTimeMillis());
						 db.update(context, ContentUris.withAppendedId(Memo.CONTENT_URI,cur.getLong(idx_memoid)), vals, null, null);
						 vals.clear();
						 mInterrupt.assertInterrupted();
					 }else
					 {
						 Util.warn("Error uploading file %s (%s)",cur.getString(idx_id), cur.getString(idx_uri));
					 }
					 // The temp file is deleted after each row, because getFile reuses a single
					 // fixed path for every row.
					 IO.deleteResource(f);
				 }
				 int idx = cur.getPosition()+1;
				 notifyProgress(new StringBuilder(msg).append( String.format( msgCount, idx, total)).toString(), Math.round( 100f*idx/total));
			}
			return total;
		}catch( InterruptedException e )
		{
			throw e;
		}catch( OnlineServiceException e )
		{
			throw new OnlineServiceException(e.getRequestUrl(),Memo.getViewUri(memoId, filter).toString(),"Error commiting new attachments",e);
		}catch( Exception e )
		{
			Util.error("Local modifications check error occured (interrupting sync)", e );	
		}finally
		{
			DataStoreManager.closeCursor(cur);
			// Deletes the temp file again in case an exception was thrown between getFile and the
			// per-row delete.
			IO.deleteResource(f);
			
			notifyProgress(msg,100);
		}
		
		return -1;
	}
	

	/**
	 * Runs the sync as a whole: it validates the Drive folder stored in preferences and returns
	 * null if that fails, then runs the inherited clean task. If that task returns null, an error
	 * Uri is returned. Otherwise the three passes run in order and a Drive link is returned. A -1
	 * from the commit passes returns null, while their OnlineServiceExceptions become error Uris.
	 * The result of checkForModification is ignored.
	 */
	@Override
	public Uri execute(Context context,DataStoreManager db,Filter filter) throws InterruptedException {
		
		mInterrupt.assertInterrupted();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String folderId = prefs.getString("memoires.drive.folder.id",null);
		Authorizator auth = Authorizator.getAuth(context);
		DriveService service = new DriveService(auth);
		
		try{
			// validateStorage may replace the stored folder id, which can be null at this point;
			// the returned id is used by all later passes.
			folderId = validateStorage(context,service,folderId,db);
		}catch(OnlineServiceException e )
		{
			Util.error("Error validating attachments folders on the Drive", e);
			return null;
		}
		
		mInterrupt.assertInterrupted();
		
		Uri result = null;
		if( super.execute(context,db,filter) == null )
		{
			result = ServiceActivity.build(ServiceActivity.MessageType.ERROR,context.getString(R.string.error_job_exec,context.getString(R.string.imex_sheet_synch)), "Error synchronizing with Google Drive",Uri.parse("https://drive.google.com"));
		}else
		{
			mInterrupt.assertInterrupted();
			long lastSyncTime = 0;
			try{
				// Any read failure is swallowed and leaves 0, so every uploaded row with a
				// positive data7 is treated as locally modified.
				lastSyncTime = (Long)db.getProperty(context,KEY_PREF_DRIVE_SYNC_TIMESTAMP,0L);
			}catch( Exception e )
			{
			}
			Util.warn("Last synchronization time used by Google Drive Sync: "+new Date(lastSyncTime).toLocaleString());
			
			try
			{
				if(commitModifiedFiles(context,service,folderId,db,filter,lastSyncTime) < 0 ) return null;
			}catch( OnlineServiceException e )
			{
				return ServiceActivity.build(ServiceActivity.MessageType.ERROR,context.getString(R.string.error_job_exec,context.getString(R.string.imex_sheet_synch)),
						Util.getDisplayRepresentation(e),Uri.parse(e.getRedirectUrl()));
			}
			
			mInterrupt.assertInterrupted();
			checkForModification(context, service, folderId, db, filter, lastSyncTime);
			
			mInterrupt.assertInterrupted();
			try
			{
				if(commitNewFiles(context,service,folderId,db,filter) < 0 ) return null;
			}catch( OnlineServiceException e )
			{
				return ServiceActivity.build(ServiceActivity.MessageType.ERROR,context.getString(R.string.error_job_exec,context.getString(R.string.imex_sheet_synch)),
						Util.getDisplayRepresentation(e),Uri.parse(e.getRedirectUrl()));
			}
			//fire completion event
			
			notifyProgress(context.getString(R.string.drive_sync),100);
			
			// Saved only after all passes complete, so a failed or interrupted run repeats with
			// the old timestamp. Timestamps written during this run (from, or the rows' own
			// last_modified) are earlier than this value.
			db.setProperty(context,KEY_PREF_DRIVE_SYNC_TIMESTAMP, System.currentTimeMillis());
			mInterrupt.assertInterrupted();
			Util.warn("Google Drive synchronization with folder %s is finished",folderId);
			
			result = Uri.parse("https://drive.google.com");
		}
		return result;
	}

	@Override
	protected void notifyProgress(String msg,int percent)
	{
		// The shared event is mutated and the changed flag is set before each notification;
		// observers should copy the fields if they keep them.
		event.progress = percent;
		event.message = msg;
		setChanged();
		notifyObservers(event);
	}
	
	/**
	 * Copies the content at uri through the crypto input stream wrapper into the fixed temp path
	 * drive.temp in the app temp folder. Each call overwrites the previous copy, so callers must
	 * finish with and delete the file before the next call.
	 */
	private File getFile(Context context,Uri uri,Long size) throws URISyntaxException, IOException
	{
		InputStream is = null;
		FileOutputStream os = null;
		String path = new StringBuilder(String.valueOf(net.velvero.dromoris.App.getTempFolder())).append(File.separator).append("drive.temp").toString();
		// The size measured here, not the size parameter, is what the crypto wrapper receives.
		long actualSize = IO.sizeOf(uri);
	
		InputStream fi = null;
		try{
			os = new FileOutputStream( new File(path) );
			fi = context.getContentResolver().openInputStream(uri);
			is = crypto.getInputStreamWrapper(fi, actualSize);
			
			boolean copied = false;

			if( size != null && size < actualSize )
			{

			}
			if(!copied){IO.copy(is, os);}
		}
		finally
		{
			// Closes the wrapper, the raw input stream and the output stream even when the copy
			// fails, so the temp file is not left open.
			IO.close(is);
			IO.close(fi);
			IO.close(os);
		}
		
		return new File( path );
	}
}
