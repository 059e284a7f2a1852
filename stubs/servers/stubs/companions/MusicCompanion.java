// Stand-in for the music companion app (package net.velvero.music, not to be had here): its
// service plays and stops the tracks a test gives it, announcing the state the way the app's
// viewer listens for, and answers the IMusicService binder with artwork for them.
package stubs.companions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velvero.commons.music.Track;
import net.velvero.music.service.IMusicService;
import net.velvero.music.service.OnAlbumDetailsLoad;
import net.velvero.music.service.OnArtistDetailsLoad;
import net.velvero.music.service.OnArtworkLoad;
import net.velvero.music.service.OnTrackDetailsLoad;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MusicCompanion extends Service {

	public static final String PACKAGE = "net.velvero.music";
	public static final String ACTION = "net.velvero.music.ACCESS";
	public static final String PLAY = "net.velvero.music.service.play";
	public static final String STOP = "net.velvero.music.service.stop";
	public static final String STATE_CHANGED = "com.velvero.music.playstatechanged";

	private static final List<Track> sTracks = new ArrayList<Track>();
	/** The track playing now, or null. */
	public static Track playing;

	/** Installs the companion holding these tracks; nothing plays yet. */
	public static void install(Track... tracks) {
		sTracks.clear();
		sTracks.addAll(Arrays.asList(tracks));
		playing = null;
		Companions.install(PACKAGE, ACTION, MusicCompanion.class,
				Robolectric.setupService(MusicCompanion.class).onBind(new Intent(ACTION)));
	}

	/** Runs the requests the app started for the companion's service, as Android delivers them. */
	public static void deliverRequests() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent request; (request = host.getNextStartedService()) != null;) {
			if (request.getComponent() != null && PACKAGE.equals(request.getComponent().getPackageName())) {
				Robolectric.buildService(MusicCompanion.class, request).create().startCommand(0, 1);
			}
		}
	}

	private static Track find(String json) {
		Track track = Track.createFrom(json);
		return track != null && sTracks.contains(track) ? sTracks.get(sTracks.indexOf(track)) : null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Track track = find(intent.getStringExtra("track"));
		Intent state = new Intent(STATE_CHANGED);
		if (STOP.equals(intent.getAction())) {
			playing = null;
			state.putExtra("state", "stop");
		} else if (PLAY.equals(intent.getAction()) && track != null) {
			playing = track;
			state.putExtra("state", "playback");
			track.toExtra(state);
		} else {
			state.putExtra("state", "error");
			state.putExtra("errorCode", 1);
			state.putExtra("errorMessage", "No such track");
		}
		sendBroadcast(state);
		return START_STICKY;
	}

	private final IMusicService.Stub mBinder = new IMusicService.Stub() {
		@Override
		public void loadArtwork(String track, OnArtworkLoad callback) throws RemoteException {
			Track t = find(track);
			if (t == null) {
				callback.failure("No such track");
			} else {
				// One plain colour per track
				Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				art.eraseColor(Color.HSVToColor(new float[] { sTracks.indexOf(t) * 60 % 360, 0.6f, 0.9f }));
				callback.success(art);
			}
		}

		// The details callbacks carry nothing the program reads; there is nothing to answer.
		@Override
		public void loadTrackDetails(String track, String root, OnTrackDetailsLoad callback) {
		}

		@Override
		public void loadAlbumDetails(String album, String root, OnAlbumDetailsLoad callback) {
		}

		@Override
		public void loadArtistDetails(String artist, String root, OnArtistDetailsLoad callback) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
