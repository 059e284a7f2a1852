/*
 * Records microphone audio into a temporary AMR file and returns it to the calling activity.
 * openRecorder starts the screen for a result, and onResume schedules startRecording one second
 * later. startRecording sets up a MediaRecorder on a file stream and a background thread that
 * measures elapsed time and posts timer updates through mHandler. The stop button, the cancel
 * button and onPause all end in finishImpl, which stops everything on the handler and sets the
 * result. OK carries the file URI, a date-based title and the length; CANCELED carries nothing.
 * mTempFileName is the shared flag: a non-null name at finish means a recording is returned.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class RecorderActivity extends Activity implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	/**
	 * Result extra that holds the recording length in milliseconds, taken from mRecordingTime.
	 */
	public static final String EXTRA_LENGTH = "net.velvero.recorder.recording.length";
	private MediaRecorder mMediaRecorder;
	private FileOutputStream mOutputStream;

	private Handler mHandler;
	private Thread mThread;
	private String mTempFileName = null;

	/**
	 * Elapsed milliseconds since start. The timer thread writes it, and the UI updater and
	 * finishImpl read it.
	 */
	private long mRecordingTime = 0;

	private ActivityDeligate deligate;

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}

		return deligate;
	}
	
	@Override
	public void setTheme(int resId) {
		// The requested resource is ignored, so the screen always uses the platform dialog theme.
		super.setTheme(android.R.style.Theme_Dialog);
	}

	public static void openRecorder(Activity context, int requestCode) {
		Intent intent = new Intent(context, RecorderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (deligate().onActivityResult(requestCode, resultCode, intent)) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window wnd = getWindow();
		wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window feature has to be requested before setContentView, which is why it comes
		// before the delegate check.
		wnd.requestFeature(Window.FEATURE_NO_TITLE);

		if (deligate().onCreate(savedInstanceState)) {
			setContentView(R.layout.audio_recorder);

			// mHandler exists only when the delegate accepts onCreate. Every later step posts
			// through it.
			mHandler = new Handler();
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (deligate.onResume()) {
			((TextView) findViewById(R.id.TextView01)).setText(getString(R.string.starting_recorder));
			findViewById(R.id.btnStop).setEnabled(false);
			// Recording starts one second after resume, unless the screen is finishing by then, and
			// the stop button stays disabled until startRecording enables it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					try {
						startRecording();
					} catch (IOException ex) {
						Util.toast(getApplicationContext(), getResources().getString(R.string.error_audio_capture) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG);
						setResult(Activity.RESULT_CANCELED);
						finishImpl();
					}
				}
			}, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
		// Leaving the screen ends the recording and returns what was captured, as the stop button
		// does.
		finishImpl();
	}


	/**
	 * Work is posted rather than run directly, so it runs after any pending start or cancel on the
	 * same handler. stopRecording can run again after onCancelRecording without harm, because each
	 * resource is null-checked and cleared.
	 */
	private void finishImpl() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				stopRecording();
				if (mTempFileName != null) {
					long time = System.currentTimeMillis();
					Intent res = new Intent();
					res.setData(Uri.fromFile(new File(mTempFileName)));
					res.putExtra(Intent.EXTRA_TITLE,  getString(R.string.recording_title, //
							Util.dateShort(getApplicationContext(), time), Util.time(getApplicationContext(), time))
							);
					res.putExtra(EXTRA_LENGTH, mRecordingTime);

					setResult(Activity.RESULT_OK, res);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	public void onStopRecording(View view) {
		finishImpl();
	}

	public void onCancelRecording(View view) {
		((TextView) findViewById(R.id.TextView01)).setText(getString(R.string.stopping));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				stopRecording();
				try {
					IO.deleteResource(new File(mTempFileName));
				} catch (Exception ex) {
					Util.error(ex, "Error deleting temp file %s", mTempFileName);
				}
				// Clearing the name makes finishImpl return RESULT_CANCELED instead of the deleted
				// file.
				mTempFileName = null;
				finishImpl();
			}
		});
	}

	private synchronized void startRecording() throws IOException {
		// Recording starts only when no recorder or stream is active. A second call while
		// recording throws instead.
		if (mMediaRecorder == null || mOutputStream == null) {
			findViewById(R.id.btnStop).setEnabled(true);
			final TextView timerText =  (TextView) findViewById(R.id.lbl_record_timer);

			try {
				// The file name comes from the current time in milliseconds, for example
				// 1700000000000.amr in the records temp folder.
				mTempFileName = App.getTempFolder("records") + File.separator + System.currentTimeMillis() + ".amr";
				Util.debug("Starting recording to temp %s", mTempFileName);
				mOutputStream = new FileOutputStream(mTempFileName);
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setOnInfoListener(this);
				mMediaRecorder.setOnErrorListener(this);
				// MediaRecorder needs this order: source, output format, encoder, output file,
				// then prepare and start.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// AMR is a hard coded format
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mMediaRecorder.setOutputFile(mOutputStream.getFD());
				mMediaRecorder.prepare();
				mMediaRecorder.start();
			} catch (Exception ex) {
				findViewById(R.id.btnStop).setEnabled(true);
				if (mMediaRecorder != null) {
					mOutputStream = null;
					mMediaRecorder.reset();
					mMediaRecorder.release();
				}
				mMediaRecorder = null;
				// No recording is made, so no file is returned and the caller reports the failure.
				IO.deleteResource(mTempFileName);
				mTempFileName = null;
				throw new IOException(ex.getLocalizedMessage(), ex);
			}
		} else {
			throw new IllegalAccessError("Illegal access to media recorder");
		}
		((TextView) findViewById(R.id.TextView01)).setText(getString(R.string.recording));

		// Elapsed time is measured from this moment, so after 65 seconds mRecordingTime is 65000.
		final Long startTime = System.currentTimeMillis();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mRecordingTime = 0;
				Runnable updater = new Runnable() {

					@Override
					public void run() {
						((TextView) findViewById(R.id.lbl_record_timer)).setText(Util.hoursMinSec("%1$02d:%2$02d:%3$02d", mRecordingTime));
					}
				};

				// The loop runs until the thread is interrupted by stopRecording or any exception
				// stops it. It refreshes the time and posts the label update about once a second.
				while (true && !Thread.currentThread().isInterrupted()) {
					try {
						mRecordingTime = System.currentTimeMillis() - startTime;
						mHandler.post(updater);
						Util.sleep_sec(1);
					} catch (Exception ex) {
						break;
					}
				}
			}
		});
		mThread.start();
	}

	private synchronized void stopRecording() {
		Util.debug("Stopping recorder... ");
		
		if (mThread != null) {
			// The timer is stopped first, so mRecordingTime keeps its last value for finishImpl.
			mThread.interrupt();
			mThread = null;
		}

		if (mMediaRecorder != null) {
			// The recorder is stopped before its file descriptor's stream is closed, so the
			// encoder can finish writing the file. A stop before any audio was captured fails
			// and leaves no recording, so the file is dropped and none is returned.
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException ex) {
				Util.error(ex, "Nothing recorded in %s", mTempFileName);
				IO.deleteResource(mTempFileName);
				mTempFileName = null;
			}
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		if (mOutputStream != null) {
			// The stream is closed only after the recorder has been released.
			IO.close(mOutputStream);
			mOutputStream = null;
		}
		Util.debug("Recorder stopped");
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {

	}

}
