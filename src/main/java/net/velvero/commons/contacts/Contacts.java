package net.velvero.commons.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import net.velvero.commons.R;
import net.velvero.memoires.contact.service.IMemoiresContacts;
import net.velvero.memoires.contact.service.OnContactLoad;
import net.velvero.memoires.contact.service.OnContactsLoad;
import net.velvero.memoires.contact.service.OnIconLoad;
import net.velvero.util.Util;

/**
 * Contacts is the helper class implementation which reads phone contacts
 * through Memoires Contacts Service and provides easier access to the data in
 * the service by caching data among the activities.
 */
public class Contacts {

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants and global variables
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Error codes used to report error to the listener
     */
    public static final int   ERROR_NO_SERVICE             = 1;
    /**
     * Declared for listeners; the shown code never reports it.
     */
    public static final int   ERROR_NO_CONTACTS            = 2;

    /**
     * Minimum acceptable contacts service version
     */
    private static final int  MIN_SERVICE_VERSION          = 1;

    /**
     * During the session contact icons are cached to avoid repeated queries to the service.
     * Call {@link #clearCache()} to clear all the cache
     */
    private static Hashtable<Object, Object> sCache            = new Hashtable<Object, Object>();

    /**
     * Persist list of contacts read previously from the phone storage 
     */
    private static List<Contact>             sContacts         = null;

    /**
     * Interface defines handler to obtain bound Memoires Contact Service
     */
    public static interface OnBoundListener {
        /**
         * Called with ERROR_NO_SERVICE when binding or reading fails, possibly off the main
         * thread.
         */
        public void failure(final int code, final String message);

		/**
		 * Receives the bound service together with the cached contact list.
		 */
		public void success(IMemoiresContacts contacts, List<Contact> contactsList);
    }
    
    /**
     * Maximum cached values
     */
    private static final int  MAX_CACHE_SIZE = 50;

    /**
     * List of bound callbacks (on bound listeners); their callback methods are
     * called as soon as connection between service is established
     */
    private static List<WeakReference<OnBoundListener>> sCallbacks        = new LinkedList<WeakReference<OnBoundListener>>();

