/*
 * Finds the device location and its street addresses and reports both to ResolverCallback
 * listeners, which are kept in a WeakHashSet. A request first announces a start, and then sends
 * the updatingListIndicator list as an interim "steady" result. A worker thread then calls the
 * geocoder and sends the final result, which clears the callback set. A request that arrives while
 * callbacks are registered joins the current one and does not start new providers. GPS and network
 * listeners also pass fixes to resolveAddresses, and dropRequest unregisters them once no
 * callbacks remain. All reads and writes of the set go through copyMutex.
 */
package net.velvero.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.velvero.dromoris.R;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.util.Util;

import oreilly.hcj.references.WeakHashSet;

public class LocationResolver {

    public interface ResolverCallback {
      boolean onLocationResolveStart(String provider);
      boolean onLocationResolved(String provider, Location location, List<Address> address);
 }
    
	/**
	 * Placeholder addresses sent to callbacks while a lookup runs; they are reloaded from
	 * AddressHelper on each request.
	 */
	private List<Address> updatingListIndicator;
	/**
	 * A new instance is made with the application context on each request that reaches a lookup;
	 * every resolveAddresses overload depends on it.
	 */
	private GeocoderImpl geocoder;
    private WeakHashSet<ResolverCallback> callbacks = new WeakHashSet<ResolverCallback>();
    private LocationListener gpsListener;
    private LocationListener networkListener = new NetworkListener();
    private LocationManager locationManager;

    /**
     * A disabled address, or any address while offline, is returned to this callback at once with
     * a null location, and the callback is not registered. Otherwise the address text is geocoded
     * in the background.
     */
    public void requestLocation(Address addr, Context ctx, ResolverCallback callback){
    	
		updatingListIndicator = AddressHelper.getUpdatingList(ctx);					
		
		if(AddressHelper.isDisabled(addr)){
			ArrayList<Address> addrs = new ArrayList<Address>(1);
			addrs.add(addr);
			callback.onLocationResolved(LocationManager.PASSIVE_PROVIDER, null, addrs);
			return;
		}
		
        //Address is empty, resolve it from the current location
		if(AddressHelper.isEmpty(addr)){
			requestLocation((Location)null, ctx, callback);
			return;
		}

		if(!Util.isOnline(ctx)){
			ArrayList<Address> addrs = new ArrayList<Address>(1);
			addrs.add(addr);
			callback.onLocationResolved(LocationManager.PASSIVE_PROVIDER, null, addrs);
			return;
		}
	
		addCallback(callback);
		geocoder = new GeocoderImpl(ctx.getApplicationContext());
        indicateUpdateStart(LocationManager.PASSIVE_PROVIDER);
   		resolveAddresses(LocationManager.PASSIVE_PROVIDER, 
   				AddressHelper.buildAddressString(addr, ""));  		
    }
    
