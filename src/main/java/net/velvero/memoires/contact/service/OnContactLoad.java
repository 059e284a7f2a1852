/*
 * Defines a two-method binder callback through which one process tells another whether reading a
 * contact worked, passing either a Contact or an id with a message. Stub is the receiving side.
 * Its asInterface wraps a binder as the local object or as a Proxy, and its onTransact unpacks
 * each incoming Parcel and calls the subclass's success or failure. Proxy is the sending side: it
 * writes the interface token and the arguments in the order onTransact reads them, then blocks in
 * transact until the reply comes back.
 */
package net.velvero.memoires.contact.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import net.velvero.commons.contacts.Contact;

/**
 * Binder callback reporting the result of reading a single contact; the descriptor and
 * transaction codes below must match on both ends of the IPC.
 */
public interface OnContactLoad extends IInterface {
  
  void success(Contact pContact) throws RemoteException;
  
  void failure(int pId, String pMessage) throws RemoteException;
  
  public static abstract class Stub extends Binder implements OnContactLoad {

    private static final String DESCRIPTOR = "net.velvero.memoires.contact.service.OnContactLoad";
    
    public Stub() {
      // Registering the descriptor lets queryLocalInterface on this binder return the object
      // itself, so callers in the same process skip parceling.
      attachInterface(this, DESCRIPTOR);
    }

    public static OnContactLoad asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      // A non-null result means the binder lives in this process; otherwise every call has to go
      // through a Proxy that parcels its arguments.
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof OnContactLoad) {
        return (OnContactLoad) ii;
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
         
          // Throws SecurityException when the token the Proxy wrote with writeInterfaceToken names
          // a different descriptor.
          pData.enforceInterface(DESCRIPTOR);
          // A leading int tells whether a contact follows (1) or the Proxy sent null (0).
          Contact contact = pData.readInt() != 0 ? Contact.CREATOR.createFromParcel(pData) : null;
          success(contact);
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
      
      return super.onTransact(pCode, pData, pReply, pFlags);
    }
    
    private static class Proxy implements OnContactLoad {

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

      public void success(Contact pContact) throws RemoteException {
        
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (pContact != null) {
            data.writeInt(1);
            pContact.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 makes this a two-way call, so the thread waits until the receiver's onTransact
          // returns. readException then rethrows any exception the receiver reported.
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
     * These codes must stay paired with the case labels in onTransact and be equal on both ends;
     * swapped codes would route success parcels into failure and misread them.
     */
    static final int TRANSACTION_success = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_failure = Stub.FIRST_CALL_TRANSACTION + 1;
  }
}