    /**
     * Service connection object
     */
    private static ServiceConnection   mContactsServiceConn = null;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // General methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns list of cached contacts. The actual data is fetched by
     * {@link #bind(Context, OnBoundListener)} method which reads the contacts
     * into List<Contact> and passes the result to the callback method
     */
    public static List<Contact> getContacts() {
        return sContacts;
    }

    /**
     * Indicates the state of contact's list
     * 
     * @return True when contacts are present; otherwise, false
     */
    public static boolean hasContacts() {
        return sContacts != null && sContacts.size() > 0;
    }

    /**
     * Replaces the contact list with the list passed
     * 
     * @param contacts
     *            New contacts
     */
    public static synchronized List<Contact> setContacts(List<Contact> contacts) {
        sContacts = contacts;
        return sContacts;
    }

    /**
     * Replaces the contact list with the new contacts
     */
    public static synchronized List<Contact> setContacts(Contact[] contacts) {
        // The array is wrapped by Arrays.asList, so the resulting list has a fixed size and
        // rejects add and remove.
        sContacts = Collections.synchronizedList(Arrays.asList(contacts));
        return sContacts;
    }

    /**
     * Clears contacts retrieved previously as well as all caches
     */
    public static synchronized void clearCache() {
        // Pending bind listeners are also dropped, so they never receive a result from an ongoing
        // read.
        sCache.clear();
        sCallbacks.clear();
        sContacts = null;
    }

    /**
     * Fetches contact's icon, reading the contact from the service when the
     * icon is not cached
     * 
     * @param contact
     *            Contact object
     * @param callback
     *            Receives the contact with the icon applied
     * @throws RemoteException
     *             Thrown when operation fails
     */
    public static void fetchContactIcon(final Contact contact, final OnContactLoad callback) throws RemoteException {
    	
    	// Read existing value from the cache
        Bitmap b = (Bitmap)sCache.get("icon4"+contact.getDisplayName());
        // Icons are cached by display name, so two contacts with the same name share one icon.
        if (b != null) {
        	contact.setIcon(b);
        	callback.success(contact);
        } else {
        	// Assumes the service is bound; service() returns null otherwise.
        	service().readContact(contact.toUrl(), 
        			new OnContactLoad.Stub() {

								@Override
								public void success(Contact result) throws RemoteException {
									// A null result still completes the callback, with the contact
									// unchanged.
									if (result != null) {
										contact.setIcon(result.getIcon());
										
										// Only non-null icons are cached, so a missing icon is
										// queried again next time.
										if (result.getIcon() != null) {
											sCache.put("icon4"+contact.getDisplayName(), result.getIcon());
											Util.debug("Contacts: Contact icon has been cached: %s", result);
										}

									}
									
									// The caller's contact object, not the service result, is
									// delivered.
									callback.success(contact);
								}

								@Override
								public void failure(int code, String error)
										throws RemoteException {
									// The service's code and message are forwarded unchanged.
									callback.failure(code, error);
								}
        			}
        	);
        }
    }
    /**
     * Loads contact's icon
     * 
     * @param contact
     *            Contact object
     * @param callback
     *            Receives the loaded icon
     */
	public static void loadContactIcon(final Contact contact, final OnIconLoad callback) throws RemoteException {
		
		// The cache clears when limit has been reached
		if (sCache.size() > MAX_CACHE_SIZE)
			sCache.clear();
		
		// Read existing value from the cache
		Bitmap b = (Bitmap) sCache.get("icon4" + contact.getDisplayName());
		// A cached icon completes the request synchronously on the calling thread.
		if (b != null) {
			contact.setIcon(b);
			callback.onLoad(contact.getIconUri(), b);

			// No cache. Download the value and cache it in memory
		} else if (bound()) {
			// The request is keyed by the contact's icon URI.
			service().loadContactIcon(contact.getIconUri(), new OnIconLoad.Stub() {
						@Override
						public void onLoad(Uri uri, Bitmap result) throws RemoteException {
								// As in fetchContactIcon, only non-null icons are cached: the table
								// holds no null, so a missing icon is asked for again next time.
								contact.setIcon(result);
								if (result != null) {
									sCache.put("icon4" + contact.getDisplayName(), result);
									Util.debug("Contacts: Contact icon has been cached: %s", result);
								}
								callback.onLoad(contact.getIconUri(), result);
						}

						@Override
						public void failure(int code, String error) throws RemoteException {
							callback.failure(code, error);
						}
					});
		} else
			callback.failure(ERROR_NO_SERVICE, "Illegal access: Service is not bound");
	}
	
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service connection
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Binds to the Memoires Contacts service. The listener is notified once the
     * service is bound and the contacts have been read. Once the service is
     * bound, contacts could be read via {@link IMemoiresContacts#readContacts}
     * method.
     * 
     * @param ctx
     *            Context this is used to bind to the service
     * @param callback
     *            Callback used when service is bound and contacts archive has
     *            been read. Once the contacts archive retrieved, it is cached
     *            in the #sContacts variable
     */
    public static synchronized void bind(Context ctx, OnBoundListener callback) {
        // Binding starts only when no connection exists; later calls wait for the connection,
        // or reuse the connected service or the cached list.
        if (mContactsServiceConn == null) {
            Util.debug("Contacts: Binding to contact service...");
            // The application context outlives the caller, so the connection is not tied to an
            // activity.
            final Context context = ctx.getApplicationContext();

            // Binding is asynchronous, so the listener may be called
            // from a different thread
            sCallbacks.add(new WeakReference<OnBoundListener>(callback));
            mContactsServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Util.debug("Contacts: Contact service is disconnected.");

                    // Both fields are cleared so the next bind call binds again.
                    mContactsServiceConn = null;
                    mContactsService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Util.debug("Contacts: Contact service is bound.");
                    mContactsService = IMemoiresContacts.Stub.asInterface(service);

                    // Contacts cached from an earlier session are delivered without reading them
                    // again.
                    if (hasContacts())
                    	boundSuccess(sContacts);
                    else
                    	readContacts(context);
                }
            };

            // Stays false when bindService throws, so the failure branch below also covers
            // exceptions.
            boolean result = false;
            try {
                result = context.bindService(new Intent("net.velvero.memoires.contacts.ACCESS"), mContactsServiceConn, Context.BIND_AUTO_CREATE);    
            } catch (Exception ex){
            	Util.error("Contacts: Error bounding to Contact service", ex);
            }

            if (!result) {
                Util.warn("Contacts: Contact service could not be bound");
                // Pending listeners are notified and removed.
                boundFailed(ERROR_NO_SERVICE, context.getString(R.string.no_contact_service));
                mContactsServiceConn = null;
            }
        } else if (mContactsService == null) {
            // Bound but not yet connected: the listener is served when the service connects.
            sCallbacks.add(new WeakReference<OnBoundListener>(callback));
        } else {
        	// A null list means no read has finished yet, so the listener waits for the read in
        	// progress or a new one.
        	if (sContacts == null) {
        		sCallbacks.add(new WeakReference<OnBoundListener>(callback));
        		readContacts(ctx);
        	} else
        		callback.success(mContactsService, sContacts);
        	        	
            Util.debug("Contacts: Already bound to Contact service with %s contacts. Total: %s", sContacts == null ? -1 : sContacts.size(), sCallbacks.size());
        }
    }
    
    private static OnContactsLoad.Stub readCallback = null;

    private static Object mutex = new Object();

