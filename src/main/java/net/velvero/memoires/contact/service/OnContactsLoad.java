/*
 * Defines a Binder callback through which contact loading reports either an array of contacts or a
 * failure id with a message, possibly across processes. Stub is the receiving side: it unpacks
 * incoming parcels and calls the implementation's success or failure method. Proxy packs the same
 * arguments in the same order and sends them through the remote binder.
 */
package net.velvero.memoires.contact.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import net.velvero.commons.contacts.Contact;

public interface OnContactsLoad extends IInterface {
  
  void success(Contact[] pContacts) throws RemoteException;
  
  void failure(int pId, String pMessage) throws RemoteException;
  
  public static abstract class Stub extends Binder implements OnContactsLoad {

    /**
     * Proxy writes this as the interface token and onTransact checks it with enforceInterface, so
     * both sides must use the same string.
     */
    private static final String DESCRIPTOR = "net.velvero.memoires.contact.service.OnContactsLoad";
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder from the same process returns the local object directly, so calls skip parceling.
     * Otherwise calls go through a Proxy.
     */
    public static OnContactsLoad asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof OnContactsLoad) {
        return (OnContactsLoad) ii;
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
          
        case TRANSACTION_success:
         
          pData.enforceInterface(DESCRIPTOR);
          // Read order must match Proxy's write order: a typed array here, and an int then a
          // string for failure.
          Contact[] contacts = pData.createTypedArray(Contact.CREATOR);
          success(contacts);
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
      
      // Unknown codes go to Binder's default handling.
      return super.onTransact(pCode, pData, pReply, pFlags);
    }
    
    private static class Proxy implements OnContactsLoad {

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

      public void success(Contact[] pContacts) throws RemoteException {
        
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Flag 0 makes a two-way call that waits for the reply. readException rethrows an
        // exception written by the other side, and both parcels are recycled on every path.
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeTypedArray(pContacts, 0);
          mRemote.transact(TRANSACTION_success, data, reply, 0);
          reply.readException();
        } finally {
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
     * Each code is FIRST_CALL_TRANSACTION plus the method's position. Proxy and onTransact share
     * these codes, so changing one changes what both sides expect.
     */
    static final int TRANSACTION_success = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_failure = Stub.FIRST_CALL_TRANSACTION + 1;
  }
}
