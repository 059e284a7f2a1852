/*
 * Holds static helpers used across the app: resolving emotion drawables from theme attributes
 * through a cache, building encrypted JPEG thumbnails, posting and clearing notifications, turning
 * release history XML into HTML for a dialog, timing backup reminders, building share text and
 * send intents, mapping moon phases to resources, and switching the app locale. The public static
 * flags such as useEmotions and weatherScale act as process-wide settings; getEmotionResource
 * reads useEmotions. Locale switching takes two steps: setLanguage(String) stores the choice and
 * setLanguage(Activity) applies it. getTimeToBackup and checkLastBackup both read and write the
 * "backup_last_timestamp" preference.
 */
package net.velvero.dromoris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.geo.Moon;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class Utility {

  /**
   * Fallback used by setLanguage(Activity) when no app language is chosen; if this is also null,
   * the current JVM default locale is used.
   */
  public static Locale SYSTEM_LOCALE = null;
  public static final int UNITS_SCALE_AUTO = 0;
  public static final int UNITS_SCALE_METRIC = 1;
  public static final int UNITS_SCALE_IMPERIAL = 2;
  public static final int ORIENTATION_PORTRAIT = 1;
  public static final int ORIENTATION_LANDSCAPE = 2;
  
  /**
   * Null means "follow the system language"; setLanguage(String) writes it and isSystemLanguage
   * and setLanguage(Activity) read it.
   */
  private static Locale mLocale;
  
  public static long MINUTE_MSEC = Util.MINUTE_MSEC;  
  public static long HOUR_MSEC = Util.HOUR_MSEC;
  public static long FULL_DAY_MSEC = Util.FULL_DAY_MSEC;
  
  public static final String RESOURCE_ATTR = "attr";
  public static final String RESOURCE_DRAWABLE = "drawable";
  public static final String EMOTION_RESOURCE_PREFIX = "emo_";
  public static final String EMO_DEFAULT = "ordinary";
  /**
   * Maps an emotion name, exactly as passed in, to its resolved drawable id. With load factor 5
   * the table rehashes only after more than 50 entries (10 times 5).
   */
  private static final Map<String, Integer> emoCache = new Hashtable<String, Integer>(10, 5);
  
  /**
   * Missing storage raises IllegalStateException, not IOException. When the folder is missing and
   * createIfNecessary is false, the path is still returned with a trailing separator even though
   * nothing exists there.
   */
  public static String getApplicationFolder(boolean createIfNecessary) throws IOException {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      throw new IllegalStateException("External storage is not mounted");
    }
    String folder = App.getExternalStorageDirectory() + File.separator + ".memoires";
    File f = new File(folder);
    if (!f.exists()) {
      Util.warn("Application folder does not exist. Creating...");
      // mkdir creates only the last path component, so the storage root must already exist.
      if (createIfNecessary && !f.mkdir()) {
        throw new IOException("Error creating application folder " + folder);
      }
    }
    return f.getAbsolutePath() + File.separator;
  }
  
  /**
   * Resolution order: if emotions are off and force is false, no_emo is returned; an empty name
   * gives emo_ordinary; otherwise "emo_" plus the lower-cased name is looked up as a theme
   * attribute in the app package and resolved through the current theme to a drawable.
   */
  public static int getEmotionResource(Context context, String name, boolean force) {
    int id = R.drawable.emo_ordinary;    
    if (!useEmotions && !force ){
      id = R.drawable.no_emo;
    } else if(!TextUtils.isEmpty(name)){
      // The cache key keeps the caller's case, so "Happy" and "happy" get separate entries that
      // resolve to the same attribute.
      Integer nid = emoCache.get(name);
      if( nid == null) {
        String pName = EMOTION_RESOURCE_PREFIX+name.toLowerCase();
        nid = context.getResources().getIdentifier(pName, RESOURCE_ATTR, App.class.getPackage().getName());
        if (nid != 0) {
          TypedValue a = new TypedValue();
          // resolveRefs is true, so resourceId holds the final drawable; when the theme does not
          // define the attribute, resourceId stays 0 and emo_ordinary is kept.
          context.getTheme().resolveAttribute(nid, a, true);
          if (a.resourceId > 0){
            id = a.resourceId;
          }
          // The cache stores the drawable id, not the attribute id, so later hits skip the theme
          // lookup. Entries are not tied to a theme, so the first id resolved is returned even
          // after a theme change.
          nid = id;
          emoCache.put(name, nid);
        } else {
          // Unknown names are not cached, so every call repeats the lookup, logs again and returns
          // emo_ordinary.
          Util.error("Error finding emotion name by name: "+name, null);
        }
      } else {
        id = nid;
      }
    }
    return id;
    
  }
  
  /**
   * Reflects over the generated R.drawable class and keeps static fields whose names start with
   * "emo_", dropping the prefix; for example emo_ordinary yields "ordinary". If reflection throws,
   * only the default name is returned.
   */
  public static String[] getEmotionNames(Context context) {
    Field[] cFields = R.drawable.class.getFields();
    ArrayList<String> chunk = new ArrayList<String>();
    try {
      for (Field f : cFields) {
        if (f.getName().startsWith(EMOTION_RESOURCE_PREFIX) && Modifier.isStatic(f.getModifiers())) {
          // replaceAll removes every occurrence of the prefix, not just the leading one, so a
          // field "emo_a_emo_b" would give "a_b".
          chunk.add(f.getName().replaceAll(EMOTION_RESOURCE_PREFIX, ""));
        }
      }
      return chunk.toArray(new String[0]);
    } catch (Exception ex) {
      Util.error("Error finding available emotions.", ex);
    }
    return new String[]{EMO_DEFAULT};
  }
  
  /**
   * Uses the same field filter as getEmotionNames but returns the field values, which are drawable
   * ids; getInt(null) works because only static fields pass the filter.
   */
  public static Integer[] getEmotionResources(Context context) {
    Field[] cFields = R.drawable.class.getFields();
    ArrayList<Integer> chunk = new ArrayList<Integer>();
    try {
      for (Field f : cFields) {
        if (f.getName().startsWith(EMOTION_RESOURCE_PREFIX) && Modifier.isStatic(f.getModifiers())) {
          chunk.add(f.getInt(null));
        }
      }
      return chunk.toArray(new Integer[0]);
    } catch (Exception ex) {
      Util.error("Error finding available emotions.", ex);
    }
    return new Integer[] { R.drawable.emo_ordinary };
  }
  
