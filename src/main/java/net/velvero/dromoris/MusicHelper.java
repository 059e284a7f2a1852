/*
 * Loads track artwork through a bound music service, queuing requests made before the binding
 * completes. The first request while unbound creates a queue keyed by the track's JSON and starts
 * the bind. success stores the service, replays every queued request and drops the queue, while
 * failure discards it. Each request passes an OnLoad stub to the service, which posts the bitmap
 * to the caller's callback on the supplied Handler. Callers are held only by weak references, so a
 * collected callback gets no result.
 */
package net.velvero.dromoris;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.velvero.commons.music.Music;
import net.velvero.commons.music.Track;
import net.velvero.music.service.IMusicService;
import net.velvero.music.service.OnArtworkLoad;
import net.velvero.util.Util;

public class MusicHelper
    implements Music.OnBoundListener {

    private IMusicService service = null;
    private Handler mHandler;
    /**
     * Null means no bind is pending; a repeat request for the same track while binding keeps only
     * the newest callback.
     */
    private Map<String, WeakReference<OnArtworkLoad>> mQueue;

    public MusicHelper(Handler handler) {
        mHandler = handler;
    }

    public void loadArtwork(Context c, Track track, OnArtworkLoad callback) {

        if (null == track)
            return;

        WeakReference<OnArtworkLoad> rCallbackRef = new WeakReference<OnArtworkLoad>(callback);

        String trackJson = track.toJSONString();

        if (null == service) {
            // Only the request that creates the queue starts the bind; later ones just wait in it.
            boolean needsBind = null == mQueue;
            if (null == mQueue) {
                mQueue = new HashMap<String, WeakReference<OnArtworkLoad>>();
            }
            mQueue.put(trackJson, rCallbackRef);

            if (needsBind) {
                Music.bind(c, this);
            }

        } else {
            loadArtwork(trackJson, rCallbackRef);
        }
    }

    @Override
    public void success(IMusicService service) {

        // The service must be stored before the replay, since the private loadArtwork calls it.
        this.service = service;

        Iterator<Map.Entry<String, WeakReference<OnArtworkLoad>>> iLiter = mQueue.entrySet()
                .iterator();
        Map.Entry<String, WeakReference<OnArtworkLoad>> entry;

        while (iLiter.hasNext()) {
            entry = iLiter.next();
            loadArtwork(entry.getKey(), entry.getValue());
        }
        mQueue.clear();
        mQueue = null;
    }

    private void loadArtwork(String trackJson, WeakReference<OnArtworkLoad> rCallbackRef) {
        if (null != rCallbackRef) {
            // On a RemoteException the caller's callback is told through failure.
            OnArtworkLoad callback = rCallbackRef.get();
            try {
                service.loadArtwork(trackJson, new OnLoad(trackJson, callback));
            } catch (RemoteException e) {
                Util.error("Error accessing Music Service", e);

                try {
                    callback.failure(e.getLocalizedMessage());
                } catch (RemoteException ex) {
                    Util.error("Error accessing Music Service callback", ex);
                }
            }
        }
    }

    @Override
    public void failure(int status, String message) {
        Util.warn("Error binding to Music Service: %s", message);
        // Pending requests are dropped without an answer; with mQueue null the next request starts
        // a new bind.
        service = null;
        mQueue.clear();
        mQueue = null;
        return;
    }

    private class OnLoad
        extends OnArtworkLoad.Stub {

        private WeakReference<OnArtworkLoad> rCallbackRef;

        public OnLoad(String trackJson, OnArtworkLoad callback) {
            this.rCallbackRef = new WeakReference<OnArtworkLoad>(callback);
        }

        @Override
        public void success(final Bitmap artwork)
            throws RemoteException {
            OnArtworkLoad callback = null;
            if (null != rCallbackRef) {
                callback = rCallbackRef.get();
            }

            // The reference is cleared after the first result, so any later call delivers nothing.
            rCallbackRef.clear();

            if (null != callback) {
                final OnArtworkLoad load = callback;
                // Posting runs the caller's success on the Handler's thread instead of the thread
                // the service calls back on.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            load.success(artwork);
                        } catch (RemoteException e) {
                            Util.error("Error accessing Music Service", e);
                        }
                    }
                });
            }
        }

        @Override
        public void failure(String message)
            throws RemoteException {
        }

    }

}
