/*
 * Shows memos on a map and, depending on the intent action, lets the user browse them, pick or
 * edit a location, or view one memo's place. In summary mode each map move or zoom schedules a
 * debounced reload. The reload queries memos inside the visible area, bins them into a grid of
 * cells, and draws single memos and multi-memo clusters as two overlays; tapping a cluster opens a
 * balloon list. In the other modes one location marker is shown and its address resolved, and
 * onDone returns the chosen location. Background tasks move an old text location column into
 * integer coordinate columns and fill in missing addresses or coordinates through the location
 * resolver, one row at a time.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.velvero.commons.music.Music;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.LocalityListAdapter;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.StreetViewService;
import net.velvero.gdata.StreetViewService.AvailabilityCallback;
import net.velvero.geo.LocationMarker;
import net.velvero.geo.LocationResolver;
import net.velvero.geo.LocationResolver.ResolverCallback;
import net.velvero.geo.MemoMapItems;
import net.velvero.geo.MemoMapItems.ComposedMapEvent;
import net.velvero.geo.MemoMapItems.EventItem;
import net.velvero.geo.MemoMapItems.MapEvent;
import net.velvero.geo.MemoMapItems.OnItemTapListener;
import net.velvero.ui.AnimationListenerImpl;
import net.velvero.ui.EventsLoader;
import net.velvero.ui.EventsLoader.EventsReader;
import net.velvero.ui.MapViewImpl;
import net.velvero.ui.MapViewImpl.MapObserver;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * Receives resolver results for searches, taps and the initial position, map gestures from
 * MapViewImpl, and taps on the memo overlays.
 */
public class MemoMapActivity extends MapActivity implements ResolverCallback, MapObserver, OnItemTapListener{
	
	/**
	 * MapActivity requires this answer; no route is drawn here.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Grid size for binning memos in summary mode. onCreate sizes mMapEvents as their product, 10
	 * × 8 = 80 cells, and onResume assigns the two values to rows and columns by orientation.
	 */
	private int MAX_CELLS_ROWS = 10;
	private int MAX_CELLS_COLS = 8;
	
	/**
	 * Zoom used when a real location is known; onLocationResolved also raises any lower zoom to
	 * this value.
	 */
	public static final int DEFAULT_ZOOM_LEVEL = 15;
	
	/**
	 * Extra key for a BackRecord: showMemo puts one into the viewer intent, and onCreate reads one
	 * back in summary mode.
	 */
	public static final String KEY_BACK_RECORD = "map.back-record";
	
	/**
	 * Two %s slots take the marker's latitude and longitude in onStreetViewOpen; the remaining
	 * parameters are fixed.
	 */
	private static final String GOOGLE_STREETVIEW_URI = "google.streetview:cbll=%s,%s&cbp=1,99.56,,1,-5.27&mz=21";
	
	/**
	 * Marker for the picked, searched or long-pressed point. getCurrentLocation reads it, so a
	 * null marker means there is no location to return, show in Street View or create a memo at.
	 */
	private LocationMarker mLocationMarker = null;
	/**
	 * Blue-dot overlay for the device's own position, rebuilt by CurrentLocationResolver and
	 * re-added on every overlay rebuild.
	 */
	private LocationMarker mCurrentLocation = null;
	
	/**
	 * Pin dropped onto the cluster point once the cluster balloon has appeared.
	 */
	private ImageView mPinView;
	/**
	 * Cluster balloon; its tag holds a BackRecord overlay kind that showMemo copies into the
	 * record.
	 */
	private View mBaloon;
	private ListView mBaloonList;
	private Animation mAnimationHide;
	private Animation mAnimationShow;
	private Animation mPinAnimationHide;
	private Animation mPinAnimationShow;
	
	/**
	 * Shows the resolved address and coordinates of the marker; it is added to the map on demand
	 * and removed when touched.
	 */
	private View mAddressBaloon;
	private TextView mAddressText;
	private TextView mLocationText;
	
	private View cSearchView;
	
	/**
	 * Set in onResume only in summary mode and cleared in onPause; reloadEvents does nothing while
	 * it is null.
	 */
	private EventsLoader<MapEvent> mEventsLoader;
	
	/**
	 * Whether the migration task hands over directly to the locality update task.
	 */
	private boolean mAutoSync;
	
	private Animation mAnimationSearchShow;
	private Animation mAnimationSearchHide;

	private Handler mHandler = new Handler();
	/**
	 * Visible bounds as latitude and longitude multiplied by 1E6: left and right are longitudes,
	 * top and bottom latitudes, with top above bottom. calcArea overwrites this starting value.
	 */
	private Rect mArea = new Rect(-170000000, 80000000, 170000000, -80000000); //default
	
	/**
	 * One cluster per grid cell, indexed row * mCols + column. It is allocated only for the
	 * summary action and guarded by its own monitor, because binning runs on a background thread.
	 */
	private ComposedMapEvent[] mMapEvents = null;
	
	private Filter mFilter;

	private MapViewImpl mMap;
	
	private LocationResolver mLocationResolver;
	private LocationResolver mCurrentLocationResolver;
	private Location mLocation;
	
	/**
	 * Data URI of the launching intent; its query extends the filter, and onClearFilter rewrites
	 * it.
	 */
	private Uri mQueryUri;
	
	/**
	 * The running migration or locality task. While it is non-null the summary menu refuses to
	 * open, and onPause cancels it.
	 */
	private AsyncTask<Integer, Integer, Integer[]> mAsyncTask = null;
	
	/**
	 * Cell size in E6 units after calcArea; onResume first stores pixel sizes here only to choose
	 * the orientation.
	 */
	private int mCellWidth;
	private int mCellHeight;
	
	private int mCols;
	private int mRows;
	
	/**
	 * True while a delayed reload is queued, so further requests within REQUEST_DELAY_MILLIS are
	 * dropped.
	 */
	private boolean mIsReloadRequested = false;
	
	/**
	 * -1 means no zoom chosen yet; initLocationAndZoom replaces any value of 0 or below.
	 */
	private int mZoomLevel = -1;
	/**
	 * Balloon row and overlay kind from a BackRecord; they are replayed once after the first
	 * reload and then reset to -1.
	 */
	private int mLastSelection = -1;
	private int mLastList = -1;
	
	/**
	 * Center restored from a BackRecord; onResume uses it once in place of the location and then
	 * clears it.
	 */
	private GeoPoint mLastCenter = null;
	
	public static final String ACTION_SUMMARY = "net.velvero.dromoris.Intent.ACTION_SUMMARY";
	
	/**
	 * Set once in onCreate; it selects summary, edit, view or pick behavior throughout the
	 * activity.
	 */
	private Integer mIntentAction;
	
	private static final int ACTION_SUMMARY_INT = 0;
	private static final int ACTION_EDIT_INT = 1;
	private static final int ACTION_VIEW_INT = 2;
	private static final int ACTION_PICK_INT = 3;
	
	/**
	 * Maps intent action strings to the internal codes; getAction falls back to summary for
	 * anything not listed.
	 */
	private static Map<String, Integer> sActions = new HashMap<String, Integer>();
	
	static{
		sActions.put(ACTION_SUMMARY, ACTION_SUMMARY_INT);
		sActions.put(Intent.ACTION_EDIT , ACTION_EDIT_INT);
		sActions.put(Intent.ACTION_VIEW, ACTION_VIEW_INT);
		sActions.put(Intent.ACTION_PICK, ACTION_PICK_INT);
	}
	
	/**
	 * A null or unlisted action yields ACTION_SUMMARY_INT, so an intent with no action opens the
	 * summary map.
	 */
	private int getAction(String action){
		Integer result = sActions.get(action);
		if (result == null){
			result = ACTION_SUMMARY_INT;
		}
		return result;
	}
	
	private ActivityDeligate deligate;
	
