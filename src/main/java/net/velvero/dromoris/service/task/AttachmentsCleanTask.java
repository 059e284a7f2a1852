/*
 * Reconciles the app's attachments with a Google Drive folder, run as an ExportTask. execute first
 * calls validateStorage to confirm or recreate the folder, then commitDeletedFiles to trash the
 * remote copies of locally deleted files, then downloadNewFiles to pull in files listed by pending
 * insert instructions; it stops early and returns null if either of the first two fails. Pending
 * work is read from Memories.Extra rows whose operation column marks a delete or an insert, and
 * those rows are removed once processed. mInterrupt is checked between steps, and progress goes to
 * Observable observers through one reused SyncEvent.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.DriveService;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsCleanTask extends Observable implements ExportTask {
	/** Property key of the Drive synchronization start timestamp **/
	public static final String KEY_PREF_DRIVE_SYNC_MODIFICATION_TIMESTAMP = "drive-clean-start-timestamp";
	/** Flag to interrupt synchronization **/
	protected Interrupt mInterrupt = new Interrupt();
	/**
	 * A single event instance is reused for every progress notification; notifyProgress overwrites
	 * its message and progress, so observers always receive the same object.
	 */
	private SyncEvent<String> event = new SyncEvent<String>(
			SyncEvent.EventType.INFO, this);

	/**
	 * The context argument is not kept; every method takes its own Context.
	 */
	public AttachmentsCleanTask(Context c) {
	}

	/**
	 * Deletes locally deleted files from Google Drive
	 * 
	 * @return number of processed files, -1 on error
	 * @throws InterruptedException
	 */
	public int commitDeletedFiles(Context context, DriveService drive,
			String driveFolder, DataStoreManager db)
			throws InterruptedException {
		mInterrupt.assertInterrupted();
		String driveDeleteRemote = context
				.getString(R.string.drive_delete_remote);
		String nFromM = context.getString(R.string.n_from_m);
		notifyProgress(driveDeleteRemote, 0);
		Cursor c = null;
		// The filter matches delete instructions whose data7 starts with the Drive v2 files URL,
		// so only rows that point at Drive files are trashed and then removed.
		try {
			// Unlink locally deleted files
			String where = String.format("%s = ? AND %s LIKE '%s%%'",
					"operation",
					"data7",
					"https://www.googleapis.com/drive/v2/files");
			// First delete from Drive then local DB; operation 1 marks locally deleted files
			c = db.query(context, Memories.Extra.CONTENT_URI,
					new String[] {
							"operation",
							"sync_target",
							"sync_etag",
							"sync_update" },
					where,
					new String[] { String
							.valueOf(Memories.Extra.OPERATION_DELETE) });
			Util.warn(
					"Delete attachments from Drive %s : %s locally deleted found",
					driveFolder, c.getCount());
			final int colId = c
					.getColumnIndex("sync_target");
			// Counted before the loop so the return value and the progress total are both the
			// number of matching instructions.
			int deletedFiles = c.getCount();
			// Delete from Drive
			while (c.moveToNext()) {
				try {
					drive.trash(c.getString(colId));
				} catch (OnlineServiceException hex) {
					// A 500, 404 or 400 reply is taken to mean the file is already gone or
					// unreachable, so the loop carries on; any other status rethrows, reaches the
					// outer catch and leaves every instruction row in place for a later run.
					if (hex.getStatusCode() != 500 && hex.getStatusCode() != 404
							&& hex.getStatusCode() != 400)
						throw hex;
				}
				// Progress uses the zero-based cursor position, so with 4 rows it reports 0, 25,
				// 50 and 75 percent, and the finally block then sends 100.
				int i = c.getPosition();
				notifyProgress(driveDeleteRemote
						+ String.format(nFromM, i, deletedFiles),
						Math.round(i * 100.0f / deletedFiles));
			}
			// Delete instructions
			db.delete(context, Memories.Extra.CONTENT_URI, where,
					new String[] { String
							.valueOf(Memories.Extra.OPERATION_DELETE) });
			// The instruction rows are deleted only after every trash call has either succeeded or
			// been ignored.
			return deletedFiles;
		} catch (Exception e) {
			// Any failure, including a rethrown Drive error, ends here and the method returns -1,
			// which execute treats as a reason to stop.
			Util.error("Error deleting files from Drive (interrupting)", e);
		} finally {
			mInterrupt.assertInterrupted();
			DataStoreManager.closeCursor(c);
			notifyProgress(driveDeleteRemote, 100);
		}
		return -1;
	}

	/**
	 * Download files from Drive which not in local storage.
	 * 
	 * @return number of downloaded files
	 * @throws InterruptedException
	 */
	public int downloadNewFiles(final Context context, final DriveService drive,
			String driveFolder, DataStoreManager db, Long fromTime)
			throws InterruptedException {
		mInterrupt.assertInterrupted();
		Util.warn("Starting drive check time: "
				+ new Date(fromTime).toLocaleString());
		String driveSync = context.getString(R.string.drive_sync); // Sync files
		String nFromM = context.getString(R.string.n_from_m);
		notifyProgress(driveSync, 0);
		int downloadNew = 0;
		// Looking for insert instructions (operation 3)
		Cursor c = null, cInternal = null;
		SpreadsheetService.Worksheet table = null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Insert instructions for image attachments are excluded; data6 of each row holds the
		// Drive ids to fetch and sync_target holds the memo's remote id.
		c = db.query(
				context,
				Memories.Extra.CONTENT_URI,
				new String[] {
						"sync_target",
						"data5",
						"data6",
						"_id" },
				"operation=? AND (data5 IS NULL OR data5 NOT LIKE ?)",
				new String[] { String
						.valueOf(Memories.Extra.OPERATION_INSERT),
						"image/%" });
		try {
			int size = c.getCount();
			// Check each instruction
			while (c.moveToNext()) {
				c.getLong(3);
				String key = c.getString(0), ids = c.getString(2);
				Util.debug(
						"Found new files for target %s: %s",
						key, ids);
				// data6 is split on semicolons, so "a;b;c" gives three candidate ids; the list is
				// copied so that ids already attached can be removed from it.
				List<String> remoteNew = new ArrayList<String>(
						Arrays.asList(ids.split(";")));
				// Check remote entities from declared Memo record
				cInternal = db
						.query(context,
								Memories.Memo.CONTENT_URI_EXT,
								new String[] {
										"memo._id",
										"attachement.data5" },
								"memo.remote_id=?", new String[] { key });
				Long id = null;
				// Each joined row removes its attachment's data5 from the candidates; id ends up
				// holding the memo id from the last row read.
				while (cInternal.moveToNext()) {
					id = cInternal.getLong(0);
					String rameoteId = cInternal.getString(1);
					if (remoteNew.remove(rameoteId))
						Util.debug("A file %s is already here", rameoteId);
				}
				DataStoreManager.closeCursor(cInternal);
				// When no memo has this remote id, the instruction is skipped but still deleted
				// with the rest after the loop.
				if (id == null)
					continue;
				mInterrupt.assertInterrupted();
				// Download files not yet attached to the memo
				for (String fileId : remoteNew) {
					Util.debug("Trying to download %s to %s", fileId, key);
					// Download existing files
					IO.MimeInputStream in = null;
					OutputStream out = null;
					File f = null;
					JSONObject meta = null;
					HttpEntity fileEntity = null;
					String mime = null;
					Util.debug("Downloading new file from %s", fileId);
					try {
						try {
							// The id is first treated as a Drive file id; if get or download
							// throws, meta is cleared so that the later code treats the file as
							// not yet on Drive.
							meta = drive.get(fileId);
							in = drive.download(meta);
						} catch (Exception e) {
							meta = null;
							Util.error(e, "Error downloading file from Drive by id %s", fileId);
						}
						// When Drive gave no stream, the id is treated as a plain URL and
						// downloaded directly.
						if ((in == null)) {
							Util.info(
									"Trying to dowload row file from %s...",
									fileId);
							// Fall back to downloading by raw URL
							meta = null;
							try {
								in = IO.download(fileId);
							} catch (Exception e) {
								Util.error(e, "Error downloading a file by row URL %s", fileId);
							}
						}

						mInterrupt.assertInterrupted();
						if ((in != null)) {
							try {
								// Save Content and serialize to file
								// Check MIME-type first
								if (TextUtils.isEmpty(mime)) {
									// From input stream
									mime = in.mime();
									// Only the stream's own MIME type is consulted; an empty one
									// falls back to application/octet-stream.
									if (TextUtils.isEmpty(mime))
										mime = "application/octet-stream";
								}
								// Store as usual
								f = File.createTempFile("dgf", id.toString(),
										new File(App.getTempFolder()));
								// The content is copied into a temp file in the app temp folder,
								// whose name has the prefix dgf and the memo id as suffix; both
								// streams are closed right after copying, and the finally block
								// closes them again.
								out = new java.io.FileOutputStream(f);
								IO.copy(in, out);
								IO.close(in);
								IO.close(out);
								// Fill attachment values
								long fileSz = f.length();
								ContentValues values = new ContentValues();
								mInterrupt.assertInterrupted();
								DataStoreManager.putValue(values,
										"uri",
										Uri.fromFile(f).toString());
								DataStoreManager.putValue(values,
										"mime",
										mime);
								DataStoreManager.putValue(values,
										"data2",
										String.valueOf(fileSz));
								// A file fetched by raw URL has no Drive metadata, so it is
								// uploaded to the Drive folder here to obtain an id, etag and
								// selfLink.
								if (meta == null) { // Downloaded by raw URL: upload to Drive
									try {
										meta = drive.upload(f, f.getName(),
												mime, driveFolder, null);
										// The memo worksheet is opened at most once per successful
										// lookup; if opening fails, table stays null and the next
										// raw download tries again.
										if (table == null) {
											String remote = preferences
													.getString(
															"google-table-key",
															null);
											SpreadsheetService sheet = new SpreadsheetService(
													drive.getAuthorizator(),
													remote);
											try {
												table = sheet
														.getWorksheet("memo");
											} catch (Exception wex) {
												Util.error(
														wex,
														"Error accessing worksheet ",
														"memo");
												table = null;
											}
										}
										if (table != null) {
											// Replace the raw link with the Drive link in the memo row
											Entry row = null;
											if (table != null)
												row = table.getRow(key);
											// The row's alinks field has the raw URL replaced by
											// the new Drive selfLink, so the shared spreadsheet
											// points at the uploaded copy.
											if (row != null) {
												// Just update
												// row
												final String Alinks = "alinks";
												String sLinks = row
														.contentOf(
																Alinks,
																"http://schemas.google.com/spreadsheets/2006/extended");
												row.update(
														Alinks,
														Encoder.escape(sLinks
																.replace(
																		fileId,
																		meta.getString(DriveService.Fields.selfLink))),
														"http://schemas.google.com/spreadsheets/2006/extended");
												// After the update the content element is removed
												// and the row escaped before its etag is read.
												row = table
														.updateRow(row, true);
												row.remove(
														"content",
														"http://www.w3.org/2005/Atom");
												row = ValueConverter
														.escape(row);
												// Update
												// spreadsheet
												// tag
												ContentValues v = new ContentValues();
												// Storing the new row etag on the memo keeps the
												// local record in step with the spreadsheet version
												// just written.
												v.put("remote_etag",
														row.etag());
												db.update(context, Memories.Memo.getUri(id), v, null, null);
											}
										}
									} catch (Exception ex) {
										Util.error(ex, "Error updating worksheet ", "memo");
									}
								}
								// Fill content values with the metadata
								if (!fillUpdateValues(values, meta)) {
									// A failure here is only logged; the attachment is still
									// inserted, without Drive id, etag or link.
									Util.warn(
											"Error updating meta for new file from %s",
											meta != null ? meta
													.getString("id")
													: "NULL");
								}
								// Store the synchronization time
								values.put(
										"data7",
										fromTime);
								// data7 records the sync start time passed in by execute, and
								// data4 takes the unescaped Drive description when one exists.
								if (meta != null && meta.has(DriveService.Fields.description))
									values.put(
											"data4",
											Encoder.unescape(meta
													.getString(DriveService.Fields.description)));
								// The attachment is inserted through the memo's attachement
								// sub-URI, for example memo/42/attachement for memo id 42.
								Uri target = Memories.Memo.CONTENT_URI
										.buildUpon()
										.appendPath(
												Long.toString(id))
										.appendPath(
												"attachement")
										.build();
								db.insert(context, target, values);
								downloadNew++;
							} catch (InterruptedException iex) {
								// Interruption is rethrown so it ends the whole task, while I/O
								// and other errors only skip the current file.
								throw iex;
							} catch (IOException fex) {
								Util.error(fex,
										"Error downloading new image from %s",
										fileId);
							} catch (Exception ex) {
								Util.error(ex,
										"Error downloading new file from %s",
										fileId);
							}
						} // If input-stream not null
					} finally {
						// Clean up resources
						IO.close(out);
						// Cleanup runs for every candidate id, whether it was downloaded, skipped
						// or failed, and f is passed to IO.deleteResource.
						IO.close(in);
						if (fileEntity != null)
							try {
								fileEntity.consumeContent();
							} catch (IOException e) {
								Util.error(e,
										"Error consuming content from drive: %s",
										fileId);
							}
						IO.deleteResource(f);
					}

				} // for every new file id of the instruction
				// Progress advances once per instruction row, using the same zero-based scheme as
				// commitDeletedFiles.
				int iz = c.getPosition();
				notifyProgress(driveSync
						+ String.format(nFromM, iz, size),
						Math.round(iz * 100.0f / size));
			} // for every "insert" instruction row - key
		} finally {
			DataStoreManager.closeCursor(c);
			DataStoreManager.closeCursor(cInternal);
			notifyProgress(driveSync, 100);
		}
		// Every matching insert instruction is deleted after the loop, including rows whose
		// downloads failed or were skipped; a failure here is only logged.
		try {
			db.delete(context, Memories.Extra.CONTENT_URI,
					"operation=? AND (data5 IS NULL OR data5 NOT LIKE ?)",
					new String[] { String
							.valueOf(Memories.Extra.OPERATION_INSERT),
							"image/%" });
		} catch (Exception e) {
			Util.error("Error deleting insert instructions", e);
		}
		mInterrupt.assertInterrupted();
		return downloadNew;
	}

	/**
	 * Checks if the Drive folder exists, otherwise creates it and marks
	 * non-image attachments as unsynchronized
	 * 
	 * @return identifier of the Drive folder
	 * @throws OnlineServiceException
	 */
	public String validateStorage(Context context, DriveService drive,
			String folder, DataStoreManager db)
			throws OnlineServiceException, InterruptedException {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Check if drive folder of Memoires still here
		if (folder != null) {
			try {
				// A null reply or a 500, 404 or 400 error clears the stored folder id so that a
				// new folder is created below; other errors keep the stored id.
				JSONObject folderMeta = drive.get(folder);
				// If folder is not exists
				if (folderMeta == null) {
					Util.warn("Memoires folder is not found on Drive");
					preferences.edit()
							.putString("memoires.drive.folder.id", null)
							.commit();
					folder = null;
				}
			} catch (OnlineServiceException hex) {
				Util.warn(hex, "Memoires folder is not found on Drive");
				if (hex.getStatusCode() == 500 || hex.getStatusCode() == 404
						|| hex.getStatusCode() == 400) {
					preferences.edit()
							.putString("memoires.drive.folder.id", null)
							.commit();
					folder = null;
				}
			}
		}
		mInterrupt.assertInterrupted();
		// Create folder if not yet and remove remote id from files (clean)
		if (folder == null) {
			// Create Memoires folder
			Util.warn("Creating Drive folder %s",
					AttachmentsExportTask.DRIVE_ATTACHMENTS_FOLDER);
			JSONObject fileMeta = drive
					.createFolder(AttachmentsExportTask.DRIVE_ATTACHMENTS_FOLDER);
			// Without metadata for the new folder there is no id to store, so validation fails and
			// execute returns early.
			if (fileMeta == null) {
				throw new OnlineServiceException("https://www.googleapis.com/drive/v2/files", null,
						"Error creating attachments folder on the Drive", null);
			}
			// Store folder identifier in preferences
			try {
				folder = fileMeta.getString("id");
				preferences.edit()
						.putString("memoires.drive.folder.id", folder)
						.commit();
				// Mark all non-image attachments as unsynchronized
				ContentValues values = new ContentValues();
				// Clearing data5, data6 and data3 on all non-image attachments drops their Drive
				// id, etag and link, since those referred to the old folder.
				values.putNull("data5");
				values.putNull("data6");
				values.putNull("data3");
				db.update(context, Memories.Attachement.CONTENT_URI, values,
						"mime NOT LIKE ?",
						new String[] { "image/%" });
			} catch (Exception e) {
				throw new OnlineServiceException("https://www.googleapis.com/drive/v2/files", null,
						"Error creating attachments folder on the Drive", e);
			}
		}
		mInterrupt.assertInterrupted();
		return folder;
	}

	@Override
	public Uri execute(Context context, DataStoreManager db, Filter criteria)
			throws InterruptedException {
		Uri lastUpdates = null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Check preferences for existing folder
		String driveFolder = preferences.getString(
				"memoires.drive.folder.id", null);
		Authorizator auth = Authorizator.getAuth(context);
		DriveService drive = new DriveService(auth);
		// Check if drive folder for attachments exists
		try {
			// A failed validation ends the task before any delete or download is attempted.
			driveFolder = validateStorage(context, drive, driveFolder, db);
		} catch (OnlineServiceException e) {
			Util.error("Error validating attachments folders on the Drive", e);
			return lastUpdates;
		}
		mInterrupt.assertInterrupted();
		// Commit files deleted locally
		int committedDeleted = commitDeletedFiles(context, drive, driveFolder,
				db);
		// A negative count means commitDeletedFiles caught an error, so downloads are not
		// attempted.
		if (committedDeleted < 0)
			// On error
			return lastUpdates;
		mInterrupt.assertInterrupted();
		// Download files from drive not having in local storage or updated on
		// the server
		long LFrom = 0;
		try {
			// The last sync time is read from the data store, defaulting to 0; if reading fails, 0
			// is written to the shared preferences under the same key and used as the start time.
			LFrom = (Long) db.getProperty(context,
					KEY_PREF_DRIVE_SYNC_MODIFICATION_TIMESTAMP, 0L);
		} catch (Exception e) {
			preferences.edit()
					.putLong(KEY_PREF_DRIVE_SYNC_MODIFICATION_TIMESTAMP, LFrom)
					.commit();
		}
		Util.warn("Drive synchronization time: "
				+ new Date(LFrom).toLocaleString());
		// The download count is not used; completion is reported with a final 100 percent event.
		downloadNewFiles(
				context,
				drive,
				driveFolder,
				db,
				LFrom);
		notifyProgress(context.getString(R.string.drive_sync), 100);
		mInterrupt.assertInterrupted();
		Util.warn("Google Drive cleanup %s is finished", driveFolder);
		// A non-null result signals that every step ran to the end.
		lastUpdates = Uri.parse("https://drive.google.com");
		return lastUpdates;
	}

	/** Extract values from file meta-data **/
	protected boolean fillUpdateValues(ContentValues values, JSONObject data) {
		// Returns true only when etag, id and selfLink are all present; getString throws on a
		// missing key, so with etag present but id missing, data6 is set, data5 and data3 are not,
		// and false is returned.
		boolean ok = false;
		if (data != null)
			try {
				DataStoreManager.putValue(
						values,
						"data6",
						data.getString(DriveService.Fields.etag));
				DataStoreManager.putValue(
						values,
						"data5",
						data.getString("id"));
				DataStoreManager.putValue(
						values,
						"data3",
						data.getString(DriveService.Fields.selfLink));
				ok = true;
			} catch (JSONException e) {
				Util.error("Error updating values for file", e);
			}
		return ok;
	}

	protected void notifyProgress(String message, int progress) {
		event.progress = progress;
		event.message = message;
		// Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
		// must come first on every call.
		setChanged();
		notifyObservers(event);
	}
}
