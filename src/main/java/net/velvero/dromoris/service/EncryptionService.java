/*
 * Runs long jobs for the memo app one at a time on the IntentService worker thread: attaching
 * files to memos, changing the database password, backup and restore, HTML and RTF export, Google
 * spreadsheet, document and album sync, automatic sync passes and decrypting attachments for
 * sharing. onStart records each request's start time and id and drops a repeated singleton
 * request. onHandleIntent holds a partial wake lock while onHandleIntentSafe maps the action to
 * one Executable, shows a foreground notification, broadcasts STARTED, runs the job and broadcasts
 * FINISHED. Jobs report progress through Observer callbacks that become sticky status broadcasts,
 * and most end with a notification built by indicateFinish.
 */
package net.velvero.dromoris.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.AppReceiver;
import net.velvero.dromoris.R;
import net.velvero.dromoris.activity.CameraActivity;
import net.velvero.dromoris.activity.Dromoris;
import net.velvero.dromoris.activity.ImexActivity;
import net.velvero.dromoris.activity.MemoViewer;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.dromoris.preferences.Preferences;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.task.AttachmentsCleanTask;
import net.velvero.dromoris.service.task.AttachmentsExportTask;
import net.velvero.dromoris.service.task.ExportTask;
import net.velvero.dromoris.service.task.GDataAccessCheck;
import net.velvero.dromoris.service.task.GDocExportTask;
import net.velvero.dromoris.service.task.GSyncTask;
import net.velvero.dromoris.service.task.HtmlExportTask;
import net.velvero.dromoris.service.task.PicasaCleanTask;
import net.velvero.dromoris.service.task.PicasaExportTask;
import net.velvero.dromoris.service.task.RtfExportTask;
import net.velvero.dromoris.service.task.autosync.CommitUpdateTask;
import net.velvero.dromoris.service.task.autosync.RetrieveDeletesTask;
import net.velvero.dromoris.service.task.autosync.RetrieveUpdatesTask;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.RemoteService;
import net.velvero.gdata.SpreadsheetService;
import net.velvero.gdata.SyncEvent;
import net.velvero.gdata.util.AuthorizationException;
import net.velvero.gdata.util.Authorizator;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.SystemLog;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * IntentService handles queued intents on a single worker thread, so jobs started through
 * startService run strictly in arrival order and mRunningJob describes at most one job at a time.
 */
public class EncryptionService extends IntentService {

	/**
	 * Extra keys and values carried by every broadcast from broadcastStatus: SERVICE_STATUS holds
	 * one of the three STATUS_* values and SERVICE_RESULT an optional Serializable.
	 */
	public static final String SERVICE_RESULT = "net.velvero.dromoris.Encoder.RESULT";
	public static final String SERVICE_STATUS = "net.velvero.dromoris.Encoder.STATUS";
	public static final String SERVICE_STATUS_STARTED = "net.velvero.dromoris.Encoder.STATUS.STARTED";
	public static final String SERVICE_STATUS_PROGRESS = "net.velvero.dromoris.Encoder.STATUS.PROGRESS";
	public static final String SERVICE_STATUS_FINISHED = "net.velvero.dromoris.Encoder.STATUS.FINISHED";

	/**
	 * When true on a request that has an action, onStart ignores further requests with the same
	 * action until the first one has been handled.
	 */
	public static final String EXTRA_SINGLETON = "net.velvero.dromoris.Encoder.Extra.Singleton";

	/**
	 * Action of every status broadcast this service sends, whatever job runs; the job's own action
	 * travels under EXTRA_INTENT in the STARTED and FINISHED broadcasts sent by
	 * onHandleIntentSafe.
	 */
	public static final String ACTION_BROADCAST_ENCRYPT = "net.velvero.dromoris.Encoder.ENCODE";
	/**
	 * Request actions that onHandleIntentSafe maps to one Executable subclass each; a request with
	 * no action at all starts the password job instead.
	 */
	public static final String ACTION_BACKUP = "net.velvero.dromoris.Encoder.BACKUP";
	public static final String ACTION_RESTORE = "net.velvero.dromoris.Encoder.RESTORE";
	public static final String ACTION_EXPORT_HTML = "net.velvero.dromoris.Encoder.EXPORT_HTML";
	public static final String ACTION_EXPORT_RTF = "net.velvero.dromoris.Encoder.EXPORT_RTF";
	public static final String ACTION_EXPORT_GDOC = "net.velvero.dromoris.Encoder.EXPORT_GDOC";
	public static final String ACTION_EXPORT_SPREADSHEET = "net.velvero.dromoris.Encoder.EXPORT_SPREADSHEET";
	public static final String ACTION_EXPORT_PICASA = "net.velvero.dromoris.Encoder.EXPORT_PICASA_ALBUM";

	/**
	 * All sync actions run AutoSyncExec; AUTO_SYNC expands into retrieve updates, commit updates
	 * and retrieve deletes, run in that order on one data URI.
	 */
	public static final String ACTION_AUTO_SYNC = "net.velvero.dromoris.Sync.AUTO_SYNC";
	public static final String ACTION_COMMIT_UPDATES = "net.velvero.dromoris.Sync.COMMIT_UPDATES";
	public static final String ACTION_RETRIEVE_UPDATES = "net.velvero.dromoris.Sync.RETRIEVE_UPDATES";
	public static final String ACTION_RETRIEVE_DELETED = "net.velvero.dromoris.Sync.COMMIT_DELETED";
	public static final String ACTION_RETRIEVE_RECORD = "net.velvero.dromoris.Sync.RETRIEVE_RECORD";

	public static final String ACTION_END_SYNC = "net.velvero.dromoris.Encoder.END_SYNC";

	public static final int MSG_STOP = -1;
	public static final int MSG_INTENT = 0;
	/**
	 * Tag of the single process-wide partial wake lock that getWakeLock creates lazily.
	 */
	public static final String LOCK_NAME_STATIC = "net.velvero.dromoris.Encoder.WakeLock";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public EncryptionService() {
		super("Memoires Service");
	}

	/**
	 * Contract of one job: isBlocking picks the foreground notification text and the block flag of
	 * the STARTED broadcast, getResourceId serves both as the string for messages and as the
	 * notification id, and execute does the work on the worker thread, leaving any exception for
	 * onHandleIntentSafe to report.
	 */
	public interface Executable {
		boolean isBlocking();

		int getResourceId();

		int getIcon();

		int getErrorIconId();

		Uri execute(Context ctx, Intent intent) throws Exception;
	}

	/**
	 * Non-static base so every job can reach service members such as hideForeground, mNM and the
	 * notification helpers.
	 */
	private abstract class ExecutableTask implements Executable {
	}

	/**
	 * Stores one attachment row for a memo, shrinking large images to about the screen's pixel
	 * count and filling audio metadata, then removes temporary files and, when asked, the source
	 * files.
	 */
	private class AttachExec extends ExecutableTask {

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.msg_encryption_attachement;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_secure;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			// os and temp are set only when an image is rescaled; the finally block closes and
			// deletes them.
			OutputStream os = null;
			File temp = null;
			long start = System.currentTimeMillis();
			// Text of the optional slow-job notification; the catch blocks replace it with an
			// error text.
			CharSequence message = getText(R.string.msg_attachement_saved);
			Uri uri = null;
			Bitmap image = null;
			Util.debug("Attaching has been started: %s", intent);

			// memo-uri must be present, since its id is parsed below; the other extras may be
			// absent.
			Uri sms = (Uri) intent.getExtras().getParcelable("memo-uri");
			Uri attachement = (Uri) intent.getExtras().getParcelable("attachement-uri");
			String type = intent.getExtras().getString("mime-type");
			Uri gallery = (Uri) intent.getExtras().getParcelable("gallery-uri");
			// Sources are kept unless keep-source is present and false, so a request without the
			// extra never deletes the attachment or gallery entries.
			boolean nocleanup = true;
			if (intent.hasExtra("keep-source")) {
				nocleanup = intent.getExtras().getBoolean("keep-source");
			}

			long idSms = ContentUris.parseId(sms);
			DataStoreManager db = ((App) getApplication()).getDatabaseManager();

