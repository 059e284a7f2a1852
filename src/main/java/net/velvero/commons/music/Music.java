package net.velvero.commons.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import net.velvero.commons.R;
import net.velvero.music.service.IMusicService;
import net.velvero.util.Util;

/**
 * Provides basic operations with the music service
 * 
 */
public class Music {
  
  /**
   * Key to indicate the service should be sticky
   */
  public static final String KEY_SERVICE_STICKY = "net.velvero.music.service.sticky";
    
  public static final int    ERROR_NO_SERVICE = 1;

  private static final int MIN_SERVICE_VERSION = 1;
  
  private static ServiceConnection mServiceConn     = null;
  private static IMusicService     mService         = null;
    
  /**
   * Callback use when binding to a music service
   */
  public interface OnBoundListener {
    void success(IMusicService service);
    void failure(int code, String error);
  }

  /**
   * Determines if the music service is installed
   * 
   * @param context
   *        Context of the application
   * @return True if the music service is installed
   */
  public static boolean isServiceInstalled(Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo("net.velvero.music", PackageManager.GET_ACTIVITIES);
      // Installed only if the package exists and its versionCode reaches MIN_SERVICE_VERSION; a
      // lookup failure counts as not installed.
      if (pi != null && pi.applicationInfo != null && pi.versionCode >= Music.MIN_SERVICE_VERSION)
        return true;
    }
    catch (Exception ex) {
      Util.warn("Music: Error obtaining package information", ex);
    }
    return false;
  }
  
  /**
   * Advertises the user about the music service
   * 
   * @param context
   *        Context of the application
   */
  public static void advertise(Context context) {
    Util.advertise(context, "net.velvero.music");
  }

  /**
   * Generic access point to the music service. This method must be called
   * before any interaction with the music service can take place.
   * 
   * @param ctx
   *        Context from which the service is to be bound
   * @param callback
   *        Notified with the bound service, or with the failure if the
   *        service could not be bound
   */
  public synchronized static void bind(final Context ctx, final OnBoundListener callback) {
    // The service is kept in a static field and shared process-wide; a second bind reuses it
    // instead of binding again.
    if (mService == null) {
      Util.debug("Music: Binding to music service...");
      // Binds through the application context so the binding outlives the calling activity.
      Context context = ctx.getApplicationContext();
      mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName classname) {
          Util.debug("Music: Music service is disconnected.");
          // Both statics are cleared so the next bind creates a new connection.
          mServiceConn = null;
          mService = null;
        }

        public void onServiceConnected(ComponentName classname, IBinder obj) {
          Util.debug("Music: Music service is bound.");
          mService = IMusicService.Stub.asInterface(obj);
          // Called on the main thread once the system connects, which may be after bind has
          // returned.
          callback.success(mService);
        }
      };

      boolean bound = false;
      try {
        bound = context.bindService(new Intent("net.velvero.music.ACCESS"), mServiceConn, Context.BIND_AUTO_CREATE);
      }
      catch (Exception ex) {
        Util.error("Music: Error bounding to Music service", ex);
      }

      // The callback's failure runs synchronously when bindService refuses or throws; otherwise
      // success comes later through the connection.
      if (!bound) {
        Util.warn("Music: Music service could not be bound");
        callback.failure(ERROR_NO_SERVICE, context.getString(R.string.no_music_service));
      }
    }
    else {
      Util.debug("Music: Already bound to Music service.");
      callback.success(mService);
    }
  }

  /**
   * Unbind from the music service
   * 
   * @param ctx
   *        Context that requested a binding
   */
  public synchronized static void unbind(Context ctx) {
    if (mServiceConn != null) {
      // Uses the application context, since bind registered the connection there.
      ctx = ctx.getApplicationContext();

      // Unbinds only once connected; a connection still pending is dropped without unbindService.
      if (mService != null)
        ctx.unbindService(mServiceConn);

      mServiceConn = null;
      mService = null;
    }
  }

  /**
   * Determine whether there is a bound service
   * 
   * @return True if the application is bound to a Music service
   */
  public static boolean bound() {
    return mService != null;
  }
  
  /**
   * Open the appropriate media player to listen to this track
   * 
   * @param context Context from which the view is created
   * @param track Track to be played
   * @return False if the track could not be executed
   */
  public static boolean startViewTrack(Context context, Track track) {
    if (track != null) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setComponent(new ComponentName("net.velvero.music", "net.velvero.music.activity.ReceiverActivity"));
      i.putExtra("state", "playback");
      track.toExtra(i);
      // When no activity can handle the intent the user is shown the advertisement and false is
      // returned.
      if (Util.isIntentAvailable(context, i)) {
        context.startActivity(i);
        return true;
      }
      else
        advertise(context);
    }
    return false;
  }

  /**
   * Request to playback a particular media
   * 
   * @param ctx
   *        Context from which to send the request
   * @param action
   *        Action to request from the music service
   * @param track
   *        Track the action applies to
   * @param seekTo
   *        Position to seek to
   * @return True if the request was accepted
   */
  public static boolean request(Context ctx, String action, Track track, float seekTo) {
    Util.debug("Request to playback %s", track);
    boolean result = false;
    // A null track is accepted only for stop, which sends an empty Track; other actions return
    // false.
    if (track == null) {
      if (Audio.ACTION_STOP.equals(action))
        track = new Track();
      else
        return false;
    }
    
    try {
      Intent i = new Intent(action);
      i.setComponent(new ComponentName("net.velvero.music", "net.velvero.music.service.MusicService"));
      i.putExtra("track", track.toJSONString());
      i.putExtra("seekTo", seekTo);
      // Every request asks the service to run sticky.
      i.putExtra(Music.KEY_SERVICE_STICKY, true);
      ctx.startService(i);
      result = true;
    }
    catch (Exception ex) {
      Util.error(ex, "Error requesting %s for %s", action, track);
    }
    return result;
  }
  
  /**
   * Request an action on a particular media, starting from the beginning
   * 
   * @param ctx
   *        Context from which to send the request
   * @param action
   *        Action to request from the music service
   * @param track
   *        Track the action applies to
   * @return True if the request was accepted
   */
  public static boolean request(Context ctx, String action, Track track) {
    return request(ctx, action, track, 0);
  }
}
