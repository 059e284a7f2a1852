/*
 * Wraps the platform Geocoder for address lookups, passes elevation queries to ElevationService,
 * and runs one shared background daemon thread that turns locations into static map image tiles,
 * read from a disk cache or the network, and hands each Bitmap to weakly held callbacks. Callers
 * get the loader from getTileLoader, which creates, starts and sizes it once from the display
 * metrics. fetchTile records callbacks per Location and queues one request per location. run polls
 * that queue, removes callbacks marked by dropRequest, loads and delivers the tile, and trims the
 * cache folder when its estimated free space falls below zero.
 */
package net.velvero.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.SneakyThrows;

import net.velvero.dromoris.App;
import net.velvero.gdata.ElevationService;
import net.velvero.gdata.RemoteService;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GeocoderImpl {

    /**
     * Preference key read by getTileLoader when it creates the loader; the cache is on when the
     * preference has never been set.
     */
    public static final String KEY_MAP_CACHE = "key_map_cache";

    /**
     * Attachment subfolder that holds cached tiles; clearTileCache, deleteTile and run all resolve
     * it through App.getAttachementFolder.
     */
    public static final String TILES_FOLDER = "tcache";

    /**
     * Assigned from the preference only when the loader is first created; run reads it for every
     * request to decide whether the disk cache is read and written.
     */
    public static boolean useCache;

    /**
     * Seven placeholders in order: latitude, longitude, zoom, size as "WxH", scale, map type and
     * language. RequestHolder appends a marker and a sensor parameter to the formatted string.
     */
    private static final String TILE_URL = "http://maps.googleapis.com/maps/api/staticmap?" + //$NON-NLS-1$
                                           "center=%s,%s&zoom=%s&size=%s&scale=%s&maptype=%s&language=%s&format=jpg"; //$NON-NLS-1$
    
    /**
     * Lazily creates the single loader under the class lock, checking again inside the lock so
     * that concurrent first calls create only one thread. Later calls return the existing loader
     * and leave useCache and the tile size unchanged.
     */
    public static TileLoader getTileLoader(Context context) {
        if (mTileLoader == null) {
            synchronized (GeocoderImpl.class) {
                if (mTileLoader == null) {
                    mTileLoader = new TileLoader();
                    mTileLoader.start();
                    useCache = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_MAP_CACHE, true);
                    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // Defaults for the smallest screens, replaced below by the shorter screen
                    // side: 600 or more gives 640x320 at scale 2, over 320 gives 640x160, and over
                    // 160 gives 320x160.
                    mTileLoader.mTileSize =  new Size(160, 80);
                    mTileLoader.mScale = 1;
                    // Example: a 480x800 screen at 240 dpi has a shorter side of 480, so it gets
                    // 640x160, and the density check below raises the scale to 2.
                    int length = Math.min(metrics.widthPixels, metrics.heightPixels);
                    if (length >= 600) {
                        mTileLoader.mTileSize =  new Size(640, 320);
                        mTileLoader.mScale = 2;
                    } else if (length > 320) {
                        mTileLoader.mTileSize =  new Size(640, 160);
                    } else if (length > 160) {
                        mTileLoader.mTileSize =  new Size(320, 160);
                    }
                    // Any density above 160 dpi forces scale 2, whatever the size branch chose.
                    if (metrics.densityDpi > 160) {
                        mTileLoader.mScale = 2;
                    }
                    Util.info("Screen: %sx%s; %s. Tile: %s; %s", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, mTileLoader.mTileSize, mTileLoader.mScale);
                }
            }
        }
        return mTileLoader;
    }

    private Geocoder geocoder;
    /**
     * Shared by all callers; run sets it back to null when its loop ends, so the next
     * getTileLoader call builds and starts a fresh thread.
     */
    private static TileLoader mTileLoader = null;
    private ElevationService service;

    public GeocoderImpl(Context context) {
        geocoder = new Geocoder(context);
        service = new ElevationService();
    }

    /**
     * A SecurityException is rethrown as an IOException that keeps only its message, so callers
     * handle a single checked exception type.
     */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        try {
            return geocoder.getFromLocation(latitude, longitude, maxResults);
        } catch (SecurityException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Same SecurityException translation as getFromLocation, applied to a forward lookup by name.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        try {
            return geocoder.getFromLocationName(locationName, maxResults);
        } catch (SecurityException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public double getElevation(double latitude, double longitude, boolean sensor) throws IOException {
        return service.getElevation(latitude, longitude, sensor);
    }

    /**
     * Clears the tile folder and then the temp folder, passing the current time to each. Each step
     * has its own try block, so a failure in the first still lets the second run.
     */
    public static void clearTileCache() {
        Util.debug("Cleaning map tile cache");
        try {
            File directory = new File(App.getAttachementFolder(TILES_FOLDER));
            IO.deleteFiles(directory, System.currentTimeMillis());
        } catch (Exception ex) {
            Util.error("Error cleaning tiles cache", ex);
        }
        try {
            IO.clearFolder(App.getTempFolder(), System.currentTimeMillis());
        } catch (IOException ex) {
            Util.error("Error cleaning tiles cache", ex);
        }
    }

    /**
     * Receives the requested location with the decoded tile, or null when the location was null,
     * loading failed or the bitmap was released before delivery.
     */
    public static interface OnTileLoaded {

        public void onTileLoaded(Location loc, Bitmap bitmap);
    }

    /**
     * Constant names go straight into the maptype URL parameter through the enum's string form, so
     * these lowercase names are the values sent.
     */
    public static enum MapType {

        terrain,
        satellite,
        roadmap,
        hybrid
    }

    private static class RequestHolderOM {
    }

    /**
     * One queued tile request; the full request URI is built once in the constructor and kept with
     * the location it was made for.
     */
    private static class RequestHolder {

        Location location = null;
        Uri uri = null;

        /**
         * Zoom is fixed at 12 and a red marker labelled L is placed at the center. %s formats the
         * coordinates with Double.toString, so the decimal separator is always a dot. Example for
         * 640x160, scale 2, roadmap, English:
         * center=lat,lon&zoom=12&size=640x160&scale=2&maptype=roadmap&language=en&format=jpg&markers=color:red%7Clabel:L%7Clat,lon&sensor=true.
         */
        public RequestHolder(Location location, Size size, int scale, MapType maptype) throws InterruptedException {
            this.location = location;

            double lat = location.getLatitude();
            double lon = location.getLongitude();
            int zoom = 12;

            uri = Uri.parse(new StringBuilder(
            String.format(TILE_URL, lat, lon, 
                    zoom, size.width+"x"+size.height, scale, maptype, Locale.getDefault().getLanguage())).append(
                    marker("red", 'L', lat, lon)).append("&sensor=true").toString());
        }

        /**
         * %7C is the URL-encoded pipe that separates the marker's style fields from its position.
         */
        public String marker(final String color, final char label, double latitude, double longitude) {
            return new StringBuilder("&markers=color:").append(color).append("%7Clabel:").append(label).append("%7C").append(
            latitude).append(",").append(longitude).toString();
        }

        /**
         * Two requests are equal when their latitude and longitude match exactly; size, scale and
         * map type are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof RequestHolder) {
                return (location.getLatitude() == ((RequestHolder)o).location.getLatitude() && location.getLongitude() == ((RequestHolder)o).location.getLongitude());
            }
            return false;
        }
    }

    /**
     * Passes each byte straight through to the wrapped stream; run uses it to write recompressed
     * tiles into the cache file.
     */
    public static class TileOutputStream extends FilterOutputStream {

        public TileOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
        }
    }

    /**
     * Passes each byte straight through from the wrapped stream; run uses it to read cached tile
     * files.
     */
    public static class TileIntputStream extends FilterInputStream {

        protected TileIntputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            return super.read();
        }
    }

    /**
     * Daemon thread, so a pending tile load does not keep the process alive. It is created only
     * through getTileLoader.
     */
    public static class TileLoader extends Thread {

        public static final String GOOGLE_MAPS_URL = "http://maps.google.com"; //$NON-NLS-1$

        protected static final String GOOGLE_MAP_VERSION = "3.0"; //$NON-NLS-1$

        /**
         * Cache file name built from latitude and longitude times 1E6, truncated to int. Example:
         * 52.520008, 13.404954 gives "52520008x-13404954".
         */
        private static final String TILE_NAME_FORMAT = "%sx-%s"; //$NON-NLS-1$

        /**
         * Estimated bytes still free for cached tiles, shared across loaders. -1 means the
         * estimate is recomputed from disk after the next tile is handled.
         */
        private static long bytesAvailable = -1;

        /**
         * Pending requests; fetchTile adds one for each location that has no waiting callbacks,
         * and run polls them in order.
         */
        private ConcurrentLinkedQueue<RequestHolder> mQueue;
        /**
         * Callbacks waiting for each location's tile. run removes the entry before loading, so
         * callers who arrive later queue a new request.
         */
        private Map<Location, LinkedList<WeakReference<OnTileLoaded>>> mCallbacks;
        /**
         * Callbacks that asked to be skipped; run removes them from the waiting list before
         * loading.
         */
        private Map<Location, LinkedList<WeakReference<OnTileLoaded>>> mDroppedCallbacks;
        /**
         * Default size used when fetchTile is given no size; getTileLoader replaces it from the
         * display metrics.
         */
        private Size mTileSize = new Size(160, 80);
        public int mScale = 2;
        /**
         * RemoteService subclass that supplies the API version and error redirect URL used when
         * run executes tile requests.
         */
        private RemoteService mapService ;

        private TileLoader() {
            super(TileLoader.class.getName());
            setDaemon(true);
            mQueue = new ConcurrentLinkedQueue<RequestHolder>();
            mCallbacks = Collections.synchronizedMap(new LinkedHashMap<Location, LinkedList<WeakReference<OnTileLoaded>>>());
            mDroppedCallbacks = Collections.synchronizedMap(new LinkedHashMap<Location, LinkedList<WeakReference<OnTileLoaded>>>());
            mapService = new RemoteService() {
                @Override
                public String getVersion () {
                    return GOOGLE_MAP_VERSION;
                }

                @Override
                public String errorRedirectUrl() {
                    return TileLoader.GOOGLE_MAPS_URL;
                }
            };
        }


        /**
         * Marks the callback as dropped for any request still pending for this location, then
         * registers it again through fetchTile.
         */
        public boolean reFetchTile(Location location, final Size size, MapType maptype, OnTileLoaded callback) {
            // drop previous request if any in progress
            dropRequest(location, callback);
            return fetchTile(location, size, maptype, callback);
        }

        /**
         * Returns true once the callback is registered. It returns false when the thread is
         * interrupted or the location is null; a null location is also reported to the callback at
         * once with a null bitmap. A null size falls back to mTileSize. Only the first callback
         * for a location queues a request, so the size and map type of later callers are ignored
         * while that request is pending.
         */
        public boolean fetchTile(Location location, final Size size, MapType maptype, OnTileLoaded callback) {
            if (location != null) {
                if (!this.isInterrupted()) {
                    Size holderSize = size != null ? size : mTileSize;
                    try {
                        Util.debug("New tile request received for queue size: " + mQueue.size());
                        WeakReference<OnTileLoaded> refCallback = new WeakReference<OnTileLoaded>(callback);

                        // Holding the map's lock makes the lookup, insert and enqueue a single
                        // step with respect to other callers.
                        synchronized (mCallbacks) {
                            LinkedList<WeakReference<OnTileLoaded>> callbacks = mCallbacks.get(location);
                            if (callbacks == null) {
                                callbacks = new LinkedList<WeakReference<OnTileLoaded>>();
                                callbacks.add(refCallback);
                                mCallbacks.put(location, callbacks);
                                mQueue.add(new RequestHolder(location, holderSize, mScale, maptype));
                            } else if (!callbacks.contains(refCallback)) {
                                callbacks.add(refCallback);
                            }
                        }
                        Util.debug("Notifying tile loader to load tile for queue size: " + mQueue.size());
                        // notify needs the queue's monitor and wakes run if it is waiting in
                        // mQueue.wait.
                        synchronized (mQueue) {
                            mQueue.notify();
                        }
                        Util.debug("Request queueing is finished");
                        return true;
                    } catch (InterruptedException ex) {
                        // not a big deal...
                        Util.warn("Synchronization failure during tile request", ex);
                    }
                } else {
                    Util.warn("Tile loader has been interrupted", isInterrupted());
                }
            } else {
                Util.warn("No location provided to tile: ", location);
                callback.onTileLoaded(location, null);
            }
            return false;
        }

        /**
         * Builds the same file name as run does for this location. If building the path throws,
         * key stays null and that null is passed to deleteResource.
         */
        public boolean deleteTile(Location location) {
            if (location != null) {
                Double lat = location.getLatitude() * 1E6;
                Double lon = location.getLongitude() * 1E6;
                File key = null;
                try {
                    String cacheDirectoryPath = App.getAttachementFolder(TILES_FOLDER);
                    String fileName = String.format(TILE_NAME_FORMAT, lat.intValue(), lon.intValue());
                    String path = IO.buildFullName(cacheDirectoryPath, fileName);
                    key = new File(path);
                } catch (Exception ex) {
                    Util.error("Error building tile name", ex);
                }
                return IO.deleteResource(key);
            }
            return false;
        }

        /**
         * Acts only when a request for this location is still pending and a callback is given. It
         * records the callback so that run can skip it when that request is processed.
         */
        public void dropRequest(Location location, OnTileLoaded callback) {
            if (location != null && mCallbacks.containsKey(location) && callback != null) {
                LinkedList<WeakReference<OnTileLoaded>> dropped = mDroppedCallbacks.get(location);
                WeakReference<OnTileLoaded> refCallback = new WeakReference<OnTileLoaded>(callback);

                if (dropped == null) {
                    dropped = new LinkedList<WeakReference<OnTileLoaded>>();
                    dropped.add(refCallback);
                    mDroppedCallbacks.put(location, dropped);
                } else if (!dropped.contains(refCallback)) {
                    dropped.add(refCallback);
                }
            }
        }

        /**
         * SneakyThrows lets checked exceptions escape run without a throws clause.
         */
        @SneakyThrows
        public void run() {
            while (!this.isInterrupted()) {
                RequestHolder request = mQueue.poll();
                Util.debug("Request to load tile "+request+" is polled from queue size "+mQueue.size());
                // With nothing queued, waits on the queue monitor; the isEmpty loop waits again
                // after a wakeup that brings no request. An interrupt clears the queue and leaves
                // the wait loop, and continue returns to the loop head.
                if (request == null) {
                    synchronized (mQueue) {
                        for (; mQueue.isEmpty(); ) {
                            Util.debug("Nothing to load. Waiting for the next tile request");
                            try {
                                mQueue.wait();
                            } catch (InterruptedException ex) {
                                Util.warn("Tile Loader has been interrupted");
                                mQueue.clear();
                                break;
                            }
                            Util.debug("Tile loader is got notified. Polling next request");
                        }
                        continue;
                    }
                }
                Util.debug("Processing "+request+" from queue size "+mQueue.size());
                if (request.location != null) {
                    if (request.uri != null) {
                        // Pauses 100 ms before handling each request.
                        Util.sleep_msec(100);
                        // get and remove callbacks
                        LinkedList<WeakReference<OnTileLoaded>> callbacks = mCallbacks.remove(request.location);

                        if (callbacks != null) {
                            // Compares live dropped callbacks with live waiting callbacks using
                            // equals, and removes matching waiting entries through the iterator.
                            LinkedList<WeakReference<OnTileLoaded>> dropped = mDroppedCallbacks.remove(request.location);
                            if (dropped != null) {
                                Iterator<WeakReference<OnTileLoaded>> refDrop = dropped.iterator();
                                Iterator<WeakReference<OnTileLoaded>> refCall = callbacks.iterator();
                                for (; refDrop.hasNext();) {
                                    WeakReference<OnTileLoaded> ref = refDrop.next();
                                    if (ref != null) {
                                        OnTileLoaded cb = ref.get();
                                        if (cb != null) {
                                            for (; refCall.hasNext();) {
                                                WeakReference<OnTileLoaded> tmp = refCall.next();
                                                if (tmp != null) {
                                                    OnTileLoaded c = tmp.get();
                                                    if (c != null && c.equals(cb)) {
                                                        refCall.remove();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // When every callback was dropped, no tile is loaded and the cache
                            // budget is left untouched.
                            if (callbacks.size() != 0) {
                                Bitmap tile = null;
                                Double lat = request.location.getLatitude() * 1E6;
                                Double lon = request.location.getLongitude() * 1E6;
                                String cacheDirectoryPath = null;
                                InputStream is = null;
                                File key = null;
                                long bytesWritten = 0L;

                                // Cache path: if building the name fails, cacheDirectoryPath is
                                // reset to null, which also skips the trimming below. A read error
                                // deletes the cache file, and an OutOfMemoryError is only logged.
                                // When decoding yields null, the network branch runs.
                                if (useCache) {
                                    try {
                                        cacheDirectoryPath =  App.getAttachementFolder(TILES_FOLDER);
                                        String fileName = String.format(TILE_NAME_FORMAT, lat.intValue(), lon.intValue());
                                        String path = IO.buildFullName(cacheDirectoryPath, fileName);
                                        key = new File(path);
                                    } catch (Exception ex) {
                                        Util.error("Error building tile name", ex);
                                        cacheDirectoryPath = null;
                                    }
                                    try {
                                        if (key != null && key.exists()) {
                                            Util.debug("Loading map tile from cache");
                                            is = new TileIntputStream(new FileInputStream(key));
                                            tile = BitmapFactory.decodeStream(is);
                                        }
                                    } catch (IOException ex) {
                                        Util.error("Error reading cached tile", ex);
                                        IO.deleteResource(key);
                                    } catch (OutOfMemoryError ex) {
                                        Util.error("Not enough memory to decode map tile", ex);
                                    } finally {
                                        IO.close(is);
                                    }
                                }
                                // Network path: the entity's content length is kept for the cache
                                // budget. When a cache file name was built, the decoded bitmap is
                                // recompressed into it as JPEG at quality 70.
                                if (tile == null) {
                                    // go and fetch tile from a network
                                    HttpRequestBase httpRequest = new HttpGet(request.uri.toString());

                                    OutputStream os = null;
                                    try {
                                        Util.debug("Loading map tile from network");
                                        HttpEntity entity = mapService.execute(httpRequest).getEntity();
                                        is = entity.getContent();
                                        bytesWritten = entity.getContentLength();
                                        tile = BitmapFactory.decodeStream(is);
                                        if (key != null) {
                                            os = new TileOutputStream(new FileOutputStream(key));
                                            tile.compress(Bitmap.CompressFormat.JPEG, 70, os);
                                        }
                                    } catch (Exception ex) {
                                        Util.error("Error loading tile", ex);
                                    } finally {
                                        IO.close(os);
                                    }
                                }
                                Util.debug("Tile is loaded. Queue size: %s, Callbacks: %s", mQueue.size(), callbacks != null ? callbacks.size() : 0);
                                try {
                                    // Every live callback receives the same Bitmap instance. Once
                                    // a cleared reference is met before any live callback got the
                                    // bitmap, it is recycled and set to null, so any callbacks
                                    // after it receive null.
                                    boolean delivered = false;
                                    for (WeakReference<OnTileLoaded> cb : callbacks) {
                                        OnTileLoaded c = cb.get();
                                        if (c != null) {
                                            // notify requester / callback
                                            c.onTileLoaded(request.location, tile);
                                            delivered = true;
                                        } else {
                                            // requester is gone, release the bitmap
                                            if (tile != null && !delivered) {
                                                try {
                                                    tile.recycle();
                                                } catch (Exception ex) {
                                                    Util.warn( "Error recycling a bitmap");
                                                }
                                                tile = null;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Util.error("Error notifying callbacks", ex);
                                }
                                // Budget update: on first use it takes the free bytes on external
                                // storage, or 10 MiB (10,485,760) when that is negative, minus the
                                // cache folder size. Example: 50,000,000 free with a
                                // 2,000,000-byte cache gives 48,000,000. Later requests subtract
                                // the last download size, which stays 0 for tiles read from cache.
                                if (cacheDirectoryPath != null) {
                                    File dir = new File(cacheDirectoryPath);
                                    if(bytesAvailable < 0) {
                                        bytesAvailable= IO.getBytesAvailable(App.getExternalStorageDirectory().getAbsolutePath());
                                        if(bytesAvailable<0) {
                                    		bytesAvailable = Math.round(Math.pow(2d,20d)*10);
                                    	}
                                        bytesAvailable -= IO.sizeOfDirectory(dir);// decrease current cache size
                                        Util.debug( "Calculated available %s for map tiles", Visuals.humanReadableByteCount(bytesAvailable));
                                    } else {
                                        bytesAvailable -= bytesWritten;
                                        Util.debug("Available %s left for map tiles", Visuals.humanReadableByteCount(bytesAvailable));
                                    }
                                    // Over budget: files are sorted oldest first and headroom of
                                    // five times the last download is reserved. Example: -10,000
                                    // after a 20,000-byte download becomes -110,000, and the
                                    // oldest files are deleted until their lengths add up to
                                    // 110,000 or the list ends.
                                    if (bytesAvailable < 0) {
                                        // sort by last modified date and delete the oldest tiles
                                        Util.debug("Cleaning map tiles");
                                        File[] files = dir.listFiles();
                                        if (files != null) {
                                            Arrays.sort(files, new Comparator<File>() {
                                                public int compare(File o1, File o2) {
                                                    long diff = o1.lastModified() - o2.lastModified();
                                                    return (diff < 0L ? -1 : diff > 0L ? 1 : 0);
                                                }
                                            });
                                            bytesAvailable -= 5L * bytesWritten;
                                            for (int i = 0; bytesAvailable < 0L && i < files.length; i++) {
                                                bytesAvailable += files[i].length();
                                                IO.deleteResource(files[i]);
                                            }
                                        } else {
                                            // clean up forcefully
                                            IO.deleteFiles(dir, System.currentTimeMillis());
                                        }
                                        // Forces a fresh measurement from disk the next time a
                                        // tile is handled.
                                        bytesAvailable = -1L;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Clears the shared reference once the loop ends, so getTileLoader creates a new
            // loader.
            mTileLoader = null;
        }
    }
}