    private static void readContacts(final Context context) {
    	synchronized (mutex) {
            // Only one read runs at a time; later callers wait in sCallbacks for its result.
            if (readCallback != null) return;
	        
	        readCallback = new OnContactsLoad.Stub() {
	            @Override
	            public void success(Contact[] result) throws RemoteException {
	            	try {
		                Util.debug("Contacts: Read %s contacts", result != null ? result.length : -1);
		            	
		                // The service may have been disconnected meanwhile
		            	if (mContactsService == null)
		            		boundFailed(ERROR_NO_SERVICE, context.getString(R.string.no_contact_service));
		            	else {
		            		// Copied into a modifiable ArrayList; a null array reads as no contacts.
		            		sContacts = new ArrayList<Contact>(Arrays.asList(result != null ? result : new Contact[0]));
		            		boundSuccess(sContacts);
		            	}
	            	} finally {
	            		// Cleared in finally so a failing listener does not block future reads.
	            		readCallback = null;
	            	}
	            }
	
	            @Override
	            public void failure(int code, String error) throws RemoteException {
	            	Util.debug("Contacts: Error reading contacts: %s", error);
	            	try {
	            		boundFailed(code, error);
	            	} finally { 
	            		// Cleared in finally so a failing listener does not block future reads.
	            		readCallback = null;
	            	}
	            }
	        };   
    	}
    	
        Util.debug("Contacts: Reading contacts...");
        try {
            // Also reached when a read is already pending, so the same callback object may be
            // passed again.
            mContactsService.readContacts(readCallback);
        } catch (RemoteException e) {
            Util.error("Contacts: Error reading phone contacts", e);
            // The failed read is over, so a later call reads again.
            readCallback = null;
            // A remote failure is reported to all waiting listeners.
            boundFailed(ERROR_NO_SERVICE, e.getLocalizedMessage());
        }
    }

    /**
     * Sends success notification to all bound callbacks
     * 
     * @param contacts
     *            Contacts archive
     */
    private static synchronized void boundSuccess(List<Contact> contacts) {
        // Every waiting listener receives the same list and service.
        for (WeakReference<OnBoundListener> ref : sCallbacks) {
            OnBoundListener c = ref.get();

            if (c != null) {
            	Util.debug("Contacts: Delivering contacts...");
                c.success(mContactsService, contacts);
            }
        }

        // Listeners are notified once and then removed.
        sCallbacks.clear();
    }

    /**
     * Sends failure notification to all bound callbacks; listeners always
     * receive {@link #ERROR_NO_SERVICE}
     * 
     * @param errorCode
     *            Error code reported by the caller
     * @param message
     *            Error message
     */
    private static synchronized void boundFailed(final int errorCode, final String message) {
        for (WeakReference<OnBoundListener> ref : sCallbacks) {
            OnBoundListener c = ref.get();
            if (c != null)
                c.failure(ERROR_NO_SERVICE, message);
        }

        // Listeners are removed after notification, so a retry needs a new bind call.
        sCallbacks.clear();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Contact Service connection
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Service object IMemoiresContacts assigned when service is bound
     * {@link #bind(Context, OnBoundListener)} and released after unbound
     * {@link #unbind(Context)} instance
     */
    private static IMemoiresContacts mContactsService = null;

    /**
     * Contacts service object IMemoiresContacts which is available after bound (otherwise null is returned)
     */
    public static IMemoiresContacts service() {
        // Null until onServiceConnected runs and after unbind or disconnect.
        return mContactsService;
    }
    	        
    /**
     * Unbinds service
     * 
     * @param ctx
     *            Context to use
     */
    public static synchronized void unbind(Context ctx) {
        // Does nothing if bind was never called or the connection is already released.
        if (mContactsServiceConn != null) {
            ctx = ctx.getApplicationContext();
            
            // The binding is released whether or not the service has connected yet.
            ctx.unbindService(mContactsServiceConn);

            mContactsServiceConn = null;
            mContactsService = null;
        }
    }

    /**
     * Indicates that service was bound by {@link #bind(Context, OnBoundListener)} method
     * 
     * @return True when service is bound; otherwise, false
     */
    public static boolean bound() {
        return mContactsService != null;
    }

    /**
     * Checks whether Memoires Contacts service of a supported version is
     * installed on the device.
     * 
     * @param ctx Hosting application context
     * @return True when the service is installed; otherwise, false
     */
	public static boolean isServiceInstalled(Context ctx) {
		// Presence is checked by package name, without binding.
		PackageManager pMan = ctx.getPackageManager();
		boolean result = false;

		try {
			PackageInfo pInfo = pMan.getPackageInfo(
					"net.velvero.memoires.contact",
					PackageManager.GET_ACTIVITIES);

			// Versions older than MIN_SERVICE_VERSION count as not installed.
			if (pInfo != null && pInfo.applicationInfo != null)
				result =  pInfo.versionCode >= MIN_SERVICE_VERSION; 
		} catch (Exception ex) {
			// A missing package throws and is reported as not installed.
			Util.warn("Contacts: Error obtaining package information", ex);
		}

		return result;
	}

	/**
	 * Advertises Memoires Contact service in the market place
	 * 
	 * @param context
	 *            Hosting component
	 */
	public static void advertise(Context context) {
		Util.advertise(context, "net.velvero.memoires.contact");
	}
}
