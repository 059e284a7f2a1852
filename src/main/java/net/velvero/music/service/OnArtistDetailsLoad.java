package net.velvero.music.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback delivering the details of an artist in a Bundle (there is no artist type), or
 * the reason they could not be loaded.
 */
public interface OnArtistDetailsLoad extends IInterface {

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements OnArtistDetailsLoad {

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
        Bundle details = pData.readInt() != 0 ? Bundle.CREATOR.createFromParcel(pData) : null;
        success(details);
        pReply.writeNoException();
        return true;
      }
      case TRANSACTION_failure: {
        pData.enforceInterface(DESCRIPTOR);
        String message = pData.readString();
        failure(message);
        pReply.writeNoException();
        return true;
      }
      }
      return super.onTransact(pCode, pData, pReply, pFlags);
    }

    private static class Proxy implements OnArtistDetailsLoad {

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

      public void success(Bundle details) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (details != null) {
            data.writeInt(1);
            details.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(TRANSACTION_success, data, reply, 0);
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

    static final int TRANSACTION_success = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_failure = Stub.FIRST_CALL_TRANSACTION + 1;
  }

  void success(Bundle details) throws RemoteException;

  void failure(String message) throws RemoteException;
}