	/**
	 * Created on first use, so every lifecycle callback can reach the same delegate instance.
	 */
	private ActivityDeligate deligate(){
		if (deligate == null){
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing maps library surfaces here as NoClassDefFoundError. The activity then shows a
		// message and finishes before touching any map state.
		try{
			super.onCreate(savedInstanceState);
		}catch(NoClassDefFoundError ex){
			Util.error("No Google Maps API", ex);
			Util.toast(getApplicationContext(), R.string.no_google_maps);
			finish();
			return;
		}

		deligate().onCreate(savedInstanceState);
		
        setContentView(R.layout.memo_map);
	    
        mFilter = deligate().getFilter();
		
		// The data URI's query narrows the memo filter for this screen.
		Intent intent = getIntent();
		mQueryUri = intent.getData();
		if (mQueryUri != null){
			mFilter.extendFrom(mQueryUri.getQuery());
		}
		
        cSearchView = findViewById(R.id.searchLayout);
        
        LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(-1,-1);

		ViewGroup mapPlaceHolder = (ViewGroup)findViewById(R.id.mapPlaceholder);
		// If the map view cannot be built, the activity finishes instead of running without a map.
		try{
	        mMap = new MapViewImpl(this, getString(R.string.map_key));
		}catch(Exception ex){
			Util.error("Error initializing Google Maps API", ex);
			Util.toast(getApplicationContext(), R.string.google_maps_error);
			finish(); return;
		}
		mMap.setLayoutParams(mapLayoutParams);
        mMap.setEnabled(true);

        mMap.setBackgroundDrawable(getResources().getDrawable(R.drawable.memo_row_shape));
        mMap.setFocusable(true);
        mMap.setClickable(true);
        mMap.setBuiltInZoomControls(true);
        	
		// Inserted at index 0, ahead of the placeholder's existing children.
		mapPlaceHolder.addView(mMap, 0);
		
		// A saved location takes precedence: initLocationAndZoom looks elsewhere only when it is
		// null.
		if (savedInstanceState!=null){
			mLocation = (Location) savedInstanceState.getParcelable("location");
		}
        
		// mLocationResolver serves searches, taps and the address balloon;
		// mCurrentLocationResolver serves only the device position shown in the status line.
		mLocationResolver = new LocationResolver();
		mCurrentLocationResolver = new LocationResolver();
		
		mIntentAction = getAction(intent.getAction());
		// Summary mode shows the back button and preallocates one cluster per grid cell, each
		// titled with the "more" string.
		if (mIntentAction == ACTION_SUMMARY_INT){
			findViewById(R.id.navigate_prev).setVisibility(View.VISIBLE);
			String title = getString(R.string.more);
			mMapEvents = new ComposedMapEvent[MAX_CELLS_ROWS * MAX_CELLS_COLS];
			for (int i=0; i<mMapEvents.length; i++){
				mMapEvents[i] = new ComposedMapEvent(title);
			}
			// Returning from a memo opened by showMemo: the saved location, zoom, balloon
			// selection and map center are restored.
			if (intent.hasExtra(KEY_BACK_RECORD)){
				BackRecord rec = (BackRecord)intent.getExtras().getSerializable(KEY_BACK_RECORD);
				mLocation = new Location(LocationManager.NETWORK_PROVIDER);
				mLocation.setLatitude(rec.locLat);
				mLocation.setLongitude(rec.locLon);
				mZoomLevel = rec.zoomLevel;
				mLastSelection = rec.selection;
				mLastList = rec.overlay;
				mLastCenter = new GeoPoint(rec.centerLat, rec.centerLon);
				mMap.getController().setCenter(mLastCenter);
				mMap.getController().setZoom(mZoomLevel);
			}
		}else if (mIntentAction == ACTION_EDIT_INT){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Util.toast(getApplicationContext(), R.string.txt_select_location);
				}
			}, 2000);
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// The pin starts GONE and is attached to the map only when a cluster is tapped.
		mPinView = new ImageView(this);
		mPinView.setVisibility(View.GONE);
		mPinView.setImageResource(R.drawable.ico_pin);

		mBaloon = inflater.inflate(R.layout.baloon, null);

		// Provisional size; onTap replaces these params with MapView.LayoutParams anchored on the
		// tapped cluster.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(200,100);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mBaloon.setLayoutParams(layoutParams);
        mBaloonList = (ListView)mBaloon.findViewById(R.id.ListView);
        mBaloonList.setAdapter(null);
        
    	mBaloon.setVisibility(View.GONE);
    	
