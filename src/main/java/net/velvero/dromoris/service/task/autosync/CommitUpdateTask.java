package net.velvero.dromoris.service.task.autosync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Observable;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.service.task.AttachmentsCleanTask;
import net.velvero.dromoris.service.task.AttachmentsExportTask;
import net.velvero.dromoris.service.task.PicasaCleanTask;
import net.velvero.dromoris.service.task.PicasaExportTask;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.SyncStrategy;
import net.velvero.util.Util;

/**
 * Pushes local changes to the cloud: attachments to Drive, images to Picasa, then deletes and
 * edits to the spreadsheet, and finally pulls remote media changes.
 */
public class CommitUpdateTask extends AutoSyncBase {

	public CommitUpdateTask(Context context) throws IOException {
		super(context);
	}

	/**
	 * Executing batch sync
	 */
	public Uri execute(Context context, DataStoreManager db, Filter filter) throws InterruptedException {
		
		//Loads the selected table key
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		key = prefs.getString("google-table-key", key);
		
		return super.execute(context, db, filter);
	}

	@Override
	protected boolean isUpdateTimeRequired() {
		// Commit does not need a remote update time to be fetched before syncing.
		return false;
	}

	/**
	 * Synchronizes local modifications with online Google Spreadsheets data
	 */
	@Override
	protected Uri synchronizeMemories(Context context, DataStoreManager db, 
			SpreadsheetService sheetsService, 
			SyncStrategy syncStrategy, 
			Filter filter) throws OnlineServiceException, InterruptedException {
		
		Util.warn("Autosync: Memories updates commit started");
		
        //Loads preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        //Sets the initial progress to 0 and updates the observers
        progress = 0;
        SyncEvent<String> notification = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
        notification.message = context.getString(R.string.commit_updated);			
	    update(this, notification);
	    
	    // Rows modified after this time are uploaded in step 4.
	    long lastCommitTime = getLastAutoCommitTime(context, prefs, db);
	    
	    //Update request initiation time...
	    long timestamp = System.currentTimeMillis();

	    //Local data set cursor; not used for attachments sync
	    Cursor peek = null;
	    
	    String filterQuery = null;
		if(filter != null) { filterQuery = filter.getQuerySelection(); }
		
		//------------------------------------------------------------------
	    //STEP 1: Synchronize modified attachments with Google Drive files
	    //------------------------------------------------------------------	
	    final DriveService driveService = new DriveService(sheetsService.getAuthorizator());
        // A missing folder id is passed on so validateStorage can create the folder.
        String folderId = prefs.getString("memoires.drive.folder.id", null);
	    final AttachmentsExportTask exportTask = new AttachmentsExportTask(context);		    
	    exportTask.addObserver(this);
	    
        //Validates the folder and determines its ID; create it as needed
        try { folderId = exportTask.validateStorage(
        		context, driveService, folderId, db);
        } catch (OnlineServiceException e) {
        	Util.error("Autosync: Error validating Drive storage", e);
        	// On a Drive error, attachment steps 1 and 6 are skipped, but the commit goes on.
        	folderId = null;
        }
	    
	    if(folderId != null) {
	    	Util.debug("Autosync: Starting attachments commit");
		    // Only files changed after this revision time count as modified.
		    long revisionTime = getDriveModificationTime(context, prefs, db);
	    	
	    	//Lets see which files were modified locally
		    try {
		    	if(exportTask.commitModifiedFiles(context, driveService, folderId, db, filter, revisionTime) < 0) {
		    		Util.error("Autosync: Error commiting modified attachments", null);
		    	}
		    	
		    	//Places progress at 10%
		    	progress = 10;			
		        
		    	//Then lets detect new attachments
			    if(exportTask.commitNewFiles(context, driveService, folderId, db, filter) < 0) {
			    	Util.error("Autosync: Error commiting new attachments", null);
			    }
		    	
			} catch (OnlineServiceException e) {
				//At this point we are ignoring the exception and letting the next tasks run
				Util.error("Autosync: Error commiting modifications to Drive", e);
			}
		    
	    } else {
	    	Util.warn("Autosync: No folder found or created. Attachments are not exported");	
	    }

	    //------------------------------------------------------------------
	    //STEP 2: Synchronize modified Images with Google Picasa
	    //------------------------------------------------------------------

	    progress = 20;

	    String albumId = prefs.getString("memoires.picasa-album.id", null);
	    PicasaService picasaService = new PicasaService(sheetsService.getAuthorizator());
	    PicasaExportTask imageTask = new PicasaExportTask(context);		    
	    imageTask.addObserver(this);
	    PicasaService.Album album = null;
	    
	    try { 
	    	//Validates the album and determines its ID; create it as needed 
	    	album = imageTask.validateAlbum(context, picasaService, albumId, db);
	    	// albumId is reassigned because validation may create a new album with a new id.
	    	albumId = album.id;
	    } catch (OnlineServiceException e) {
        	Util.error("Autosync: Error validating Picasa album", e);
        	albumId = null;
        }

	    // A null album skips both image upload and the Picasa cleanup in step 5.
	    if(album != null) {
	    	Util.debug("Autosync: Starting images commit");

	    	// The album is fetched again by id, replacing the object from validation.
	    	album = picasaService.getAlbum(albumId);
		    long revisionTime = getPicasaModificationTime(context, prefs, db);
	    	    	
	    	//Lets see which images were locally modified
	    	try {
	    		if(imageTask.commitModifiedImages(
	    				context, album, db, 
	    				imageTask.getStrategy(context, revisionTime), filter, revisionTime) < 0) {
	    			Util.error("Autosync: Error commiting modified images", null);
	    		}
	    		
	    		//Places progress at 30%
		    	progress = 30;			
	    		
	    		//Then lets commit new images
	    		if(imageTask.commitNewImages(context, album, db, filter) < 0) {
	    			Util.error("Autosync: Error commiting new images", null);
	    		}
	    	} catch (OnlineServiceException e) {
				//At this point we are ignoring the exception and letting the next tasks run
  				Util.error("Autosync: Error commiting modifications to Picasa", e);
			}
	    	
	    } else {
	    	Util.warn("Autosync: No album found. Images are not exported");	
	    }
	    
	    //Places progress at 40%
	    progress = 40;			
        
	    //------------------------------------------------------------------
	    //STEP 3: Lets now commit local deletes to Google Spreadsheet
	    //------------------------------------------------------------------
	    try {
			//Lets collect and delete locally deleted items from the cloud
			String selection = String.format("%s = ? AND %s LIKE '%s%%'", 
					"operation", "sync_target", "https://spreadsheets.google.com");
		    
			//Delete all trash on the cloud, even those which does not apply to current filter
			String[] args = { String.valueOf(Memories.Extra.OPERATION_DELETE) };
			// Only trash rows aimed at the Google spreadsheet, with operation 1, are selected; the
			// filter is deliberately ignored.
			peek = db.query(
					context,
					Memories.Extra.CONTENT_URI, 
					new String[]{ "operation", "sync_target", "sync_etag", "sync_update" },
			        selection, 
			        args);					
			
			//Synchronize local deletes with documents
			syncStrategy.syncLocallyDeleted(context, db, peek);
			
			//Delete processed external trash from extra table
			//Trash is processed here, out of syncLocallyDeleted method, 
			//Because we can have various targeted services and we must clean only ours
			db.delete(context, Memories.Extra.CONTENT_URI, selection, args);
		} catch (Exception e) {
			Util.error("Autosync: Error deleting server rows (interrupting sync)", e);
			// Failure here ends the whole sync, unlike the media steps, which only log.
			throw new OnlineServiceException("http://docs.google.com/m", "http://docs.google.com/m", "Error deleting records from Google spreadsheet", e);
		} finally {
			//Closes the local cursor
			DataStoreManager.closeCursor(peek);
		}
		
	    //Places progress at 50%
	    progress = 50;			
        
		//------------------------------------------------------------------
		//STEP 4: Lets now upload local modifications to Google Spreadsheet  
		//------------------------------------------------------------------
	    try {
	    	// Rows never uploaded, with no remote_id, are included whatever their modified time.
	    	String selection = String.format("(%s > %d OR %s IS NULL)", "modified", lastCommitTime, "remote_id");
	    	//Filter data before transferring it to the cloud
			if(filterQuery != null) {
				selection += " AND (" + filter.getQuerySelection() + ")";
			}
	    	
		    peek = db.query(
					context,
					Memories.Memo.CONTENT_URI, 
					DATA_PROJECTION,
			        selection, 
			        null, "created ASC");

		    //Synchronize local data with server
			syncStrategy.syncLocalModifications(context, db, peek, Memories.Memo.CONTENT_URI, COLUMN_PROJECTION);
			
		} catch (OnlineServiceException e) {
			long id = 0;
			// The failing row's id is read only if the cursor still points at a row, so the error
			// can link to it; otherwise the id stays 0.
			if(!peek.isClosed() && !peek.isBeforeFirst() && !peek.isAfterLast()) {
				id = peek.getLong(peek.getColumnIndex("_id"));
			}
			return ServiceActivity.build(ServiceActivity.MessageType.ERROR, 
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_sheet_synch)), 
					Util.getDisplayRepresentation(e), 
					Memories.Memo.getViewUri(id, filter));
		} catch (Exception e) {
			Util.error("Autosync: Local modifications check error occured (interrupting sync)", e);
			// Other failures return null and skip saving the timestamp, so the same rows are
			// retried next time.
			return null;
		} finally {
			//Closes the local cursor
			DataStoreManager.closeCursor(peek);
		}
		
	    //Places progress at 60%
	    progress = 60;			
        
	    //------------------------------------------------------------------
	    //STEP 5: Lets now delete attached Picasa snaps
	    //------------------------------------------------------------------
	    if(album != null) {
			PicasaCleanTask cleanTask = new PicasaCleanTask(context);		    
			cleanTask.addObserver(this);
	    	if(cleanTask.commitDeletedImages(context, album, db) < 0) {
			    Util.error("Autosync: Error commiting deleted images", null);
		    } 
	    	//Place progress at 70%
	    	progress = 70;
	    	// Remote image changes are pulled only after local deletes are pushed.
	    	cleanTask.downloadNewImages(context, album, db, getPicasaModificationTime(context, prefs, db));
	    }

	    //Place progress at 80%
	    progress = 80;			
		
	    //------------------------------------------------------------------
	    //STEP 6: Lets now delete attached Google Drive files
	    //------------------------------------------------------------------
	    if(folderId != null) {
			AttachmentsCleanTask cleanTask = new AttachmentsCleanTask(context);		    
			cleanTask.addObserver(this);
	    	if(cleanTask.commitDeletedFiles(context, driveService, folderId, db) < 0) {
			    Util.error("Autosync: Error commiting deleted files", null);
		    } 
	    	//Place progress at 90%
	    	progress = 90;			
	    	cleanTask.downloadNewFiles(context, driveService, folderId, db, getDriveModificationTime(context, prefs, db));
	    }
	    
	    //Finish by placing progress at 100%
	    progress = 100;			
        notification = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
        notification.message = context.getString(R.string.commit_updated);			
	    update(this, notification);
	    
	    //------------------------------------------------------------------
	    //STEP X: Saves the commit timestamp
	    //------------------------------------------------------------------
		try {
			//In case we have succeeded; save timestamp that will be used to determine internal document updates
	        db.setProperty(context, "auto-sync-commit-timestamp", timestamp);
		} catch (Exception e) {
			//Do not mind this exception at this point....
  			Util.warn(e, "Error saving autosync timestamp");
		}

		Util.info("Autosync: Memories updates commit finished.");
		
	    //------------------------------------------------------------------
	    //STEP X+1: Return the link to spreadsheet (alternate link)
	    //------------------------------------------------------------------
		Uri document;
		
	    try {
			document = Uri.parse(sheetsService.getSpreadsheetMeta()
					.elementBy("link", "http://www.w3.org/2005/Atom", "rel", "http://www.w3.org/2005/Atom", "alternate")
					.attributeValue("href", "http://www.w3.org/2005/Atom"));
		} catch (Exception e) {
			Util.error("Autosync: Error parsing link alternate URL", e);
			// On failure the generic spreadsheet address is returned, so the caller still gets a
			// non-null result.
			document = Uri.parse("http://docs.google.com/m");
		}
	    
		return document;
	}

	/**
	 * Update method used to observe Picasa or Drive progress
	 */
	public void update(Observable observable, Object data) {
		if(data instanceof SyncEvent<?>) {
			SyncEvent<?> event = (SyncEvent<?>)data;
		
			//Defines the progress as current progress + relative progress within this synchronization step
			if(event.type == SyncEvent.EventType.INFO
			&& event.progress >= 0) {
				float relativeTotalProgress = 10;   // Relative to the total progress in percents sub-task occupies
				// Maps a sub-task's 0 to 100 progress onto a 10-point band above the current step;
				// for example, step progress 20 and sub-task progress 50 give 25.
				event.progress = progress + Math.round(event.progress * (relativeTotalProgress / 100) * 100) / 100;
			}
	
			// Every SyncEvent is forwarded to observers, scaled or not; other data is dropped.
			setChanged();
			notifyObservers(data);
		}
	}

}
