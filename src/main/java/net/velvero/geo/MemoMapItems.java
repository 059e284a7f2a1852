/*
 * Shows a list of memo map markers and reports taps on them to a listener. ItemizedOverlay reads
 * items through size and createItem, so each change to mItems is followed by populate. MapEvent
 * holds one event in microdegree coordinates, and EventItem places it on the map. ComposedMapEvent
 * gathers up to twelve events under one point, centered on their bounding box, with one more entry
 * that counts the overflow.
 */
package net.velvero.geo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import net.velvero.ui.Event;
import net.velvero.util.Visuals;

public class MemoMapItems extends ItemizedOverlay<OverlayItem> {
	
public static interface OnItemTapListener{
	public boolean onTap(ItemizedOverlay<OverlayItem> overlay, int pos, OverlayItem item);
	}

	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	private OnItemTapListener mOnTapListener;
	
	public MemoMapItems(Context ctx, Drawable markerDrawable) {
		super(boundCenter(markerDrawable));
		
		populate();
	}
	
	public void setOnItemTapListener(OnItemTapListener listener){
		mOnTapListener = listener;
	}
	
	public void removeOnItemTapListener(){
		mOnTapListener = null;
	}
	
	@Override
	protected boolean onTap(int i) {
		OverlayItem item = mItems.get(i);
		// Without a listener a tap is not handled, so false lets the map process it.
		return mOnTapListener != null ? mOnTapListener.onTap(this, i, item) : false;
	}
	

	public void addEvent(OverlayItem item) {
		mItems.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	public void clear() {
		mItems.clear();
		populate();
    }    
	
	public static class MapEvent extends Event{
		public long id;
		public int lat;
		public int lon;
		public String locality;
		public String title;
		
		@Override
		public String toString(){
			// The title may hold HTML; it is rendered through Visuals.fromHtml and returned as
			// plain text, and a null title gives an empty string.
			return title ==  null ? "" : Visuals.fromHtml(title).toString();
		}
	}
	
	public static class EventItem extends OverlayItem{
		
		public MapEvent event;

		public EventItem(MapEvent event){
			// lat and lon go to GeoPoint unchanged, so they must be in microdegrees.
			super(new GeoPoint(event.lat, event.lon), event.title, "");
			this.event = event;
		}
	}
	
	public static class ComposedMapEvent extends OverlayItem{
		private final static int MAX_EVENTS = 12;
		private ArrayList<MapEvent> events = new ArrayList<MapEvent>();
		int maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;
		private GeoPoint centerPoint = new GeoPoint(0, 0);
		private int mLeftMoreSize = 0;
		private String mMoreTitle;
		
		public ComposedMapEvent(GeoPoint center, String title, String snippet){
			super(center, title, snippet);
			mMoreTitle = title;
		}
		
		public ComposedMapEvent(String fmtMore){
			super(new GeoPoint(
					(int) Math.round(51.50055*1E6),
					(int) Math.round(-0.12533*1E6)), fmtMore, "");
			mMoreTitle = fmtMore;
		}
		
		@Override
		public GeoPoint getPoint(){
			// Returns the computed center, not the point given to the constructor.
			return centerPoint;
		}
		
		@Override
		public String getTitle(){
			return "";
		}
		
		/**
		 * Trace with MAX_EVENTS 12: calls 1 to 12 store events. Call 13 stores a placeholder
		 * titled String.format(mMoreTitle, 1), and call 14 retitles it with 2. The list never
		 * holds more than 13 entries, and events past the twelfth are counted but not kept.
		 */
		public void add(MapEvent e){
			if(events.size() > MAX_EVENTS){
				events.get(MAX_EVENTS).title = String.format(mMoreTitle, ++mLeftMoreSize);
			}else if (events.size() == MAX_EVENTS){
				MapEvent e1 = new MapEvent();
				e1.id = -1;
				e1.lat = centerPoint.getLatitudeE6();
				e1.lon = centerPoint.getLongitudeE6();
				e1.locality = "";
				e1.timestamp = -1;
				e1.title = String.format(mMoreTitle, ++mLeftMoreSize);
				events.add(e1);
			}
			else{
				events.add(e);
				if(events.size() == 1){
					minLat = maxLat = e.lat;
					minLon = maxLon = e.lon;
				}else{
					minLat = Math.min(minLat, e.lat);
					minLon = Math.min(minLon, e.lon);
					maxLat = Math.max(maxLat, e.lat);
					maxLon = Math.max(maxLon, e.lon);
					// The midpoint of the bounding box; latitudes 10000000 and 20000000 give
					// 15000000.
					centerPoint = new GeoPoint(minLat + (maxLat - minLat)/2, minLon + (maxLon - minLon)/2);
				}
			}
		}
		
		public int size(){
			return events.size();
		}
		
		public MapEvent get(int i){
			return events.get(i);
		}
		
		public void clear(){
			events.clear();
			mLeftMoreSize = 0;
		}
		
		public MapEvent[] toArray(){
			return events.toArray(new MapEvent[events.size()]);
		}
	}
}
