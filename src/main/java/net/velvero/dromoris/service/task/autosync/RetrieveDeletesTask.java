package net.velvero.dromoris.service.task.autosync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.task.AttachmentsCleanTask;
import net.velvero.dromoris.service.task.PicasaCleanTask;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.SyncStrategy;
import net.velvero.util.Util;

/**
 * Applies rows deleted on the server to local data, then removes the related Drive files and
 * Picasa images.
 */
public class RetrieveDeletesTask extends AutoSyncBase {

	public RetrieveDeletesTask(Context context) throws IOException {
		super(context);
	}

	@Override
	protected boolean isUpdateTimeRequired() {
		return false;
	}
	
	/**
	 * Synchronizes remote deletes from Google Spreadsheets data to local database
	 */
	@Override
	protected Uri synchronizeMemories(Context context, DataStoreManager db, 
			SpreadsheetService sheetsService, 
			SyncStrategy syncStrategy, 
			Filter filter) throws OnlineServiceException, InterruptedException {
		
		Util.warn("Autosync: Memories deletes retrieve started");
		
        //Sets the initial progress to 0 and updates the observers
        progress = 0;
        SyncEvent<String> notification = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
        notification.message = context.getString(R.string.retrieve_deleted);			
	    update(this, notification);
	    
	    /*===============================================================*
	     * STEP 1: Lets now download and delete data from local database *
	     *===============================================================*/
	    
	    //Memories are not synched; but deletes are to be checked and performed
	    if(!sheetsService.isChanged("memo", lastSheetMemoEtag)) {
	    	// An unchanged memo sheet etag means no remote deletes, so the whole check is skipped.
	    	Util.warn("Autosync: %s was not changed. No need to check for remote deletes", "memo");
	    } else {
	    	//Neutralize syncStrategy in order not to sync anything in this sub-task
	    	syncStrategy = new StrategyStub(syncStrategy);
		    
		    String filterQuery = null;
			if(filter != null) { filterQuery = filter.getQuerySelection(); }
			
		    Cursor peek = null;
		    int numDeleted = 0;
		    
		    try {
	    		//Now process all likely deleted records
		    	long timestamp = System.currentTimeMillis();
		    	// Only rows already uploaded, with a remote_id set, and last modified before now
		    	// can have been deleted remotely.
		    	String selection = String.format("(%s < %d AND %s NOT NULL)", "modified", timestamp, "remote_id");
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
				numDeleted = syncStrategy.syncRemotelyDeleted(context, db, peek, Memories.Memo.CONTENT_URI);
			
			} catch (Exception e) {
				// Wrapped as an online failure so the caller treats it as a sync error.
				throw new OnlineServiceException("http://docs.google.com/m", "http://docs.google.com/m", "Error checking remotely deleted records", e);
			} finally {
				//Closes local cursor
				DataStoreManager.closeCursor(peek);
			}
		    
	    	//Sets progress to 25%
	    	progress = 25;
	        notification = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
		    update(this, notification);

	    	//If at least one memory record was deleted upon server's request...
	    	if(numDeleted > 0) {
	    		//... lets delete the attached files from Google Drive
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    
			    final DriveService driveService = new DriveService(sheetsService.getAuthorizator());
		        
		        //Retrieves the drive folder ID; nothing to do if it does not exist
		        String folderId = prefs.getString("memoires.drive.folder.id", null);
		        // A missing folder preference means nothing was ever exported to Drive, so there
		        // is nothing to clean.
		        if(folderId != null) {
			        AttachmentsCleanTask cleanTask = new AttachmentsCleanTask(context);		    
			        cleanTask.addObserver(this);
			    	if(cleanTask.commitDeletedFiles(context, driveService, folderId, db) < 0) {
					    Util.error("Autosync: Error commiting deleted files", null);
				    }
			    	
				    progress = 50;
                    update(this, new SyncEvent<Object>(SyncEvent.EventType.INFO, this));
		        }
				
		        //Retrieves the album ID; nothing to do if it does not exist
		        String albumId = prefs.getString("memoires.picasa-album.id", null);
			    if(albumId != null) {
				    PicasaService picasaService = new PicasaService(sheetsService.getAuthorizator());
				    // The album is looked up but never created; a null result skips image cleanup.
				    PicasaService.Album album = picasaService.getAlbum(albumId);
				    
				    //Commit deleted images to delete attached photos from Google Picasa
				    if(album != null) {
				    	PicasaCleanTask cleanTask = new PicasaCleanTask(context);		    
				        cleanTask.addObserver(this);
				    	if(cleanTask.commitDeletedImages(context, album, db) < 0) {
						    Util.error("Autosync: Error commiting deleted images", null);
					    }
			    	    
			    	    progress = 75;
	                    update(this, new SyncEvent<Object>(SyncEvent.EventType.INFO, this));
				    }
			    }
			    
			}
	    }
	    
        //Finally set progress to 100%
        progress = 100;
        notification = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
        notification.message = context.getString(R.string.retrieve_deleted);			
	    update(this, notification);
        
		Util.info("Autosync: Memories remote deletes sync finished.");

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
			document = Uri.parse("http://docs.google.com/m");
		}
		
		return document;
	}

}