			try {
				if (attachement != null) {
					Util.debug("Inserting attachement: %s", attachement);
					ContentValues cvs = new ContentValues();

					ContentValues cv = new ContentValues();
					cv.put("mime", type);
					cv.put("uri", attachement.toString());
					// Insert target is the memo's attachement sub-path under Memo.CONTENT_URI,
					// e.g. memo 42 gives a path ending in 42/attachement; uri is then overwritten
					// with whatever db.insert returns.
					uri = Memories.Memo.CONTENT_URI.buildUpon()
							.appendPath(Long.toString(idSms)).appendPath("attachement")
							.build();

					// check if it's an image. Rescale if it's larger than the screen.
					if (type != null && type.startsWith("image/")) {

						// This first stream is read only for the bounds: inJustDecodeBounds makes
						// decodeStream fill outWidth and outHeight without allocating pixels, and
						// the real decode opens a new stream because this one has been consumed.
						InputStream is = getContentResolver().openInputStream(attachement);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(is, null, opt);

						WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						// Pixel counts are compared rather than sides, so the orientation of image
						// and screen does not matter.
						long pixelsOfScreen = display.getWidth() * display.getHeight();

						long pixelsOfImage = opt.outHeight * opt.outWidth;
						// Worked example: a 480x800 screen has 384000 pixels and a 2048x1536 image
						// has 3145728, so ratio is sqrt(8.192), about 2.862, and the target is
						// 716x537, close to the screen's pixel count with the image's aspect ratio
						// kept.
						if (pixelsOfScreen < pixelsOfImage) {
							double ratio = Math.sqrt((float) pixelsOfImage / (float) (pixelsOfScreen));

							Size screenSize = new Size((int) Math.round((opt.outWidth / ratio)), (int) Math.round((opt.outHeight / ratio)));
							image = Visuals.getBitmap(ctx, getContentResolver().openInputStream(attachement),
									screenSize, new Size(opt.outWidth, opt.outHeight));

							// The rescaled copy goes to a timestamp-named file in the images temp
							// folder as JPEG at quality 100, and the row points at that file with
							// mime image/jpeg instead of the source.
							temp = new File(App.getTempFolder("images") + File.separator + System.currentTimeMillis() + ".temp");
							os = new FileOutputStream(temp);
							image.compress(Bitmap.CompressFormat.JPEG, 100, os);

							// Stored dimensions are those of the decoded bitmap, which may differ
							// slightly from the rounded target size.
							opt.outWidth = image.getWidth();
							opt.outHeight = image.getHeight();
							cv.put("uri", Uri.fromFile(temp).toString());
							cv.put("mime", "image/jpeg");
						}

						// For images data1 and data2 hold width and height; an image no larger
						// than the screen keeps its original URI, mime and decoded bounds.
						cv.put("data1", opt.outWidth);
						cv.put("data2", opt.outHeight);
					} else if ("audio/amr".equals(type)) {
						// Audio rows get a title in data4, defaulting to a date and time string,
						// the byte size in data2, and the recording length in data1 only when the
						// recorder supplied a positive value, since the default is -1.
						String title = intent.getExtras().getString(Intent.EXTRA_TITLE);
						if (TextUtils.isEmpty(title)) {
							long now = System.currentTimeMillis();
							title = getString(R.string.audio_title,
									Util.dateShort(getApplicationContext(), now),
									Util.time(getApplicationContext(), now));
						}
						cv.put("data4", title);
						long size = IO.sizeOf(attachement);
						cv.put("data2", size);
						long length = intent.getExtras().getLong("net.velvero.recorder.recording.length", -1);
						if (length > 0) {
							cv.put("data1", length);
						}
					}

					uri = db.insert(ctx, uri, cv);

					Util.debug("Attachement is inserted: %s", attachement);
				}
				Util.debug("Attaching has been finished: %s", intent);
			} catch (OutOfMemoryError error) {
				uri = null;
				message = getText(R.string.not_enough_memory);
				Util.error("Error inserting attachement. Not enough memory for: " + attachement, error);
			} catch (Exception error) {
				uri = null;
				message = getText(R.string.error_attachement_save);
				Util.error("Error inserting attachement: " + attachement, error);
			} finally {

				// Gallery cleanup runs only when sources are not kept: the gallery entry is
				// deleted, then every image file found by findGalleryImages, with its provider row
				// removed only when the file deletion succeeded.
				if (gallery != null && !nocleanup) {
					List<CameraActivity.ImageRecord> foundImaged = null;
					try {
						foundImaged = CameraActivity.findGalleryImages(gallery, getApplicationContext());
						getContentResolver().delete(gallery, null, null);
						Util.warn("Found images added after capturing (HTC issue) :: %s", foundImaged);

						for (CameraActivity.ImageRecord record : foundImaged) {
							if (IO.deleteResource(record.file)) {
								getContentResolver().delete(record.uri, null, null);
							}
						}
					} catch (Exception e) {
						Util.error(e, "Error cleaning gallery from: %s", foundImaged);
					}
				}

				// Drops this job's foreground notification before any result notification is
				// posted.
				hideForeground();

				IO.close(os);

				// The result notification is posted only when the job took over five seconds, e.g.
				// a 6000 ms rescale and insert; faster attachments finish silently. Tapping it
				// opens MemoViewer for the memo.
				if (System.currentTimeMillis() - start > 5 * 1000) {
					Notification notification = new Notification(R.drawable.stat_info_details,
							message, System.currentTimeMillis());
					PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
							new Intent(Intent.ACTION_PICK, sms, getApplicationContext(), MemoViewer.class),
							PendingIntent.FLAG_CANCEL_CURRENT);
					notification.setLatestEventInfo(ctx, getText(R.string.lbl_ecryption_service), message, pendingIntent);
					mNM.notify(R.string.msg_attachement_saved, notification);
				}

				// Temp folder clearing takes the start time recorded in onStart as its cutoff, the
				// same form the share task uses with a time one day back; then the rescaled copy
				// is deleted and, when sources are not kept, the original attachment.
				IO.clearFolder(App.getTempFolder(), mStartTimes.get(intent));
				IO.deleteResource(temp);
				if (!nocleanup) {
					IO.deleteResource(attachement);
				}

				// Recycling frees the bitmap's pixel memory; any error it raises is ignored so
				// that cleanup cannot replace the result.
				if (image != null) {
					try {
						image.recycle();
					} catch (Throwable e) {
					}
				}
			}

