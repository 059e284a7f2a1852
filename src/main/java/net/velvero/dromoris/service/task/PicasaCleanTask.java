/*
 * Synchronizes local image attachments with a remote Picasa album in two passes run by execute.
 * The first pass deletes remotely the images recorded as deleted locally. The second downloads
 * images that were recorded as inserted and attaches them to their memos. Both passes read pending
 * operations from Memories.Extra rows and remove the rows they handled, so a failed pass leaves
 * its work for the next run. Progress goes to observers through one reused SyncEvent, and
 * mInterrupt is checked between network steps so a cancellation ends the task with
 * InterruptedException.
 */
package net.velvero.dromoris.service.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.PicasaService;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 *
 * Deletes from Picasa the images deleted locally and downloads new images added remotelly
 * (part of synchronization)
 *
 */
public class PicasaCleanTask extends Observable implements ExportTask
{
    /**
     * Key for the start time of the download pass; execute reads it through db.getProperty and
     * writes the same key to default SharedPreferences when that read fails.
     */
    public static final String KEY_PREF_PICASA_SYNC_MODIFICATION_TIMESTAMP = "picasa-clean-start-timestamp";
    /**
     * Checked before each remote call; the catch blocks below rethrow InterruptedException so a
     * cancellation ends the whole task rather than one item.
     */
    protected Interrupt mInterrupt = new Interrupt();
    /**
     * One event instance is mutated and re-sent for every progress report, so observers must read
     * its fields during notification rather than keep the object.
     */
    private SyncEvent<String> event = new SyncEvent<String>(SyncEvent.EventType.INFO, this);

    /**
     * The context is not kept; each method receives its own.
     */
    public PicasaCleanTask(Context context)
    {
    }

