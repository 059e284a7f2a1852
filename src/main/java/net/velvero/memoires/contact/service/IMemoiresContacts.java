/*
 * Connects clients to the contacts service over Binder, with the request data flattened into
 * parcels. On the client side, Proxy writes the interface token, then an optional Uri behind a 1/0
 * presence flag, and then the callback binder. It sends the request and waits for the reply, which
 * carries any exception back. On the service side, Stub.onTransact reads the fields in the same
 * order and calls the abstract methods that a subclass implements. asInterface picks between the
 * two, so the caller gets the same interface either way.
 */
package net.velvero.memoires.contact.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Memoires contacts service; each request returns immediately and
 * delivers its result through the supplied callback binder.
 */
public interface IMemoiresContacts extends IInterface {

  /**
   * Only the callback binder is sent for this request, with no uri in front of it.
   */
  void readContacts(OnContactsLoad pCallback) throws RemoteException;

  void readContact(Uri pContact, OnContactLoad pCallback) throws RemoteException;

  void loadContactIcon(Uri pIcon, OnIconLoad pCallback) throws RemoteException;

  public static abstract class Stub extends Binder implements IMemoiresContacts {

    private static final String DESCRIPTOR = "net.velvero.memoires.contact.service.IMemoiresContacts";

    public Stub() {
      // Registering the descriptor lets queryLocalInterface find this object when the caller runs
      // in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IMemoiresContacts asInterface(IBinder pObj) {
      if (pObj == null) {
        return null;
      }
      // A local hit returns the Stub itself, so calls become plain method calls with no parceling.
      IInterface ii = pObj.queryLocalInterface(DESCRIPTOR);
      if (ii != null && ii instanceof IMemoiresContacts) {
        return (IMemoiresContacts) ii;
      }
      // Any other binder is wrapped in a new Proxy on each call, so two wrappers of one binder are
      // distinct objects.
      return new Proxy(pObj);
    }

    public IBinder asBinder() {

      return this;
    }

    @Override
    public boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags)
        throws RemoteException {

      switch (pCode) {

        // Answers a remote request for the descriptor, such as the one made by Binder's
        // getInterfaceDescriptor.
        case INTERFACE_TRANSACTION:

          pReply.writeString(DESCRIPTOR);

          return true;

        case TRANSACTION_readContacts: {

          // A parcel whose token does not match DESCRIPTOR is rejected with a SecurityException
          // before any field is read.
          pData.enforceInterface(DESCRIPTOR);
          // Callbacks travel as binders and are wrapped back into their interface; a null binder
          // gives a null callback.
          readContacts(OnContactsLoad.Stub.asInterface(pData.readStrongBinder()));
          // The Proxy's readException expects this marker at the head of the reply.
          pReply.writeNoException();

          return true;
        }

        case TRANSACTION_readContact: {

          pData.enforceInterface(DESCRIPTOR);
          // Reads mirror the Proxy's writes: null flag and uri, then the callback binder.
          Uri uri = pData.readInt() != 0 ? Uri.CREATOR.createFromParcel(pData) : null;
          readContact(uri, OnContactLoad.Stub.asInterface(pData.readStrongBinder()));
          pReply.writeNoException();

          return true;
        }

        case TRANSACTION_loadContactIcon: {

          pData.enforceInterface(DESCRIPTOR);
          Uri uri = pData.readInt() != 0 ? Uri.CREATOR.createFromParcel(pData) : null;
          loadContactIcon(uri, OnIconLoad.Stub.asInterface(pData.readStrongBinder()));
          pReply.writeNoException();

          return true;
        }
      }

      // Codes not handled above fall through to Binder's default handling, which answers only its
      // own system codes.
      return super.onTransact(pCode, pData, pReply, pFlags);
    }

    private static class Proxy implements IMemoiresContacts {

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

      public void readContacts(OnContactsLoad pCallback) throws RemoteException {

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(pCallback != null ? pCallback.asBinder() : null);
          // With flags 0, the call blocks until the service method returns, even though the result
          // arrives later through the callback.
          mRemote.transact(TRANSACTION_readContacts, data, reply, 0);
          // Rethrows an exception that the service side wrote into the reply.
          reply.readException();
        } finally {
          // Both parcels are taken from a pool, and finally returns them even when transact
          // throws.
          reply.recycle();
          data.recycle();
        }
      }

      public void readContact(Uri pContact, OnContactLoad pCallback) throws RemoteException {

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The uri must go before the callback binder, because the Stub reads the fields in that
          // order.
          writeUri(data, pContact);
          data.writeStrongBinder(pCallback != null ? pCallback.asBinder() : null);
          mRemote.transact(TRANSACTION_readContact, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void loadContactIcon(Uri pIcon, OnIconLoad pCallback) throws RemoteException {

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          writeUri(data, pIcon);
          data.writeStrongBinder(pCallback != null ? pCallback.asBinder() : null);
          mRemote.transact(TRANSACTION_loadContactIcon, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /** Writes 1 and the uri, or 0 for null, as the Stub expects. */
      private static void writeUri(Parcel pData, Uri pUri) {
        if (pUri != null) {
          pData.writeInt(1);
          pUri.writeToParcel(pData, 0);
        } else {
          pData.writeInt(0);
        }
      }
    }

    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION; reordering them breaks
     * compatibility with a service built against the old order.
     */
    static final int TRANSACTION_readContacts = Stub.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_readContact = Stub.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_loadContactIcon = Stub.FIRST_CALL_TRANSACTION + 2;
  }
}
