/*
 * Shows the audio recordings attached to one record and plays them, one at a time or all in
 * sequence, and can also act as a picker that returns the selected items. onCreate picks the
 * adapter mode from the intent action and loads the recordings that match the intent's MIME type.
 * onResume creates the MediaPlayer and starts or reuses the local StreamServer; onPause stops
 * playback, releases the player and stops the server. A play request from the adapter goes through
 * onPlaybackStart, which sets a data source and calls prepareAsync; onPrepared then starts the
 * player, and onCompletion either ends playback or moves play-all to the next row. mPlayer and
 * mNextPlaybackIndex are shared by these callbacks, the tracker thread and the updater Runnable.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.RecordingsAdapter;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.SystemLog;
import net.velvero.stream.StreamServer;
import net.velvero.util.Util;

public class PlaybackActivity extends Activity implements RecordingsAdapter.MediaHandler,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
  
  public final static String NET_VELVERO_PLAYBACK_RECORD_URI = "net.velvero.playback.record.uri";
  public final static String NET_VELVERO_PLAYBACK_ALL = "net.velvero.playback.play_all";
  public final static String NET_VELVERO_PLAYBACK_CHOOSER_MULTIPLE =
                                 "net.velvero.playback.chooser.multiple";
  
  /**
   * Record whose recordings are listed; its numeric id is parsed from this URI to filter the query
   * in onCreate.
   */
  private Uri mRecordUri;
  private ListView mList;
  private boolean mPlayAll;
  private String mPlayingInfoText;
  private Handler mHandler;
  private MediaPlayer mPlayer;
  /**
   * Port of the local StreamServer, used to build the HTTP data source when the database is
   * password protected; set to -1 once onPause stops the server.
   */
  private int mServerPort;
  /**
   * Orientation captured while nothing plays, re-applied in onConfigurationChanged so that
   * rotation stays locked during playback.
   */
  private int mRuntimeOrientation;
  /**
   * Zero-based row that play-all is on, or -1 when play-all is not running; onPlayAll and
   * onCompletion use it to decide whether to advance or stop.
   */
  private int mNextPlaybackIndex = -1;
  // One of RecordingsAdapter's modes
  private int mMode = RecordingsAdapter.MODE_VIEW;
  private ActivityDeligate deligate;
  
  /**
   * Creates the delegate on first use, so calls from any lifecycle method share one instance.
   */
  private ActivityDeligate deligate() {
    if (deligate == null) {
      deligate = new ActivityDeligate(this);
    }
    return deligate;
  }
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.audio_recordings);
		
		// The rest of the setup runs only when the delegate's onCreate returns true; otherwise the
		// list, handler and mode are left unset.
		if (deligate().onCreate(savedInstanceState)) {
		  Intent intent = getIntent();
	    String type = intent.getType();
	    
	    Bundle extras = intent.getExtras();
	    boolean singleChoice = true;
	    
	    if (extras != null) {
  	    mRecordUri = extras.getParcelable(NET_VELVERO_PLAYBACK_RECORD_URI);
  	    mPlayAll = extras.getBoolean(NET_VELVERO_PLAYBACK_ALL, false);
  	    // The progress bar is shown at once because play-all will be started automatically from
  	    // onResume.
  	    if (mPlayAll) {
  	      findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
  	    }
  	    singleChoice = extras.getBoolean(NET_VELVERO_PLAYBACK_CHOOSER_MULTIPLE, true);
	    }
	    
	    // Attachment mode
	    if (Intent.ACTION_EDIT.equals(intent.getAction())) {
	      mMode = RecordingsAdapter.MODE_EDIT;
	    }
	    // Select mode
	    else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
	      // The chooser defaults to single select when the extra is absent or there are no
	      // extras.
	      mMode = singleChoice ? RecordingsAdapter.MODE_SINGLE_CHOOSER : RecordingsAdapter.MODE_MULTI_CHOOSER;
	    }
	    
	    // Default to view mode
	    else {
	      mMode = RecordingsAdapter.MODE_VIEW;
	    }
	    
	    // The query selects rows that belong to the record id with mime equal to the intent's
	    // type, so only recordings of the requested MIME type are listed.
	    DataStoreManager db = deligate().getDatabaseManager();
	    
	    String[] from = new String[] {
	      "_id",
	      "memo_id",
	      "mime",
	      "uri",
	      "data4",
	      "data1",
	      "data2"
	    };
	    
	    // parseId reads the trailing numeric path segment, for example 42 from a URI ending in
	    // /42.
	    long record_id = ContentUris.parseId(mRecordUri);
	    Cursor c = db.getAudioRecordings(
	        this, 
	        record_id, 
	        from, 
	        "mime=?", 
	        new String[] { type });
	    
	    // The activity manages the cursor, so its lifecycle follows the activity's.
	    startManagingCursor(c);
	    mList = (ListView)findViewById(R.id.list);
	    
	    RecordingsAdapter adapter = new RecordingsAdapter(this, c, mMode);
	    adapter.registerMediaHandler(this);
	    mList.setAdapter(adapter);
	    mList.setItemsCanFocus(true);
	    // The title shows how many rows the cursor returned.
	    setTitle(getString(R.string.audio_recordings_info, mList.getCount()));
	    mPlayingInfoText = getString(R.string.playing_n_from);
	    
	    // we are OK to commit changes
	    setResult(RESULT_OK);
	    mHandler = new Handler();
	  }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean retVal = false;
	  // In the chooser modes, Back returns the selected items as a string list under
	  // EXTRA_STREAM with RESULT_OK, instead of only closing.
	  if (keyCode == KeyEvent.KEYCODE_BACK && (mMode == RecordingsAdapter.MODE_SINGLE_CHOOSER || mMode == RecordingsAdapter.MODE_MULTI_CHOOSER)) {
	    RecordingsAdapter adapter = (RecordingsAdapter)mList.getAdapter();
	    Collection<String> checked = adapter.getSelectedItems();
	    // The launching intent is reused as the result, so its original extras go back to the
	    // caller along with the selection.
	    Intent data = getIntent();
	    data.putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<String>(checked));
	    setResult(RESULT_OK, data);
	    finish();
	    retVal = true;
	  } else {
	    retVal = super.onKeyDown(keyCode, event);
	  }
    return retVal;
	}	
		
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
    if (deligate().onActivityResult(requestCode, resultCode, data)) {
    }
	}
	
  @Override
	protected void onPause() {
	  super.onPause();
	  deligate().onPause();
	  
	  // onPlaybackStop also resets the play-all index and the buttons; the player is then released
	  // and cleared so that onResume builds a fresh one.
	  if (mPlayer != null) {
	    onPlaybackStop();
      if (mPlayer != null) {
        mPlayer.release();
      }
      mPlayer = null;
    }
	  
	  // Stopping the server here means no port stays open while the activity is in the background.
	  StreamServer server = StreamServer.instance(App.getCrypto());
    if (server.isRunning()) {
      server.stop();
      mServerPort = -1;
    }
	}
  
  @Override
  protected void onResume() {
    super.onResume();
    // The player and server are set up only when the delegate allows resuming.
    if (deligate.onResume()) {
      mPlayer = new MediaPlayer();
      StreamServer server = StreamServer.instance(App.getCrypto());
      if (!server.isRunning()) {
        // start() returns the port the server listens on; when the server is already running, its
        // current port is reused instead.
        mServerPort = StreamServer.instance(App.getCrypto()).start();
      } else {
        mServerPort = server.getPort();
      }
      mRuntimeOrientation = requestedOrientation();
      if (mPlayAll) {
        // Play-all requested through the intent extra starts one second after resume, and the flag
        // is cleared so that a later resume does not start it again.
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            onPlayAll(null);
          }
        }, 1000);
        mPlayAll = false;
      }
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    deligate().onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    deligate().onRestoreInstanceState(inState);
  }
  
  /**
   * When the display reports 0, the value falls back to the configuration's orientation; if that
   * is also 0, the width and height decide it. For example, 480 by 800 gives portrait, 800 by 480
   * gives landscape, and equal sides give square.
   */
  protected int getScreenOrientation() {
    Display display = getWindowManager().getDefaultDisplay();
    int orientation = display.getOrientation();
    // Sometimes you may get undefined orientation Value is 0
    // simple logic solves the problem compare the screen
    // X,Y Co-ordinates and determine the Orientation in such cases
    if (orientation == 0) {
      Configuration config = getResources().getConfiguration();
      orientation = config.orientation;
      if (orientation == 0) {
        if(display.getWidth() == display.getHeight()) {
          orientation = Configuration.ORIENTATION_SQUARE;
        } else { //if widht is less than height than it is portrait
          if(display.getWidth() < display.getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
          } else { // if it is not any of the above it will defineitly be landscape
            orientation = Configuration.ORIENTATION_LANDSCAPE;
          }
        }
      }
    }
    return orientation;
  }
  
  /**
   * Maps the current configuration orientation to the matching requested-orientation constant;
   * square or undefined maps to unspecified, which leaves rotation free.
   */
  private int requestedOrientation() {
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // While audio plays, the orientation saved earlier is re-applied so that the screen does not
    // rotate; stopPlayback releases this lock by setting unspecified.
    boolean lockRotation = mPlayer != null && mPlayer.isPlaying();
    if (lockRotation) {
      // locked OK
      super.onConfigurationChanged(newConfig);
      setRequestedOrientation(mRuntimeOrientation);
    } else {
      // When nothing plays, the new orientation is recorded, ready to be locked if playback
      // starts.
      mRuntimeOrientation = requestedOrientation();
      super.onConfigurationChanged(newConfig);
    }
  }

  @Override
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
	}
	
	@Override
  public boolean onItemDelete(Uri uri) {
	  Util.info("Deleting %s", uri);
    boolean retVal = false;
    
    // The file is deleted only after playback stops, so the player is not left reading a recording
    // that has been removed.
    if (onPlaybackStop()) {
      DataStoreManager db = ((App)getApplication()).getDatabaseManager();
      int deleted = db.delete(this, uri, null, null);
      // delete ok
      Util.toast(this, String.format(getString(R.string.txt_attachement_deleted_msg, deleted)));
      // The list count is reduced by one for the deleted row; when that leaves zero rows, the
      // activity closes.
      setTitle(getString(R.string.audio_recordings_info, mList.getCount() - 1));
      if (mList.getCount() - 1 <= 0) {
        finish();
      }
      // Pending changes are committed through the encryption service after each delete.
      EncryptionService.commitUpdates(getApplicationContext());
      retVal = true;
    }
    return retVal;
	}

  /**
   * "Play All" event handler callback:
   * When play all button is clicked we will start
   * playing the first recording, upon playback completion
   * we will proceed with next, that is why we need to 
   * be aware of that index.
   * 
   * Start Play All: We need to find first recording and set 
   * its playback button appropriately. Change play all
   * string to indicate user can stop that operation.
   * 
   * Stop Play All: We can ignore view parameter
   * if index is set as mNextPlaybackIndex is initialized to -1 
   * As we only have one text and one button for playback, we can
   * always just stop the playback of the current recording.
   * 
   * @param view
   */
  public void onPlayAll(View view) {
    // Play-all advances when it is not running (index -1) or when it is called without a view, as
    // it is from onResume and onCompletion; a button press while play-all runs falls to the else
    // branch and stops it. For example, with 3 rows, a press moves the index from -1 to 0 and the
    // label shows 1 of 3.
    if (mNextPlaybackIndex < 0 || view == null) {
      mNextPlaybackIndex++;
      Util.info("Playing back %s from %s", mNextPlaybackIndex + 1, mList.getCount());
      // find first recording and oh yeah, its our adapter
      // responsibility to implement interfaces for our
      // custom ImageButton controls used here
      try {
        // The previous recording is stopped first. The next one is then started through the
        // adapter, using a row the adapter makes for the same position.
        if (stopPlayback()) {
          // stopPlayback, not onPlaybackStop, is used above, because onPlaybackStop would reset
          // the index that was just advanced.
          mList.setSelection(mNextPlaybackIndex);
          ((RecordingsAdapter)mList.getAdapter()).startPlayback(mNextPlaybackIndex, 
              mList.getAdapter().getView(mNextPlaybackIndex, null, mList));
          ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.stop);
          ((TextView)findViewById(R.id.lbl_play_all)).setText(String.format(
                                                         mPlayingInfoText, 
                                                         mNextPlaybackIndex + 1,     
                                                         mList.getCount()));
        }
      } catch (Exception ex) {
        Util.warn(ex, "Error playing back \"play all\"");
        Util.toast(this, getString(R.string.error_playing_recording));
        ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
        ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
        // Any failure ends play-all and restores the Play All button and label.
        mNextPlaybackIndex = -1;
      }
      
    } else {
      // onPlaybackStop already resets the index to -1; the button and label are restored here as
      // well.
      onPlaybackStop();
      ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
      ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
      mNextPlaybackIndex = -1;
    }
  }

  @Override
  public boolean onPlaybackStart(Uri uri) {
    boolean started = false;
    Util.info("Playing back %s", uri);
    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    try {
      Crypto ce = App.getCrypto();
      // The token is a hash of the encrypted file path, appended below as a query parameter so
      // that it reaches the data source along with the path.
      String hash = Crypto.makeHash(ce.encrypt(uri.getPath()));

      // The player can be null after onPause, or after stopPlayback released it on an error, so a
      // new one is created here.
      if (mPlayer == null) {
        mPlayer = new MediaPlayer();
      }
      
      uri = uri.buildUpon().appendQueryParameter("token", hash).build();
      mPlayer.setLooping(false);
      mPlayer.setOnCompletionListener(this);
      mPlayer.setOnErrorListener(this);
      mPlayer.setOnPreparedListener(this);
      mPlayer.setOnInfoListener(this);
      mPlayer.setOnBufferingUpdateListener(this);

      if (deligate().getApplication().isPasswordProtected()) { // we get data from server
        // With password protection, the audio is fetched from the local stream server on
        // mServerPort, using the recording's path and the token query.
        mPlayer.setDataSource(this, Uri.parse("http://127.0.0.1:" + mServerPort + uri.getPath() + "?" + uri.getQuery()));
      } else {
        if (uri.getScheme().equals("file")) {
          // Without protection, a file URI is reduced to its bare path before it is given to the
          // player.
          uri = Uri.parse(uri.getPath());
        }
        mPlayer.setDataSource(this, uri);
      }
      
      // Track
      new Thread(new Runnable() {
        
        @Override
        public void run() {
          try {
            // The tracker first waits two seconds so that prepareAsync can finish and isPlaying
            // can turn true; after that it posts updater every 500 ms until playback ends, the
            // player is cleared, or the thread is interrupted.
            Thread.sleep(2000);
            while (!Thread.currentThread().isInterrupted() && mPlayer != null && mPlayer.isPlaying()) {
              mHandler.post(updater);
              Thread.sleep(500);
            }          
          } catch (Exception ex) {
            Util.warn(ex, "Error tracking playback");
          }
        }
      
      }, "Playback Tracker " + uri.getLastPathSegment()).start();

      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // Preparation runs asynchronously; playback actually begins in onPrepared.
      mPlayer.prepareAsync();
      started = true;
    } catch (Exception ex) {
      // On failure, the progress bar, the Play All controls and the index are reset, and the
      // player is stopped through onPlaybackStop.
      findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
      Util.error(ex, "Error starting playing back recording %s", uri);
      Util.toast(this, getString(R.string.error_playing_recording));
      ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
      ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
      mNextPlaybackIndex = -1;
      onPlaybackStop();
      return false;
    }
    return started;
  }

  /**
   * Runs on the main thread through mHandler and writes the current position into the row that is
   * playing.
   */
  Runnable updater = new Runnable() {

    @Override
    public void run() {
      try {
        // mPlayer is read once into a local, because onPause or stopPlayback can clear the field
        // between the check and its use.
        MediaPlayer p = mPlayer;        
        if (p != null) {
          // The position is formatted with a two-digit hours:minutes:seconds pattern.
          String time = Util.hoursMinSec("%1$02d:%2$02d:%3$02d", p.getCurrentPosition());
          View v = ((RecordingsAdapter)mList.getAdapter()).getCurrentPlayedView();
          if (v != null) {
            TextView t = ((TextView)v.findViewById(R.id.position));
            t.setText(time);
            ((BaseAdapter)mList.getAdapter()).notifyDataSetChanged();
          }
        }      
      } catch (Throwable t) {
        // Throwable is caught because the row or the player can disappear while this runs.
        Util.warn(t, "Concurrency error updating UI during playback");
      }
    }    
  };
  
  @Override
  public void onPrepared(MediaPlayer mp) {
    try {
      // The UI reset is posted to the main thread, while the player is started straight away.
      mHandler.post(new Runnable() {
        
        @Override
        public void run() {
          findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
          String time = Util.hoursMinSec("%1$02d:%2$02d:%3$02d", 0L);
          // The position label is reset to zero only on API level 7 and above.
          if (App.getApiLevel() >= 7) {
            View v = ((RecordingsAdapter)mList.getAdapter()).getCurrentPlayedView(); // layout of current item playing
            if (v != null) {
              TextView t = ((TextView)v.findViewById(R.id.position)); // position text in viewholder
              t.setText(time);
            }
          }
        }
      });
      Util.info("Starting playback...");
      mPlayer.start();
    } catch (Exception ex) {
      Util.error(ex, "Error starting media player playback");
      // When start fails, the user is told, play-all is reset and the player is stopped, all on
      // the main thread.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          Util.toast(PlaybackActivity.this, getString(R.string.error_playing_recording));
          ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
          ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
          mNextPlaybackIndex = -1;
          stopPlayback();
        }
      });
    }
 
  }

  /**
   * Stops and resets the player but keeps it for reuse; if that throws, the player is released and
   * cleared so that onPlaybackStart makes a new one. The orientation lock is always cleared, and
   * the adapter is told that playback stopped.
   */
  private boolean stopPlayback() {
    Util.info("Stopping Playback");
    try {
      if (mPlayer != null) {
        if (mPlayer.isPlaying()) {
          mPlayer.stop();
        }
        mPlayer.reset();
      }
    } catch (Exception ex) {
      Util.error("Error stopping playback. Trying to recover...", ex);
      Util.toast(this, getString(R.string.error_stopping_playback));
      if (mPlayer != null) {
        mPlayer.release();
        mPlayer = null;
      }
    } finally {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    if (App.getApiLevel() >= 7) {
      String time = Util.hoursMinSec("%1$02d:%2$02d:%3$02d", 0L);
      View v = ((RecordingsAdapter)mList.getAdapter()).getCurrentPlayedView();
      if (v != null) {
        TextView t = ((TextView)v.findViewById(R.id.position));
        t.setText(time);
      }
    }
    
    ((RecordingsAdapter)mList.getAdapter()).onPlaybackStop();
    // The result is true on every path, so callers that test it always go on.
    return true;
  }
 
  @Override
  public boolean onPlaybackStop() {
    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
    ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
    ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
    mNextPlaybackIndex = -1;
    return stopPlayback();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Util.info("Playback complete");
    // stopPlayback leaves mNextPlaybackIndex alone, so the check below still sees whether play-all
    // is running.
    stopPlayback();
    // Play-all moves on only if there is a next row; for example, with 3 rows, finishing index 2
    // gives 3 >= 3, so play-all ends, while finishing index 1 plays index 2.
    if (mNextPlaybackIndex >= 0) {
      // play next, but cleanup first
      if (mNextPlaybackIndex + 1 >= mList.getCount()) {
        ((ImageButton)findViewById(R.id.play_all)).setImageResource(R.drawable.play_forward);
        ((TextView)findViewById(R.id.lbl_play_all)).setText(getString(R.string.play_all));
        mNextPlaybackIndex = -1;
      } else {
        onPlayAll(null);
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, final int what, final int extra) {
    final boolean isProtected = deligate().getApplication().isPasswordProtected();
    Util.toast(this, getString(R.string.error_playing_recording));
    Util.warn("Error playing back recording: %s, what=%s, extra=%s, Database is %sprotected", mp, what, extra,
                                                                                              isProtected ? "" : "not ");
    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
    // onPlaybackStop sets the index to -1, so the completion call that follows a false return from
    // this method does not advance play-all.
    onPlaybackStop();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Error reporting is offered unless the auto-report preference is off; it defaults to on.
    if (prefs.getBoolean(getString(R.string.key_auto_report), true)) {
      mHandler.post(new Runnable() {
        
        @Override
        public void run() {
          // The header records the player's error codes and whether the database is protected; it
          // is sent before the collected log.
          final String header = String.format(getString(R.string.error_playing_recording) + ": what=%s, extra=%s, %sprotected",
                                                           what, extra, isProtected ? "" : "not ");
          try {
            deligate().showConfirmationDialog(R.string.error_playing_recording, 
                                              R.string.collect_log_on_error, 
                                              new DialogInterface.OnClickListener() {
    
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  // Only the positive button starts log collection; any other choice does nothing.
                  case DialogInterface.BUTTON1:
                    // The task runs with a null parameter array, so SystemLog.collect receives
                    // null as its params.
                    new LogCollectorTask(header).execute((ArrayList<String>[]) null);
                    break;
                  default:
                    break; // nothing
                }
              }
            },
            R.string.yes,
            R.string.no);
          } catch(Exception ex) {
            // The dialog can fail if the activity has already closed; the header is logged
            // instead.
            Util.warn(ex, "Playback activity has been closed before error reported: %s", header);
          }
        }
      });
    }
    // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion.
    return false;
  }

  /**
   * Collects the system log in the background while the delegate shows a processing indicator,
   * then posts it after the player error header.
   */
  private class LogCollectorTask extends ActivityDeligate.BlockingTask<ArrayList<String>, Void, StringBuilder> {
    
    private String mpError;

    public LogCollectorTask(String mpError) {
      super(PlaybackActivity.this);
      this.mpError = mpError;
    }
    
    @Override
    public void onPreExecute() {
      deligate().onTaskStarted(this, null, getString(R.string.processing));
    }
    
    @Override
    protected StringBuilder doInBackground(ArrayList<String>... params) {
      return SystemLog.collect(getApplicationContext(), params);
    }
    
    @Override
    protected void onPostExecute(StringBuilder log) {
      // The error header and the log are separated by a blank line.
      SystemLog.post(mpError + "\n\n" + log.toString(), deligate(), this);
    }
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    Util.info("Playback info %s, %s", what, extra);
    // Info events are only logged; returning false lets the player deal with them itself.
    return false;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Buffering progress is logged as a percentage and does not change the UI.
    Util.info("Playback buffer %s", percent);
  }
}
