package net.velvero.music.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback for the artist details the music companion loads. Only its binder identity is
 * used here: IMusicService hands it on, and nothing in this program calls it.
 */
public interface OnArtistDetailsLoad extends IInterface {

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements OnArtistDetailsLoad {

    /**
     * attachInterface registers this string, so Binder's default handling answers interface
     * queries with it. It must equal the peer's descriptor.
     */
    private static final String DESCRIPTOR = "net.velvero.music.service.OnArtistDetailsLoad";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static OnArtistDetailsLoad asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof OnArtistDetailsLoad) {
        return (OnArtistDetailsLoad) ii;
      }
      // This Proxy only carries the binder for asBinder. There is no onTransact, so every call
      // code falls to Binder's default.
      return new Proxy(pObj);
    }

    public IBinder asBinder() {
      return this;
    }

    private static class Proxy implements OnArtistDetailsLoad {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      public IBinder asBinder() {
        return mRemote;
      }
    }
  }
}
