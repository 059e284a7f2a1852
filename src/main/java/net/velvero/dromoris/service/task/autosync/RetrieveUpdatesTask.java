/*
 * Pulls remote changes into the local store during auto-sync: memo rows from the spreadsheet, then
 * image changes from the Picasa album, then files from the Drive folder, and returns the
 * spreadsheet's web link. The three pulls run only when the memo sheet differs from
 * lastSheetMemoEtag. The album and folder ids come from default shared preferences, and a missing
 * album or folder skips just that stage. Progress moves in fixed stages of PROGRESS_DELTA, and
 * update() scales each sub-task's own 0–100 progress into the current stage before passing the
 * event to this task's observers. The run's start time is saved as the auto-import timestamp at
 * the end, on both the changed and the unchanged path.
 */
package net.velvero.dromoris.service.task.autosync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Observable;

import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.task.AttachmentsCleanTask;
import net.velvero.dromoris.service.task.PicasaExportTask;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.SyncStrategy;
import net.velvero.util.Util;

public class RetrieveUpdatesTask extends AutoSyncBase
{
  /**
   * Each stage spans 16 progress points, and PROGRESS_STEP (0.16) maps a sub-task's 0–100 onto
   * that span; the last stage starts at 80, so scaled progress peaks at 96 before the final jump
   * to 100.
   */
  private static float PROGRESS_DELTA = 16.0F, PROGRESS_STEP = PROGRESS_DELTA / 100;

  public RetrieveUpdatesTask(Context context) throws IOException
  {
    super(context);
  }

  @Override
  protected boolean isUpdateTimeRequired()
  {
    // Autoimport task requires to preserve last syncronization time
    return false;
  }

