/*
 * Defines a binder callback through which a remote process hands back a contact icon together with
 * the URI it belongs to, or else a failure id and message. Stub receives: asInterface picks the
 * local object or a Proxy, and onTransact reads each Parcel and dispatches to onLoad or failure.
 * Proxy sends: it writes the interface token and then each argument behind a presence flag, in
 * exactly the order onTransact reads them, and waits for the reply. Because the URI travels with
 * the bitmap, the receiver can tell which request a result answers.
 */
package net.velvero.memoires.contact.service;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback delivering a contact icon together with the icon URI it was requested for; the
 * descriptor and transaction codes below must match on both ends of the IPC.
 */
public interface OnIconLoad extends IInterface {
  
  void onLoad(Uri pUri, Bitmap pIcon) throws RemoteException;
  
  void failure(int pId, String pMessage) throws RemoteException;
  
  public static abstract class Stub extends Binder implements OnIconLoad {

    private static final String DESCRIPTOR = "net.velvero.memoires.contact.service.OnIconLoad";
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static OnIconLoad asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      // Same-process binders come back as the object itself, so onLoad then receives the caller's
      // own Uri and Bitmap instances instead of parceled copies.
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof OnIconLoad) {
        return (OnIconLoad) ii;
      }
      return new Proxy(pObj);
    }

    public IBinder asBinder() {
      
      return this;
    }

    @Override
    public boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags)
        throws RemoteException {
      
      switch (pCode) {
        
        case INTERFACE_TRANSACTION:
          
          pReply.writeString(DESCRIPTOR);
          
          return true;
          
        case TRANSACTION_onLoad:
         
          pData.enforceInterface(DESCRIPTOR);
          // Each value is preceded by an int telling whether it is present (1) or null (0), in
          // the order the Proxy writes them: uri, then bitmap.
          Uri uri = pData.readInt() != 0 ? Uri.CREATOR.createFromParcel(pData) : null;
          // The bitmap flag is read only after the whole Uri has been consumed; reading both flags
          // first would take the start of the Uri as the bitmap flag.
          Bitmap icon = pData.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(pData) : null;
          onLoad(uri, icon);
          pReply.writeNoException();
          
          return true;
          
        case TRANSACTION_failure:
          
          pData.enforceInterface(DESCRIPTOR);
          int id = pData.readInt();
          String mesg = pData.readString();
          failure(id, mesg);
          pReply.writeNoException();
          
          return true;
      }
      
      // Codes other than those above fall to Binder's default handling, which returns false for
      // codes it does not know.
      return super.onTransact(pCode, pData, pReply, pFlags);
    }
    
    private static class Proxy implements OnIconLoad {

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

      public void onLoad(Uri pUri, Bitmap pIcon) throws RemoteException {
        
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writing 0 for a null Uri keeps the layout fixed, so a missing URI never shifts where
          // the bitmap flag sits.
          if (pUri != null) {
            data.writeInt(1);
            pUri.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (pIcon != null) {
            data.writeInt(1);
            pIcon.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(TRANSACTION_onLoad, data, reply, 0);
          reply.readException();
        } finally {
          // Both Parcels go back to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      public void failure(int pId, String pMessage) throws RemoteException {
        
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(pId);
          data.writeString(pMessage);
          mRemote.transact(TRANSACTION_failure, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
    
    /**
     * These numbers are the same as OnContactLoad's, so only the descriptor tells the two
     * callbacks apart; enforceInterface in onTransact is what rejects a parcel sent to the wrong
     * one.
     */
    static final int TRANSACTION_onLoad = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_failure = Stub.FIRST_CALL_TRANSACTION + 1;
  }
}