/**
 * Reverse of getEmotionResources: the resource's entry name minus "emo_". A null id, or an id
 * whose lookup throws, falls back to emo_ordinary's name, so the result is "ordinary". Names
 * without the prefix are returned unchanged.
 */
public static String getEmotionName(Context context, Integer id) {
  String name;

  if (id == null) {
    name = context.getResources().getResourceEntryName(R.drawable.emo_ordinary);
  } else {
    try {
      name = context.getResources().getResourceEntryName(id);
    } catch (Exception ex) {
      name = context.getResources().getResourceEntryName(R.drawable.emo_ordinary);
      Util.error("Error finding emotion name by id: " + id, ex);
    }
    if (name.startsWith(EMOTION_RESOURCE_PREFIX)) {
      return name.substring(EMOTION_RESOURCE_PREFIX.length());
    }
  }

  if (name.startsWith(EMOTION_RESOURCE_PREFIX)) {
    return name.substring(EMOTION_RESOURCE_PREFIX.length());
  }
  
  return name;
}
  
  
  /**
   * Process-wide settings; of these, this class reads only useEmotions, in getEmotionResource.
   */
  public static boolean useEmotions = true;
  public static boolean requestWeather = true;
  public static boolean showMoonPhase = true;
  public static int weatherScale = Utility.UNITS_SCALE_AUTO;
  
  /**
   * Key and default subject are read from resources on first use and then kept, so a later locale
   * change does not refresh the default subject.
   */
  private static String default_subject_key = null;
  private static String default_subject = null;
  
  /**
   * Returns the user's saved sharing subject, or the localized default when none is stored.
   */
  public static String getSharingSubject(Context context) {

    if (default_subject == null || default_subject_key == null) {
      default_subject_key = context.getString(R.string.key_default_subject);
      default_subject = context.getString(R.string.txt_shared_subject);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(default_subject_key, default_subject);
  }

  /**
   * Creates a thumbnail for the image specified
   * @param source image's input stream
   * @param cs encryption interface
   * @param dest stream receiving the encrypted thumb
   * @param sourceSize thumb's bounding size
   * @param matrix optional transformation applied to the thumb
   * @return the thumb's bitmap
   */
  public static Bitmap createThumbinal(InputStream source, Crypto cs, OutputStream dest, Size sourceSize, Matrix matrix) {
    // Create thumbinal

    ByteArrayOutputStream bos = null;
    // Decodes the stream at reduced resolution, scales it when it exceeds sourceSize or a matrix
    // is given, JPEG-compresses it into memory and encrypts those bytes into dest. dest is neither
    // closed nor flushed here; the caller owns it.
    ByteArrayInputStream bis = null;
    Bitmap bm = null;
    
    Util.debug("Compressing thumbinal...");
    try {
      bos = new ByteArrayOutputStream();
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inSampleSize above 1 makes the decoder skip pixels, so large photos never reach full size
      // in memory.
      options.inSampleSize = 3;
      options.inScaled = true;
      bm = BitmapFactory.decodeStream(source, null, options);

      if (bm != null) {
        // outWidth and outHeight describe the decoded bitmap, that is, after sampling.
        Size size = new Size(options.outWidth, options.outHeight);        
        // A bitmap that already fits and has no caller matrix is compressed as it is.
        if(!size.isWithinBouns(sourceSize) || matrix != null) {
          // left and top always come out 0; for a 1000-pixel width, 500 - 500 = 0. The crop
          // therefore covers the whole bitmap.
          float left = size.width / 2f;
          float top = size.height / 2f;          
          left = left - size.width / 2f;
          top = top - size.height / 2f;
          float scale = Visuals.getRatio(sourceSize, size);
          
          if(matrix == null) {
            matrix = new Matrix();
          }
          // postScale appends the scale after any caller transforms and changes the caller's
          // Matrix in place.
          matrix.postScale(scale, scale);
          Bitmap copy = Bitmap.createBitmap(bm, Math.round(left), Math.round(top), size.width, size.height, matrix, false);          
          // createBitmap can return the same instance when the transform changes nothing, and
          // recycling it then would break the returned bitmap.
          if(copy != bm){
            bm.recycle();
            bm = copy;
          }
        }
        
        // Quality is 90. Only a successful compress is encrypted; on failure dest receives
        // nothing, but the bitmap is still returned.
        if (bm.compress(Bitmap.CompressFormat.JPEG, 90, bos)) {
          // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
          // returns the compressed bytes.
          IO.close(bos);
          Util.debug("Encrypting thumbinal...");
          bis = new ByteArrayInputStream(bos.toByteArray());
          cs.encrypt(bis, dest);        
          Util.debug("Finished creating thumbinals");
        }
      }
    } finally {
      // There is no catch block, so unchecked exceptions from decoding or encryption propagate
      // after both buffers are closed. The method returns null when the stream cannot be decoded.
      IO.close(bis);
      IO.close(bos);
    }
    
    return bm;
  }
  
  public static Uri getThumbinalUri(Uri aUri, String mime) {
    if ("image/jpeg".equals(mime)) {
      try {
        if (aUri.getScheme().equals("file")) {
          String path = aUri.getPath();
          // substring(idx) keeps the leading separator, so the rebuilt path has exactly one
          // separator between "thumb" and the name.
          int idx = path.lastIndexOf(File.separator);
          return Uri.fromFile(new File(path.substring(0, idx) + File.separator + "thumb" + path.substring(idx)));
        }
      } catch (Exception ex) {
        Util.error("Error finding thumb for " + aUri, ex);
        return aUri;
      }
    }
    return null;
  }
  
  /**
   * Changes the caller's intent: it adds the "notification" extra holding id, which
   * removeNotification later reads, sets the data to the memo content URI when none is set, and
   * replaces its flags.
   */
  public static void displayNotification(Context context, int id, String message, Intent intent, int icon) {
    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = new Notification(icon, message, System.currentTimeMillis());
    n.defaults |= Notification.DEFAULT_SOUND;
    Uri u = intent.getData();
    if (u == null) {
      u = Memories.Memo.CONTENT_URI;
    }
    intent.putExtra("notification", id);
    intent.setData(u);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);

    // FLAG_CANCEL_CURRENT cancels any matching pending intent with request code 0, so the new
    // extras, including the id, take effect.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    // Set the info for the views that show in the notification panel.
    n.setLatestEventInfo(context, context.getText(R.string.memories), message, contentIntent);
    // Send the notification.
    mNM.notify(id, n);
  }
  
  /**
   * An id of 0 cancels all of this app's notifications, a positive id cancels just that one, and a
   * negative id cancels nothing but still returns true. It returns false when the extra is absent
   * or when reading it or calling the notification service throws.
   */
  public static boolean removeNotification(Context context, Intent intent) {
    if (!intent.hasExtra("notification")) {
      return false;
    }
    try{
      int id = intent.getExtras().getInt("notification");  
      Util.debug("Removing notification ID %s: %s", id, intent);
      if(id == 0) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
      } else if(id > 0) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
      }
      return true;
    } catch(Exception ex){
      Util.error("Incorrect notification ID is provided or notification service failed for: "+intent, ex);
    }
    return false;
  }
  
  /**
   * Shows the release history built by getReleaseHistory in an information dialog through the
   * delegate and records currentVersionCode under "application.version". The result is null when
   * no dialog is built.
   */
  public static AlertDialog displayHistory(ActivityDeligate deligate, final int currentVersionCode, final DialogInterface.OnClickListener onClose) {
    Activity activity = deligate.getActivity();
    String message = getReleaseHistory(currentVersionCode, activity);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    View view = LayoutInflater.from(activity).inflate(R.layout.release, null, false);
    TextView txtView = (TextView) view.findViewById(android.R.id.message);
    txtView.setText(Html.fromHtml(message.toString()));
    // Html.fromHtml renders the tags produced by getReleaseHistory, and LinkMovementMethod makes
    // anchors in that text tappable.
    txtView.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog dialog = null;
    if (message != null) {

      // The version is stored before the dialog appears and again on OK, so dismissing it any
      // other way still marks the history as seen.
      prefs.edit().putInt("application.version", currentVersionCode).commit();
      dialog = deligate.showInformationDialog(R.string.release_history, view, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          prefs.edit().putInt("application.version", currentVersionCode).commit();
          if(onClose != null){
            onClose.onClick(dialog, which);
          }
        }
      }, android.R.string.ok);
    }
    return dialog; 
  }

  /**
   * Walks the history XML resource with a pull parser and maps tags to HTML: release becomes a
   * paragraph with version name and code, feature and bug become numbered paragraphs, description
   * becomes a paragraph and function a line break. Any other tag is copied with its attributes. A
   * parse error returns null.
   */
  public static String getReleaseHistory(int versionCode, Context context) {
    StringBuffer buffer = new StringBuffer();
    try {

      XmlResourceParser xpp = context.getResources().getXml(R.xml.history);
      // The parser starts on START_DOCUMENT; this first next() moves to the first element.
      xpp.next();
      int eventType = xpp.getEventType();
      // Numbers the feature and bug entries within a release and resets at each release end; two
      // features then a bug are numbered 1, 2, 3.
      int count = 1;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_DOCUMENT) {
          // nothing here
        } else if (eventType == XmlPullParser.START_TAG) {
          if (xpp.getName().equals("history")) {
            // ignore
          } else if (xpp.getName().equals("function")) {
            buffer.append("<br/>");
          } else if (xpp.getName().equals("description")) {
            buffer.append("<p>");
          } else if (xpp.getName().equals("release")) {
            buffer.append("<p>").append(context.getString(R.string.version)).append(xpp.getAttributeValue(null, "name"));
            buffer.append(" (").append(xpp.getAttributeValue(null, "code")).append(")</p>");
          } else if (xpp.getName().equals("feature")) {
            String name = xpp.getAttributeValue(null, "name").trim();
            buffer.append("<p>").append(count).append(". ").append(name);
          } else if (xpp.getName().equals("bug")) {
            String name = xpp.getAttributeValue(null, "name").trim();
            buffer.append("<p>").append(count).append(". ").append(name);
            buffer.append(" (").append(xpp.getAttributeValue(null, "status")).append(")");
          } else {
            // build any other tag
            buffer.append("<").append(xpp.getName()).append(" ");
            for (int i = 0; i < xpp.getAttributeCount(); i++) {
              buffer.append(xpp.getAttributeName(i)).append("='").append(xpp.getAttributeValue(i)).append("' ");
            }
            buffer.append(">"); 
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          if (xpp.getName().equals("history")) {
            // ignore
          } else if (xpp.getName().equals("function")) {
          } else if (xpp.getName().equals("description")) {
            buffer.append("</p>");
          } else if (xpp.getName().equals("release")) {
            count = 1;
          } else if (xpp.getName().equals("feature")) {
            buffer.append("</p>");
            count++;
          } else if (xpp.getName().equals("bug")) {
            count++;
          } else {
            buffer.append("</").append(xpp.getName()).append(">");
          }
        } else if (eventType == XmlPullParser.TEXT) {
          // Each line break, tab, vertical tab, form feed or carriage return becomes one space,
          // then each pair of spaces is replaced by one.
          buffer.append(xpp.getText().replaceAll("[\n\t\\x0B\f\r]+?", " ").replaceAll("[ ]{2,}?", " "));
        }
        eventType = xpp.next();
      }
    } catch (Exception ex) {
      Util.error("Error reading release history", ex);
      return null;
    }
    return buffer.toString();
  }

  public static final String THUMB_TAG = "Dromoris.Thumb";
  /**
   * Seven days in milliseconds; backup reminders are measured against this span.
   */
  static long BACKUP_DELTA_TIME = FULL_DAY_MSEC * 7; 
  
  /**
   * Returns the milliseconds left until a backup is due; zero or less means overdue, and
   * Long.MAX_VALUE means the user turned reminders off. A last backup 8 days ago gives 7 - 8 = -1
   * day. With no stored timestamp the current time is saved and a full 7 days is returned, so the
   * first run starts the clock.
   */
  public static long getTimeToBackup(Context context){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if(!prefs.getBoolean("backup_check", true)){
      return Long.MAX_VALUE;
    }
    long lastBackup = prefs.getLong("backup_last_timestamp", -1);
    long deltaTime = (lastBackup < 0 ? BACKUP_DELTA_TIME : BACKUP_DELTA_TIME - (System.currentTimeMillis() - lastBackup ));
    if(lastBackup < 0) {
      SharedPreferences.Editor ed = prefs.edit();
      ed.putLong("backup_last_timestamp", System.currentTimeMillis()).commit();
    }
    return deltaTime;
  }
  
  /**
   * Returns null when no reminder is due. Otherwise it resets the timestamp at once, so no
   * reminder comes again for a week whatever the user answers. It then checks the backup files on
   * a background thread and shows the dialog only if the newest one is over 7 days old or none
   * exist. The running task is returned.
   */
  public static AsyncTask<Void,Integer, Boolean> checkLastBackup(final Context context, final DialogInterface.OnClickListener onClose) {
    
    if(getTimeToBackup(context) > 0) {
      return null;
    }
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putLong( "backup_last_timestamp", System.currentTimeMillis() );
    editor.commit();
    final View view = LayoutInflater.from(context).inflate(R.layout.dlg_backup_check, null);
    // The second setMessage call replaces the first, so the dialog shows R.string.time_to_backup.
    final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setMessage(R.string.adjust_time)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Ticking the box stores backup_check as false, after which getTimeToBackup returns
            // Long.MAX_VALUE and reminders stop.
            if(((CheckBox) view.findViewById(R.id.checkBox)).isChecked()){
              editor.putBoolean("backup_check", false);
            }
            editor.commit();
            if(onClose != null){
              onClose.onClick(dialog, which);
            }            
          }
        })
        .setMessage(R.string.time_to_backup)
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if(((CheckBox) view.findViewById(R.id.checkBox)).isChecked()){
              editor.putBoolean("backup_check", false);
            }            
            editor.commit();
            dialog.dismiss();
            if(onClose != null){
              onClose.onClick(dialog, which);
            }
          }
        }).setTitle(R.string.backup_check)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setView(view);
    
    return new AsyncTask<Void, Integer, Boolean>(){
      protected Boolean doInBackground(Void... params) {
        try {
          ArrayList<HashMap<String, Object>> backups = Utility.enumerateBackups(context);
          // Sorts by file timestamp, oldest first, so the last element is the newest. The
          // comparator returns a sign instead of casting the long difference to int, which could
          // overflow.
          Collections.sort(backups, new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
              try {
                long delta = (Long)object1.get("timestamp") - (Long)object2.get("timestamp");
                return delta < 0 ? -1 : delta == 0 ? 0 : 1;
              } catch (Exception e){
                // nothing here
              }
              return 0;
            };
          });
          // With no backups the delta stays Long.MAX_VALUE, which exceeds 7 days, so the dialog is
          // shown.
          long delta = Long.MAX_VALUE;
          if(backups.size() > 0){
            HashMap<String, Object> last =  backups.get(backups.size() - 1);          
            delta = System.currentTimeMillis() - (Long)last.get("timestamp");
            Util.warn("Last backup made on %s", last.get("date"));
          } 
          // A newest backup 10 days old gives a delta above 7 days, so the result is true. Any
          // exception gives false and no dialog.
          return delta > BACKUP_DELTA_TIME;
        } catch (Exception ex){
          Util.error("Error checking backups", ex);
        }
        return false;
      };
      
      // Runs on the UI thread; a failure from show is logged, not thrown.
      protected void onPostExecute(Boolean result) {
        if(result) {
          try{
            builder.show();
          } catch(Exception ex) {
            Util.warn(ex, "Error checking last backup");
          }
        }    
      }
    }.execute();   
  }
  
  
  /**
   * Builds plain share text: an optional date and time line, then the locality and a map link, a
   * blank separator, the note as plain text and finally a promotional footer. It returns null for
   * a null memo or when the chosen parts add no text.
   */
  public static String buildShareContent(Context context, Memories.Memo memo, boolean description, boolean time, boolean location){
    String content = null;
    if(memo == null) {
      return null;
    }
    
    StringBuilder sb = new StringBuilder();    
    if(time){
      sb.append(context.getString(R.string.doc_date_time, Util.date(context, memo.created), memo.timeCreated(context))).append("\n");
    } 
    if(location){
      // The locality line is appended even when there is no address, which leaves an empty line.
      sb.append( (memo.address != null ? memo.address.getLocality() : "") ).append("\n");
      if(memo.location != null){
        // The map query carries latitude, longitude and a label; the label is the locality, or
        // R.string.lbl_memory when there is no address.
        sb.append(String.format("http://maps.google.com?q=%s,%s+(%s)", memo.location.getLatitude(), memo.location.getLongitude(), (memo.address == null ? context.getString(R.string.lbl_memory) : memo.address.getLocality()))).append("\n");    
      }      
    }
    
    if(sb.length() > 0) {
      sb.append("\n");
    }    
    
    if(description && memo.note != null) {
      sb.append(Visuals.fromHtml(memo.note).toString());
    }
    
    // The footer is added only when there is other text, so all flags false, or only a null note,
    // gives null.
    if(sb.length() > 0) {
      sb.append(String.format("\n\n%s\nhttp://market.android.com/details?id=net.velvero.dromoris\nhttp://diary-app.example/", context.getString(R.string.advertising_in_share)));
      content = sb.toString();
    }    
    return content;
  }
  
  /**
   * Combines the backups in the default backup folder with those at the external storage root,
   * unsorted. If both folders are the same, each entry appears twice.
   */
  public final static ArrayList<HashMap<String, Object>> enumerateBackups(Context context){  
    
    ArrayList<HashMap<String, Object>> backups = enumerateBackups(context, DataStoreManager.getDefaultBackupFolder(context));
    backups.addAll(enumerateBackups(context, Environment.getExternalStorageDirectory()));
    return backups; 
  }
  
  /**
   * Returns one map per name from DataStoreManager.getBackups, with keys href, title, timestamp,
   * date and icon_result. checkLastBackup relies on timestamp being a Long and reads date.
   */
  public final static ArrayList<HashMap<String, Object>> enumerateBackups(Context context, File backupFolder){  
    String[] list = DataStoreManager.getBackups(backupFolder);    
    ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
    for (String string : list) {
      File file = IO.buildFullName(backupFolder, string);
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("href", Uri.fromFile(file));
      item.put("title", string);
      // File.lastModified returns 0 for a file that no longer exists.
      item.put("timestamp", file.lastModified());
      item.put("date", context.getString(R.string.doc_date_time, Util.date(context, file.lastModified()), Util.time(context, file.lastModified())));
      item.put("icon_result", R.drawable.database_save);
      result.add(item);
    }
    return result; 
  }
  
  /**
   * Adds the extension when the name lacks it and passes the name as a query parameter: a URI
   * ending in /12 with "jpg" gets ?attachment-name=12.jpg.
   */
  public final static Uri appendAttachementName(Uri uri, String extension){    
    String ext = "."+extension;
    String fileName = uri.getLastPathSegment();
    if(!fileName.endsWith(ext)) {
      fileName += ext;
    }
    return uri.buildUpon().appendQueryParameter("attachment-name", fileName).build(); 
  }
  
  private static Size THUMBNAIL_SIZE = null;  
  /**
   * Computed once and then cached for the process. The side works out to the shorter screen side
   * divided by 2.5; an 800x480 display gives 800/2.5 * 0.6 = 192, so 192x192.
   */
  public final static Size getTumbnailSize(Context context){
    if(THUMBNAIL_SIZE == null) {
      Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int width = Math.max(display.getWidth(), display.getHeight());
      int height = Math.min(display.getWidth(), display.getHeight());
      float ratio = (float)height / (float)width;
      float dens = 2.5f;
      int dimension = Math.round(((float)width/dens) * ratio);
      THUMBNAIL_SIZE = new Size(dimension, dimension);
    }
    return THUMBNAIL_SIZE;
  }
  
  /**
   * Returns moon resource related constant
   * @param age moon's age
   * @return resource constant value
   */
  public final static int getMoonIconResource(Moon.MoonAge age) {
    // An age that matches no case keeps the new moon icon, while getMoonNameResource returns
    // moon_unknown in that case. A null age makes the switch throw NullPointerException.
    int iconResid = R.drawable.moon_new;
    switch (age) {
      case New: 
        iconResid = R.drawable.moon_new;
        break;
      case WaxingCrescent:
        iconResid = R.drawable.moon_waxing_crescent;
        break;
      case FirstQuater: 
        iconResid = R.drawable.moon_first_quater;
        break;
      case WaxingGibbous:
        iconResid = R.drawable.moon_waxing_gibbous;
        break;
      case Full:
        iconResid = R.drawable.moon_full;
        break;
      case WaningGibbous:
        iconResid = R.drawable.moon_waning_gibbous;
        break;
      case LastQuarter:
        iconResid = R.drawable.moon_last_quater;
        break;
      case WaningCrescent:
        iconResid = R.drawable.moon_waning_crescent;        
        break;
      default:
        break;
    }  
    return iconResid;
  }
  
  /**
   * Decodes the moon's icon and scales it to the given size
   * @param ctx context to load resources from
   * @param age moon's age
   * @param width target width
   * @param height target height
   * @return scaled icon
   */
  public final static Bitmap getMoonIcon(Context ctx, Moon.MoonAge age, int width, int height){
    // Decodes the full-size resource on every call before Visuals.scaleAndCrop resizes it.
    int id = getMoonIconResource(age);
    return Visuals.scaleAndCrop(BitmapFactory.decodeResource(ctx.getResources(), id), width, height); 
  }
  
  /**
   * Returns moon string constant
   * @param age moon's age
   * @return string constant value
   */
  public final static int getMoonNameResource(Moon.MoonAge age) {
    // Unlike the icon lookup, unmatched ages fall to moon_unknown.
    int nameResid=0;
    switch (age) {
      case New: 
        nameResid = R.string.moon_new;
        break;
      case WaxingCrescent:
        nameResid = R.string.moon_waxing_crescent;
        break;
      case FirstQuater: 
        nameResid = R.string.moon_first_quater;
        break;
      case WaxingGibbous:
        nameResid = R.string.moon_waxing_gibbous;
        break;
      case Full:
        nameResid = R.string.moon_full;
        break;
      case WaningGibbous:
        nameResid = R.string.moon_waning_gibbous;
        break;
      case LastQuarter:
        nameResid = R.string.moon_last_quater;
        break;
      case WaningCrescent:
        nameResid = R.string.moon_waning_crescent;        
        break;
      default:
        nameResid = R.string.moon_unknown;
        break;
    }    
    return nameResid;
  }
  
  /**
   * Builds an ACTION_SEND intent limited to one package, and returns null when no activity on the
   * device handles it.
   */
  public static Intent getDropboxUploadIntent(Context context, String mime, Uri dataUri) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_STREAM, dataUri);
    intent.setType(mime);
    if(!(context instanceof Activity)) {
      // Starting an activity from a context that is not an Activity requires
      // FLAG_ACTIVITY_NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    intent.setPackage("com.dropbox.android");    
    if (!Util.isIntentAvailable(context, intent)) {
      intent = null;
    }
    return intent;
  }
  
  /* Translations/locale system */
  
  /**
   * Returns true if default system language is being used 
   */
  public static boolean isSystemLanguage(){
    return mLocale == null;
  }
  
  
  /**
   * Sets application language from a code like "en_US"; an empty code selects the system language
   */
  public static void setLanguage(String code) {    
    // "en_US" gives Locale("en", "US"). A code with no underscore, such as "en", falls into the
    // catch and selects the system language.
    if(TextUtils.isEmpty(code) ){
      mLocale = null;
    } else {
      String[] pairs = code.split("_");
      try {
        mLocale = new Locale(pairs[0], pairs[1]);
      } catch(Exception ex) {
        mLocale = null;
      }
    }
  }
  
  /**
   * Switches appication's resources to ones defined in {@link #mLocale}
   * @param context
   */
  public static void setLanguage(Activity context){
    // Applies the stored locale, or SYSTEM_LOCALE, or the current default, to both the JVM default
    // and the activity's base resources. Views already inflated keep their old text.
    Resources res = context.getBaseContext().getResources();

    Locale target = isSystemLanguage() ? SYSTEM_LOCALE : mLocale;
    if(target == null){
      target = Locale.getDefault();
    }   
    // Locale.setDefault changes number and date formatting for the whole process, not just this
    // activity.
    Locale.setDefault(target);
    Configuration config = new Configuration();
    config.locale = target;
    res.updateConfiguration(config, res.getDisplayMetrics());
  }
  
  /**
   * Creates special text file contains Google App tokens
   * @param context activity context
   * @param fileName tokens file name
   * @throws IOException
   */
  public static File buildGoogleCollaborationFile(Context context, String fileName) throws IOException{
    // The hashed input joins the three stored ids with "/", with missing ids as empty text; ids
    // "a", none and "c" give "a//c". The file then holds a notice line, a marker line, the hash
    // and one line per id.
    File fs = new File(fileName);
    // Opening the stream creates or empties the file before any check runs, so an empty file is
    // left behind when null is returned.
    OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(fs));
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String spreadSheetId = prefs.getString("google-table-key", null);
    String pikasaId = prefs.getString("memoires.picasa-album.id", null);
    String driveId = prefs.getString("memoires.drive.folder.id", null);
    
    String key = Crypto.makeHash(
        (TextUtils.isEmpty(spreadSheetId)?"":spreadSheetId)+"/"+
        (TextUtils.isEmpty(pikasaId)?"":pikasaId)+"/"+
        (TextUtils.isEmpty(driveId)?"":driveId));
    
    
    // Without a spreadsheet id, no content is written and null is returned.
    if(TextUtils.isEmpty(spreadSheetId)){
      os.close();
      fs = null;
    } else {
      os.write(context.getString(R.string.do_not_modify)+"\n");
      os.write("MEMOIRES:TOKENS"+"\n");
      os.write("MD5:"+key+"\n");
      os.write((TextUtils.isEmpty(spreadSheetId)?"":spreadSheetId)+"\n");
      os.write((TextUtils.isEmpty(pikasaId)?"":pikasaId)+"\n");
      os.write((TextUtils.isEmpty(driveId)?"":driveId)+"\n");
      os.flush();
      os.close();
    }
    return fs;
  }
  
  /**
   * Writes the token file into the temp folder under a fixed name, replacing any earlier one, and
   * wraps it in a text/plain ACTION_SEND intent. Returns null when no spreadsheet id is stored.
   */
  public static Intent buildGoogleCollaborationIntent(Context context)  throws IOException {
    File fs = buildGoogleCollaborationFile(context, App.getTempFolder()+File.separator+"memoires_token.dat");
    Intent intent = null;
    if (fs != null) {
      intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.collaboration_tokens));
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fs));
      intent.putExtra(Intent.EXTRA_TEXT,  context.getString(R.string.collaboration_tokens_explanation));      
    }
    return intent; 
  } 
}