  /**
   * Autoimport memoires (download modifications)
   */
  @Override
  protected Uri synchronizeMemories(Context context, DataStoreManager db, SpreadsheetService sheet, SyncStrategy sync, Filter filter)
      throws OnlineServiceException, InterruptedException
  {
    Util.warn("Autosync: Memories updates retrieve started");
    // Wrapping makes the wrapped strategy see operation sequence 3 when syncRemoteModifications
    // runs below.
    sync = new StrategyStub(sync);
    progress = 0;
    SyncEvent<String> startEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
    startEvent.message = context.getString(R.string.retrieve_updated);
    update(this, startEvent);

    // Remember import timestamp
    long autoImportTimestamp = System.currentTimeMillis();

    // autoImportTimestamp is read before any pull, so the saved value marks the start of the run,
    // not its end.
    if (sheet.isChanged("memo", lastSheetMemoEtag))
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      long lastAutoImport = getLastAutoImportTime(context, prefs, db);
      long lastSync = getLastSyncTime(context, prefs, db);
      // A zero value means no auto-import was recorded; the last sync time stands in, so the album
      // check below still gets a lower bound.
      if (lastAutoImport == 0)
        lastAutoImport = lastSync;
      // Retrieve sheet updates
      try
      {
        sync.syncRemoteModifications(context, db, Memories.Memo.CONTENT_URI, DATA_PROJECTION, COLUMN_PROJECTION, filter, null);
      }
      catch (Exception ex)
      {
        // Any failure of the spreadsheet pull, checked or not, ends the whole run here as an
        // OnlineServiceException; no album, folder or timestamp step runs after it.
        throw new OnlineServiceException("http://docs.google.com/m", "http://docs.google.com/m", "Online Memoires data might be corrupted", ex);
      }
      progress = PROGRESS_DELTA;
      update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));

      // Retrieve album
      String albumId = prefs.getString("memoires.picasa-album.id", null);
      PicasaService picasaService = new PicasaService(sheet.getAuthorizator());
      PicasaExportTask picasa = new PicasaExportTask(context);
      PicasaService.Album album;
      picasa.addObserver(this);
      try
      {
        // albumId takes the id of the album validateAlbum returns; on failure both are cleared and
        // only the album stages are skipped.
        album = picasa.validateAlbum(context, picasaService, albumId, db);
        albumId = album.id;
      }
      catch (OnlineServiceException e)
      {
        Util.error("Autosync: Error validating Picasa album", e);
        album = null;
        albumId = null;
      }

      if (album != null)
      {
        // Retrieve album modifications
        picasa.addObserver(this);
        // A negative count marks a failed commit; it is only logged and the album steps go on.
        if (picasa.commitDeletedImages(context, album, db) < 0)
          Util.error("Autosync: Error commiting deleted images", null);
        progress = 2 * PROGRESS_DELTA;
        update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));
        // Modifications are checked against lastAutoImport, while new images are fetched by the
        // separate getPicasaModificationTime value.
        picasa.checkForModification(context, album, db, picasa.getStrategy(context, lastAutoImport), filter, lastAutoImport);
        progress = 3 * PROGRESS_DELTA;
        picasa.downloadNewImages(context, album, db, getPicasaModificationTime(context, prefs, db));
      }
      else
      {
        Util.warn("Autosync: No album found on Picasa; %s", albumId);
      }
      // Set on both branches, so the Drive stage always starts from 64 whether or not an album was
      // found.
      progress = 4 * PROGRESS_DELTA;
      update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));

      // Retrieve files
      DriveService driveService = new DriveService(sheet.getAuthorizator());
      String folderId = prefs.getString("memoires.drive.folder.id", null);
      // Without a stored folder id the Drive stage is skipped, and progress is not moved to 80.
      if (folderId != null)
      {
        AttachmentsCleanTask files = new AttachmentsCleanTask(context);
        files.addObserver(this);
        if (files.commitDeletedFiles(context, driveService, folderId, db) < 0)
          Util.error("Autosync: Error commiting deleted files", null);
        progress = 5 * PROGRESS_DELTA;
        update(this, new SyncEvent<String>(SyncEvent.EventType.INFO, this));
        files.downloadNewFiles(context, driveService, folderId, db, getDriveModificationTime(context, prefs, db));
      }
      else
      {
        Util.warn("Autosync: No folder found on Drive; %s", folderId);
      }
      // The interrupt check comes before the clean-start timestamps are written, so they are
      // stored only when the run gets past it.
      mInterrupt.assertInterrupted();
      try
      {
        // Both clean-start markers get the run's start time; a failure to store them is logged and
        // does not stop the run.
        db.setProperty(context, "picasa-clean-start-timestamp", autoImportTimestamp);
        db.setProperty(context, "drive-clean-start-timestamp", autoImportTimestamp);
      }
      catch (Exception ex)
      {
        Util.warn(ex, "Error saving autosync timestamps");
      }
    }
    else
    {
      Util.warn("Autosync: %s was not changed. No need to check for remote changes", "memo");
    }
    try
    {
      // Stored on both the changed and the unchanged path; an error here is only logged.
      db.setProperty(context, "auto-sync-import-timestamp", autoImportTimestamp);
    }
    catch (Exception ex)
    {
      Util.warn(ex, "Error saving autosync timestamps");
    }

    progress = 100;
    SyncEvent<String> finishEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
    finishEvent.message = context.getString(R.string.retrieve_updated);
    update(this, finishEvent);
    Util.info("Autosync: Memories updates retrieve finished.");

    Uri memoryGoogleDocUrl;
    try
    {
      // The result is the href of the Atom link element whose rel is "alternate" in the
      // spreadsheet metadata; any failure along that chain falls back to the fixed docs URL.
      memoryGoogleDocUrl = Uri.parse(sheet.getSpreadsheetMeta().elementBy("link", "http://www.w3.org/2005/Atom", "rel", "http://www.w3.org/2005/Atom", "alternate").attributeValue("href", "http://www.w3.org/2005/Atom"));
    }
    catch (Exception ex)
    {
      Util.error("Autosync: Error parsing link alternate URL", ex);
      memoryGoogleDocUrl = Uri.parse("http://docs.google.com/m");
    }
    return memoryGoogleDocUrl;
  }

  @Override
  public void update(Observable observable, Object data)
  {
    // Only SyncEvent data is passed on; anything else is dropped.
    if (data instanceof SyncEvent)
    {
      @SuppressWarnings("unchecked")
      SyncEvent<String> event = (SyncEvent<String>) data;
      // Example: in stage 32, a sub-task at 50 becomes 32 + round(50 × 0.16 × 100) / 100 = 40.0.
      // Non-INFO events and negative progress pass through unchanged.
      if (event.type == SyncEvent.EventType.INFO && event.progress >= 0)
      {
        // Scale sub-task progress into this step, rounded to two decimals
        event.progress = progress + Math.round(event.progress * PROGRESS_STEP * 100) / 100f;
      }
      // java.util.Observable needs setChanged first, or notifyObservers sends nothing.
      setChanged();
      notifyObservers(data);
    }
  }
}