    /**
     * Returns the album for albumId, or creates a new one when the id is null or getAlbum yields
     * null. A created album replaces the stored id under memoires.picasa-album.id, the key execute
     * reads, and clears the remote columns of every image attachment; an existing album changes
     * nothing locally. Throws OnlineServiceException when creation also yields null.
     */
    public PicasaService.Album validateAlbum(Context context, PicasaService picasaService,
                               String albumId, DataStoreManager db)
            throws OnlineServiceException
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PicasaService.Album album = null;
        if( albumId != null )
            album = picasaService.getAlbum(albumId);
        if( album == null )
        {
            album = picasaService.createAlbum(context.getString(R.string.picasa_album_title)
                    , context.getString(R.string.picasa_album_summary)
                    , true );
            if( album == null )
            {
                throw new OnlineServiceException("http://picasaweb.google.com/m", null,
                        context.getString(R.string.picasa_album_error), new Exception(context.getString(R.string.picasa_album_error)));

            }
            prefs.edit().putString("memoires.picasa-album.id", album.id).commit();
            // kick all images to redownload + upload again (re-init)
            ContentValues values = new ContentValues();
            values.putNull("data5"); // entry
            values.putNull("data6"); // etag
            values.putNull("data3"); // url
            // Only rows whose mime starts with image/ are reset; data5, data6 and data3 are the
            // remote id, etag and source URL that fillUpdateValues writes.
            db.update(context, Memories.Attachement.CONTENT_URI,
                    values, "mime"
                            + " LIKE ?"
                    , new String[] { "image/%" });
        }
        return album;
    }

    /**
     * Deletes remotely each Extra row marked OPERATION_DELETE whose sync_target is a
     * picasaweb.google.com URL, then removes those rows. Returns the number of rows found, or -1
     * when any step other than an interrupt failed, in which case the rows stay for the next run.
     */
    public int commitDeletedImages(Context context, PicasaService.Album album,
                                    DataStoreManager db) throws InterruptedException
    {
        Cursor cursor = null;
        String msg = context.getString(R.string.picasa_delete_remote);
        String msgCount = context.getString(R.string.n_from_m);
        int count = -1;
        notifyProgress(msg, 0);

        try
        {
            final String filter = String.format("%s = ? AND %s LIKE '%s%%'",
                    "operation", "sync_target"
                    , "https://picasaweb.google.com" );
            String[] cols = {
                "operation"
                , "sync_target"
                , "sync_etag"
                , "sync_update"
            };
            cursor = db.query(context, Memories.Extra.CONTENT_URI
                    , cols
                    , filter
                    , new String[] { String.valueOf(Memories.Extra.OPERATION_DELETE) });
            Util.warn("Delete images from Picasa album %s : %s locally deleted found" , album.id, cursor.getCount() );

            int idx_id = cursor.getColumnIndex("sync_target");
            count = cursor.getCount();
            while(cursor.moveToNext())
            {
                mInterrupt.assertInterrupted();
                try
                {
                    // sync_target holds the remote entry URL of the deleted image.
                    album.delete( cursor.getString(idx_id), null );
                }
                catch( OnlineServiceException ex )
                {
                    int status = ex.getStatusCode();
                    // Status 400, 404 and 500 are treated as already gone, so the row still counts
                    // as done; any other status is rethrown into the generic catch, which skips
                    // the bulk delete.
                    switch( status )
                    {
                        case HttpURLConnection.HTTP_INTERNAL_ERROR: // (500)
                        case HttpURLConnection.HTTP_NOT_FOUND: // (404)
                        case HttpURLConnection.HTTP_BAD_REQUEST: // (400)
                            break;
                        default:
                            throw ex;
                    }
                }
                // Position is zero-based: with count 4, the third row reports 2 and Math.round(100
                // * 2 / 4) gives 50 percent.
                int idx = cursor.getPosition();
                notifyProgress(msg + String.format(msgCount, idx, count ), Math.round(100.0f * idx / count ));
            }
            // Reached only after every row was handled, so a failure inside the loop keeps all
            // pending deletions.
            db.delete(context, Memories.Extra.CONTENT_URI, filter
                    , new String[] { String.valueOf(Memories.Extra.OPERATION_DELETE) });
        }
        catch( InterruptedException ex )
        {
            // Rethrown ahead of the generic catch so a cancellation is not reported as a failed
            // pass.
            throw ex;
        }
        catch( Exception ex )
        {
            // swallow on purpose, report failure to the caller
            Util.error("Error deleting images from Picasa album (interrupting)", ex );
            count = -1;
        }
        finally
        {
            DataStoreManager.closeCursor(cursor);
            // The final 100 percent is sent after success, failure and interrupt alike.
            notifyProgress(msg, 100);
        }

        return count;
    }

    /**
     * Names the temporary file after the last path segment of url with dots turned into
     * underscores, so .../photo.jpg gives the suffix photo_jpg after the picasa_ prefix. If
     * deriving the name throws, as for a null url, the prefix becomes picasa_ts_ and the suffix
     * the current time in milliseconds.
     */
    protected PicasaService.Image download(PicasaService service, String url) throws IOException
    {
        String prefix = "picasa_";
        String name = url;
        try
        {
            if( url.lastIndexOf("/") >= 0 )
                name = url.substring(url.lastIndexOf("/") + 1);
            name = name.replace(".", "_");
        }
        catch( Exception ex )
        {
            prefix += "ts_";
            name = String.valueOf( System.currentTimeMillis() );
        }
        // The file goes into App.getTempFolder(); downloadNewImages deletes the returned image's
        // file in its finally block.
        File tmpFile = File.createTempFile( prefix, name, new File( App.getTempFolder() ));
        return service.download(url, tmpFile);
    }

    /**
     * Attaches remotely added images to their memos. Each Extra row with OPERATION_INSERT and an
     * image mime in data5 names a memo by remote id in sync_target and lists image ids in data6
     * separated by ';'. Returns the number of ids processed, including those for which download
     * yields null. lastModified is stamped into data7 of each new attachment; null means now.
     */
    public int downloadNewImages(Context context, PicasaService.Album album, DataStoreManager db, Long lastModified)
            throws InterruptedException
    {
        if( lastModified == null )
            lastModified = System.currentTimeMillis();

        Util.warn("Downloading images with modification time: " + new Date(lastModified).toLocaleString() );

        Cursor aCursor = null, cursor = null;
        SpreadsheetService.Worksheet worksheet = null;

        String msg = context.getString(R.string.picasa_sync);
        String msgCount = context.getString(R.string.n_from_m);
        notifyProgress(msg, 0);

        int count = 0, total = 0, failed = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);



        final Long timestamp = lastModified;
        PicasaService picasaService = album.service();
        /*
            sync_target -> Memo remote id
            data5 -> mime, data6 -> image ids separated by ';'
            data4 -> used as fail counter (1+ = failed for 1+ times)
         */
        cursor = db.query(context, Memories.Extra.CONTENT_URI
                , new String[] {"sync_target", "data5", "data6", "_id", "data4" }
                , "operation" + "=? AND " + "data5" + " LIKE ?"
                , new String[] { String.valueOf(Memories.Extra.OPERATION_INSERT), "image/%" } );

        // c is the total row count used as the denominator of the progress fraction.
        int idx = 0, c = cursor.getCount();
        try
        {
            while(cursor.moveToNext())
            {
                // Columns are read by position in projection order: 0 sync_target, 1 data5, 2
                // data6, 3 _id, 4 data4.
                long extra_id = cursor.getLong(3);
                int failcount = 0;

                // data4 counts earlier failed downloads for this row; an unparsable value is
                // logged and treated as 0.
                if( !cursor.isNull(4) )
                {
                    try
                    {
                        failcount = Integer.parseInt( cursor.getString(4) );
                    }
                    catch( Exception ex )
                    {
                        Util.warn("Error checking download status", ex);
                    }
                }

                String url = cursor.getString(0);
                String mime = cursor.getString(1);
                String ids = cursor.getString(2);
                Util.debug("Found new %s for target %s: %s", mime, url, ids );
                if( mime == null ) // default mime
                    mime = "image/jpeg";

                // skip images the memo already has
                aCursor = db.query(context, Memories.Memo.CONTENT_URI_EXT
                        , new String[] { "memo._id", "attachement.data5" }
                        , "memo.remote_id" + "=?"
                        , new String[] { url });
                Long memoId = null;
                // Ids already attached to the memo are dropped from this list: for data6 a;b;c
                // with b stored, only a and c are downloaded. remove drops one occurrence per
                // match, so an id listed twice may still be fetched once.
                List<String> right_ids = new ArrayList<String>( Arrays.asList( ids.split(";") ) );

                while(aCursor.moveToNext() )
                {
                    // memoId keeps the value of the last joined row and stays null only when no
                    // memo has this remote id.
                    memoId = aCursor.getLong(0);
                    String id = aCursor.getString(1);
                    if( right_ids.remove(id) ) // image id is already in DB
                        Util.debug("An image %s is already here", id );
                }
                DataStoreManager.closeCursor(aCursor);

                // The Extra row is left unchanged here, so the cleanup delete below removes it
                // unless its fail counter is 1 to 3.
                if( memoId == null )
                {
                    // did not find memo for new image -- abandon
                    continue;
                }

                for(String id : right_ids )
                {

                    Util.debug("Trying to download %s for %s (%s)", id, url, memoId );
                    mInterrupt.assertInterrupted();

                    PicasaService.Image image = null;
                    try
                    {
                        // The id from data6 is used directly as the download URL.
                        image = download(picasaService, id);
                        if( image == null )
                        {
                            Util.warn("No image found at %s for %s", id, memoId );
                            // A missing image still counts as processed but adds no attachment.
                            total++;
                            continue;
                        }
                        mInterrupt.assertInterrupted();
                        ContentValues values = new ContentValues();
                        values.put("uri", Uri.fromFile( image.mFile ).toString() ); // uri / local
                        values.put("mime", mime );
                        values.put("data1", image.width );
                        values.put("data2", image.height );

                        // The file is then uploaded again to the album, and the memo's spreadsheet
                        // row, if found, is pointed at the new image id.
                        if( image.mMeta == null && !TextUtils.isEmpty(url) )
                        {
                            // image without remote metadata -- upload it to the album
                            try
                            {
                                image.mMeta = album.uploadImage(context, null, null,
                                        null, null, null, image.mFile);
                                // open the worksheet only once
                                if( worksheet == null )
                                {
                                    String tableKey = prefs.getString("google-table-key", null);
                                    SpreadsheetService service = new SpreadsheetService(
                                            picasaService.getAuthorizator()
                                            , tableKey );
                                    try
                                    {
                                        worksheet = service.getWorksheet("memo");
                                    }
                                    catch( Exception ex )
                                    {
                                        Util.error(ex, "Error accessing worksheet ", "memo");
                                        // Left null after a failure, so the next upload in the
                                        // same run tries to open the worksheet again.
                                        worksheet = null;
                                    }
                                }
                                Entry r = null;
                                if( worksheet != null )
                                {
                                    // The spreadsheet row is looked up by the memo's remote id.
                                    r = worksheet.getRow(url);
                                }

                                if( r != null )
                                {
                                    // update remote
                                    String ilinks = r.contentOf("ilinks", "http://schemas.google.com/spreadsheets/2006/extended" );
                                    // Every occurrence of the old id in the ilinks text is
                                    // replaced by the uploaded image's id, so x;old;y becomes
                                    // x;new;y.
                                    r.update("ilinks"
                                            , Encoder.escape( ilinks.replace(id, image.mMeta.id()) )
                                            , "http://schemas.google.com/spreadsheets/2006/extended" );
                                    // The Atom content element is dropped before the row is
                                    // escaped and sent back.
                                    r.remove("content", "http://www.w3.org/2005/Atom" );

                                    r = ValueConverter.escape(r);
                                    r = worksheet.updateRow(r, true);
                                    ContentValues v = new ContentValues();
                                    // Stores the etag returned by updateRow on the memo.
                                    v.put("remote_etag", r.etag());
                                    db.update(context, Memories.Memo.getUri(memoId), v, null, null );
                                }
                            }
                            catch( Exception ex )
                            {
                                // Upload or spreadsheet failures are only logged; processing of
                                // the downloaded image continues below.
                                Util.error(ex, "Error uploading row image to Picasa for %s", memoId);
                            }
                        }

                        // fillUpdateValues returns false only for null metadata, which is logged
                        // here.
                        if( !fillUpdateValues(values, image.mMeta) )
                            Util.warn("Error updating meta for new image from %s for %s", image.mMeta != null ? image.mMeta.id() : "NULL", memoId );

                        // data7 records the pass timestamp and data4 the Atom summary of the
                        // remote entry; on attachments data4 is not the fail counter used on Extra
                        // rows.
                        values.put("data7", timestamp);
                        values.put("data4", image.mMeta.contentOf("summary", "http://www.w3.org/2005/Atom") ); // store summary
                        // Builds the memo's attachment sub-URI, content URI +
                        // /<memoId>/attachement.
                        Uri uri = Memories.Memo.CONTENT_URI.buildUpon()
                                .appendPath(Long.toString(memoId))
                                .appendPath("attachement").build();
                        db.insert(context, uri, values);
                        total++;
                    }
                    catch( InterruptedException ex)
                    {
                        throw ex;
                    }
                    catch( IOException ioex)
                    {
                        // Only IOException counts toward the row's failure counter; other
                        // exceptions are logged and leave data4 as it is.
                        failed++;
                        // failcount is read once per row, so several failing ids in one row all
                        // write the same failcount+1 and the counter rises by at most one per run;
                        // at 3 it is no longer written.
                        if( failcount < 3 )
                        {
                            Util.error(ioex, "Error downloading new image for %s from %s", memoId, id);

                            ContentValues values = new ContentValues();
                            values.put("data4", failcount+1);
                            try
                            {
                                db.update(context, Memories.Extra.getUri(extra_id), values, null, null);
                            } catch (Exception ex)
                            {
                                Util.error("Error updating image download status", ex );
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                       Util.error(ex, "Error downloading new image from %s for %s", id, memoId);
                    }
                    finally
                    {
                        // Deletes the temporary file of the downloaded image in every outcome of
                        // this attempt.
                        if( image != null )
                            IO.deleteResource(image.mFile);
                    }

                }
                // Same zero-based progress as the delete pass, against c rows.
                idx = cursor.getPosition();
                notifyProgress(msg + String.format(msgCount, idx, c), Math.round(100.0f * idx / c));;

            }
        }
        catch( InterruptedException ex )
        {
            throw ex;
        }
        finally
        {
            DataStoreManager.closeCursor(cursor);
            // aCursor is closed again in case the loop left while it was open.
            DataStoreManager.closeCursor( aCursor );
            notifyProgress(msg, 100);
        }
        // allow to try to download remotelly a few times
        try
        {
            // Removes INSERT image rows whose counter is null, 0 or above 3; rows with a counter
            // from 1 to 3 stay for another attempt on the next run. The deleted count is logged as
            // the success figure.
            count = db.delete(context, Memories.Extra.CONTENT_URI
                , "operation" + "=? AND " + "data5" + " LIKE ? AND (" + "data4" + " IS NULL OR " + "data4" + "=0 OR " + "data4" + " > 3)"
                , new String[] { String.valueOf(Memories.Extra.OPERATION_INSERT), "image/%" } );
            Util.warn("Sync: New images -- Processed/Success/Failed %s/%s/%s new images.", total, count, failed );
        }
        catch( Exception ex )
        {
            Util.error("Error deleting insert instructions", ex );
        }

        // Returns total, not the number of deleted rows.
        return total;
    }

    /**
     * Runs the delete pass and then the download pass against the album whose id is stored in
     * preferences. Returns a picasaweb URI on success, and null when no id is stored, the album
     * cannot be fetched or yields null, or the delete pass failed; failures inside the download
     * pass do not change the result.
     */
    @Override
    public Uri execute(Context context, DataStoreManager db, Filter filter) throws InterruptedException
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String albumId = prefs.getString("memoires.picasa-album.id", null);

        Authorizator auth = Authorizator.getAuth(context);
        PicasaService picasaService = new PicasaService(auth);

        PicasaService.Album album = null;
        // check if album really exists
        try
        {
            // Without a stored id no request is made and the task ends with null; no album is
            // created here.
            if( albumId != null )
            {
                album = picasaService.getAlbum(albumId);
            }

        } catch( OnlineServiceException ex )
        {
            Util.error("Error synchronizing with Google Picasa", ex);
            return null;
        }

        if( album == null )
            return null;

        mInterrupt.assertInterrupted();

        // A result of -1 means the delete pass failed; downloads are then skipped and null is
        // returned.
        int processed = commitDeletedImages(context, album, db);

        if( processed >= 0 )
        {

            long modified = 0;

            try
            {
                // The stored value must be a Long; a missing property yields 0, the epoch, which
                // the catch also writes to preferences.
                modified = (Long) db.getProperty(context,
                        KEY_PREF_PICASA_SYNC_MODIFICATION_TIMESTAMP, 0l);
            }
            catch( Exception ex )
            {
                // swallow silently,
                prefs.edit().putLong(KEY_PREF_PICASA_SYNC_MODIFICATION_TIMESTAMP, modified).commit();
            }
            // download new images only after the deletions are committed
            Util.warn("Picasa synchronization time: " + new Date(modified).toLocaleString() );
            // modified is boxed to a non-null Long, so downloadNewImages never falls back to the
            // current time on this path.
            downloadNewImages(context, album, db, modified);
            mInterrupt.assertInterrupted();
            notifyProgress( context.getString(R.string.picasa_sync), 100);

            mInterrupt.assertInterrupted();
            Util.warn("Picasa album cleanup %s is finished", album.id );
            return Uri.parse("http://picasaweb.google.com/m");
        }
        return null;
    }

    /**
     * Copies the entry's etag, Atom id and image source URL into data6, data5 and data3. The
     * source comes from the Atom content src attribute, or failing that from a Media RSS group
     * content whose type is image/jpeg. Returns true for any non-null entry, even when no source
     * was found.
     */
    protected boolean fillUpdateValues(ContentValues values, Element data)
    {
        boolean ret = false;
        if( data != null )
        {
            String src = null;
            Element grp, elem = data.element("content", "http://www.w3.org/2005/Atom" );
            if( elem != null )
            {
                src = elem.attributeValue("src", "http://www.w3.org/2005/Atom");
            }
            else
            {
                grp = data.element("group", "http://search.yahoo.com/mrss/");
                if( grp != null )
                {
                    elem = grp.element("content", "http://search.yahoo.com/mrss/");
                    if( elem != null && TextUtils.equals("image/jpeg"
                            , elem.attributeValue("type", "http://search.yahoo.com/mrss/") ) )
                    {
                        src = elem.attributeValue("url", "http://search.yahoo.com/mrss/");
                    }
                }
            }
            DataStoreManager.putValue( values, "data6", data.etag() );
            DataStoreManager.putValue( values, "data5"
                    , data.contentOf("id", "http://www.w3.org/2005/Atom")); // remote_id
            DataStoreManager.putValue( values, "data3"
                    , src); // src/url
            ret = true;
        }
        return ret;
    }

    /**
     * Observable notifies only after setChanged, and notifyObservers clears the flag again, so it
     * is set for each report.
     */
    protected void notifyProgress(String msg, int progress)
    {
	    event.progress = progress;
	    event.message = msg;
	    setChanged();
	    notifyObservers( event );
    }

}
