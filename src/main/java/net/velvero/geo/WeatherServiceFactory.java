/*
 * Picks a weather provider from a fixed, ordered list of service classes and fetches current
 * weather through it, falling back to the other providers when the result is not available. The
 * selected index and its cached instance live in static fields, guarded by a lock on the
 * WeatherService class. getCurrentService builds the instance lazily, and nextService advances the
 * index. Location and address requests are wrapped in small caller objects, so one retry loop can
 * replay the same request against each provider. Helpers also map wind angles to compass names,
 * pick an image base URL per provider and cache weather symbol images in app-private storage.
 */
package net.velvero.geo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.velvero.gdata.WeatherService;
import net.velvero.open.OpenWeather;
import net.velvero.open.WorldWeather;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class WeatherServiceFactory {
  
  /**
   * The order here sets the first choice (index 0) and the order in which the fallback loop tries
   * the other providers, wrapping around at the end.
   */
  private static Class<IWeatherService>[] sServices = 
    new Class[] {
    OpenWeather.class,
    WorldWeather.class,
    WeatherService.class,
  };
  
  /**
   * Index into sServices of the selected provider. It is null until getCurrentService first runs,
   * and it can be out of range after nextService until getCurrentService wraps it.
   */
  private static Integer sCurrent = null;
  /**
   * Cached instance for sCurrent. Setting it to null makes getCurrentService build a new one on
   * its next call.
   */
  private static IWeatherService sService = null;  
  /**
   * Set when the selected provider reports traffic limits, so the next weather request moves to
   * the following provider before fetching.
   */
  private static Boolean mIsNextRequired = false;
  
  @SuppressWarnings("unchecked")
  public static IWeatherService getService(Class<IWeatherService> p) 
      throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, 
             IllegalAccessException, InvocationTargetException {
    
    // Needs a public no-argument constructor. Any reflection failure goes to the caller, and both
    // getCurrentService and the fallback loop catch it.
    Constructor<IWeatherService> c = p.getConstructor();
    
    return c.newInstance();
  }
  
  @TargetApi(Build.VERSION_CODES.FROYO)
  public static WeatherData getDemoWeather() {
    
    Location l;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      l = new Location(LocationManager.PASSIVE_PROVIDER);
    } else {
      l = new Location(LocationManager.PASSIVE_PROVIDER);
    }
    // The coordinates and readings below are fixed values, not measured ones.
    l.setLatitude(49.287679);
    l.setLongitude(8.645047);
    
    return
      new WeatherData(
        "demo",
        l,
        new Address(java.util.Locale.getDefault()),
        true,
        31,
        "Humidity: 35%",
        "Pressure: 1072 mbar",
        "Wind: N at 10 km/h",
        "Clear",
        Uri.parse("file:///sunny")
      );
  }

  public static String getImageBaseUrl(WeatherData pData) {
    
    String provider = pData.getProvider();
    
    // A missing provider gets the local weather asset folder. A provider name not matched below
    // returns null, so callers must handle a null base.
    if (provider == null) {
      
      return "android.asset:///weather";
      
    } else if (OpenWeather.NAME.equals(provider)) {
      
      return "android.asset:///";
      
    } else if (WeatherService.NAME.equals(provider)) {
      
      return "https://www.google.com/ig/images/weather/";
    
    } else if (WorldWeather.NAME.equals(provider)) {
      
      return "http://www.worldweatheronline.com/images/";

    }
    
    return null;
  }
  
  public static final String[] CARDINALS = new String[] { 
    "N", "NNE", "NE", "ENE", 
    "E", "ESE", "SE", "SSE", 
    "S", "SSW", "SW", "WSW", 
    "W", "WNW", "NW", "NNW"
  };
  
  public static String getWindDirection(double angle) {
    
    // Each of the 16 sectors is 22.5 degrees wide and centred on its point, so adding 11.25 moves
    // the sector edges to multiples of 22.5. For example, 100 degrees gives 111.25/22.5 = 4.94,
    // which truncates to 4, E.
    int ord = (int)((angle + 11.25) / 22.5);
    
    // 360 degrees or more maps back to N. For example, 350 gives 361.25/22.5 = 16.05, so index 16,
    // which is reset to 0. Any larger angle also ends here as N.
    if (ord >= CARDINALS.length) {
      ord = 0;
    }
    
    // The int cast truncates toward zero, so any angle above -33.75 still gives index 0 (N). For
    // example, -40 gives -28.75/22.5 = -1.27, which truncates to -1 and returns a dash.
    return (ord < 0 ? "-" : CARDINALS[ord]);
  }

  // ----- single API entry point -------------------------------
  
  public static WeatherData getCurrentWeather(Context pContext, Location pLocation) {

    // Wraps the location in a caller, so the shared fallback logic can replay the same request
    // against each provider.
    return getCurrentWeather(pContext, getCaller(pLocation));
  }

  public static WeatherData getCurrentWeather(Context pContext, Address pAddress) {
    
    return getCurrentWeather(pContext, getCaller(pAddress));
  }
  
  // ---------------
  // one time caller mechanism
  // ---------------

  private static interface Caller {
    
    /**
     * Runs the wrapped request against the given service. Both implementations return an empty
     * WeatherData instead of null when their argument or the service is null.
     */
    WeatherData retrieve(Context pContext, IWeatherService pService);
  }
  
  /**
   * A fresh caller per call, so overlapping calls never see another call's argument.
   */
  private static synchronized Caller getCaller(Address pAddress) {
    // setAddress returns the same instance, so the fresh caller comes back already holding its
    // argument.
    return new AddressCaller().setAddress(pAddress);
  }
  
  private static final class AddressCaller implements Caller {
    
    private Address mAddress;
    
    public Caller setAddress(Address pAddress) {
      
      mAddress = pAddress;
      
      return this;
    }
    
    public WeatherData retrieve(Context pContext, IWeatherService pService) {
      
      // getCurrentService returns null when a provider cannot be instantiated, so a null service
      // can arrive here and gives empty data.
      if (mAddress != null && pService != null) {
        
        Util.debug("Trying %s as selected weather service for address", pService);
       
        return pService.getCurrentWeather(pContext, mAddress);
      }
       
      return new WeatherData();
    }
  }

  /**
   * A fresh instance per call, like the address caller; the location set here is what retrieve
   * later reads.
   */
  private static synchronized Caller getCaller(Location pLocation) {
    return new LocationCaller().setLocation(pLocation);
  }
  
  private static final class LocationCaller implements Caller {
    
    private Location mLocation;
    
    public Caller setLocation(Location pLocation){
      
      mLocation = pLocation;
      
      return this;
    }
    
    public WeatherData retrieve(Context pContext, IWeatherService pService) {
      
      if (mLocation != null && pService != null) {
        
        Util.debug("Trying %s as selected weather service for location", pService);

        return pService.getCurrentWeather(pContext, mLocation);
      }
      
      return new WeatherData();
    }
  }  
  
  // ---------------
  // utility entry point
  // ---------------

  public static WeatherData getCurrentWeather(Context pContext, Caller pCaller) {
    
    // Before fetching, moves away from a provider with traffic limits that the previous request
    // flagged.
    synchronized (WeatherService.class) {

      if(mIsNextRequired) nextService();
    }

    // Tries the selected provider first. getCurrentService also initialises sCurrent, which the
    // loop below reads.
    WeatherData w = pCaller.retrieve(pContext, getCurrentService());
    
    // does the current weather service actually contain data?
    if (w != null && w.isAvailable()) {
      
      // then we have weather data we can already use!
      
    } else {
      
      // we do not have any weather data and could possibly try and move on to other services
      
      // iterating over all other services
      for (int i = sCurrent.intValue() + 1; i != sCurrent.intValue(); ++i) {
        
        // The loop starts one past the current index. At the end of the list it wraps i to 0, and
        // stops there if 0 is the current index. With three providers and sCurrent 1, it tries 2,
        // then 0, and ends when i reaches 1. With sCurrent 0, it tries 1 and 2, then wraps to 0
        // and breaks here.
        if (i >= sServices.length) {
          
          i = 0;
          
          if (i == sCurrent.intValue()) { // end the loop if all have been checked
            
            break;
          }
        }

        // Fallback providers are built fresh for each attempt and are not cached. A failing one is
        // logged and the loop moves on.
        IWeatherService cs = null;
        
        try {
          
          cs = getService(sServices[i]);
          if (cs != null) {
          
            // w is replaced on each attempt that gets a service, so the value returned is the last
            // one obtained, whether available or not.
            w = pCaller.retrieve(pContext, cs);
          }
        } catch (Exception ex) {
          
          Util.error(ex, "Error getting weather from %s", sServices[i].getName());
        }
        
        // The first provider with available data ends the search. It becomes the selected provider
        // only if it has no traffic limits. Clearing sService makes getCurrentService build a new
        // instance of it on the next call.
        if (w != null && w.isAvailable()) {
          
          // we got a new weather object, hence changing current
          
          if (cs != null && !cs.hasLimits()) { // services with traffic limits should NOT be set as current

            synchronized(WeatherService.class) {
              
              sCurrent = i;
              sService = null;
            }
          }
          
          break; // we are done!
        }
      }
    }
    
    // Only the cached selected provider is checked here, not a fallback that answered this
    // request. The flag takes effect at the start of the next call.
    if (sService != null && sService.hasLimits()) { // Should we ask for the next service?
      
      mIsNextRequired = true;
    }
    
    // Callers never get null: a missing result becomes an empty WeatherData.
    if (w == null) {
      
      w = new WeatherData();
    }
    return w;
  }
  
  public static IWeatherService getCurrentService() {
    
    synchronized (WeatherService.class) {
      
      if (sService == null) {
        
        // Normalises the index before use: null or past-the-end becomes 0, and a negative index
        // becomes the last one. With three providers, nextService moving from 2 to 3 lands back on
        // 0 here.
        if (sCurrent == null) {
          
          sCurrent = 0;
          
        } else if(sCurrent.intValue() < 0) {
          
          sCurrent = sServices.length == 0 ? 0 : sServices.length - 1;
        
        } else if(sCurrent.intValue() >= sServices.length) {
          
          sCurrent = 0;
        }
      
        try {
          
          // On failure sService stays null, so the next call tries to build the same provider
          // again rather than moving on.
          sService = getService(sServices[sCurrent.intValue()]);
          
        } catch(Exception x) {
          
          return null;   
        }
          
        Util.debug("%s is selected as current weather service", sServices[sCurrent.intValue()]);
      }
    }
    
    return sService;
  }
  
  public static String getLocaleFormat(){
	  
	  // Builds the selected provider first if needed and asks it for its locale format. This
	  // relies on that provider being instantiable.
	  return getCurrentService().getLocaleFormat();
  }
  
  /**
   * Forces a switch to the next weather service
   */
  public static IWeatherService nextService() {
       
    synchronized (WeatherService.class) {
      
      // Advances the index without a range check, because getCurrentService wraps it when it
      // rebuilds the instance. Clearing the flag here means one flagged request causes one move.
      sCurrent = (sCurrent == null ? 0 : sCurrent.intValue() + 1);
      sService = null;
      mIsNextRequired = false;
    }
      
    return getCurrentService();
  }
  
  // ---------------
  // Bitmap helpers
  // ---------------
  
  public static Uri getSymbolUri(Context pContext, Uri pUri) {
    
    // A null Uri is returned unchanged.
    if (pUri == null) {
      return pUri;
    }
    
    FileOutputStream os = null;
    
    try {
      
      Uri u = pUri;
      String n = u.toString();
      // The cache file name is the last path segment without its extension, so
      // .../images/sunny.gif becomes sunny. If there is no slash after the first character, the
      // input Uri is returned as it is.
      int p = n.lastIndexOf("/");
      
      if (p > 0) { 
       
        n = n.substring(p + 1);
        p = n.lastIndexOf(".");
        if (p >= 0) { // removing .jpg .gif etc
          
          n = n.substring(0, p);
        }
        // Resolves the name in the app-private files directory. An existing file there is reused
        // without downloading again.
        File f = pContext.getFileStreamPath(n);
     
        if (!f.exists()) { // does not exist, than download and save
          
          // Only non-file Uris are downloaded. The image is re-encoded as JPEG at quality 100
          // under the name without its extension, and nothing is written if the download returns
          // null.
          if (!u.getScheme().equals("file")) {
            
            Bitmap b = Visuals.downloadImage(pContext, u.toString());
            if (b != null) {
              
              os = pContext.openFileOutput(n, Context.MODE_PRIVATE);
              b.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
          }
          
          u = Uri.fromFile(new File(n));
        
        } else {
          
          u = Uri.fromFile(f);
          
        }
      }
      
      return u;
      
    } catch(Throwable x) {
      
      // Any error, including one from the download or the file write, falls back to the original
      // Uri.
      Util.error("Error obtaining weather image", x);
      
      return pUri;
      
    } finally {
      
      // Runs on every path out of the try block, including both returns.
      IO.close(os);
    }
  }
}
