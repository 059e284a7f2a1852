/*
 * Defines a binder callback that reports a track's artwork as a Bitmap, or a failure message when
 * it could not be loaded. Stub, on the receiving end, unpacks each Parcel in onTransact and calls
 * success or failure. Proxy, on the sending end, writes the token and the argument in the order
 * onTransact reads them and waits for the reply. Both ends must use the same descriptor and
 * transaction codes.
 */
package net.velvero.music.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback delivering the artwork of a track, or the reason it could not be loaded.
 */
public interface OnArtworkLoad extends IInterface {

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements OnArtworkLoad {

    private static final String DESCRIPTOR = "net.velvero.music.service.OnArtworkLoad";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static OnArtworkLoad asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof OnArtworkLoad) {
        return (OnArtworkLoad) ii;
      }
      // Remote binder: every call on the returned Proxy is parceled and crosses the process
      // boundary.
      return new Proxy(pObj);
    }

    public IBinder asBinder() {

      return this;
    }

    public boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags)
      throws RemoteException {
      switch (pCode) {
      case INTERFACE_TRANSACTION: {
        pReply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_success: {
        pData.enforceInterface(DESCRIPTOR);
        // A leading int tells whether a value follows (1) or the Proxy sent null (0).
        Bitmap artwork = pData.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(pData) : null;
        success(artwork);
        pReply.writeNoException();
        return true;
      }
      case TRANSACTION_failure: {
        pData.enforceInterface(DESCRIPTOR);
        // Unlike the contact callbacks, failure carries only a message with no id before it, so
        // the Parcel holds the token and one string.
        String message = pData.readString();
        failure(message);
        pReply.writeNoException();
        return true;
      }
      }
      return super.onTransact(pCode, pData, pReply, pFlags);
    }

    private static class Proxy implements OnArtworkLoad {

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

      public void success(Bitmap artwork) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (artwork != null) {
            data.writeInt(1);
            artwork.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(TRANSACTION_success, data, reply, 0);
          // Reads the status the receiver wrote with writeNoException and rethrows any exception
          // reported in its place.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void failure(String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(message);
          mRemote.transact(TRANSACTION_failure, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * success is the first call code and failure the next; onTransact switches on these same
     * constants.
     */
    static final int TRANSACTION_success = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_failure = Stub.FIRST_CALL_TRANSACTION + 1;
  }

  /**
   * Receives the artwork, or null when the sender passed null, since the presence flag carries
   * that through the Parcel.
   */
  void success(Bitmap artwork) throws RemoteException;

  void failure(String message) throws RemoteException;
}
