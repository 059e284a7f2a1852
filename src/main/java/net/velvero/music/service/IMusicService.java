/*
 * Defines a Binder interface for requesting artwork and track, album and artist details, each
 * taking string parameters and a callback object. Stub is the receiving side: onTransact checks
 * the interface token, reads the arguments in the order Proxy wrote them, rebuilds the callback
 * with that callback type's Stub.asInterface, and calls the implementation. Proxy is the sending
 * side: it blocks on each transaction until the reply arrives, then rethrows any exception the
 * other side recorded.
 */
package net.velvero.music.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMusicService extends IInterface {

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements IMusicService {

    /**
     * Proxy writes this token and onTransact enforces it, so both ends must agree on it.
     */
    private static final String DESCRIPTOR = "net.velvero.music.service.IMusicService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an IMusicService interface, generating a
     * proxy if needed.
     */
    public static IMusicService asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      // Same-process binders hand back the local implementation, so its methods run directly
      // without parceling.
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof IMusicService) {
        return (IMusicService) ii;
      }
      return new Proxy(pObj);
    }

    public IBinder asBinder() {

      return this;
    }

    public boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags)
      throws RemoteException {
      switch (pCode) {
      case INTERFACE_TRANSACTION: {
        // Answers a descriptor query with this interface's name.
        pReply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_loadArtwork: {
        pData.enforceInterface(DESCRIPTOR);
        String track_artist_params = pData.readString();
        // The callback travels as a binder. When the sender passed null, the binder read here is
        // null.
        IBinder _callback = pData.readStrongBinder();
        OnArtworkLoad callback = OnArtworkLoad.Stub.asInterface(_callback);
        loadArtwork(track_artist_params, callback);
        // Marks the reply as having no exception, which Proxy's readException then checks.
        pReply.writeNoException();
        return true;
      }
      case TRANSACTION_loadTrackDetails: {
        pData.enforceInterface(DESCRIPTOR);
        // The two strings must be read in the order Proxy writes them: the parameters first, then
        // the attribute root, then the callback.
        String track_artist_params = pData.readString();
        String attrs_root = pData.readString();
        IBinder _callback = pData.readStrongBinder();
        OnTrackDetailsLoad callback = OnTrackDetailsLoad.Stub.asInterface(_callback);
        loadTrackDetails(track_artist_params, attrs_root, callback);
        pReply.writeNoException();
        return true;
      }
      case TRANSACTION_loadAlbumDetails: {
        pData.enforceInterface(DESCRIPTOR);
        String album_artist_params = pData.readString();
        String attrs_root = pData.readString();
        IBinder _callback = pData.readStrongBinder();
        OnAlbumDetailsLoad callback = OnAlbumDetailsLoad.Stub.asInterface(_callback);
        loadAlbumDetails(album_artist_params, attrs_root, callback);
        pReply.writeNoException();
        return true;
      }
      case TRANSACTION_loadArtistDetails: {
        pData.enforceInterface(DESCRIPTOR);
        String artist_params = pData.readString();
        String attrs_root = pData.readString();
        IBinder _callback = pData.readStrongBinder();
        OnArtistDetailsLoad callback = OnArtistDetailsLoad.Stub.asInterface(_callback);
        loadArtistDetails(artist_params, attrs_root, callback);
        pReply.writeNoException();
        return true;
      }
      }
      // Unrecognised codes fall back to Binder's default handling.
      return super.onTransact(pCode, pData, pReply, pFlags);
    }

    private static class Proxy implements IMusicService {

      private IBinder mRemote;

      Proxy(IBinder pRemote) {
        mRemote = pRemote;
      }

      public IBinder asBinder() {

        return mRemote;
      }

      public String getInterfaceDescriptor() {

        return DESCRIPTOR;
      }

      public void loadArtwork(String track_artist_params, OnArtworkLoad callback)
        throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Flag 0 makes this a blocking two-way call. readException throws if the other side
        // reported an exception, and finally recycles both parcels on every path.
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(track_artist_params);
          // A null callback is sent as a null binder rather than causing a failure.
          data.writeStrongBinder((callback != null ? callback.asBinder() : null));
          mRemote.transact(TRANSACTION_loadArtwork, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void loadTrackDetails(String track_artist_params, String attrs_root,
        OnTrackDetailsLoad callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The write order here is the read order in onTransact's loadTrackDetails case, and the
          // album and artist methods follow the same pattern.
          data.writeString(track_artist_params);
          data.writeString(attrs_root);
          data.writeStrongBinder((callback != null ? callback.asBinder() : null));
          mRemote.transact(TRANSACTION_loadTrackDetails, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void loadAlbumDetails(String album_artist_params, String attrs_root,
        OnAlbumDetailsLoad callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(album_artist_params);
          data.writeString(attrs_root);
          data.writeStrongBinder((callback != null ? callback.asBinder() : null));
          mRemote.transact(TRANSACTION_loadAlbumDetails, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void loadArtistDetails(String artist_params, String attrs_root,
        OnArtistDetailsLoad callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(artist_params);
          data.writeString(attrs_root);
          data.writeStrongBinder((callback != null ? callback.asBinder() : null));
          mRemote.transact(TRANSACTION_loadArtistDetails, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's position. Both sides must use the same
     * numbering, so renumbering one side alone breaks the calls.
     */
    static final int TRANSACTION_loadArtwork = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_loadTrackDetails = Stub.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_loadAlbumDetails = Stub.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_loadArtistDetails = Stub.FIRST_CALL_TRANSACTION + 3;
  }

  /**
   * Through Proxy this call returns only after the other side's onTransact has run the
   * implementation, so a long-running implementation blocks the caller.
   */
  void loadArtwork(String track_artist_params, OnArtworkLoad callback) throws RemoteException;

  void loadTrackDetails(String track_artist_params, String attrs_root,
    OnTrackDetailsLoad callback) throws RemoteException;

  void loadAlbumDetails(String album_artist_params, String attrs_root,
    OnAlbumDetailsLoad callback) throws RemoteException;

  void loadArtistDetails(String artist_params, String attrs_root, OnArtistDetailsLoad callback)
    throws RemoteException;
}