        mBaloonList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Entries with a positive id open the memo viewer. Any other entry hides the
				// balloon, recenters on the entry's point and zooms in one level; mZoomLevel then
				// takes the new zoom.
				MapEvent mi = ((MapEvent)((ListView)parent).getItemAtPosition(position));
				if (mi != null){
					if (mi.id > 0){
						showMemo(mi.id);
					}else{
				    	mBaloon.setVisibility(View.GONE);
			    		mMap.removeAllViews();
			    		mMap.getController().animateTo(new GeoPoint(mi.lat,  mi.lon) , new Runnable() {
							@Override
							public void run() {
								mMap.getController().zoomIn();
								mZoomLevel = mMap.getZoomLevel();
							}
						});
					}
				}
			}
		});
        
        //location text view
        mAddressBaloon = inflater.inflate(R.layout.address_baloon, null);
        
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mAddressBaloon.setLayoutParams(layoutParams);
        
        mAddressText = (TextView)mAddressBaloon.findViewById(R.id.address);
        mLocationText = (TextView)mAddressBaloon.findViewById(R.id.location);
        
        // Touching the address balloon dismisses it. In summary mode it also removes the marker
        // and drops this activity's pending lookup, so a late result does not bring the marker
        // back.
        mAddressBaloon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mAddressBaloon != null){
					try {
						if (mAddressBaloon.getParent() != null){
							mMap.removeView(mAddressBaloon);
						}
					} catch (Exception ex) {
						Util.warn("Error removing view from parent (!?)", ex);
					}
					mAddressBaloon.setVisibility(View.GONE);
				}
		        if (mIntentAction == ACTION_SUMMARY_INT){
		        	List<Overlay> overlays = mMap.getOverlays();
		        	overlays.remove(mLocationMarker);
		        	mLocationMarker = null; //cleanup to remove complete location info
		    		mLocationResolver.dropRequest(MemoMapActivity.this);
		        }
		        return true;
			}
		});

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The position status line follows its preference and is visible by default.
        findViewById(R.id.txtCurrentLocation).setVisibility(prefs.getBoolean("show_fix", true)?View.VISIBLE:View.GONE);
        mAutoSync  = prefs.getBoolean(getString(R.string.key_auto_sync_loc), false); 
        
        // Show chain: mAnimationShow ends by placing and dropping the pin. Hide chain:
        // mPinAnimationHide ends by starting mAnimationHide, so the pin leaves before the balloon.
        mPinAnimationShow  = AnimationUtils.loadAnimation(this, R.anim.drop_from_top);
        mPinAnimationShow.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationEnd(Animation animation) {
				mPinView.setVisibility(View.VISIBLE);
			}
		});

        // mAnimationHide is loaded further down; this listener runs only after the animation has
        // played, by which time that field is set.
        mPinAnimationHide  = AnimationUtils.loadAnimation(this, R.anim.drop_to_top);
        mPinAnimationHide.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationEnd(Animation animation) {
				mPinView.setVisibility(View.INVISIBLE);
				mBaloon.setAnimation(mAnimationHide);
				mAnimationHide.start();
			}
		});
        
        mAnimationHide  = AnimationUtils.loadAnimation(this, R.anim.note_hide);
        mAnimationHide.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationEnd(Animation animation) {
				mBaloon.setVisibility(View.INVISIBLE);
			}
		});

        mAnimationShow = AnimationUtils.loadAnimation(this, R.anim.note_show);
        mAnimationShow.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// The balloon is tagged as a cluster overlay here; showMemo reads this tag for the
				// BackRecord.
				mBaloon.setVisibility(View.VISIBLE);
				mBaloonList.requestFocus();
				mBaloon.setTag(Integer.valueOf(BackRecord.MULTI_OVERLAY));
				MapView.LayoutParams LP = (MapView.LayoutParams)mBaloon.getLayoutParams();
				Projection proj = mMap.getProjection();
				Point pinPoint = new Point();
				proj.toPixels(LP.point, pinPoint);
				// The pin is anchored to the balloon's geo point, 36 dp square, and shifted up by
				// half its size.
				int iconSize = Visuals.dipToPixels(getApplicationContext(), 36);
				LP = new MapView.LayoutParams(iconSize, iconSize, LP.point, 0, -iconSize/2, Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				mPinView.setLayoutParams(LP);
				mPinView.setAnimation(mPinAnimationShow);
				mPinAnimationShow.start();
			}
		});

        mAnimationSearchShow = AnimationUtils.loadAnimation(this, R.anim.top_input_show);
        mAnimationSearchShow.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// Focus is requested in a later message, so it is applied after this animation
				// callback returns.
				final View field = findViewById(R.id.txtLocationSearch);
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(field, 5);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						field.requestFocus();
					}
				});
			}
		});

        mAnimationSearchHide = AnimationUtils.loadAnimation(this, R.anim.top_input_hide);
        mAnimationSearchHide.setAnimationListener(new AnimationListenerImpl(){
			@Override
			public void onAnimationStart(Animation animation) {
				// The keyboard is hidden when the hide animation starts, before the field leaves
				// the screen.
				View textField = findViewById(R.id.txtLocationSearch);
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			}
		});

        EditText editText = (EditText)findViewById(R.id.txtLocationSearch);
        editText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same lookup as the search button; other
				// actions fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					onSearch(null);
					return true;
				}
				return false;
			}
		});
        
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The soft keyboard is kept shown while the search field has focus and hidden
				// otherwise.
				if (hasFocus){
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}else{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
        
        // Satellite mode persists across launches through the preference that onSwitchMapMode
        // writes.
        mIsSatellite = prefs.getBoolean("map.mode.satellite", false);
        mMap.setSatellite(mIsSatellite);
	}

	/**
	 * Opens the memo viewer with a BackRecord of the current center, location and zoom. If the
	 * cluster balloon is showing, the record also gets the balloon's overlay kind and list index;
	 * otherwise both are -1, so nothing is replayed. mLocation must be non-null here.
	 */
	private void showMemo(long id) {
		Intent intent = new Intent(Intent.ACTION_PICK, Uri.withAppendedPath(Memo.CONTENT_URI, Long.toString(id)),
				deligate().getActivity(), MemoViewer.class);
		intent.putExtra("memo.view.extended", false);
		BackRecord rec = new BackRecord();
		rec.centerLat = mMap.getMapCenter().getLatitudeE6();
		rec.centerLon = mMap.getMapCenter().getLongitudeE6();
		rec.locLat = mLocation.getLatitude();
		rec.locLon = mLocation.getLongitude();
		rec.zoomLevel = mMap.getZoomLevel();
		if (mBaloon.getVisibility() == View.VISIBLE && mBaloon.getTag() != null){
			rec.overlay = ((Integer)mBaloon.getTag()).intValue();
			rec.selection = ((Integer)mBaloonList.getTag()).intValue();
		}else{
			rec.overlay = -1;
			rec.selection = -1;
		}
		intent.putExtra(KEY_BACK_RECORD, rec);
		startActivityForResult(intent, R.id.details);
	}
    
	/**
	 * Starts the editor at the marker's location together with the current query URI. With no
	 * marker, getCurrentLocation is null and nothing is started.
	 */
	public void onNewMemo(View v) {
		Intent intent = new Intent(MemoMapActivity.this, MemoEditor.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setType("vnd.android.cursor.item/vnd.velvero.dromoris.memo");
		intent.setData(Memo.CONTENT_URI);
		Location location = getCurrentLocation();
		intent.putExtra("net.velvero.dromoris.LOCATION", location);//get current location
		intent.putExtra("query-uri", mQueryUri);//get current query
		if (location != null){
			startActivityForResult(intent, R.id.request_create_memo);
		}
	}
	
	/**
	 * Back closes an open cluster balloon first, removing the pin and every child view of the map,
	 * address balloon included; only when no balloon is shown does it leave. Search toggles the
	 * search bar. Both keys are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
	    	if (mBaloon.getVisibility() == View.VISIBLE){
	    		mBaloon.setVisibility(View.GONE);
	    		mPinView.setVisibility(View.GONE);
	    		mMap.removeAllViews();
	    	}else{
	    		onBack(null);
	    	}
		}else{
			if (keyCode == KeyEvent.KEYCODE_SEARCH){
				triggerSearch();
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}
	
	/**
	 * A non-null view means the on-screen button: in summary mode it returns to the main activity
	 * with CLEAR_TOP, while the back key passes null and just finishes. Clearing
	 * mStopMusicPlayback keeps onPause from stopping music on this exit.
	 */
	public void onBack(View v){
		if (mIntentAction != ACTION_EDIT_INT){
			deligate().overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_out_exit);
		}
		if (mIntentAction == ACTION_SUMMARY_INT){
			if (v != null){
				Intent intent = new Intent();
				intent.setClass(this, Dromoris.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
			}
		}
		mStopMusicPlayback = false;
		finish(); 
	}

	/**
	 * Visibility changes at once, and the animation listeners show or hide the keyboard.
	 */
	private void triggerSearch(){
		if (cSearchView.getVisibility() == View.VISIBLE){
			cSearchView.setVisibility(View.GONE);
			cSearchView.setAnimation(mAnimationSearchHide);
			mAnimationSearchHide.start();
		}else{
			cSearchView.setVisibility(View.VISIBLE);
			cSearchView.setAnimation(mAnimationSearchShow);
			mAnimationSearchShow.start();
		}
	}

	/**
	 * Works only outside summary mode; it needs a marker and an app that handles the Street View
	 * URI. mLocation is updated so that onResume recenters on the marker after returning.
	 */
	public void onStreetViewOpen(View v){
		if (mIntentAction != ACTION_SUMMARY_INT){
			Location location = getCurrentLocation();
			if (location == null){
				Toast.makeText(this, getString(R.string.txt_no_location), Toast.LENGTH_SHORT).show();
			}else{
				String geoUriString = String.format(GOOGLE_STREETVIEW_URI, location.getLatitude(), location.getLongitude());
				Uri geoUri = Uri.parse(geoUriString);
				Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, geoUri);
				if (!Util.isIntentAvailable(this, streetViewIntent)){
					Toast.makeText(this, getString(R.string.no_street_view), Toast.LENGTH_SHORT).show();
				}else{
					mLocation = location;
					startActivityForResult(streetViewIntent, R.id.btnOpenStreetView);
				}
			}
		}
	}

	/**
	 * Flips satellite mode, stores the choice and applies it; any failure is only logged.
	 */
	public void onSwitchMapMode(View v){
		try{
			mIsSatellite = !mIsSatellite;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putBoolean("map.mode.satellite", mIsSatellite).commit();
			mMap.setSatellite(mIsSatellite);
		}catch(Throwable ex){
			Util.warn(ex, "Error switching to satellite view");
		}
	}

	/**
	 * Parses the text into an address and resolves it. The previous request for this callback is
	 * dropped first, so only the newest search updates the marker. Empty text does nothing.
	 */
	public void onSearch(View v){
		String searchText = ((EditText)findViewById(R.id.txtLocationSearch)).getText().toString();
		if (!TextUtils.isEmpty(searchText)){
			mLocationResolver.dropRequest(this);
			mLocationResolver.requestLocation(AddressHelper.parse(searchText), this, this);
		}
	}

	/**
	 * Uses the same null-location request that initLocationAndZoom uses; the answer arrives
	 * through onLocationResolved.
	 */
	public void onMyLocation(View v){
		mLocationResolver.requestLocation((Location)null, this, this);
	}

	/**
	 * Summary and edit modes each have their own menu; view and pick inflate nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mIntentAction == ACTION_SUMMARY_INT){
			getMenuInflater().inflate(R.menu.map_menu, menu);
		}else if (mIntentAction == ACTION_EDIT_INT){
			getMenuInflater().inflate(R.menu.map_menu_edit, menu);
		}
		return true;
	}

	/**
	 * Listeners are attached again on each opening, so every toggle matches the current
	 * preference. In summary mode a running task shows a toast and blocks the menu by returning
	 * false. The two sync entries start the locality task with all localities, or with missing
	 * addresses and then missing coordinates.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mIntentAction == ACTION_SUMMARY_INT){
			if (mAsyncTask != null){
				Util.toast(this, R.string.attempt_to_fix);
				return false;
			}
			MenuItem syncItem = menu.findItem(R.id.sync_all);
			syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mAsyncTask = getLocalityUpdateTask().execute(FIX_ALL_LOCALITIES);
					return true;
				}
			});
			syncItem.setEnabled(mAsyncTask == null);
			syncItem = menu.findItem(R.id.sync_failed);
			syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mAsyncTask = getLocalityUpdateTask().execute(FIX_ADDRESSES, FIX_COORDINATES);
					return true;
				}
			});
			syncItem.setEnabled(mAsyncTask == null);
		}
		
		// Turning GPS off drops pending requests on both resolvers. Turning it on while the GPS
		// provider is disabled offers the location settings, and onActivityResult then records
		// whether the provider is really on.
		MenuItem menuItem = menu.findItem(R.id.use_gps);
		if (menuItem != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (prefs.getBoolean(getResources().getString(R.string.key_gps_location), false)){
				menuItem.setIcon(R.drawable.ic_menu_network);
				menuItem.setTitle(R.string.lbl_use_network);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putBoolean(getResources().getString(R.string.key_gps_location), false).commit();
						mLocationResolver.dropRequest(MemoMapActivity.this);
						mCurrentLocationResolver.dropRequest(mCurrentLocationCallback);
						return true;
					}
				});
			}else{
				menuItem.setIcon(R.drawable.ic_menu_satellite);
				menuItem.setTitle(R.string.lbl_use_gps);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
							deligate().showConfirmationDialog(R.string.no_gps_found, R.string.enable_gps_question,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE){
												Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
												startActivityForResult(intent, R.string.enable_gps_question);
											}
										}
									}, R.string.yes, R.string.no);
						}else{
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							prefs.edit().putBoolean(getResources().getString(R.string.key_gps_location), true).commit();
						}
						return true;
					}
				});
			}
		}
		
		// Toggles the position status line and its preference together.
		menuItem = menu.findItem(R.id.show_fix);
		if (menuItem != null){
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_fix", true)){
				menuItem.setTitle(R.string.lbl_hide_fix);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putBoolean("show_fix", false).commit();
						findViewById(R.id.txtCurrentLocation).setVisibility(View.GONE);
						return true;
					}
				});
			}else{
				menuItem.setTitle(R.string.lbl_show_fix);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putBoolean("show_fix", true).commit();
						findViewById(R.id.txtCurrentLocation).setVisibility(View.VISIBLE);
						return true;
					}
				});
			}
		}
		return true;
	}

	/**
	 * The request code from the settings launch is a string resource id. On return, the GPS
	 * preference is set to the provider's real state, so leaving it disabled in settings turns the
	 * preference off.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		deligate().onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.string.enable_gps_question){
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				prefs.edit().putBoolean(getResources().getString(R.string.key_gps_location), false).commit();
			}else{
				prefs.edit().putBoolean(getResources().getString(R.string.key_gps_location), true).commit();
			}
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Only onBack clears this, so leaving by any other path stops music playback in onPause.
	 */
	private boolean mStopMusicPlayback = true;

	/**
	 * Stops all background work tied to this screen. Tasks are cancelled, the loader is shut down
	 * and nulled, which also makes reloadEvents a no-op, the search adapter's cursor is closed and
	 * pending resolver callbacks are dropped. The zoom is kept for onResume.
	 */
	@Override
	protected void onPause() {
		if(mStopMusicPlayback){
			Music.request(this, "net.velvero.music.service.stop", null);
		}
		super.onPause();
		mZoomLevel = mMap.getZoomLevel();
		deligate().onPause();
		if (mAsyncTask != null){
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		if (mEventsLoader != null){
			mEventsLoader.shutdown();
			mEventsLoader = null;
		}
		
		mMap.setEnabled(false);
		AutoCompleteTextView txtSearch = null;
		try {
			txtSearch = (AutoCompleteTextView)findViewById(R.id.txtLocationSearch);
			// The adapter or its cursor may be absent; any failure here is only logged.
			DataStoreManager.closeCursor(((CursorAdapter)txtSearch.getAdapter()).getCursor());
		} catch (Exception ex) {
			Util.warn(ex, "Something is wrong here!");
		}
		Util.warn("Closing activity");
		mLocationResolver.dropRequest(this);
		mLocationResolver.dropRequest(mAddressCallBack);
		mCurrentLocationResolver.dropRequest(mCurrentLocationCallback);
	}
	
	/**
	 * Rebuilds the screen from current state on each resume: filter and query, location and zoom,
	 * grid orientation, area, the position marker, then mode-specific overlays and observers. It
	 * stops early when the delegate reports it cannot resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!deligate().onResume()){
			return;
		}
		
		mFilter = deligate().getFilter();
		
		Intent intent = getIntent();
		mQueryUri = intent.getData();
		if (mQueryUri != null){
			mFilter.extendFrom(mQueryUri.getQuery());
		}

		mMap.setEnabled(true);
		mLocation = initLocationAndZoom(mLocation);
		mMap.getController().setZoom(mZoomLevel);
		
		// Pixel size only decides orientation. A map taller than wide gets 10 rows by 8 columns, a
		// wider one 8 rows by 10 columns; calcArea then replaces these fields with E6 cell sizes.
		mCellWidth = mMap.getWidth();
		mCellHeight = mMap.getHeight();
		
		if (mCellWidth < mCellHeight){
			mRows = MAX_CELLS_ROWS;
			mCols = MAX_CELLS_COLS;
		}else{
			mRows = MAX_CELLS_COLS;
			mCols = MAX_CELLS_ROWS;
		}
		
		mMap.preLoad();
		calcArea(mMap);
		
		Double lat = mLocation.getLatitude()*1E6;
		Double lon = mLocation.getLongitude()*1E6;
		Double alt = Double.NaN;
		if (mLocation.hasAltitude()){
			alt = mLocation.getAltitude();
		}
		
		// init current location layer
		mCurrentLocation = LocationMarker.updateMap(mMap, lat / 1E6, lon / 1E6, alt, R.drawable.blue_dot_circle, false);
		mCurrentLocation.fixed = true;
		
		// A position available at once is shown immediately and its address resolved; otherwise
		// the callback updates the status line later.
		Location l = mCurrentLocationResolver.requestLocation((Location)null, getApplicationContext(), mCurrentLocationCallback);
		if (l != null){
			mCurrentLocationCallback.onLocationResolved(l.getProvider(), l, null);
			mCurrentLocationResolver.resolveAddresses(l, mCurrentLocationCallback);
		}
		
		if (mIntentAction == ACTION_SUMMARY_INT){			
			//set location to map
			if (mLastCenter == null){
				GeoPoint center = new GeoPoint(lat.intValue(), lon.intValue());
				mMap.getController().setCenter(center);
			}else{
				mMap.getController().setCenter(mLastCenter);
				mLastCenter = null;
			}
			
			mMap.setObserver(this);
			mEventsLoader = getEventsLoader();
			mEventsLoader.start();

			//schedule update task
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkForDatabaseUpdates();
				}
			}, 1000);
		}else{
			// Outside summary mode there is no filter warning, only one marker at the location,
			// and an observer that reacts only to taps.
			findViewById(R.id.warning_bar).setVisibility(View.GONE);
			
			mLocationMarker = LocationMarker.updateMap(mMap, mLocation.getLatitude(),
					mLocation.getLongitude(), mLocation.hasAltitude() ? mLocation.getAltitude() : Double.NaN);

			// Edit mode shows the edit controls and opens the search bar, and it is the only mode
			// where the marker's fixed flag is false. View and pick show the view controls.
			if (mIntentAction == ACTION_EDIT_INT){
	    		mLocationMarker.fixed = false;
		        findViewById(R.id.layoutControls).setVisibility(View.VISIBLE);
		        findViewById(R.id.layoutControlsView).setVisibility(View.GONE);
		        triggerSearch();
	        }else{
	    		mLocationMarker.fixed = true;
		        findViewById(R.id.layoutControls).setVisibility(View.GONE);
		        findViewById(R.id.layoutControlsView).setVisibility(View.VISIBLE);
	        }

			if (mLocation != null){
		        mLocationResolver.requestLocation(mLocation, this, mAddressCallBack);
			}
			
    		mMap.setObserver(new MapViewImpl.MapObserver() {
				@Override
				public void onZoom(MapView v) {
				}
				@Override
				public void onTouch(MapViewImpl v, GeoPoint p) {
				}
				@Override
				public void onTap(MapViewImpl v, GeoPoint p) {
			        // In edit mode every tap resolves the marker's address again; in the other
			        // non-summary modes a tap closes an open search bar.
			        Location l = getCurrentLocation();
			        if (l != null && mIntentAction == ACTION_EDIT_INT){
				        mLocationResolver.requestLocation(l, MemoMapActivity.this, mAddressCallBack);
			        }
			        if (mIntentAction != ACTION_EDIT_INT){
						if (cSearchView.getVisibility() == View.VISIBLE ){
							cSearchView.setVisibility(View.GONE);
							cSearchView.setAnimation(mAnimationSearchHide);
							mAnimationSearchHide.start();
						}
			        }
				}
				@Override
				public void onMove(MapView v) {
				}
				@Override
				public void onLongPress(MapViewImpl v, GeoPoint p) {
				}
			});
		}


		AutoCompleteTextView txtSearch = (AutoCompleteTextView) findViewById(R.id.txtLocationSearch);
		// A fresh locality adapter is set on each resume, because onPause closes the previous
		// adapter's cursor.
		LocalityListAdapter lAdapter = new LocalityListAdapter(this, null);
		txtSearch.setAdapter(lAdapter);
	}
	
	/**
	 * Posts to the UI thread, so resolver callbacks may call it from any thread. With no location
	 * it reports failure at the map center and hides Street View; with null addresses it shows a
	 * resolving message. Otherwise it shows the first address with ", " turned into line breaks,
	 * so "Main St, Town" becomes two lines.
	 */
	private void updateAddressView(final Location location, final List<Address> addresses) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Double lat = null;
				Double lon = null;
				if (location == null){
					mAddressText.setText(getString(R.string.location_failed, LocationManager.NETWORK_PROVIDER));
					lat = mMap.getMapCenter().getLatitudeE6() * 1E-6;
					lon = mMap.getMapCenter().getLongitudeE6() * 1E-6;
					
					findViewById(R.id.btnOpenStreetView).setVisibility(View.GONE);
				}else{
					lat = location.getLatitude();
					lon = location.getLongitude();
					if (addresses == null){
						mAddressText.setText(getString(R.string.resolving_address));
						mLocationText.setText("");
					}else{
						mAddressText.setText(AddressHelper.buildAddressString((addresses.size() > 0) ? addresses.get(0) : null , getString(R.string.location_failed, LocationManager.NETWORK_PROVIDER)).replace(", ", "\n"));
					}
					CharSequence s = Util.buildCoordinatesText("%s, %s %s", location, "", 1, Utility.weatherScale);
					mLocationText.setText(s);
				}
				// The E6 conversion truncates: 1.2345678 degrees becomes 1234567.
				MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						new GeoPoint(Double.valueOf(lat*1E6).intValue(), Double.valueOf(lon*1E6).intValue()), Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				mAddressBaloon.setLayoutParams(lp);
				
				if (mAddressBaloon.getParent() == null){
					mMap.addView(mAddressBaloon);
				}
				mAddressBaloon.setVisibility(View.VISIBLE);
				
				// Street View availability is checked only outside summary mode; the new-memo
				// button appears only in summary mode and only with a location.
				if (mIntentAction != ACTION_SUMMARY_INT){
					displayStreetView(location);
				}
				
				if (location != null && mIntentAction == ACTION_SUMMARY_INT){
					mAddressBaloon.findViewById(R.id.btnNewMemo).setVisibility(View.VISIBLE);
				}
			}

		});
	}

	/**
	 * Runs only when online; a positive answer reveals the Street View button, and a negative one
	 * leaves it as it is.
	 */
	private void displayStreetView(Location location){
		if (Util.isOnline(getApplicationContext())){
			StreetViewService streetViewService = new StreetViewService();
			streetViewService.isPanoramaAvailable(location, new AvailabilityCallback() {
				@Override
				public void onPanoramaAvailable(Element result) {
					try{
						findViewById(R.id.btnOpenStreetView).setVisibility(View.VISIBLE);
					}catch(Exception ex){
						Util.error("Error setting Street View button", ex);
					}
				}
				@Override
				public void OnPanoramaNotAvailable() {
				}
			});
		}
	}

	/**
	 * Picks the map location in this order: the given one, latitude/longitude extras, the memo
	 * named by the data URI, a "map.area" extra, the resolver's immediate answer, and finally
	 * fixed fallback coordinates. A zoom is set only if no positive zoom exists yet: 5 for the
	 * fallback and DEFAULT_ZOOM_LEVEL otherwise.
	 */
	private Location initLocationAndZoom(Location location) {
		if (location == null){
			Intent intent = getIntent();
			Uri memoUri = intent.getData();
			
			if (intent.hasExtra("latitude")){
				double latitude = intent.getExtras().getDouble("latitude");
				if (intent.hasExtra("latitude")){
					double longitude = intent.getExtras().getDouble("longitude");
					location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(latitude);
					location.setLongitude(longitude);
				}
			}
			
			// A data URI without a numeric id surfaces as NumberFormatException, which is only
			// logged, and the search goes on.
			if (location == null && memoUri != null){
				try{
					Memo m = deligate().getDatabaseManager().getMemory(this, memoUri, false);
					location = m.location;
				}catch(NumberFormatException ex){
					Util.warn("No memo id is provided in uri for mapping action: %s", getIntent().getAction());
				}catch(Exception ex){
					Util.error(ex, "Error getting memo %s for mapping action: %s", memoUri, getIntent().getAction());
				}
			}
			
			if (location == null && intent.hasExtra("map.area")){
				location = intent.getExtras().getParcelable("map.area");
			}
		}

		if (location == null){
			location = mLocationResolver.requestLocation((Location)null, this, this);
		}
				
		if (location == null){
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(51.50055);
			location.setLongitude(-0.12533);
			if (mZoomLevel <= 0){
				mZoomLevel = 5;
			}
		}else{
			if (mZoomLevel <= 0){
				mZoomLevel = DEFAULT_ZOOM_LEVEL;
			}
		}
		
		return location;
	}

	/**
	 * Also refreshes the filter warning bar. The reader runs on the loader's thread and queries
	 * memos that lie strictly inside mArea and also match the filter.
	 */
	private EventsLoader<MapEvent> getEventsLoader() {
		deligate().updateWarning(findViewById(R.id.warning_bar), mFilter);
		return new EventsLoader<MapEvent>(this,
			new EventsReader<MapEvent>() {
				final String SELECTION = "(data3 > %s AND data3 < %s) AND (data4 > %s AND data4 < %s)";
				@Override
				public boolean readEvents(Context context, long from, long to, List<MapEvent> events) {
					Util.warn("Starting events reading task in %s", Thread.currentThread().getName());
					DataStoreManager db = deligate().getDatabaseManager();
					Cursor cursor = null;
					try{
						// With filter clause F and mArea bottom -800, top 800, left -1000, right
						// 1000, the query is "F AND (data3 > -800 AND data3 < 800) AND (data4 >
						// -1000 AND data4 < 1000)". Memos exactly on an edge are left out.
						String query = "";
						String filterQuery = mFilter.extendQuery(null);
						if (filterQuery != null){
							query = filterQuery + " AND ";
						}
						query += String.format(SELECTION, mArea.bottom , mArea.top,
								mArea.left, mArea.right);
						Util.warn("Reading memories locations...");
						cursor = db.getMemories(MemoMapActivity.this, new String[]{"_id","created","header","data3","data4","locality"}, query, null);
						// The list is filled while holding its monitor; null localities become
						// empty strings for the balloon rows.
						synchronized (events) {
							MapEvent e;
							while(cursor.moveToNext()){
								e = new MapEvent();
								e.id = cursor.getLong(0);
								e.timestamp = cursor.getLong(1);
								e.title = cursor.getString(2);
								e.lat = cursor.getInt(3);
								e.lon = cursor.getInt(4);
								e.locality = cursor.getString(5);
								if (e.locality == null){
									e.locality = "";
								}
								events.add(e);
							}
						}
						Util.info("%s memorie's locations read", events.size());
					}finally{
						DataStoreManager.closeCursor(cursor);
					}
					Util.warn("Finishing events reading task in %s", Thread.currentThread().getName());
					return true;
				}
			});
	}
	
	/**
	 * Debounce window for reloads, in milliseconds.
	 */
	private static final int REQUEST_DELAY_MILLIS = 500;

	/**
	 * Collapses bursts of move and zoom events into one reload. The first request shows the
	 * loading indicator and schedules reloadEvents 500 ms later, and requests that arrive before
	 * it runs are ignored. Five onMove calls within 200 ms therefore cause a single reload.
	 */
	private void requestReloadEvents(){
		if (!mIsReloadRequested){
			Util.debug("Queuing reload request");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.LoadingLayout).setVisibility(View.VISIBLE);				
				}
			});
			mIsReloadRequested = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MemoMapActivity.this.reloadEvents();
					mIsReloadRequested = false;
				}
			}, REQUEST_DELAY_MILLIS);
		}else{
			Util.debug("Ignoring reload request due to existing queued");
		}
	}
	
	/**
	 * Recomputes the area and loads the events inside it. On completion, a background AsyncTask
	 * bins them into grid cells and then swaps the overlays on the UI thread. A binning task still
	 * running from an earlier reload is cancelled, so its onPostExecute does not apply stale
	 * overlays.
	 */
	private void reloadEvents(){
		if (mEventsLoader != null){
			findViewById(R.id.LoadingLayout).setVisibility(View.VISIBLE);				
			calcArea(mMap);
			final List<MapEvent> events = new ArrayList<MapEvent>();
			// The first Runnable handles completion; the second handles a cancelled load and hides
			// the indicator.
			mEventsLoader.load(0, Long.MAX_VALUE, events, new Runnable() {
				@Override
				public void run() {
					// mMapEvents persists across reloads, so every cell is emptied before binning
					// again.
					clearEventsArray();
					
					final MemoMapItems notes = new MemoMapItems(MemoMapActivity.this, getResources().getDrawable(R.drawable.ico_notes));
					final MemoMapItems items = new MemoMapItems(MemoMapActivity.this, getResources().getDrawable(R.drawable.ico_item));
					if (loadTask!=null && !loadTask.isCancelled()){
						loadTask.cancel(true);
					}
					loadTask = new AsyncTask<Object, Integer, Object>(){

						@Override
						protected Object doInBackground(Object... params) {
							Util.warn("Starting events loading task in %s", Thread.currentThread().getName());
							synchronized(mMapEvents){
								Util.warn("Events for map: " + events.size());
								for (MapEvent e:events){
									// With left -1000, right 1000, bottom -800, top 800, 8 columns
									// and 10 rows, cells are 250 by 160. A memo at lon 100, lat
									// 700 gets x = 4 and y = 9 - 9 = 0, so index 4.
									int x = (e.lon - mArea.left) / mCellWidth;
									// Rows count down from the top, so a memo at the area's south
									// edge lands on row mRows - 1 and one in the northern band on
									// row 0.
									int y = mRows - 1 - (e.lat - mArea.bottom) / mCellHeight;
									int idx = (y * mCols) + x;
									// Indexes outside the array are dropped.
									if (idx >= 0 && idx < mMapEvents.length){
										mMapEvents[idx].add(e);
									}
								}
								
								// Cells holding several memos become one cluster on the notes
								// overlay, a single memo becomes an EventItem on the items
								// overlay, and empty cells add nothing.
								for (ComposedMapEvent o:mMapEvents){
									if (o.size() > 1){
										notes.addEvent(o);
									}else if (o.size() == 1){
										MapEvent event = o.get(0);
										OverlayItem overlay = new EventItem(event);
										items.addEvent(overlay);
									}
								}
							}
							Util.info("Composed events on a map: " + notes.size());
							Util.info("Single events on a map: " + items.size());
							Util.warn("Finishing events loading task in %s", Thread.currentThread().getName());
							return null;
						}
						
						@Override
						protected void onCancelled() {
							super.onCancelled();
							findViewById(R.id.LoadingLayout).setVisibility(View.GONE);
						}
						
						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							try {
								// The overlay list is rebuilt under the map's monitor: position
								// dot, marker, then the two fresh overlays. The finally block
								// hides the loading indicator even if the rebuild throws.
								synchronized (mMap) {
									List<Overlay> overlays = mMap.getOverlays();
									overlays.clear();
									// The current location marker is added back when it is kept,
									// and once it is lost it is requested again.
									if (mCurrentLocation != null){
										overlays.add(mCurrentLocation);
									}
									if (mCurrentLocation == null){
										mCurrentLocationResolver.dropRequest(mCurrentLocationCallback);
										Location l = mCurrentLocationResolver.requestLocation((Location)null, getApplicationContext(), mCurrentLocationCallback);
										if (l != null){
											mCurrentLocationCallback.onLocationResolved(l.getProvider(), l, null);
											mCurrentLocationResolver.resolveAddresses(l, mCurrentLocationCallback);
										}
									}
									
									if (mLocationMarker != null){
										overlays.add(mLocationMarker);
									}
									
									overlays.add(notes);
									overlays.add(items);
								}
								mMap.postInvalidate();
							}finally{
								findViewById(R.id.LoadingLayout).setVisibility(View.GONE);
							}
							notes.setOnItemTapListener(MemoMapActivity.this);
							items.setOnItemTapListener(MemoMapActivity.this);
							
							//restore back tab if the case
							if (mLastList > 0){
								ItemizedOverlay overlay;
								if (mLastList == BackRecord.NOTE_OVERLAY){
									overlay = items;
								}else{
									overlay = notes;
								}
								if (mLastSelection != -1  && mLastSelection < overlay.size()){
									onTap(overlay, mLastSelection, overlay.getItem(mLastSelection));
								}
								mLastList = -1;
								mLastSelection = -1;
							}
						}
					};
					loadTask.execute();
				}
			}, new Runnable() {
				@Override
				public void run() {
					Util.debug("Events loading cancelled");
					findViewById(R.id.LoadingLayout).setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Binning task of the latest reload, kept so the next reload can cancel it.
	 */
	AsyncTask<Object, Integer, Object> loadTask = null;
	
	/**
	 * Returns the marker's location when any overlay is present, and otherwise the location the
	 * screen started with, under the launching action and data.
	 */
	public void onDone(View v){
		if (mMap.getOverlays().size() > 0){
			mLocation = getCurrentLocation();
		}
		Intent intent = new Intent(getIntent().getAction(), getIntent().getData());
		intent.putExtra("location", mLocation);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns null when the map has no overlays or no marker is set; callers then skip memo
	 * creation and Street View.
	 */
	private Location getCurrentLocation() {
		List<Overlay> overlaysList = mMap.getOverlays();
        if (overlaysList == null || overlaysList.size() == 0 || mLocationMarker == null){
        	return null;
        }
		return mLocationMarker.getLocation();
	}

	
	/**
	 * Drops the stored filter and strips filter parameters from the query URI. The URI is written
	 * back to the intent so onResume does not restore the old filter, then a reload is requested.
	 */
	public void onClearFilter(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mFilter = Filter.dropFilter(prefs);
		if (mQueryUri != null){
			mQueryUri = Filter.clearFilterFrom(mQueryUri);
			mFilter.extendFrom(mQueryUri.getQuery());
		}
		Intent intent = getIntent();
		intent.setData(mQueryUri);
		setIntent(intent);
		requestReloadEvents();
		deligate().updateWarning(findViewById(R.id.warning_bar), mFilter);
	}
	
	public void onCancel(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Outside edit mode the saved location is the map center, so a recreated screen recenters
	 * there; edit mode keeps the picked mLocation. Zoom is saved too and restored with -1 as its
	 * default.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);

		if (mIntentAction != ACTION_EDIT_INT){
			GeoPoint center = mMap.getMapCenter();//save last position
			mLocation = new Location(LocationManager.GPS_PROVIDER);
			mLocation.setLatitude(center.getLatitudeE6() * 1E-6);
			mLocation.setLongitude(center.getLongitudeE6() * 1E-6);
		}
		
		outState.putParcelable("location", mLocation);
		outState.putInt("zoom", mMap.getZoomLevel());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		deligate().onRestoreInstanceState(inState);
		mLocation = inState.getParcelable("location");
		mZoomLevel = inState.getInt("zoom", -1);
	}

	@Override
	public boolean onLocationResolveStart(final String provider) {
		// Resolver callbacks may arrive off the UI thread, so view changes are posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.searchProgress).setVisibility(View.VISIBLE);
				Util.toast(MemoMapActivity.this, String.format(getString(R.string.obtaining_location), provider));
			}
		});
		return true;
	}

	/**
	 * On success the marker is replaced at the resolved point; summary mode then reloads events,
	 * and every mode shows the address. Zoom is raised to at least DEFAULT_ZOOM_LEVEL, so 5
	 * becomes 15 while 17 stays 17. On failure the progress indicator and Street View button are
	 * hidden.
	 */
	@Override
	public boolean onLocationResolved(final String provider, final Location location, final List<Address> addresses) {
		if (location != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.searchProgress).setVisibility(View.INVISIBLE);
					Util.toast(MemoMapActivity.this, String.format(getString(R.string.location_resolved), provider));
					if (mLocationMarker != null){
						mMap.getOverlays().remove(mLocationMarker);
					}
					mLocationMarker = LocationMarker.updateMap(mMap, location.getLatitude(), location.getLongitude(),
							location.hasAltitude() ? location.getAltitude() : Double.NaN);
					if (mIntentAction == ACTION_SUMMARY_INT){
						mLocationMarker.fixed = true;
						requestReloadEvents();
						updateAddressView(location, addresses);
					}else{
						updateAddressView(location, addresses);
						if (mIntentAction == ACTION_EDIT_INT){
							mLocationMarker.fixed = false;
						}else{
							mLocationMarker.fixed = true;
						}
					}
					if (mZoomLevel < DEFAULT_ZOOM_LEVEL){
						mZoomLevel = DEFAULT_ZOOM_LEVEL;
					}
					mMap.getController().setZoom(mZoomLevel);
				}
			});
		}else{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.searchProgress).setVisibility(View.INVISIBLE);
					findViewById(R.id.btnOpenStreetView).setVisibility(View.GONE);
					Util.toast(MemoMapActivity.this, String.format(getString(R.string.location_failed), provider));
				}
			});
		}
		return true;
	}
	
	/**
	 * Step codes for the locality task; each one also indexes that task's queries array.
	 */
	private static final int FIX_ALL_LOCALITIES = 0;
	private static final int FIX_ADDRESSES = 1;
	private static final int FIX_COORDINATES = 2;
	
	private boolean mIsSatellite;
	
	/**
	 * Feeds the address balloon; when a lookup starts it shows the marker with a placeholder
	 * updating list.
	 */
	private LocationResolver.ResolverCallback mAddressCallBack = new LocationResolver.ResolverCallback() {
		@Override
		public boolean onLocationResolved(String provider, Location location, List<Address> addresses) {
			updateAddressView(location, addresses);
			return true;
		}
		@Override
		public boolean onLocationResolveStart(String provider) {
			updateAddressView(getCurrentLocation(), AddressHelper.getUpdatingList(getApplicationContext()));
			return true;
		}
	};
	
	/**
	 * Callback for the device position. It stores each result in fields and reposts itself, so run
	 * applies them on the UI thread. A start event clears the fields, so the status line shows NA
	 * until a position arrives.
	 */
	private class CurrentLocationResolver implements Runnable, LocationResolver.ResolverCallback {

		private Location location = null;
		private Address address = null;		
		
		private String provider = null;

		@Override
		public boolean onLocationResolved(String provider, Location location, List<Address> addresses) {
			this.provider = provider;
			this.location = location;
			// The previous address is kept when an answer carries none.
			if (addresses != null && addresses.size() > 0){
				address = addresses.get(0);
			}
			mHandler.post(this);
			return true;
		}

		@Override
		public boolean onLocationResolveStart(String provider) {
			this.provider = provider;
			this.location = null;
			this.address = null;
			mHandler.post(this);
			return true;
		}
		
		@Override
		public void run() {
			// The old dot is removed first; a null location leaves no dot, and the next overlay
			// rebuild asks for a new position.
			if (mCurrentLocation != null){
				mMap.getOverlays().remove(mCurrentLocation);
				mCurrentLocation = null;
			}
			try{
				if (location != null){
					provider = location.getProvider();
					mCurrentLocation = LocationMarker.updateMap(mMap, location.getLatitude(), location.getLongitude(), location.hasAltitude() ? location.getAltitude() : Double.NaN, 
							R.drawable.blue_dot_circle, false);
					mCurrentLocation.fixed = true;
					mMap.postInvalidate();
					
					CharSequence l = Util.buildCoordinatesText(location, "NA", Utility.weatherScale);
					CharSequence a = AddressHelper.buildAddressString(address, "NA");
					((TextView)findViewById(R.id.txtCurrentLocation)).setText(getString(R.string.current_location_fix, provider, l, a));
				}else{
					((TextView)findViewById(R.id.txtCurrentLocation)).setText(getString(R.string.current_location_fix, provider, "NA", "NA"));
				}
			}catch(Exception ex){
				((TextView)findViewById(R.id.txtCurrentLocation)).setText(getString(R.string.current_location_fix, "NA", "NA", "NA"));
				Util.error("Error setting current location", ex);
			}
		}
	}
	
	/**
	 * Strategy for memos with coordinates: it reads data3, data4 and data5, resolves the point to
	 * addresses, and stores locality, altitude and the marshalled address. mLocation holds the row
	 * being processed, so one task at a time can use it.
	 */
	ResolvingObject<Location> locationResolver = new ResolvingObject<Location>() {
		private Location mLocation;
		
		@Override
		public Location read(Cursor cursor) {
			// Columns follow the projection _id, data3, data4, address, data5: 1 and 2 are E6
			// coordinates, and 4 is the altitude, left null when absent.
			Double alt = null;
			if (!cursor.isNull(4)){
				alt = cursor.getDouble(4);
			}
			mLocation = AddressHelper.parseLocation(null, 
					cursor.getInt(1),//lat
					cursor.getInt(2),//lon
					alt);
			return mLocation;
		}
		
		@Override
		public void resolve(Context context, ResolverCallback callback) {
			Util.debug("Resolving address for " + mLocation);
			mLocationResolver.requestLocation(mLocation, context, callback);
		}

		@Override
		public Location getObject() {
			return mLocation;
		}

		// Returns true only when a non-empty address was marshalled; otherwise the locality task
		// discards the values. An empty address counts as none.
		@Override
		public boolean prepareValues(ContentValues values, Location location,
				List<Address> addresses) {
			boolean result = false;
			Address address = null;
			if (addresses.size() > 0){
				address = addresses.get(0);
				if (AddressHelper.isEmpty(address)){
					address = null;
				}
			}
			String locality = AddressHelper.getLocality(address);
			values.put("locality", locality);
			
			if (location != null && location.hasAltitude()){
				values.put("data5", location.getAltitude());
			}
			
			if (address != null){
				Util.debug("Processing t"
						+ address + "\n\tfor "
						+ location + "\n\t{"
						+ mLocation + "}");
				
				try{
					values.put("address", AddressHelper.marshall(address));
					result = true;
				}catch(IOException ex){
					Util.error(ex, "Error marshalling address %s", address);
				}
			}else{
				values.putNull("address");
			}
			
			return result;
		}
		
		public String toString() {
			return mLocation != null ? String.format("lat: %s, lon: %s", mLocation.getLatitude(), mLocation.getLongitude()) : "N/A";
		};
	};
	
	/**
	 * Strategy for memos with an address but no coordinates: it unmarshals the stored address,
	 * resolves it to a location, and writes E6 coordinates, altitude and locality.
	 */
	ResolvingObject<Address> addressResolver = new ResolvingObject<Address>() {
		private Address mAddress;
		
		@Override
		public Address read(Cursor cursor) {
			// Stored addresses are unmarshalled; a failure leaves no address, so the memo is
			// skipped.
			String s = cursor.getString(cursor.getColumnIndex("address"));//address
			try {
				mAddress = AddressHelper.unmarshallAddress(s);
			} catch (Exception ex) {
				mAddress = null;
				Util.error(ex, "Error unmarshalling address %s", s);
			}
			return mAddress;
		}
		
		// A disabled address is answered at once with no location and an empty list. prepareValues
		// then returns false, so the row is left unchanged.
		@Override
		public void resolve(Context context, ResolverCallback callback) {
			if (!AddressHelper.isDisabled(mAddress)){
				Util.debug("Resolving location for " + mAddress);
				mLocationResolver.requestLocation(mAddress, context, callback);
			}else{
				callback.onLocationResolved(null, null, new ArrayList<Address>());
			}
		}
		
		@Override
		public Address getObject() {
			return mAddress;
		}

		@Override
		public boolean prepareValues(ContentValues values, Location location,
				List<Address> addresses) {
			boolean result;
			Util.debug("Processing location " + location + "\n\tfor "
					+ mAddress + "\n\t{"
					+ ((addresses.size() > 0) ? addresses.get(0) : "null")
					+ "}");
			
			// Locality is written only when an address came back.
			if (addresses.size() > 0){
				Address address = addresses.get(0);
				if (AddressHelper.isEmpty(address)){
					address = null;
				}
				String locality = AddressHelper.getLocality(address);
				values.put("locality", locality);
			}

			// Returns true only with a location; the nulls written otherwise are cleared by the
			// locality task before any update.
			if (location != null){
				values.put("data3", Double.valueOf(location.getLatitude()*1E6));
				values.put("data4", Double.valueOf(location.getLongitude()*1E6));
				if (location.hasAltitude()){
					values.put("data5", location.getAltitude());
				}
				result = true;
			}else {
				values.putNull("data3");
				values.putNull("data4");
				values.putNull("data5");
				result = false;
			}
			return result;
		}
		
		public String toString() {
			return mAddress != null && mAddress.hasLatitude() && mAddress.hasLongitude() ? String.format("%s, lat: %s, lon: %s", mAddress.getLocality(), mAddress.getLatitude(), mAddress.getLongitude()) : "N/A";
		};
	};
	
	/**
	 * One instance serves every request and dropRequest call on mCurrentLocationResolver.
	 */
	private LocationResolver.ResolverCallback mCurrentLocationCallback = new CurrentLocationResolver();
	
	/**
	 * Per-row strategy for the locality task. read parses the row's source value, and null skips
	 * the row; resolve starts an asynchronous lookup; prepareValues turns the answer into column
	 * updates and returns whether to write them.
	 */
	private interface ResolvingObject<T>{
		T read(Cursor cursor);
		T getObject();
		boolean prepareValues(ContentValues values, Location location, List<Address> addresses);
		void resolve(Context context, ResolverCallback callback);
	}
	
	/**
	 * Moves memos that still hold a text location into integer columns. data3 and data4 receive
	 * latitude and longitude times 1E6, rounded, so 12.3456789 becomes 12345679; data5 gets the
	 * altitude or null, and location is nulled. The task stops early when cancelled, and any error
	 * ends it with a count of 0.
	 */
	private AsyncTask<Integer, Integer, Integer[]> getMigrationTask(){
		return new AsyncTask<Integer, Integer, Integer[]>() {
			final String query = "location NOT NULL";
			@Override
			protected Integer[] doInBackground(Integer... params) {
			    Thread.currentThread().setName("M-LOC-MIGRATION-TASK");
				Util.warn("Starting location migration task in %s", Thread.currentThread().getName());
				int counter = 0;
				DataStoreManager db = deligate().getDatabaseManager();
				ContentResolver cr = getApplicationContext().getContentResolver();
				ContentValues values = new ContentValues();
				Cursor cursor = null;
				try{
					cursor = db.getMemories(MemoMapActivity.this, new String[]{"_id","location"}, query, null);
					while (cursor.moveToNext() && !isCancelled()){
						counter++;
						values.clear();
						Location l = AddressHelper.parseLocation(cursor.getString(1), null, null, null);
						if (l != null){
							int lat = (int)Math.round(l.getLatitude()*1E6);
							int lon = (int)Math.round(l.getLongitude()*1E6);
							values.put("data3", lat);
							values.put("data4", lon);
							if (l.hasAltitude()){
								values.put("data5", l.getAltitude());
							}else{
								values.putNull("data5");
							}
							
							values.putNull("location");
							//update
							cr.update(Memo.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(cursor.getLong(0))});
							Util.warn("Converted from %s to [lat: %s, lon: %s]", l, lat, lon);
							if (mArea.contains(lon, lat)){
								MemoMapActivity.this.requestReloadEvents();
							}
						}
					}
					// After any row is read, the map reloads so converted memos appear.
					if (counter > 0){
						MemoMapActivity.this.requestReloadEvents();
					}
				}catch(Exception ex){
					Util.warn(ex, "Error converting coordinates");
					return new Integer[]{0};
				}finally{
					DataStoreManager.closeCursor(cursor);
				}
				Util.warn("Finished location migration task in %s", Thread.currentThread().getName());
				return new Integer[]{counter};
			}
			
			protected void onCancelled() {
				super.onCancelled();
				mAsyncTask = null;
				findViewById(R.id.ConversionLayout).setVisibility(View.GONE);
			};
			
			// With auto sync on, it hands over to the locality task, first for missing addresses
			// and then for missing coordinates.
			@Override
			protected void onPostExecute(Integer[] result) {
				super.onPostExecute(result);
				findViewById(R.id.ConversionLayout).setVisibility(View.GONE);
				if (mAutoSync){
					mAsyncTask = getLocalityUpdateTask().execute(FIX_ADDRESSES, FIX_COORDINATES);
				}else{
					mAsyncTask = null;
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				findViewById(R.id.ConversionLayout).setVisibility(View.VISIBLE);
			}
		};
	}
	
	/**
	 * Runs one step per task: the first parameter chooses the strategy and query, and the rest are
	 * returned so onPostExecute starts a new task for them. (FIX_ADDRESSES, FIX_COORDINATES) runs
	 * addresses, then a second task with (FIX_COORDINATES), whose null result ends the chain.
	 */
	private AsyncTask<Integer, Integer, Integer[]> getLocalityUpdateTask() {
		return new AsyncTask<Integer, Integer, Integer[]>() {
			private TextView mIndicator;
			private String mInfoMsg;
	    	
			// Carries each row's values from the resolver callback to the waiting background
			// thread; an empty entry means the write is skipped.
			private LinkedBlockingQueue<ContentValues> mQueue = new LinkedBlockingQueue<ContentValues>();
			// The resolver holds its callbacks weakly, so the task keeps the one it waits for.
			private ResolverCallback mCallback;
			
			// Indexed by step code: 0 selects all memos with coordinates, 1 those with coordinates
			// but no address, 2 those with an address but no coordinates.
			final String[] queries = new String[]{
					"data3 NOT NULL AND data4 NOT NULL ",
					"data3 NOT NULL AND data4 NOT NULL AND address IS NULL ",
					"address NOT NULL AND data3 IS NULL AND data4 IS NULL "};
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Appends the percentage to the step's message, as ": 25%".
				mIndicator.setText(String.format(mInfoMsg + ": %s%%", values[0]));
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				Util.debug("LOC-FIX: Address fix is cancelled");
				mAsyncTask = null;
				findViewById(R.id.ConversionLayout).setVisibility(View.GONE);
			}
			
			@Override
			protected void onPostExecute(Integer[] result) {
				super.onPostExecute(result);
				if (result != null && result.length > 0){
					mAsyncTask = MemoMapActivity.this.getLocalityUpdateTask().execute(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
		        mIndicator = (TextView)findViewById(R.id.conversionMsg);
		        mIndicator.setText(getString(R.string.resolving_progress));
				findViewById(R.id.ConversionLayout).setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Integer[] doInBackground(Integer... params) {
			    Thread.currentThread().setName("M-LOC-FIX-TASK/" + Thread.currentThread().hashCode());
			    Util.warn("LOC-FIX: Starting location fix task in %s with params: %s", Thread.currentThread().getName(), Arrays.toString(params));
				if (params.length == 0){
					return null;
				}
				ResolvingObject<?> resolver;
				// Both address steps read coordinates and resolve addresses; only the coordinates
				// step uses the address strategy.
				switch(params[0]){
					case FIX_COORDINATES:
						mInfoMsg = getString(R.string.attempt_to_fix_locations);
						resolver = addressResolver;
						break;
					case FIX_ADDRESSES:
						mInfoMsg = getString(R.string.attempt_to_fix_addresses);
						resolver = locationResolver;
						break;
					case FIX_ALL_LOCALITIES:
						mInfoMsg = getString(R.string.attempt_to_fix);
						resolver = locationResolver;
						break;
					default:
						throw new RuntimeException();//must not happen
				}
				publishProgress(0);
				
				// The user's filter narrows the step's base query.
				String query = mFilter.extendQuery(queries[params[0]]);
				DataStoreManager db = deligate().getDatabaseManager();
				Cursor cursor = null;
				try{
					cursor = db.getMemories(MemoMapActivity.this, new String[]{"_id", "data3", "data4", "address", "data5"}, query, null);
					int count = cursor.getCount();
					int i = 0;
					while (cursor.moveToNext()){
						Util.debug("LOC-FIX: Reading data...");
						final Object object = resolver.read(cursor);
						if (object!=null){
							Util.debug("LOC-FIX: Resolving...");
							final ResolvingObject<?> target = resolver;
							// Each row is resolved synchronously: the callback queues one
							// ContentValues and the loop waits on take until it arrives. Interim
							// answers whose first address is an update marker queue nothing, so
							// the wait continues until a final answer.
							resolver.resolve(MemoMapActivity.this, mCallback = new ResolverCallback() {
								@Override
								public boolean onLocationResolved(String provider, Location location, List<Address> addresses) {
									if (addresses != null && addresses.size() > 0){
										Address address = addresses.get(0);
										if (AddressHelper.isUpdate(address)){
											Util.debug("LOC-FIX: Address fix is on the way for %s", target);
											return true;
										}else{
											Util.debug("LOC-FIX: Address fix obtained for %s with %s", target, address != null ? address.getLocality() : "NA");
										}
									}
									ContentValues values = new ContentValues();
									// A failed preparation still queues an empty set, so the loop
									// wakes up and skips the write.
									if (!target.prepareValues(values, location, addresses)){
										Util.debug("LOC-FIX: Fix for %s has failed", target);
										values.clear();
									}
									Util.debug("LOC-FIX: Queueing values");
									try {
										mQueue.put(values);
									} catch (InterruptedException e) {
										Util.warn(e, "Interrupted queueing");
									}
									Util.debug("LOC-FIX: Address fix is finished");
									return true;
								}
								@Override
								public boolean onLocationResolveStart(String provider) {
									return true;
								}
							});
							Util.debug("LOC-FIX: Reading queue...");
							try {
								ContentValues values = mQueue.take();
								Util.debug("LOC-FIX: Queue is read. Left: %s", String.valueOf(mQueue.size()));
								if (values.size() > 0){
									Util.debug("LOC-FIX: Updating database...");
									Uri uri = Uri.withAppendedPath(Memo.CONTENT_URI, Long.toString(cursor.getLong(0)));
									db.update(MemoMapActivity.this, uri, values, null, null);
								}else{
									Util.debug("LOC-FIX: Fix has failed. No database update");
								}
							} catch (InterruptedException e) {
								Util.warn(e, "Interrupted queue read");
								return null;
							}
						}
						// Progress is computed before the increment, so with 4 rows it reports 0,
						// 25, 50 and 75.
						if (count > 0){
							publishProgress(i++*100/count);
						}
						Thread.yield();
					}
					// Remaining steps: [1, 2] leaves [2], and a single step leaves null.
					Integer[] next = null;
					if (params.length > 1){
						next = new Integer[params.length - 1];
						System.arraycopy(params, 1, next, 0, params.length - 1);
					}
					return next;
				}catch(Exception ex){
					Util.error("LOC-FIX: Error fixing locations", ex);
				}finally{
					DataStoreManager.closeCursor(cursor);
					Util.debug("LOC-FIX: Locations fix is [%s]: %s", mEventsLoader == null ? "cancelled" : "finished", Arrays.toString(params));
					DataStoreManager.closeCursor(cursor);
					mAsyncTask = null;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.ConversionLayout).setVisibility(View.GONE);				
						}
					});
				}
				return null;
			}
		};
	}
	
	/**
	 * Navigation state sent to the memo viewer: map center in E6 units, the location in degrees,
	 * zoom, and which balloon overlay and row were open (-1 when none).
	 */
	public static class BackRecord implements Serializable{
		/**
		 * Overlay kinds stored in the balloon tag: a single memo tapped directly, or a cluster
		 * balloon.
		 */
		private static final int NOTE_OVERLAY = 1;
		private static final int MULTI_OVERLAY = 2;

		private static final long serialVersionUID = -4744004789625374735L;
		int centerLat;
		int centerLon;
		double locLat;
		double locLon;
		int overlay;
		int selection;
		int zoomLevel;
		
		
	}
	
	/**
	 * Kept in mAsyncTask, so the menu sees work in progress and onPause can cancel it.
	 */
	private void checkForDatabaseUpdates(){
		mAsyncTask = getMigrationTask();
		mAsyncTask.execute();
	}
	
	/**
	 * Empties every cell while holding the same lock as the binning task.
	 */
	private void clearEventsArray(){
		synchronized(mMapEvents){
			for (int i=0; i<mMapEvents.length; i++){
				mMapEvents[i].clear();
			}
		}
	}
	
	public void onSearchOpen(View v) {
		triggerSearch();
	}
	
	/**
	 * Any touch hides an open cluster balloon through the pin-hide chain. In summary mode it also
	 * hides the address balloon and drops the marker.
	 */
	@Override
	public void onTouch(MapViewImpl mapViewImpl, GeoPoint p) {
		if (mBaloon.getParent() != null && mBaloon.getVisibility() == View.VISIBLE){
			mPinView.setAnimation(mPinAnimationHide);
			mPinAnimationHide.start();
		}
		if (mIntentAction == ACTION_SUMMARY_INT){
			mAddressBaloon.setVisibility(View.GONE);
			if (mLocationMarker != null){
				mMap.getOverlays().remove(mLocationMarker);
				mLocationMarker = null;
			}
		}
	}
	
	@Override
	public void onTap(MapViewImpl v, GeoPoint p) {
		if (mIntentAction != ACTION_EDIT_INT && cSearchView.getVisibility() == View.VISIBLE){
			cSearchView.setVisibility(View.GONE);
			cSearchView.setAnimation(mAnimationSearchHide);
			mAnimationSearchHide.start();
		}
	}
	
	/**
	 * In summary mode a long press moves the marker to the pressed point and resolves its address;
	 * other modes ignore it.
	 */
	@Override
	public void onLongPress(MapViewImpl v, GeoPoint p) {
		if (mIntentAction == ACTION_SUMMARY_INT){// reset position
			if (mLocationMarker != null){
				mMap.getOverlays().remove(mLocationMarker);
			}
			
			mLocationMarker = LocationMarker.updateMap(mMap, p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, 
					Double.NaN, R.drawable.ico_pin, false);
			mLocationMarker.fixed = true;
			
			Location l = getCurrentLocation();
			mLocationResolver.requestLocation(l, this, mAddressCallBack);
		}
	}

	/**
	 * Map movement and zoom both lead to a debounced reload.
	 */
	@Override
	public void onMove(MapView v) {
		requestReloadEvents();
	}

	@Override
	public void onZoom(MapView v) {
		requestReloadEvents();
	}

	/**
	 * Derives the visible box from the map center and spans in E6 units and splits it into mCols
	 * by mRows cells. A center latitude of 1,000,000 with a latitude span of 20,000 gives top
	 * 1,010,000 and bottom 990,000, and 10 rows then make cells 2,000 high. Integer division drops
	 * any remainder.
	 */
	private void calcArea(MapView v){
        //calculate area
        Util.debug("Fixing area: Zoom: %s, Center: %s, Lat span: %s, Lon span; %s ", v.getZoomLevel(), v.getMapCenter(), v.getLatitudeSpan(), v.getLongitudeSpan());
        
        int latSpan = Math.round(v.getLatitudeSpan() * 0.5f);
		int longSpan = Math.round(v.getLongitudeSpan() * 0.5f);
        
		int cLat = v.getMapCenter().getLatitudeE6();
		int cLon = v.getMapCenter().getLongitudeE6();
		
		mArea.left = cLon - longSpan;
        mArea.top = cLat + latSpan;
        mArea.right = cLon + longSpan;
        mArea.bottom = cLat - latSpan;

        mCellWidth = Math.abs(mArea.right - mArea.left) / mCols;
        mCellHeight = Math.abs(mArea.bottom - mArea.top) / mRows;
        
        Util.debug("Cell w:%s, h:%s", mCellWidth, mCellHeight);
        Util.debug("Map Area: %s", mArea);
	}
	
	/**
	 * A cluster tap fills the balloon with the cluster's memos and sizes it to 70% of the shorter
	 * and 50% of the longer screen side, so 480 × 800 gives 336 by 400. Balloon and pin are
	 * attached invisibly, and the map scrolls before the show animation plays. A single-memo tap
	 * opens the viewer. The tapped index is kept for the BackRecord.
	 */
	@Override
	public boolean onTap(ItemizedOverlay<OverlayItem> overlay, int index, OverlayItem item) {
		if (item instanceof ComposedMapEvent){
			mBaloonList.setAdapter(new ArrayAdapter<MapEvent>(this, R.layout.baloon_list_item, R.id.title, ((ComposedMapEvent)item).toArray()){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView lText = (TextView)v.findViewById(R.id.locality);
					lText.setText(getItem(position).locality);
					TextView lDate = (TextView)v.findViewById(R.id.date);
					long millis = getItem(position).timestamp;
					// Rows without a positive timestamp show no date.
					lDate.setText(millis > 0 ? Util.dateShort(MemoMapActivity.this, millis) : "");
					return v;
				}
			});
			int sHeight = Math.abs(mArea.bottom - mArea.top);
			// Centering a quarter of the visible height south of the cluster puts the cluster in
			// the upper part of the screen. This leaves room for the balloon, which is anchored by
			// its top edge at the cluster point.
			GeoPoint point = new GeoPoint(Math.round(item.getPoint().getLatitudeE6() - 0.25f*sHeight),
					item.getPoint().getLongitudeE6());
			Point size = new Point();
			size.x = getWindowManager().getDefaultDisplay().getWidth();
			size.y = getWindowManager().getDefaultDisplay().getHeight();
			int w = Math.round(Math.min(size.x, size.y) * 0.7f);
			int h = Math.round(Math.max(size.x, size.y) * 0.5f);
			mBaloon.setLayoutParams(new MapView.LayoutParams(w, h, item.getPoint(), Gravity.TOP|Gravity.CENTER_HORIZONTAL));
			mBaloon.setVisibility(View.INVISIBLE);
			if (mBaloon.getParent() == null){
				mMap.addView(mBaloon);
			}
			mPinView.setVisibility(View.INVISIBLE);
			if (mPinView.getParent() == null){
				mMap.addView(mPinView);
			}
			mMap.getController().animateTo(point , new Runnable() {
					@Override
					public void run() {
						mBaloon.setAnimation(mAnimationShow);
						mAnimationShow.start();
					}
				});
		}else if (item instanceof EventItem){
			showMemo(((EventItem)item).event.id);
			mBaloon.setTag(Integer.valueOf(BackRecord.NOTE_OVERLAY));
		}
		mBaloonList.setTag(Integer.valueOf(index));
		return true;
	}
}