			return uri;
		}
	}

	/**
	 * Changes or confirms the database password. The password arrives encrypted with the app's
	 * Crypto, token and checksum as plain extras, and the user is logged out as soon as the extras
	 * are read, whether reading succeeded or not.
	 */
	private class EncryptionExec extends ExecutableTask {
		@Override
		public boolean isBlocking() {
			return true;
		}

		@Override
		public int getResourceId() {
			return R.string.msg_encryption_memo;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_secure;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			Uri uri = null;

			Util.debug("Database encryption is being requested");
			App app = (App) getApplication();
			Crypto crypto = App.getCrypto();
			String password = null;
			String token = null;
			String checksum = null;
			try {
				password = crypto.decrypt(intent.getExtras().getString("net.velvero.dromoris.a"));
				token = intent.getExtras().getString("net.velvero.dromoris.b");
				checksum = intent.getExtras().getString("net.velvero.dromoris.c");
			} catch (Exception e) {
				Util.error("Error converting database. Reason: " + e.getMessage(), e);
				throw e;
			} finally {
				app.logout();
			}
			Util.debug("Encoding has been started: %s", intent);
			Resources resources = getResources();
			try {
				DataStoreManager db = app.getDatabaseManager();

				boolean changePassword = false;
				// A change is detected by comparing with the password Crypto currently holds;
				// TextUtils.equals also treats two nulls as equal.
				if (!TextUtils.equals(crypto.getPassword(), password)) {
					changePassword = true;
				}


				if (changePassword) {

					// The password-check lock is acquired before the new signature is written and
					// again before the silent login; each acquire blocks until a permit is free.
					Util.warn("Acquiring password modification lock... :: " + App.getPwdChekLock().availablePermits());
					App.getPwdChekLock().acquire();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The signature preference holds Crypto.makeHash of the password; it is
					// committed before the silent login, and a failed commit aborts before the
					// database is touched.
					String salt = Crypto.makeHash(password);
					Util.warn("Changing password key ...");
					if (!prefs.edit().putString(resources.getString(R.string.key_signature), salt).commit()) {
						throw new Exception("Error storing signature");
					}
					Util.warn("Acquiring password modification lock... :: " + App.getPwdChekLock().availablePermits());
					App.getPwdChekLock().acquire();
					Util.debug("Performing silent login...");
					// Memories are backed up only after a successful login with the new password;
					// on failure the old password is used to log back in and the job throws, which
					// triggers the signature rollback below.
					if (app.login(password)) {
						db.backupMemories();
					} else {
						app.login(crypto.getPassword());
						throw new Exception("Error logging in");
					}
					// db.encrypt receives the token and checksum taken from the request.
					db.encrypt(EncryptionService.this, token, checksum);

					Util.debug("Database encryption has been finished: %s", intent);

					// A missing, unparsable or non-positive logout timeout is replaced by the
					// first entry of the timeout_values array; a parse error leaves timeout at 0
					// and so also triggers the replacement.
					String timeoutKey = getString(R.string.key_logout_timeout);
					long timeout = 0;
					try {
						timeout = Long.parseLong(prefs.getString(timeoutKey, "0"));
					} catch (Exception e) {
						Util.error("Error reading timeout value", e);
					}
					if (timeout <= 0) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(timeoutKey, getResources().getStringArray(R.array.timeout_values)[0]);
						editor.commit();
					}

					Util.debug("Database encryption request has been processed");
					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor2 = prefs2.edit();
					// Secured screen is switched on only on API level 11 and later (SDK_INT
					// greater than 10); the signature is written again together with
					// logout-on-exit set to true.
					if (Build.VERSION.SDK_INT > 10) {
						editor2.putBoolean("key_secured_screen", true);
					}
					editor2.putString(getString(R.string.key_signature), salt)
							.putBoolean(resources.getString(R.string.key_logout_on_exit), true)
							.commit();
				} else {
					// Unchanged password: only the token and checksum properties are updated, then
					// the user logs in again because the extras step logged them out.
					Util.info("Password is not changed");
					db.setProperty(EncryptionService.this, "net.velvero.dromoris.token", token);
					db.setProperty(EncryptionService.this, "net.velvero.dromoris.crc", checksum);
					if (!app.login(password)) {
						throw new Exception("Error logging in");
					}
				}
			} catch (Exception e) {
				// Rollback restores the signature to the hash of the password Crypto still holds
				// and rethrows, so onHandleIntentSafe reports the failure.
				Util.error("Error converting database. Rollback. Reason: " + e.getMessage(), e);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString(resources.getString(R.string.key_signature), Crypto.makeHash(crypto.getPassword())).commit();
				throw e;
			} finally {
				// One permit is released, and only when availablePermits is zero; the
				// unchanged-password branch never acquired a permit.
				Util.warn("Releasing password modification lock... :: " + App.getPwdChekLock().availablePermits());
				if (App.getPwdChekLock().availablePermits() == 0) {
					App.getPwdChekLock().release();
				}
				hideForeground();
			}
			// Success notification opens Preferences; after a failure this point is not reached
			// because the exception propagates.
			indicateAvailability(getResourceId(), new Intent(EncryptionService.this, Preferences.class));
			return uri;
		}
	}

	/**
	 * Runs the automatic sync tasks. Each request gets a new instance, so map and observer live
	 * for one request only; map pairs each task with the action that created it and is cleared
	 * when the request ends.
	 */
	private class AutoSyncExec extends ExecutableTask {

		private HashMap<ExportTask, String> map = new HashMap<ExportTask, String>();
		private Observer observer = null;

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_sheet_synch;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sync;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_sync_error;
		}

		/**
		 * First pass builds one task per known action and wires a non-blocking progress observer
		 * plus the etag observer when one is set; second pass runs the tasks in the order of the
		 * intents, each filtered by the query of its own intent's data URI.
		 */
		private Uri executeImpl(final Context ctx, Intent... intents) throws Exception {
			DataStoreManager db = ((App) getApplication()).getDatabaseManager();
			HashMap<Intent, ExportTask> tasks = new HashMap<Intent, ExportTask>();
			for (final Intent intent : intents) {
				ExportTask task = null;
				final String action = intent.getAction();
				if (ACTION_COMMIT_UPDATES.equals(action)) {
					task = new CommitUpdateTask(EncryptionService.this);
				} else if (ACTION_RETRIEVE_UPDATES.equals(action)) {
					task = new RetrieveUpdatesTask(EncryptionService.this);
				} else if (ACTION_RETRIEVE_DELETED.equals(action)) {
					task = new RetrieveDeletesTask(EncryptionService.this);
				}
				if (task != null) {
					tasks.put(intent, task);
					map.put(task, action);
					((Observable) task).addObserver(new ProgressObserver(false));
					if (observer != null) {
						((Observable) task).addObserver(observer);
					}
				}
			}

			for (Intent intent : intents) {
				ExportTask task = tasks.get(intent);
				task.execute(ctx, db, new Filter(intent.getData().getQuery()));
			}

			return null;
		}

		@Override
		public Uri execute(final Context ctx, Intent pIntent) throws Exception {
			// For AUTO_SYNC the observer stores the memo worksheet etag once the last task reports
			// FINISH with a SpreadsheetService: each such event removes its task from map, and
			// only the event that empties map reads the etag, e.g. after retrieve updates and
			// commit updates have finished, map still holds retrieve deletes.
			Intent[] intents = null;
			if (ACTION_AUTO_SYNC.equals(pIntent.getAction())) {
				final Uri uri = pIntent.getData();
				observer = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						SyncEvent<?> event = (SyncEvent<?>) data;
						Object source = event.getSource();
						// INFO events are progress and go to ProgressObserver; only other event
						// types from an ExportTask are examined here.
						if (event.type != SyncEvent.EventType.INFO && source != null && source instanceof ExportTask) {
							String id = map.get(source);
							Util.debug("Autosync: Observed %s event from %s with %s, started with %s"
									, event.type, source, event.data, id);
							switch (event.type) {
								case FINISH:
									try {
										if (event.data != null && event.data instanceof SpreadsheetService) {
											((Observable) source).deleteObserver(observer);
											String rid = map.remove(source);
											if (map.size() == 0) {
												Entry meta = ((SpreadsheetService) event.data).getWorksheetMeta("memo", true);
												if (meta != null) {
													DataStoreManager db = ((App) getApplication()).getDatabaseManager();
													db.setProperty(ctx, "sync-sheet-memo-etag", meta.etag());
													Util.debug("Autosync: Keeping last spreadsheet etag %s", meta.etag());
												}
											}
										}
									} catch (Exception e) {
										Util.error("Autosync: Error keeping last spreadsheet etag", e);
									}
									break;
							}
						}
					}
				};
				// The three requests run in this order: remote updates pulled first, local updates
				// committed next, remote deletions applied last, all sharing one data URI and
				// hence one filter.
				intents = new Intent[3];
				intents[0] = new Intent(ACTION_RETRIEVE_UPDATES);
				intents[0].setData(uri);
				intents[1] = new Intent(ACTION_COMMIT_UPDATES);
				intents[1].setData(uri);
				intents[2] = new Intent(ACTION_RETRIEVE_DELETED);
				intents[2].setData(uri);
			} else {
				// Any other sync action runs as a single task.
				intents = new Intent[]{pIntent};
			}
			Uri uri;
			try {
				uri = executeImpl(ctx, intents);
			} finally {
				// Foreground state is dropped and map cleared even when a task throws.
				hideForeground();
				map.clear();
			}
			return uri;
		}
	}

	/**
	 * Exports memos to HTML through HtmlExportTask, filtered by the query of the request's data
	 * URI; attachments are included unless the extra says false.
	 */
	private class ExportHtmlExec extends ExecutableTask {

		@Override
		public int getResourceId() {
			return R.string.imex_html_export;
		}

		@Override
		public boolean isBlocking() {
			return true;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sdcard;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			boolean includeAttachements = intent.getExtras().getBoolean("memoires.export.include.attachments", true);
			HtmlExportTask et = new HtmlExportTask(EncryptionService.this, includeAttachements);
			// Blocking progress observer: every progress broadcast of this job carries block true.
			et.addObserver(new ProgressObserver(true));
			int notID = getResourceId();
			Uri uri;
			try {
				uri = et.execute(ctx, ((App) getApplication()).getDatabaseManager(), new Filter(intent.getData().getQuery()));
			} finally {
				hideForeground();
			}
			// A null result means the task failed without throwing, and the error notification
			// opens the request's data URI; for a file result the info text includes the exported
			// path, otherwise only the success title is shown.
			if (uri == null) {
				indicateError(notID, intent.getData(), getErrorIconId());
			} else {
				Uri infoUri = ServiceActivity.build(ServiceActivity.MessageType.INFO,
						getString(R.string.msg_job_exec_success, getString(notID)),
						uri.getScheme().startsWith("file") ? getString(R.string.export_success, uri.getPath()) : null);
				indicateAvailability(notID, new Intent(Intent.ACTION_VIEW, infoUri));
			}

			return uri;
		}
	}

	/**
	 * Same flow as the HTML export, using RtfExportTask with its three RTF template names for
	 * header, per-entry template and footer.
	 */
	private class ExportRtfExec extends ExecutableTask {

		@Override
		public boolean isBlocking() {
			return true;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_rtf_export;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sdcard;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			boolean includeAttachements = intent.getExtras().getBoolean("memoires.export.include.attachments", true);
			RtfExportTask et = new RtfExportTask(EncryptionService.this,
					"header.rtf", "template.rtf", "footer.rtf", includeAttachements);
			et.addObserver(new ProgressObserver(true));
			int notID = getResourceId();
			Uri uri;
			try {
				uri = et.execute(ctx, ((App) getApplication()).getDatabaseManager(), new Filter(intent.getData().getQuery()));
			} finally {
				hideForeground();
			}
			if (uri == null) {
				indicateError(notID, intent.getData(), getErrorIconId());
			} else {
				Uri infoUri = ServiceActivity.build(ServiceActivity.MessageType.INFO,
						getString(R.string.msg_job_exec_success, getString(notID)),
						uri.getScheme().startsWith("file") ? getString(R.string.export_success, uri.getPath()) : null);
				indicateAvailability(notID, new Intent(Intent.ACTION_VIEW, infoUri));
			}

			return uri;
		}
	}

	/**
	 * Google document export; it extends the RTF job for its shape only and overrides execute to
	 * run GDocExportTask through the GData pipeline in exportGData.
	 */
	private class ExportGDocExec extends ExportRtfExec {

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_gdoc_export;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_upload_done;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		/**
		 * Runs one export task and posts an error notification on a null result; success is
		 * announced only when notify is true. GLOBAL_RETRY_AMOUNT is set to 0 both before and
		 * after the task runs.
		 */
		private Uri runTask(Context ctx, int notId, ExportTask et, Intent intent, boolean notify) throws InterruptedException {
			RemoteService.GLOBAL_RETRY_AMOUNT = 0;
			Uri uri = et.execute(ctx, ((App) getApplication()).getDatabaseManager(), new Filter(intent.getData().getQuery()));
			if (uri == null) {
				hideForeground();
				indicateError(notId, intent.getData(), getErrorIconId());
			} else {
				Uri infoUri = ServiceActivity.build(ServiceActivity.MessageType.INFO,
						getString(R.string.msg_job_exec_success, getString(notId)),
						uri.getScheme().startsWith("file") ? getString(R.string.export_success, uri.getPath()) : null);
				if (notify) {
					indicateAvailability(notId, new Intent(Intent.ACTION_VIEW, infoUri));
				}
			}
			RemoteService.GLOBAL_RETRY_AMOUNT = 0;
			return uri;
		}

		/**
		 * Runs the Google pipeline: an access check, then when attachments are included the
		 * attachment upload and album export, then the main task et, then album and attachment
		 * cleanup, and finally writes album and folder IDs to the title worksheet. Each stage
		 * broadcasts its own progress text, and a failed check or attachment stage ends the
		 * pipeline with an error notification. A null et, as PicasaSyncExec passes, stops after
		 * the attachment stages.
		 */
		protected Uri exportGData(Context ctx, int notId, ExportTask et, Intent intent, boolean includeAttachements) throws Exception {
			int _notId;
			ExportTask _et;
			Uri uri = null;

			_notId = R.string.authorization;
			final Authorizator auth = Authorizator.getAuth(getApplicationContext());
			_et = new GDataAccessCheck(EncryptionService.this, auth);

			broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(_notId), null, true, false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// IDs are read back from the spreadsheet only when a sheet key is known and at least
			// one ID is missing locally; the first feed entry fills the album ID and the second
			// the folder ID, each trimmed and written only where the local value is empty.
			String key = prefs.getString("google-table-key", null);
			String aid = prefs.getString("memoires.picasa-album.id", null);
			String fid = prefs.getString("memoires.drive.folder.id", null);
			if (!TextUtils.isEmpty(key) && (TextUtils.isEmpty(aid) || TextUtils.isEmpty(fid))) {
				SpreadsheetService service = new SpreadsheetService(auth, key);
				try {
					SpreadsheetService.Worksheet ws = service.getWorksheet("title");
					if (ws != null) {
						Feed feed = ws.getCells(2, 2, 4, 5);
						if (feed != null) {
							SharedPreferences.Editor editor = prefs.edit();
							if (feed.entriesAvailable() > 0 && TextUtils.isEmpty(aid)) {
								Entry cell = feed.entry(0);
								aid = cell.contentOf("content", "http://www.w3.org/2005/Atom");
								if (!TextUtils.isEmpty(aid)) {
									editor.putString("memoires.picasa-album.id", aid.trim());
								}
							}
							if (feed.entriesAvailable() > 1 && TextUtils.isEmpty(fid)) {
								Entry cell = feed.entry(1);
								fid = cell.contentOf("content", "http://www.w3.org/2005/Atom");
								if (!TextUtils.isEmpty(fid)) {
									editor.putString("memoires.drive.folder.id", fid.trim());
								}
							}
							editor.commit();
						}
					}
				} catch (Exception e) {

					uri = ServiceActivity.build(ServiceActivity.MessageType.ERROR,
							getString(R.string.error_job_exec, getString(getResourceId())),
							e.getLocalizedMessage());
					Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
					indicateError(notId, intent2, R.drawable.stat_sync_error);

					Util.error("Error retrieving  sync keys from table. Does it exist?", e);
				}
			}

			// The access check result decides the route: a null or http URI counts as failure and
			// opens a forward intent for that URI or the request's data; any other result
			// continues.
			uri = runTask(ctx, _notId, _et, intent, App.SYNC_DETAILED_NOTIFICATIONS);

			if (uri == null || uri.getScheme().startsWith("http")) {

				hideForeground();

				Intent intent2 = new Intent("net.velvero.dromoris.action.ACTION_FORWARD");
				intent2.putExtra("action", Intent.ACTION_VIEW);
				intent2.setData(uri != null ? uri : intent.getData());
				indicateError(_notId, intent2, getErrorIconId());
			} else {
				// Each stage's progress notification is cancelled after it runs, and its observers
				// are removed so the discarded task no longer broadcasts.
				mNM.cancel(_notId);
				if (includeAttachements) {
					_notId = R.string.imex_export_drive;

					broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(_notId), null, true, false);
					_et = new AttachmentsExportTask(EncryptionService.this);
					((Observable) _et).addObserver(new ProgressObserver(false));
					uri = runTask(ctx, _notId, _et, intent, App.SYNC_DETAILED_NOTIFICATIONS);
					mNM.cancel(_notId);
					((Observable) _et).deleteObservers();
					// A failed attachment upload returns null at once, skipping the album export
					// and the main task.
					if (uri == null) {
						hideForeground();

						indicateError(_notId, intent.getData(), R.drawable.stat_sync_error);

						return null;
					} else {
						Intent intent2 = new Intent("net.velvero.dromoris.action.ACTION_FORWARD");
						intent2.putExtra("action", Intent.ACTION_VIEW);
						intent2.setData(uri);
						if (App.SYNC_DETAILED_NOTIFICATIONS) {
							indicateAvailability(_notId, intent2);
						}
					}

					_notId = R.string.imex_export_images;

					broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(_notId), null, true, false);
					_et = new PicasaExportTask(EncryptionService.this);

					((Observable) _et).addObserver(new ProgressObserver(false));
					uri = runTask(ctx, _notId, _et, intent, App.SYNC_DETAILED_NOTIFICATIONS);

					mNM.cancel(_notId);
					((Observable) _et).deleteObservers();

					if (uri == null) {
						hideForeground();

						indicateError(_notId, intent.getData(), R.drawable.stat_sync_error);

						return null;
					} else {
						Intent intent2 = new Intent("net.velvero.dromoris.action.ACTION_FORWARD");
						intent2.putExtra("action", Intent.ACTION_VIEW);
						intent2.setData(uri);
						if (App.SYNC_DETAILED_NOTIFICATIONS) {
							indicateAvailability(_notId, intent2);
						}
					}
				}
				// Main task progress starts at 0, and its result is announced whatever
				// SYNC_DETAILED_NOTIFICATIONS says.
				if (et != null) {

					broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(notId), "0", true, false);

					uri = runTask(ctx, notId, et, intent, true);

					hideForeground();
					if (uri == null) {
						indicateError(notId, intent.getData(), R.drawable.stat_sync_error);
					} else {
						AppReceiver.clearNotifications(getApplicationContext());

						// Cleanup stages run only after a successful main task, and their results
						// are not checked.
						if (includeAttachements) {
							_notId = R.string.imex_finishing_album;

							broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(_notId), null, true, false);
							_et = new PicasaCleanTask(EncryptionService.this);
							((Observable) _et).addObserver(new ProgressObserver(false));
							runTask(ctx, _notId, _et, intent, App.SYNC_DETAILED_NOTIFICATIONS);
							mNM.cancel(_notId);
							((Observable) _et).deleteObservers();

							_notId = R.string.imex_finishing_drive;

							broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, getString(_notId), null, true, false);
							_et = new AttachmentsCleanTask(EncryptionService.this);
							((Observable) _et).addObserver(new ProgressObserver(false));
							runTask(ctx, _notId, _et, intent, App.SYNC_DETAILED_NOTIFICATIONS);
							mNM.cancel(_notId);
							((Observable) _et).deleteObservers();
						}
						// Here only an http result counts as success and opens through the forward
						// action; any other non-null result is shown as an error and the method
						// returns null.
						if (uri.getScheme().startsWith("http")) {
							Intent intent2 = new Intent("net.velvero.dromoris.action.ACTION_FORWARD");
							intent2.putExtra("action", Intent.ACTION_VIEW);
							intent2.setData(uri);
							AppReceiver.clearNotifications(getApplicationContext());
							indicateAvailability(notId, intent2);

							// IDs are written back to the sheet: the worksheet named title is
							// used, else one named Sheet 1 or Sheet1 is renamed to title, else a
							// new one is created with the values 100 and 20. Row 1 of columns 4
							// and 5 gets labels and row 2 the escaped IDs.
							key = prefs.getString("google-table-key", null);
							if (key != null) {
								SpreadsheetService service = new SpreadsheetService(auth, key);
								try {
									SpreadsheetService.Worksheet ws = service.getWorksheet("title");
									if (ws == null) {
										ws = service.getWorksheet("Sheet 1");
										if (ws == null) {
											ws = service.getWorksheet("Sheet1");
										}
										if (ws != null) {
											ws.setTitle("title");
										} else {
											ws = service.createWorksheet(getApplicationContext(), "title", 100, 20);
										}
									}
									if (ws != null) {
										aid = prefs.getString("memoires.picasa-album.id", null);
										if (aid != null) {
											ws.updateCell(1, 4, "Picasa Album ID");
											ws.updateCell(2, 4, Encoder.escape(aid));
										}
										fid = prefs.getString("memoires.drive.folder.id", null);
										if (fid != null) {
											ws.updateCell(1, 5, "Attachments Folder ID");
											ws.updateCell(2, 5, Encoder.escape(fid));
										}
									}
								} catch (Exception e) {
									Uri infoUri = ServiceActivity.build(ServiceActivity.MessageType.ERROR,
											getString(R.string.error_job_exec, getString(getResourceId())),
											e.getLocalizedMessage());
									Intent intent3 = new Intent(Intent.ACTION_VIEW, infoUri);
									indicateError(notId, intent3, R.drawable.stat_sync_error);
									Util.error("Error updating sync table. Does it exist?", e);
								}
							}
						} else {
							Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
							uri = null;
							indicateError(notId, intent2, R.drawable.stat_sync_error);
						}
					}
				} else {
					hideForeground();
				}
			}
			return uri;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			Uri uri;
			ExportTask et1;
			boolean includeAttachements = intent.getExtras().getBoolean("memoires.export.include.attachments", true);
			et1 = new GDocExportTask(EncryptionService.this, includeAttachements);
			((Observable) et1).addObserver(new ProgressObserver(false));
			uri = exportGData(ctx, getResourceId(), et1, intent, includeAttachements);

			return uri;
		}
	}

	/**
	 * Album sync runs only the access check and attachment stages, passing no main task and always
	 * including attachments.
	 */
	private class PicasaSyncExec extends ExportGDocExec {

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_picasa_synch;
		}

		@Override
		public int getIcon() {
			return android.R.drawable.stat_notify_sync;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_sync_error;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			return exportGData(ctx, getResourceId(), null, intent, true);
		}
	}

	/**
	 * Full spreadsheet sync: memories are backed up first, then GSyncTask runs as the main task of
	 * exportGData with an observer that stores the memo worksheet etag when the task finishes with
	 * a SpreadsheetService.
	 */
	private class SyncExec extends ExportGDocExec {

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_sheet_synch;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sync;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_sync_error;
		}

		@Override
		public Uri execute(final Context ctx, Intent intent) throws Exception {
			Uri uri;
			ExportTask et1;
			final DataStoreManager db = ((App) getApplication()).getDatabaseManager();
			db.backupMemories();
			et1 = new GSyncTask(EncryptionService.this);
			((Observable) et1).addObserver(new ProgressObserver(false));
			((Observable) et1).addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					SyncEvent<?> event = (SyncEvent<?>) data;
					Object source = event.getSource();
					if (source != null && source instanceof ExportTask) {
						Util.debug("Sync: Observed %s event from %s with %s", event.type, source, event.data);
						switch (event.type) {
							case FINISH:
								try {
									if (event.data != null && event.data instanceof SpreadsheetService) {
										Entry meta = ((SpreadsheetService) event.data).getWorksheetMeta("memo", true);
										if (meta != null) {
											Util.debug("Sync: Keeping last spreadsheet etag %s", meta.etag());
											db.setProperty(ctx, "sync-sheet-memo-etag", meta.etag());
										}
									}
								} catch (Exception e) {
									Util.error("Sync: Error keeping last spreadsheet etag", e);
								}
								break;
						}
					}
				}
			});
			boolean includeAttachements = intent.getExtras().getBoolean("memoires.export.include.attachments", true);
			uri = exportGData(ctx, getResourceId(), et1, intent, includeAttachements);
			return uri;
		}
	}

	/**
	 * Writes a full backup into the folder given by backup.folder and can hand the result to a
	 * Dropbox upload activity; fullBackup receives the key_backup_max preference as its limit.
	 */
	private class BackupExec extends ExecutableTask {
		@Override
		public boolean isBlocking() {
			return true;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_backup;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sdcard;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			DataStoreManager db = ((App) getApplication()).getDatabaseManager();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			int max = 3;
			try {
				// The preference is stored as a string; an unset or non-numeric value keeps the
				// default of 3.
				max = Integer.parseInt(prefs.getString(ctx.getString(R.string.key_backup_max), Long.toString(max)));
			} catch (Exception e) {
				Util.error("Error reading max backup value", e);
			}
			int notID = getResourceId();
			Uri uri;
			boolean dropboxUpload = false;
			try {
				// Without extras the folder stays null and no upload is requested.
				Bundle extra = intent.getExtras();
				Uri folder = null;
				if (extra != null) {
					folder = ((Uri) extra.getParcelable("backup.folder"));
					dropboxUpload = extra.getBoolean("backup.dropbox.upload");
				}

				uri = db.fullBackup(ctx, max, folder, new ProgressObserver(true));
			} finally {
				hideForeground();
			}
			// The failure notification opens the memo list; success shows the file path for file
			// results.
			if (uri == null) {
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Memories.Memo.CONTENT_URI);
				indicateError(notID, intent2, getErrorIconId());
			} else {
				Uri infoUri = ServiceActivity.build(ServiceActivity.MessageType.INFO,
						getString(R.string.msg_job_exec_success, getString(notID)),
						uri.getScheme().startsWith("file") ? getString(R.string.export_success, uri.getPath()) : null);
				indicateAvailability(notID, new Intent(Intent.ACTION_VIEW, infoUri));
				Entry meta = new Entry("http://www.w3.org/2005/Atom");
				meta.add(Entry.createTitle("Manual Backup"));
				meta.add(Entry.createLink("alternate", "application/zip", uri.toString()));
				// The upload starts only when requested and when getDropboxUploadIntent returns an
				// intent.
				if (dropboxUpload) {
					Intent intent2 = Utility.getDropboxUploadIntent(getApplicationContext(), "application/zip", uri);
					if (intent2 != null) {
						startActivity(intent2);
					}
				}
			}

			return uri;
		}
	}

	/**
	 * Restores the database from the backup URI, then logs out, records the restore as a status
	 * entry titled with the backup timestamp (now when absent), and clears the stored gdata token.
	 */
	private class RestoreExec extends ExecutableTask {
		@Override
		public boolean isBlocking() {
			return true;
		}

		@Override
		public int getResourceId() {
			return R.string.imex_restore;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_sdcard;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		@Override
		public Uri execute(Context ctx, Intent intent) throws Exception {
			DataStoreManager db = ((App) getApplication()).getDatabaseManager();
			Uri backup = (Uri) intent.getParcelableExtra("backup");
			long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
			try {
				db.fullRestore(ctx, backup, new ProgressObserver(true));
				((App) getApplication()).logout();
				indicateAvailability(getResourceId(), new Intent(EncryptionService.this, Preferences.class));
				Entry meta = new Entry("http://www.w3.org/2005/Atom");
				meta.add(Entry.createTitle(getString(R.string.restore_from, Util.dateShort(EncryptionService.this, timestamp) + " " + Util.time(EncryptionService.this, timestamp))));
				meta.add(Entry.createLink("alternate", "memoires/zip", ""));
				GDocExportTask.updateStatus(ctx, db, null, meta, 1, System.currentTimeMillis());

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit()
						.putString("memoires.gdata-token", null)
						.commit();

			} catch (IOException e) {
				Uri uri = ServiceActivity.build(ServiceActivity.MessageType.ERROR,
						getString(R.string.error_job_exec, getString(getResourceId())),
						e.getLocalizedMessage());
				indicateError(getResourceId(),
						new Intent(Intent.ACTION_VIEW, uri, EncryptionService.this, ServiceActivity.class),
						getErrorIconId());
				throw e;
			} finally {
				hideForeground();
			}
			// Returns the backup URI it was given rather than a result of the restore.
			return backup;
		}
	}

	/**
	 * Turns task events into progress broadcasts. block is copied into each broadcast's block
	 * extra: the HTML, RTF, backup and restore jobs pass true, the sync stages false.
	 */
	private class ProgressObserver implements Observer {

		private boolean block;

		public ProgressObserver(boolean block) {
			this.block = block;
		}

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof SyncEvent<?>) {
				SyncEvent<?> event = (SyncEvent<?>) data;
				switch (event.type) {
					case INFO:
						// Only INFO events are broadcast; a negative progress is sent as null,
						// e.g. -1 becomes null while 40 stays 40.
						Util.debug("Progress: %s from %s with %s", event.progress, observable, event.message != null ? event.message.replace("\n", " ") : "null");
						broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, event.message,
								!(event.progress < 0) ? event.progress : null, true, this.block);
						break;
				}
			} else {
				// Data that is not a SyncEvent is broadcast as its string form.
				broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_PROGRESS, data.toString(), null, true, this.block);
			}
		}
	}

	/**
	 * Static, so the lock and counter are shared by all instances in the process; lockCounter
	 * mirrors acquire and release calls for logging and getWakeLockCount.
	 */
	private static PowerManager.WakeLock WAKE_LOCK = null;
	private static int lockCounter = 0;

	/**
	 * Synchronized so concurrent first calls create only one lock.
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context ctx) {
		if (WAKE_LOCK == null) {
			PowerManager mgr = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);

			WAKE_LOCK = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME_STATIC);
			// With reference counting each acquire needs its own release before the device may
			// sleep again.
			WAKE_LOCK.setReferenceCounted(true);
		}

		return (WAKE_LOCK);
	}

	public static void acquireWakeLock(Context ctx) {
		PowerManager.WakeLock mLock = getWakeLock(ctx);
		Util.warn("Aquiring Service WakeLock. status: %s. active locks = %s", mLock.isHeld(), lockCounter);
		mLock.acquire();
		++lockCounter;
	}

	/**
	 * Releases only a held lock, since releasing an unheld reference-counted lock throws; in that
	 * case the counter is reset to 0 instead.
	 */
	public static void releaseWakeLock(Context ctx) {
		PowerManager.WakeLock mLock = getWakeLock(ctx);
		if (mLock.isHeld()) {
			mLock.release();
			--lockCounter;
			Util.warn("Service WakeLock released. status: %s. active locks = %s", mLock.isHeld(), lockCounter);
		} else {
			Util.warn("Useless attempt to release WakeLock. status: %s. active locks = %s", mLock.isHeld(), lockCounter);
			lockCounter = 0;
		}
	}

	public static int getWakeLockCount() {
		return lockCounter;
	}

	/**
	 * Binder giving clients direct access to the service instance.
	 */
	public class ServiceBinder extends Binder {
		public EncryptionService getService() {
			return EncryptionService.this;
		}
	}

	/**
	 * Every bind returns the same binder; clients cast it to ServiceBinder to call stop or
	 * getRunningJobId on this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Job and thread of the intent being handled, or null between intents; mCurrentThread is
	 * guarded by mMutex because stop reads it from a client thread.
	 */
	private Executable mRunningJob;
	private Thread mCurrentThread;

	private final IBinder mBinder = new ServiceBinder();

	/**
	 * Looks up startForeground, stopForeground and setForeground by reflection; a missing method
	 * leaves its Method null so the compatibility wrappers take the other API.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			Util.debug("Running on a platform 2.0+");
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			Util.debug("Running on a platform older then 2.0");
			mStartForeground = mStopForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			mSetForeground = null;
		}
		Util.debug("Memoires Guard ::  Service created");
	}

	/**
	 * Records start time and id of each request and ignores a second
	 * singleton request for an action that is still pending.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		long stamp = System.currentTimeMillis();
		if (intent != null) {
			synchronized (mMutex) {
				mStartTimes.put(intent, stamp);
				mStartIds.put(intent, startId);
				String action = intent.getAction();
				Bundle b = intent.getExtras();
				// A singleton needs both the extra set to true and an action; returning before
				// super.onStart keeps the duplicate out of the IntentService queue, and the action
				// stays blocked until onHandleIntentSafe removes it.
				if (intent.hasExtra(EXTRA_SINGLETON) && b.getBoolean(EXTRA_SINGLETON) && action != null) {
					if (mSingletons.containsKey(action)) {
						Util.debug("Memoires Guard (WakeLock)::  Ignoring second request [%s : %s] %s %s"
								, startId, Util.time(this, stamp), Util.dateShort(this, stamp), intent);
						return;
					} else {
						mSingletons.put(action, intent);
					}
				}
			}
		}
		super.onStart(intent, startId);
		Util.debug("Memoires Guard ::  Service started [%s : %s] %s %s"
				, startId, Util.time(this, stamp), Util.dateShort(this, stamp), intent);
	}

	/**
	 * Every handled intent holds the partial wake lock, released in finally even when the job
	 * throws.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		acquireWakeLock(this);
		try {
			Util.warn("WakeLock: %s", SystemLog.dumpIntent(workIntent));
			onHandleIntentSafe(workIntent);
		} finally {
			releaseWakeLock(this);
		}
	}

	/**
	 * Dispatches a request to one job and turns its outcome into broadcasts and notifications. A
	 * request with no action runs the password job; an action not listed runs nothing and only its
	 * bookkeeping is removed.
	 */
	private void onHandleIntentSafe(Intent workIntent) {
		long stamp = mStartTimes.get(workIntent);
		int startId = mStartIds.get(workIntent);
		Util.debug("Memoires Guard ::  Intent is being handled [%s : %s] %s %s"
				, startId, Util.time(this, stamp), Util.dateShort(this, stamp), workIntent);

		boolean autosyncJob = false;
		int notID = -1;
		mRunningJob = null;
		// The thread is published under mMutex so stop can interrupt it.
		synchronized (mMutex) {
			mCurrentThread = Thread.currentThread();
		}
		Context ctx = getApplicationContext();
		Uri uri = null;
		try {
			if (workIntent != null) {
				final String action = workIntent.getAction();
				if (TextUtils.isEmpty(action)) {
					mRunningJob = new EncryptionExec();
				} else if (Intent.ACTION_ATTACH_DATA.equals(action)) {
					mRunningJob = new AttachExec();
				} else if (ACTION_EXPORT_RTF.equals(action)) {
					mRunningJob = new ExportRtfExec();
				} else if (ACTION_EXPORT_HTML.equals(action)) {
					mRunningJob = new ExportHtmlExec();
				} else if (ACTION_EXPORT_GDOC.equals(action)) {
					mRunningJob = new ExportGDocExec();
				} else if (ACTION_EXPORT_SPREADSHEET.equals(action)) {
					mRunningJob = new SyncExec();
				} else if (ACTION_EXPORT_PICASA.equals(action)) {
					mRunningJob = new PicasaSyncExec();
				} else if (ACTION_BACKUP.equals(action)) {
					mRunningJob = new BackupExec();
				} else if (ACTION_RESTORE.equals(action)) {
					mRunningJob = new RestoreExec();
				} else if ("net.velvero.dromoris.Encoder.SHARE".equals(action)) {
					mRunningJob = new ImageShareExec(App.getCrypto());
				} else if (ACTION_COMMIT_UPDATES.equals(action)) {
					mRunningJob = new AutoSyncExec();
					autosyncJob = true;
				} else if (ACTION_RETRIEVE_UPDATES.equals(action)) {
					mRunningJob = new AutoSyncExec();
					autosyncJob = true;
				} else if (ACTION_RETRIEVE_DELETED.equals(action)) {
					mRunningJob = new AutoSyncExec();
					autosyncJob = true;
				} else if (ACTION_RETRIEVE_RECORD.equals(action)) {
					mRunningJob = new AutoSyncExec();
					autosyncJob = true;
				} else if (ACTION_AUTO_SYNC.equals(action)) {
					mRunningJob = new AutoSyncExec();
					autosyncJob = true;
				}
				if (mRunningJob != null) {
					notID = mRunningJob.getResourceId();
					// Foreground notification text depends on isBlocking; the STARTED broadcast
					// carries the same block flag and the job's action.
					displayForeground(getString(notID),
							getString(mRunningJob.isBlocking() ? R.string.ext_notification_text : R.string.ext_notification_non_blockin_export_text),
							mRunningJob.getIcon());
					broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_STARTED, getString(R.string.msg_job_running, getString(notID)), null, true, mRunningJob.isBlocking(), action);
					try {
						mRunningJob.execute(ctx, workIntent);
					} finally {
						// FINISHED is broadcast even when execute throws; the catch blocks below
						// then send a second FINISHED with an error text.
						broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.msg_job_exec_success, getString(notID)), uri == null ? null : uri.toString(), true, false, action);
					}
				}
			}
		} catch (AuthorizationException e) {
			Util.error("Error occured in handler", e);
			broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.error_job_exec, getString(notID)), null, true, false);
			Intent target = new Intent("net.velvero.memoires.sync.full", null, ctx, ImexActivity.class);
			indicateError(notID, target, mRunningJob == null ? R.drawable.stat_warning : mRunningJob.getErrorIconId());
		} catch (InterruptedException e) {
			Util.error("Service has been interrupted", e);
			broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.error_job_exec, getString(notID)), null, true, false);
			stopSelf();
		} catch (Exception e) {
			Util.error("Error occured in handler", e);
			broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.error_job_exec, getString(notID)), null, true, false);
			uri = ServiceActivity.build(ServiceActivity.MessageType.ERROR,
					getString(R.string.error_job_exec, getString(notID)),
					Util.getDisplayRepresentation(e));
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
			intent2.putExtra("notification", notID);
			indicateError(notID, intent2, mRunningJob == null ? R.drawable.stat_warning : mRunningJob.getErrorIconId());

		} catch (Throwable e) {
			Util.error("Fatal error occured in handler", e);
			broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.error_job_exec, getString(notID)), null, true, false);
			throw new RuntimeException(e);
		} finally {
			mRunningJob = null;
			synchronized (mMutex) {
				mCurrentThread = null;
			}
		}
		// Removing the bookkeeping here frees the singleton action, so the next request with it is
		// accepted.
		synchronized (mMutex) {
			if (workIntent != null) {
				stamp = mStartTimes.remove(workIntent);
				startId = mStartIds.remove(workIntent);
				if (workIntent.getAction() != null) {
					mSingletons.remove(workIntent.getAction());
				}
			}
		}

		// After any sync job, clearing of notifications is scheduled through AppReceiver.
		if (autosyncJob) {
			AppReceiver.scheduleClearNotifications(getApplicationContext());
		}

		Util.debug("Memoires Guard ::  Intent has been handled [%s : %s] %s %s", startId, Util.time(this, stamp), Util.dateShort(this, stamp), workIntent);
		return;
	}

	/**
	 * Guards mCurrentThread and the request bookkeeping, which onStart fills on the main thread
	 * and onHandleIntentSafe reads on the worker thread.
	 */
	private Object mMutex = new Object();

	/**
	 * Only sets the worker's interrupt flag; the running task notices it when it checks the flag
	 * or blocks in an interruptible call.
	 */
	public void stop(Intent intent) {
		Util.warn("Interrupt: Interrupting current service %s", mCurrentThread);
		synchronized (mMutex) {
			if (mCurrentThread != null) {
				mCurrentThread.interrupt();
			}
		}
	}

	/**
	 * Returns -1 when no job is running.
	 */
	public int getRunningJobId() {
		return mRunningJob != null ? mRunningJob.getResourceId() : -1;
	}

	public Memories.Memo getMemo(Memories.Memo memo) {
		return memo;
	}

	public Memories.Memo getMemo(long id) {
		return null;
	}

	/**
	 * Sends a final sticky FINISHED broadcast with the service label, so receivers that register
	 * later see the service as finished, and drops foreground state.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcast(ACTION_BROADCAST_ENCRYPT, SERVICE_STATUS_FINISHED, getString(R.string.msg_job_exec_success, getString(R.string.lbl_ecryption_service)), null, true, false);
		stopForegroundCompatible(FOREGROUND_MSG_ID);
		Util.debug("Memoires Guard :: Service destroyed [%s]", String.valueOf(mStartIds.size()));
	}

	private void broadcast(final String action, final String status, final String message, final Serializable result, boolean sticky, boolean blocking) {
		broadcast(action, status, message, result, sticky, blocking, null);
	}

	private void broadcast(final String action, final String status, final String message, final Serializable result, boolean sticky, boolean blocking, final String def) {

		broadcastStatus(this, action, status, message, result, sticky, blocking, def);
	}

	/**
	 * Builds the status intent: status always, message, result and def only when non-null, def
	 * under EXTRA_INTENT, plus the block flag. Every call in this class passes sticky true, so the
	 * last status stays available to receivers that register later.
	 */
	public static void broadcastStatus(Context ctx, final String action,
									   final String status, final String message, final Serializable result, boolean sticky,
									   boolean blocking, final String def) {
		Intent intent = new Intent(action);
		intent.putExtra(SERVICE_STATUS, status);
		if (message != null) {
			intent.putExtra("message", message);
		}
		if (result != null) {
			intent.putExtra(SERVICE_RESULT, result);
		}
		if (def != null) {
			intent.putExtra(Intent.EXTRA_INTENT, def);
		}
		intent.putExtra("block", blocking);
		if (sticky) {
			ctx.sendStickyBroadcast(intent);
		} else {
			ctx.sendBroadcast(intent);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * One id is used both to start and to stop foreground state.
	 */
	private static final int FOREGROUND_MSG_ID = R.string.encryption_service;
	private Method mStartForeground;
	private static final Class<?>[] mStartForegroundSignature = new Class[]{
			int.class, Notification.class};
	private Method mStopForeground;
	private static final Class<?>[] mStopForegroundSignature = new Class[]{
			boolean.class};
	private Method mSetForeground;
	private static final Class<?>[] mSetForegroundSignature = new Class[]{
			boolean.class};
	private NotificationManager mNM;

	/**
	 * Argument arrays are reused across reflective calls instead of allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mSetForegroundArgs = new Object[1];

	/**
	 * Per notification id count of displayForeground calls not yet matched by hideForeground; only
	 * FOREGROUND_MSG_ID is used as a key.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, int[]> notifications = new HashMap<Integer, int[]>();
	/**
	 * Hashtables keyed by the request intent; Intent does not override equals, so lookups match
	 * the very object onStart received.
	 */
	private Map<Intent, Long> mStartTimes = new Hashtable<Intent, Long>();
	private Map<Intent, Integer> mStartIds = new Hashtable<Intent, Integer>();
	private Map<String, Intent> mSingletons = new Hashtable<String, Intent>();

	/**
	 * Increments the counter, then posts a foreground notification whose tap opens ServiceActivity
	 * with a progress message built from the job text and the blocking or non-blocking
	 * explanation.
	 */
	void displayForeground(String accoutnAwareMessage, String notificationText, int ico) {
		int[] counter;
		synchronized (notifications) {
			counter = notifications.get(FOREGROUND_MSG_ID);
			if (counter == null) {
				counter = new int[]{0};
				notifications.put(FOREGROUND_MSG_ID, counter);
			}
			++counter[0];
		}
		String text = getString(R.string.msg_job_running, accoutnAwareMessage);
		Notification mStatusNotification = new Notification(
				ico,   // the icon for the status bar
				text, // the text to display in the ticker
				System.currentTimeMillis());

		Uri uri = ServiceActivity.build(ServiceActivity.MessageType.PROGRESS, text, notificationText);
		Intent target = new Intent(Intent.ACTION_VIEW, uri, this, ServiceActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_CANCEL_CURRENT);

		// Set the info for the views that show in the notification panel.
		mStatusNotification.setLatestEventInfo(this, getText(R.string.lbl_ecryption_service),
				text, contentIntent);

		startForegroundCompatible(FOREGROUND_MSG_ID, mStatusNotification);
	}

	/**
	 * Decrements the counter and removes it at zero, then stops foreground state whatever the
	 * count.
	 */
	void hideForeground() {
		synchronized (notifications) {
			int[] counter = notifications.get(FOREGROUND_MSG_ID);
			if (counter != null) {
				--counter[0];
				if (counter[0] <= 0) {
					notifications.remove(FOREGROUND_MSG_ID);
				}
			}
		}
		stopForegroundCompatible(FOREGROUND_MSG_ID);
	}

	/**
	 * Posts a finish notification with sound under notId, so a later result of the same job
	 * replaces it. The target gets the memo list URI when it has no data, the notification id
	 * extra and single-top flags; FLAG_CANCEL_CURRENT replaces an earlier matching pending intent
	 * with request code 0.
	 */
	private void indicateFinish(int notId, String text, Intent intent, int ico) {
		// Same text for the ticker and the expanded notification
		Notification notification = new Notification(ico, text, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;

		// The PendingIntent to launch our activity if the user selects this notification
		Uri uri = intent.getData();
		if (uri == null) {
			uri = Memories.Memo.CONTENT_URI;
		}
		intent.putExtra("notification", notId);
		intent.setData(uri);
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
				| android.content.Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getText(R.string.lbl_ecryption_service),
				text, contentIntent);

		mNM.notify(notId, notification);
	}

	/**
	 * The URI form opens the Dromoris activity with the given URI, or with the memo list when
	 * null.
	 */
	private void indicateFinish(int notId, String text, Uri uri, int ico) {
		uri = uri == null ? Memories.Memo.CONTENT_URI : uri;
		Intent intent = new Intent();
		intent.setData(uri);
		intent.setClass(getApplicationContext(), Dromoris.class);
		intent.putExtra("notification", notId);
		indicateFinish(notId, text, intent, ico);
	}

	/**
	 * Error and success variants build their text from the job's string resource, which is also
	 * the notification id.
	 */
	private void indicateError(int notId, Intent intent, int ico) {
		indicateFinish(notId, getString(R.string.error_job_exec, getString(notId)), intent, ico);
	}

	private void indicateError(int notId, Uri uri, int ico) {
		indicateFinish(notId, getString(R.string.error_job_exec, getString(notId)), uri, ico);
	}

	private void indicateAvailability(int notId, Intent intent, int ico) {
		indicateFinish(notId, getString(R.string.msg_job_exec_success, getString(notId)), intent, ico);
	}

	/**
	 * Default success icon is stat_info_details.
	 */
	private void indicateAvailability(int notId, Intent intent) {
		indicateAvailability(notId, intent, R.drawable.stat_info_details);
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompatible(int id, Notification notification) {
		// Reflective invoke failures are only logged, so the job goes on without foreground state.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = id;
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke startForeground", e);
			}
		} else {
			// Fall back on the old API.
			mSetForegroundArgs[0] = Boolean.TRUE;
			try {
				mSetForeground.invoke(this, mSetForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke setForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke setForeground", e);
			}
			// setForeground does not post the notification itself, so it is shown through
			// NotificationManager.
			mNM.notify(id, notification);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompatible(int id) {
		if (mStopForeground != null) {
			// Passing true removes the foreground notification together with the foreground state.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke stopForeground", e);
			}
		} else {
			// Fall back on the old API, cancelling the notification before
			// changing the foreground state.
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			try {
				mSetForeground.invoke(this, mSetForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke setForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke setForeground", e);
			}
		}
	}

	/**
	 * Static entry points that queue sync requests on this service; each is a singleton request
	 * and includes attachments.
	 */
	public static void commitUpdates(Context ctx) {
		commitUpdates(ctx, null);
	}

	/**
	 * Runs only when App.isAutoSyncEnabled(true) allows it; a filter narrows the data URI through
	 * filter.updateUri, and AutoSyncExec builds its Filter from that URI's query.
	 */
	public static void commitUpdates(Context ctx, Filter filter) {
		if (App.isAutoSyncEnabled(true)) {
			Util.warn("Autosync (WakeLock): Scheduled commit of locally updated records");
			Intent intent = new Intent(ctx, EncryptionService.class);
			intent.setAction(EncryptionService.ACTION_COMMIT_UPDATES);
			if (filter != null) {
				intent.setData(filter.updateUri(Memories.Memo.CONTENT_URI));
			} else {
				intent.setData(Memories.Memo.CONTENT_URI);
			}
			intent.putExtra("memoires.export.include.attachments", true);
			intent.putExtra(EXTRA_SINGLETON, true);
			ctx.startService(intent);
		}
	}

	public static void retrieveUpdates(Context ctx) {
		if (App.isAutoSyncEnabled(false)) {
			Util.warn("Autosync: Scheduled sync of remotely updated records");
			Intent intent = new Intent(ctx, EncryptionService.class);
			intent.setAction(EncryptionService.ACTION_RETRIEVE_UPDATES);
			intent.setData(Memories.Memo.CONTENT_URI);
			intent.putExtra("memoires.export.include.attachments", true);
			intent.putExtra(EXTRA_SINGLETON, true);
			ctx.startService(intent);
		}
	}

	public static void retrieveDeletes(Context ctx) {
		if (App.isAutoSyncEnabled(false)) {
			Util.warn("Autosync: Scheduled sync of remotely deleted records");
			Intent intent = new Intent(ctx, EncryptionService.class);
			intent.setAction(EncryptionService.ACTION_RETRIEVE_DELETED);
			intent.setData(Memories.Memo.CONTENT_URI);
			intent.putExtra("memoires.export.include.attachments", true);
			intent.putExtra(EXTRA_SINGLETON, true);
			ctx.startService(intent);
		}
	}

	/**
	 * When App does not enable autosync but the auto-sync preference is on and no sheet key exists
	 * yet, a full spreadsheet sync starts instead, without the singleton extra.
	 */
	public static void autosync(Context ctx) {
		if (App.isAutoSyncEnabled(false)) {
			Util.warn("Autosync: Scheduled autosync");
			Intent intent = new Intent(ctx, EncryptionService.class);
			intent.setAction(EncryptionService.ACTION_AUTO_SYNC);
			intent.setData(Memories.Memo.CONTENT_URI);
			intent.putExtra("memoires.export.include.attachments", true);
			intent.putExtra(EXTRA_SINGLETON, true);
			ctx.startService(intent);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_auto_sync), false);
			String key = prefs.getString("google-table-key", null);
			if (enabled && TextUtils.isEmpty(key)) {
				Intent intent = new Intent(ctx, EncryptionService.class);
				intent.setAction(EncryptionService.ACTION_EXPORT_SPREADSHEET);
				intent.setData(Memories.Memo.CONTENT_URI);
				intent.putExtra("memoires.export.include.attachments", true);
				ctx.startService(intent);
			}
		}
	}

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000, subtracted from now as the export
	 * folder cutoff.
	 */
	private static final int FOLDER_CLEAN_INTERVAL = 24 * 60 * 60 * 1000;

	/**
	 * Decrypts a memo's attachments into the export temp folder and posts a notification whose tap
	 * sends the prepared share intent.
	 */
	private class ImageShareExec extends ExecutableTask {

		private Crypto mCrypto;

		public ImageShareExec(Crypto crypto) {
			mCrypto = crypto;
		}

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public int getResourceId() {
			return R.string.preparing_attachments_share;
		}

		@Override
		public int getIcon() {
			return R.drawable.stat_secure;
		}

		@Override
		public int getErrorIconId() {
			return R.drawable.stat_warning;
		}

		/**
		 * Compares canonical paths, which resolve .. segments and symbolic links; the trailing
		 * separator keeps a sibling such as export2 from matching a folder named export.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		}

		/**
		 * Returns a file URI of the decrypted copy, or null on any failure, and the caller leaves
		 * such attachments out.
		 */
		private Uri decrypt(Uri uri) {
			Uri res = null;
			Util.warn("Decrypting attachement %s...", uri);
			InputStream imageIs = null;
			FileOutputStream outStream = null;
			InputStream is = null;

			try {
				// The output name comes from the attachment-name query parameter; without it the
				// attachment is skipped.
				String filename = uri.getQueryParameter("attachment-name");
				if (filename != null) {
					filename = App.getTempFolder("export") + File.separator + filename;
				} else {
					Util.warn("Incorrect attachment name for %s", uri);
					return null;
				}
				// For file URIs everything from the first question mark on, attachment-name
				// included, is cut so the resolver opens the bare file path.
				if (uri.getScheme().equals("file") && !TextUtils.isEmpty(uri.getQuery())) {
					String u = uri.toString();
					int paramStart = u.indexOf("?");
					if (paramStart > -1) {
						uri = Uri.parse(u.substring(0, paramStart));
					}
				}
				File out = new File(filename);
				// A name resolving outside the export folder, for example through .. segments, is
				// rejected before any file is created.
				if (!isInsideFolder(new File(String.valueOf(App.getTempFolder("export"))), out)) {
					Util.warn("Incorrect attachment name for %s", uri);
					return null;
				}
				// The attachment size is passed to the crypto wrapper along with the raw stream,
				// and IO.copy writes the decrypted bytes to the output file.
				long attachmentSize = IO.sizeOf(uri);
				outStream = new FileOutputStream(out);
				imageIs = getApplicationContext().getContentResolver().openInputStream(uri);
				is = mCrypto.getInputStreamWrapper(imageIs, attachmentSize);
				IO.copy(is, outStream);
				// Streams are closed before the URI is returned and again in finally, which covers
				// the failure paths.
				IO.close(is);
				IO.close(imageIs);
				IO.close(outStream);
				Util.warn("Attachement %s is decrypted to %s", uri, out);
				res = Uri.fromFile(out);
			} catch (Exception e) {
				Util.error(e, "Error decrypting attachement %s", uri);
			} finally {
				IO.close(is);
				IO.close(imageIs);
				IO.close(outStream);
			}
			return res;
		}

		@Override
		public Uri execute(Context ctx, Intent req) {
			// The share intent and the encrypted attachment URIs come as extras; URIs that fail to
			// decrypt are left out of the list.
			Intent intent = (Intent) req.getExtras().get("net.velvero.dromoris.extra.share.intent");
			Parcelable[] a = req.getExtras().getParcelableArray("net.velvero.dromoris.extra.share.uris");
			int use = 0;
			ArrayList<Uri> l = null;
			if (a != null) {
				Util.warn("Preparing sharing memory with %s attachements", a.length);

				l = new ArrayList<Uri>(a.length);
				for (int i = 0; i < a.length; ++i) {
					Uri uri = decrypt((Uri) a[i]);
					if (uri != null) {
						l.add(uri);
					}
				}
				use = l.size();
			}
			Util.warn("Preparing intent for sharing memory with %s attachements", use);
			// Example: three URIs with one failing gives use 2 and ACTION_SEND_MULTIPLE with both
			// files; no usable URI gives ACTION_SEND with any stream extra removed, and exactly
			// one gives ACTION_SEND with that stream.
			if (use == 0) {
				intent.setAction(Intent.ACTION_SEND);
				intent.removeExtra(Intent.EXTRA_STREAM);
			} else if (use == 1) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, l.get(0));
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, l);
			}

			// Remove itself from foreground
			hideForeground();

			CharSequence text = getString(R.string.share_ready);

			Notification notification = new Notification(R.drawable.stat_info_details,
					text, System.currentTimeMillis());

			notification.defaults |= Notification.DEFAULT_SOUND;
			// Auto cancel removes the notification once tapped; FLAG_UPDATE_CURRENT keeps the
			// pending intent and replaces its extras with the new share data.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Context context = EncryptionService.this;

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, getText(R.string.lbl_ecryption_service),
					getString(R.string.share_ready_text), contentIntent);

			// Send the notification.
			mNM.notify(getResourceId(), notification);

			try {
				// Clearing uses now minus one day as its cutoff; a failure is only logged, so the
				// share still completes.
				IO.clearFolder(App.getTempFolder("export"), System.currentTimeMillis() - FOLDER_CLEAN_INTERVAL);
			} catch (Exception e) {
				Util.error("Error cleaning export temp folder", e);
			}
			return null;
		}
	}
}
