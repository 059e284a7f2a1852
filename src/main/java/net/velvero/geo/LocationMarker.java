/*
 * Shows one pin on a Google map overlay and keeps the location it marks. The constructors turn
 * degrees into the microdegree GeoPoint the overlay draws, and keep a Location that may also hold
 * an altitude. onTouchEvent moves both the pin and the Location when the user taps without
 * dragging the map. The static updateMap helpers build a marker, add it to the map's overlays and
 * can center the map on it.
 */
package net.velvero.geo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.List;

import net.velvero.dromoris.R;

public class LocationMarker extends ItemizedOverlay<OverlayItem> {

    /**
     * When true, touches are ignored and onTouchEvent returns false, so the pin stays where it is.
     */
    public boolean fixed = false;
    /**
     * Last pointer position of a move gesture; -1 means there is no earlier sample yet.
     */
    private float y = -1, x = -1;
    private Location mLocation = null;
    
    /** The touch tolerance used to tell a tap from a map drag.
     */
    private static int MOVE_MIN_DISTANCE = 5;
	private OverlayItem mItem;
    
    public LocationMarker(Drawable marker, double latitude, double longitude, double altitude) {
        super(boundCenterBottom(marker));
        // GeoPoint takes microdegrees: 12.345678 becomes 12345678 once intValue truncates it.
        Double lat = latitude * 1E6;
		Double lon = longitude * 1E6;
		mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
		mLocation.setLatitude(latitude);
		mLocation.setLongitude(longitude);
		// The updateMap overloads pass NaN to mean there is no altitude, so none is set in that
		// case.
		if (!Double.isNaN(altitude)) {
			mLocation.setAltitude(altitude);
		}
		GeoPoint point = new GeoPoint(lat.intValue(), lon.intValue());
		mItem = new OverlayItem(point, "", "");
        populate();       
    }   
    
    public LocationMarker(Context ctx, int marker, double latitude, double longitude, double altitude) {
	    this(ctx.getResources().getDrawable(marker), latitude, longitude, altitude);
	    // The tolerance is 70% of the platform touch slop; a slop of 16 pixels gives round(11.2) =
	    // 11.
	    MOVE_MIN_DISTANCE = (int) Math.round(ViewConfiguration.get(ctx).getScaledTouchSlop() * 0.7);
    }

    @Override
    protected OverlayItem createItem(int i) {
       return mItem;
    }

    @Override
    public int size() {
        return 1;
    }  
	
	/**
	 * Set by a move beyond the tolerance and cleared on ACTION_DOWN, so dragging the map is not
	 * taken as a tap.
	 */
	private boolean mIsMapMoving;

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean res = false;
		if(!fixed){
			int Action = event.getAction();
    		if(Action == MotionEvent.ACTION_UP){
    			// A tap moves the pin and mLocation to the touched point; the new Location has no
    			// altitude.
    			if(!mIsMapMoving){
	    			Projection proj = mapView.getProjection();
	    			GeoPoint p = proj.fromPixels((int)event.getX(), (int)event.getY());
	    			mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
	    			mLocation.setLatitude(p.getLatitudeE6() / 1E6);
	    			mLocation.setLongitude(p.getLongitudeE6() / 1E6);
	    			mItem = new OverlayItem(p, "", "");
	        		populate(); 
	    			mapView.postInvalidate();
    			}
    			x = -1;
    			y = -1;
    		}else if(Action == MotionEvent.ACTION_DOWN){
    			mIsMapMoving = false;
    		}else if(Action == MotionEvent.ACTION_MOVE){
				// Distances are measured between consecutive move samples, not from the down
				// point.
				if(x > 0 && y > 0){
					if(Math.abs(event.getX() - x) > MOVE_MIN_DISTANCE ||
							Math.abs(event.getY() - y) > MOVE_MIN_DISTANCE){
						mIsMapMoving = true;
					}
				}
				x = event.getX();
				y = event.getY();
			}
    		res = super.onTouchEvent(event, mapView);
		}
    	return res; 
	}
	
	/**
	 * Updates the map with provided location
	 * 
	 * @param myMap the map
	 * @param location current location, must be not {@code null}
	 * @return
	 */
	public static LocationMarker updateMap(MapView myMap, GeoPoint location, int icoPin, boolean doMove){
		return updateMap(myMap, location.getLatitudeE6() / 1E6, location.getLongitudeE6() / 1E6, Double.NaN, icoPin, doMove);
	}

	/**
	 * Updates map with provided location
	 * 
	 * @param myMap the map
	 * @param location current location, may be {@code null}
	 * @return
	 */
	public static LocationMarker updateMap(MapView myMap, Location location){
		LocationMarker item = null;
		
		// With no location the map shows a fixed default point at zoom 5, no marker is added, and
		// null is returned.
		if(location == null){
			myMap.getController().setCenter(new GeoPoint(
					(int) Math.round(51.50055*1E6),
					(int) Math.round(-0.12533*1E6)));
			myMap.getController().setZoom(5);
		}else{
			myMap.getController().setZoom(15);
			item = updateMap(myMap,  
			location.getLatitude(),
			location.getLongitude(),
			location.hasAltitude() ? location.getAltitude() : Double.NaN);
		}
		return item;		
	}
	
	public static LocationMarker updateMap(MapView myMap, 
				double lat, double lon, double alt, int icoPin, boolean doMove){
		LocationMarker myMarker = new LocationMarker(myMap.getContext().getResources().getDrawable(icoPin), lat, lon, alt);
		List<Overlay> mapOverlays = myMap.getOverlays();
		// The marker is added on top of the overlays already present.
		mapOverlays.add(myMarker);
		if(doMove){
			myMap.getController().setCenter(myMarker.getItem(0).getPoint());
		}
		return myMarker;		
	}
	
	public static LocationMarker updateMap(MapView myMap, 
			double lat, double lon, double alt){
	return updateMap(myMap, lat, lon, alt, R.drawable.ico_pin, true);
}		
	
	public Location getLocation(){
		// Returns a copy, so callers cannot change the marked location.
		return new Location(mLocation);		
	}
}