    /**
     * Picks a provider, reports a cached fix or starts live updates, and returns the cached fix
     * only when location was null. In every other branch it returns null, except that a caller
     * joining a running request gets its own argument back.
     */
    public Location requestLocation(Location location, Context ctx, ResolverCallback callback){
		updatingListIndicator = AddressHelper.getUpdatingList(ctx);		

		Location res = null;
		
		boolean isOnline = Util.isOnline(ctx);

		//1.Start querying location
		
		Util.debug("Starting resolving location...");
		// The count is taken before this callback is added, so a value above zero means another
		// request is still running.
		int cnt = callbacks.size();		
		addCallback(callback);

		if(cnt > 0){
			Util.debug("Registering callback for existing request: " + callback + ". Callbacks: " + callbacks.size());
			callback.onLocationResolveStart(null);
	   		// A location given by a joining caller is resolved as steady, so the running request
	   		// keeps its callbacks.
	   		if(location != null && isOnline){
				resolveAddresses(LocationManager.NETWORK_PROVIDER, 
						location, true);
	   		}
		}else{
	    	locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);	
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

	    	// GPS is used only when the user preference is on (default off) and the GPS provider
	    	// is enabled.
	    	boolean isGpsAllowed = pref.getBoolean(
	    			ctx.getResources().getString(R.string.key_gps_location), //preference key
	    			false) // default value
	    			&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			Criteria criteria = new Criteria();
		    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		    // With a coarse criterion and only enabled providers, an empty result means no
		    // location source is usable.
		    String bestProvider = locationManager.getBestProvider(criteria, true);
		    
			if(TextUtils.isEmpty(bestProvider)){ 
				//There is no GPS or Network provider - it's impossible to resolve user address automatically, display plain text addresses only
				Util.debug("Addresses and location are unknown. GPS usage is %s, Best provider is %s ", isGpsAllowed ? "ON" : "OFF", bestProvider);
				indicateUpdateStart(LocationManager.PASSIVE_PROVIDER);
				indicateUpdate(LocationManager.PASSIVE_PROVIDER, null, null);
	    		location = null;
			}else
			{
				//At least one provider is available
				
				geocoder = new GeocoderImpl(ctx.getApplicationContext());
	    		
				if(location != null){
	    			// location was passed, resolve its address
		    		Util.debug("Resolving addresses for known location");
	    			indicateUpdateStart(bestProvider);
	        		if(isOnline) resolveAddresses(bestProvider, location, false); 
	        		else 
	        			indicateUpdate(LocationManager.PASSIVE_PROVIDER, location, null);
				}else{
					//location was not passed, try to retrieve from network or GPS provider, resolve address
					location = locationManager.getLastKnownLocation(bestProvider);
					// A cached fix older than Util.HOUR_MSEC is dropped. The network provider is
					// then tried under the same age rule.
					if(location != null && (System.currentTimeMillis() - location.getTime() > Util.HOUR_MSEC))
						location = null;
		    		if(location == null){ 
		    			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						 
						// if last known location found but it is older than one hour, consider this location is unknown
						if(location != null && (System.currentTimeMillis() - location.getTime() > Util.HOUR_MSEC))
							location = null;
		    		}					

					// Demo mode replaces any cached fix with a fixed point stamped with the
					// current time.
					if(Util.DEMO_MODE){
						Location loc = new Location("passive");
						loc.setLatitude(51.506045);
						loc.setLongitude(-0.07493);
						loc.setTime(System.currentTimeMillis());
						location = loc;
					}		    		
		    		
		    		Util.debug("Resolving addresses roughly for last known location. GPS usage is " + (isGpsAllowed ? "ON" : "OFF"));
		    		// When offline, the cached fix, or null, is final at once and clears the
		    		// callbacks. The live listeners below still start.
		    		if(!isOnline) indicateUpdate(location == null ? LocationManager.PASSIVE_PROVIDER : location.getProvider(), location, null);
		    		res = location;
	    			// GPS takes priority over network. With neither enabled, a cached fix is
	    			// geocoded as steady, and with no fix at all an empty result ends the request.
	    			if(isGpsAllowed && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    				indicateUpdateStart(LocationManager.GPS_PROVIDER);
	    				addCallback(callback);
	            		indicateUpdateStart(LocationManager.GPS_PROVIDER);
			    		gpsListener = new GpsListener();
			    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
	        		}else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	    				indicateUpdateStart(LocationManager.NETWORK_PROVIDER);
			    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
	        		}else if(location != null){
	        			indicateUpdateStart(LocationManager.PASSIVE_PROVIDER);
	        			resolveAddresses(LocationManager.PASSIVE_PROVIDER, location, true);
	        		}else{
	        			indicateUpdateStart(LocationManager.PASSIVE_PROVIDER);
	    				indicateUpdate(LocationManager.PASSIVE_PROVIDER, location, null);
	        		}
		    		
				}
				Util.debug("Resolving location has been started");
				location = res;
			}
		}
		return location;
    }
    
    /**
     * Disables all further callback notifications to caller
     * @param callback
     */
    public void dropRequest(ResolverCallback callback){
		Util.debug("Dropping resolving location request");
		synchronized(copyMutex){
			callbacks.remove(callback);
			// Listeners are removed only once the last callback is gone and a GPS listener is
			// active; the network listener is removed in that same case.
			if(callbacks.size() == 0 && locationManager != null && gpsListener != null){
				try{
					locationManager.removeUpdates(gpsListener);
				}catch(Exception e){
					Util.warn("GPS listener has been removed ");
				}
				gpsListener = null;
	    		locationManager.removeUpdates(networkListener);
				Util.debug("LocationListener is removed due to dropped request");
			}
		}
	}
    

    /**
     * The first GPS fix stops both listeners and ends the request, because it is resolved as not
     * steady.
     */
    private final class GpsListener extends Listener{

		@Override
		public void onLocationChanged(Location location) {
			if(Util.DEMO_MODE){
				location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(51.506045);
				location.setLongitude(-0.07493);
				location.setAltitude(25.0);
				location.setTime(System.currentTimeMillis());
			}
			
    		Util.debug("Location is changed from GPS. Location: %s", location);
    		locationManager.removeUpdates(this);
    		locationManager.removeUpdates(networkListener);
			// The location goes to resolveAddresses. The callbacks are cleared after geocoding.
			resolveAddresses(LocationManager.GPS_PROVIDER, location, false);					// we could use indicateUpdate here
    		gpsListener = null;
    		Util.debug("GPS LocationListener is removed.");
			return;
    	}
    }

    private final class NetworkListener extends Listener{
		@Override
		public void onLocationChanged(Location location) {
			if(Util.DEMO_MODE){
				location = new Location(LocationManager.NETWORK_PROVIDER);
				location.setLatitude(51.506045);
				location.setLongitude(-0.07493);
				location.setAltitude(25.0);
				location.setTime(System.currentTimeMillis());
			}
			
	 		Util.debug("Location is changed from network. Location: %s", location);
    		locationManager.removeUpdates(this);
			// While GPS is still listening, the network fix is an interim steady result, so
			// callbacks wait for the GPS fix. Without GPS it is final.
			resolveAddresses(LocationManager.NETWORK_PROVIDER, location, gpsListener != null);		// we could use indicateUpdate here
    		Util.debug("Network LocationListener is removed.");
			return;
    	}
    }
    
    /**
     * Provider events are only logged; each subclass handles location changes.
     */
    private abstract class Listener implements LocationListener{
	
		@Override
		public void onProviderDisabled(String provider) {
	 		Util.debug("Provider is disabled: %s", provider);
		}
	
		@Override
		public void onProviderEnabled(String provider) {
	 		Util.debug("Provider is enabled: %s", provider);
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
	 		Util.debug("Provider status changed: %s in ", provider, status);
		}
    	
    }
    
    private void indicateUpdateStart(String provider){
    	ResolverCallback[] copy;
		synchronized(copyMutex){
			// A snapshot is taken under the lock and the callbacks run outside it, so a callback
			// can add or drop requests without changing the set during iteration.
			copy = callbacks.toArray(new ResolverCallback[]{});
		}
		for(ResolverCallback clb:copy){
			if(clb!=null)clb.onLocationResolveStart(provider);
		}
    	
    }
    
    private void indicateUpdate(String provider, Location location, List<Address> addresses, boolean steady){
    	ResolverCallback[] copy;
		synchronized(copyMutex){
			copy = callbacks.toArray(new ResolverCallback[]{});
			// A non-steady update ends the request: the set is emptied, and later results reach
			// only callbacks added again.
			if(!steady) callbacks.clear();
			if(copy == null || copy.length == 0) {
		 		Util.warn("No callbacks has been registered!. Callbacks: " + copy);
	    		return;
			}
		}
		Util.debug("Updating callbacks. Provider: " + provider + ". Location: " + location + ". Addresses: " + (addresses == null ? "null" : addresses.size()));
    	
		for(ResolverCallback clb:copy){
			// Null addresses become an empty list, so callbacks on this path never receive null.
			if(clb!=null)clb.onLocationResolved(provider, location, addresses == null ? new LinkedList<Address>() : addresses);
		}
		Util.debug(copy.length + " callbacks are updated. Provider: " + provider + ". Location: "
		+ location + ". Addresses: " + (addresses == null ? "null" : addresses.size()));
		Util.debug("Resolving location has been finished. Callbacks left: " + callbacks.size() + ". GPS listener: " + gpsListener);
    	
    }
    
    private void indicateUpdate(String provider, Location location, List<Address> addresses){
    	indicateUpdate(provider, location, addresses, false);
    }
     
    /**
     * Guards every access to callbacks.
     */
    private final Object copyMutex = new Object();

    /**
     * Serves one callback directly, without registering it in the set or touching the providers.
     * It uses the geocoder left by an earlier requestLocation.
     */
    public void resolveAddresses(Location location, ResolverCallback callback){
		if(callback != null){
			callback.onLocationResolveStart(location == null ? LocationManager.PASSIVE_PROVIDER : location.getProvider());
			if(location == null){
				callback.onLocationResolved(LocationManager.PASSIVE_PROVIDER, location, new ArrayList<Address>());
			}else{
				Util.debug("Address are requested for location: " + location);
				// the callback is held weakly so the worker thread does not keep the caller alive
				final WeakReference<ResolverCallback> refCallback = new WeakReference<ResolverCallback>(callback);
				// The worker sets altitude on this copy, leaving the caller's Location unchanged.
				final Location refLocation = new Location(location);
				Thread t = new Thread(){
					
					@Override
					public void run(){
						List<Address> addresses = null;
						try {
							// Up to 20 addresses. On an IOException or a rejected coordinate,
							// addresses stays null and is passed to the callback as null.
							addresses = geocoder.getFromLocation(refLocation.getLatitude(), refLocation.getLongitude(), 20);
						} catch (IOException e) {
							Util.debug("Error obtaining address", e);
						} catch (IllegalArgumentException e) {
							Util.error(e, "Incorrect location %s", refLocation);
						}
						// Elevation is looked up only when the fix has no altitude. A failure is
						// logged and leaves the altitude unset.
						if(!refLocation.hasAltitude()){
							try{
								double alt = geocoder.getElevation(refLocation.getLatitude(), refLocation.getLongitude(), false);
								refLocation.setAltitude(alt);
							}catch(Exception ex){
								Util.warn(ex, "Error obtaining altitude");
							}
						}
						Util.debug("Addresses are resolved. Provider: " + refLocation.getProvider() + ". Location name: " + refLocation + ". Addresses: " + addresses);
						
						ResolverCallback clb = refCallback.get();
						if(clb != null) clb.onLocationResolved(refLocation.getProvider(), refLocation, addresses);
					}
				};
				t.start();
			}
		}
    }

	private void resolveAddresses(final String provider, final Location location, final boolean steady){
		 Util.debug("Address update requested. Provider: " + provider + ". Location name: " + location);
		
		// The placeholder list goes out first as a steady update, so callbacks can show progress
		// before the lookup ends.
		indicateUpdate(provider, location, updatingListIndicator, true);
		Thread t = new Thread(){
			
			@Override
			public void run(){
		    	List<Address> addresses = null;								 
		 		
		 		Util.debug("Resolving addresses. Provider: " + provider + ". Location name: " + location);
		    	
		    	if(location != null){
				    		try {
				    			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 20);
				    		} catch (IOException e) {
				    			Util.debug("Error obtaining address", e);
				    		} catch (IllegalArgumentException e) {
				    			Util.error(e, "Incorrect location %s", location);
				    		}
				    		if(!location.hasAltitude()){
				    			try{
				    				double alt = geocoder.getElevation(location.getLatitude(), location.getLongitude(), false);
				    				// Here the caller's Location is changed in place, because no
				    				// copy is made.
				    				location.setAltitude(alt);
				    			}catch(Exception ex){
				    				Util.warn(ex, "Error obtaining altitude");
				    			}
				    		}
		    	}		
		 		Util.debug("Addresses are resolved. Provider: " + provider + ". Location name: " + location + ". Addresses: " + addresses);
		 		
		 		indicateUpdate(provider, location, addresses, steady);
			}
		};
    	t.start();
    }
    
    /**
     * No placeholder update is sent here; requestLocation(Address) announces the start itself.
     */
    private void resolveAddresses(final String provider, final String locationName){
		 Util.debug("Address update requested. Provider: " + provider + ". Location name: " + locationName);
	    	
		Thread t = new Thread(){
			
			@Override
			public void run(){
		    	List<Address> addresses = null;												
		 		
		 		Util.debug("Resolving addresses. Provider: " + provider + ". Location name: " + locationName);
		    	
		    	if(locationName != null){
				    		try {
				    			addresses = geocoder.getFromLocationName(locationName, 20);
				    		} catch (IOException e) {
				    			Util.debug("Error obtaining addresses", e);
				    		}
		    	}		
		 		Util.debug("Addresses are resolved. Provider: " + provider + ". Location name: " + locationName + ". Addresses: " + addresses);
		 		
		 		Location location = null;
		 		
		 		// Only the first address gives the coordinates. Without one, the final update
		 		// carries a null location together with whatever addresses were found.
		 		if(addresses != null && addresses.size() > 0 && addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()){	 		
		 			location = new Location(provider);
		 			location.setLatitude(addresses.get(0).getLatitude());
		 			location.setLongitude(addresses.get(0).getLongitude());
		 			location.setTime(System.currentTimeMillis());
			    		try{
			    			double alt = geocoder.getElevation(location.getLatitude(), location.getLongitude(), false);
			    			location.setAltitude(alt);
			    		}catch(IOException ex){
			    			Util.warn(ex, "Error obtaining altitude");
			    		}		 			
		 		}
		 		indicateUpdate(provider, location, addresses);
			}
		};
    	t.start();
    }
    
    private synchronized void addCallback(ResolverCallback listener){
		synchronized(copyMutex){
			if(!callbacks.contains(listener)){
				callbacks.add(listener);
			}
		}
	}
}
