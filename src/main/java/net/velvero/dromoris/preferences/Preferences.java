package net.velvero.dromoris.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Map;

import net.velvero.commons.music.Music;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.service.EncryptionServiceCallback;
import net.velvero.dromoris.util.FontManager;
import net.velvero.dromoris.util.Utility;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.util.Util;

/**
 * Settings screen. It loads the preference XML, attaches change listeners that keep related
 * options consistent, and refreshes every summary through updateSummary. Address lookup turned off
 * unchecks map, GPS and weather. Turning GPS on requires the GPS provider, otherwise the user is
 * offered location settings. The font list is extended with fonts found on the device, and music
 * options are removed when the music service is absent. Between onResume and onPause the activity
 * listens to shared-preference changes: a language change restarts it, and any other change
 * refreshes all summaries. Encryption service callbacks disable the signature option while the
 * service runs.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, EncryptionServiceCallback.ServiceEventHandler {
	
	/**
	 * Intent extra holding the item position to open in the root preference screen.
	 */
	public final static String EXTRA_SCREEN_NUMBER = "SCREEN_NUMBER";    
	
	private ActivityDeligate deligate;
	
    /**
     * Creates the delegate lazily, so any lifecycle method can use it first.
     */
    private ActivityDeligate deligate() {
		if (deligate==null) deligate = new ActivityDeligate(this);
		return deligate;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate so that views created during creation
            // use it.
            int mCurrentTheme = ((App)getApplication()).getThemeId();
            this.setTheme(mCurrentTheme);	            
     
            super.onCreate(savedInstanceState);   
            
            Utility.setLanguage(this);
            
            deligate().onCreate(savedInstanceState);
            
            addPreferencesFromResource(R.xml.preferences);
            
            //Action for address lookup option
            findPreference(getResources().getString(R.string.key_lookup_address)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			
    			public boolean onPreferenceChange(Preference preference,Object newValue) {
    				// Only turning the option off touches the three dependent checkboxes; turning
    				// it on does not recheck them.
    				if (!(Boolean)newValue) {
    					//Disable depending option
    					((CheckBoxPreference)findPreference(getResources().getString(R.string.key_show_map))).setChecked(false);
    					((CheckBoxPreference)findPreference(getResources().getString(R.string.key_gps_location))).setChecked(false);
    					((CheckBoxPreference)findPreference(getResources().getString(R.string.key_lookup_weather))).setChecked(false);
    				}
    				return true;
    			}
    		});
            
            
            //Action for GPS lookup option
            findPreference(getResources().getString(R.string.key_gps_location)).setOnPreferenceChangeListener(new  Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(Preference preference,Object newValue) {
    				//if the gps is on check if GPS is enabled
    				if ((Boolean)newValue) {
    					//Check if the location services is turned on
    					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);    
    					// Returning false leaves the checkbox unchanged. If the user then enables
    					// GPS in settings, onActivityResult checks it.
    					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    						//ask user for permission to start GPS settings
    						deligate().showConfirmationDialog(R.string.no_gps_found,R.string.enable_gps_question,
    			    				new DialogInterface.OnClickListener() {			
    									public void onClick(DialogInterface dialog, int witch) {
    										if (witch==DialogInterface.BUTTON_POSITIVE) {
    											Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    											// The request code is the string resource id, and
    											// onActivityResult matches on that same id.
    											startActivityForResult(intent,R.string.enable_gps_question);											
    										}										
    									}
    								},R.string.yes, R.string.no);
    						return false;
    					}
    				}
    				return true;  
    			}
    		});
            
            findPreference(getResources().getString(R.string.key_camera_shutter)).setOnPreferenceChangeListener(new  Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(Preference preference,Object newValue) {
    				// Boolean.FALSE.equals is false for a null or non-Boolean value, so the
    				// warning appears only for an explicit false.
    				if (Boolean.FALSE.equals(newValue)) {
    					Util.toast(Preferences.this, R.string.shutter_warning);
    				}
    				return true;
    			}
    		});
            
            ListPreference fonts = (ListPreference)findPreference(getResources().getString(R.string.key_font));
            Map<String,String> files = FontManager.findFonts();
            // Appends the found fonts after the built-in entries. For example, 3 built-in entries
            // plus 2 fonts give arrays of length 5, with the fonts at indexes 3 and 4. Map keys
            // become labels and map values become stored values, in map iteration order.
            if (files.size()>0) {
            	CharSequence[] entries = fonts.getEntries();
            	CharSequence[] values = fonts.getEntryValues();
	            CharSequence[] newEntries = new CharSequence[entries.length + files.size()];
	            CharSequence[] newValues = new CharSequence[entries.length + files.size()];
	            System.arraycopy(entries, 0, newEntries, 0, entries.length);
	            // Copies entries.length items of values, so the built-in entry and value arrays
	            // must have equal length.
	            System.arraycopy(values, 0, newValues, 0, entries.length);
	            int i = entries.length;
	            for (Map.Entry<String,String> file : files.entrySet()) {
	            	newEntries[i] = file.getKey();
	            	newValues[i] = file.getValue();
	            	i++;
	            }
	            fonts.setEntries(newEntries);
	            fonts.setEntryValues(newValues);	
            }
            
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_SCREEN_NUMBER)) {
                try {
                    //Go to preference screen
                    getPreferenceScreen().onItemClick(null, null, intent.getIntExtra(EXTRA_SCREEN_NUMBER, 0), 0);
                } catch(Exception ex) {
                    Util.error("Error opening preferences screen", ex);
                }
            }
            
            // Without the music service, both the auto-playback option and the music plugin entry
            // are removed from their parents.
            if (!Music.isServiceInstalled(getApplicationContext())){
                PreferenceScreen screen = 
                        (PreferenceScreen) findPreference("key_looknfeel_options");
                screen.removePreference(findPreference(getString(R.string.key_auto_playback)));
                
                PreferenceCategory category = 
                        (PreferenceCategory) findPreference("app_plugins");
                category.removePreference(findPreference("key_music"));
            }
            
            //Enable secure screen based on the android version
            CheckBoxPreference chk = (CheckBoxPreference)findPreference("key_secured_screen");
            // The secure-screen option is enabled only on API levels above 10.
            chk.setEnabled(Build.VERSION.SDK_INT>10);
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            deligate().onPause();
            // Unregisters the listener that onResume registers, so changes made while paused do
            // not reach this activity.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);        
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
            super.onResume();   
			Intent intent = getIntent();
			// An intent opened from the encryption memo notification closes the screen
			// immediately.
			if (intent.getIntExtra("notification", -1) == R.string.msg_encryption_memo) { 
	        	finish();
	        	return;
			} 
			// The delegate can refuse the resume, in which case the screen closes before any
			// listener is registered.
			if (!deligate().onResume())  {
                finish(); return;
            }	                
            Utility.setLanguage(this);
            DataStoreManager.instance.isSecured(getApplicationContext());
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);        
            updateSummary();
    }
    
    /**
     * Update summary of the preference screen
     */
    @SuppressWarnings("deprecation")
	 private void updateSummary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	//Check if password protected
    	String signatureHash = prefs.getString(getResources().getString(R.string.key_signature) , null);
    	// A non-empty signature preference means the app is password protected.
    	boolean pwdProtected = !TextUtils.isEmpty(signatureHash);
    	String summary = pwdProtected?getString(R.string.txt_password_protected):getString(R.string.txt_not_password_protected);
    	Preference pwd = findPreference(getString(R.string.key_signature));        
    	pwd.setSummary(summary);

    	ListPreference logoutTimeout = (ListPreference)findPreference(getString(R.string.key_logout_timeout));
    	    	
    	summary = prefs.getString(getString(R.string.key_logout_timeout), getString(R.string.lbl_never));
    	// "0" or an empty value shows "never"; any other value, such as "15", is formatted into
    	// the minutes label.
    	if ("0".equals(summary) || TextUtils.isEmpty(summary)) {
    		summary = getString(R.string.lbl_never);
    	}
    	else {
    		summary = String.format(getString(R.string.lbl_minutes), summary);	        		
    	}
    	
    	logoutTimeout.setSummary(summary);
    	
    	CheckBoxPreference chk = (CheckBoxPreference)findPreference(getString(R.string.key_logout_on_exit)); 	
    	// Without a password, logout-on-exit is unchecked and disabled, and the timeout list is
    	// disabled.
    	if (!pwdProtected) {
    		chk.setChecked(false);
    		chk.setEnabled(false);
    		logoutTimeout.setEnabled(false);
    	} else {
    		chk.setEnabled(true);
    		logoutTimeout.setEnabled(true);
    	}
    	
    	//Card size summary
    	ListPreference cardSize = (ListPreference)findPreference(getString(R.string.key_card_size));
    	cardSize.setSummary(cardSize.getEntry());		

    	//Sync strategy summary
    	ListPreference syncStrategy = (ListPreference)findPreference(getString(R.string.key_sync_strategy));
    	syncStrategy.setSummary(syncStrategy.getEntry());		

    	//Sync selection
    	ListPreference syncSelection = (ListPreference)findPreference(getString(R.string.key_sync_selection));
    	syncSelection.setSummary(syncSelection.getEntry());
    	
    	//set the theme name
    	ListPreference theme = (ListPreference)findPreference(getString(R.string.key_theme));
    	theme.setSummary(theme.getEntry());
    	
    	//set the backups max
    	ListPreference backupMax = (ListPreference)findPreference(getString(R.string.key_backup_max));
    	// The stored raw value is shown as the summary, with the three string as the default when
    	// nothing is stored.
    	summary = prefs.getString(getString(R.string.key_backup_max),getString(R.string.three));
    	backupMax.setSummary(summary);
    	
    	boolean enabled = false;
    	ListPreference useSystemCamera = (ListPreference)findPreference(getString(R.string.key_use_system_camera));
    	// enabled is true only when a camera is available and the system-camera value is not
    	// "true". The shutter and flash options follow enabled, and keep-in-gallery takes the
    	// opposite. With no camera, the value is forced to "true" and the list is disabled.
    	if (App.isCameraAvailable(getApplicationContext())) {
    		enabled = Boolean.parseBoolean(useSystemCamera.getValue())?false:true;
        } else {
        	useSystemCamera.setValue("true");
        	useSystemCamera.setEnabled(false);        	
        }
    	
    	((CheckBoxPreference)findPreference(getString(R.string.key_camera_shutter))).setEnabled(enabled);
   		((CheckBoxPreference)findPreference(getString(R.string.key_camera_flash))).setEnabled(enabled);
	    ((CheckBoxPreference)findPreference(getString(R.string.key_camera_keep_in_gallery))).setEnabled(!enabled);									
			
    	useSystemCamera.setSummary(useSystemCamera.getEntry());
    	
    	//Weather scale
    	ListPreference weatherScale = (ListPreference)findPreference(getString(R.string.key_weather_scale));
    	// The weather scale summary is the chosen entry followed by the locale format in
    	// parentheses.
    	weatherScale.setSummary(weatherScale.getEntry() +String.format(" (%s)",WeatherServiceFactory.getLocaleFormat()));
    	
    	//Release history
    	Preference pref = findPreference(getString(R.string.key_release_history));
    	pref.setSummary(getString(R.string.release_version,App.getVersionNumber(this),App.getVersionCode(this),EncryptionService.getWakeLockCount()));
    	
    	//Check if the backup checkbox selected and change the time to backup if any
    	CheckBoxPreference backupCheck = (CheckBoxPreference)findPreference("backup_check");
    	// The "on" summary carries the time left until the next backup only while the box is
    	// checked; otherwise it is empty.
    	backupCheck.setSummaryOn(	
    		backupCheck.isChecked()?Util.daysHoursMinFrom(getString(R.string.backup_reminder_on),Utility.getTimeToBackup(this)):""   
    	);
    	
    	ListPreference font = (ListPreference)findPreference(getString(R.string.key_font));
    	font.setSummary(font.getEntry());
    	
    	ListPreference fontSize = (ListPreference)findPreference(getString(R.string.key_font_size));
    	fontSize.setSummary(fontSize.getEntry());
    	
    	ListPreference logLevel = (ListPreference)findPreference(getString(R.string.key_log_level));
    	logLevel.setSummary(logLevel.getEntry());
    	
    	try {
    		// Applies the chosen log level right away. A missing or non-numeric value is logged,
    		// and logging is configured with level 0.
    		int level = Integer.parseInt(logLevel.getValue());
    		Util.configureLogging(level, true);
    	} catch (Exception e) {
    		Util.error("Error converting logging value", e);
    		Util.configureLogging(0, true);
    	}
    	
    	ListPreference photoThumb = (ListPreference)findPreference("key_photo_thumb");
    	photoThumb.setSummary(photoThumb.getEntry());
    	
    	ListPreference language = (ListPreference)findPreference(App.keyLanguage);
    	language.setSummary(language.getEntry());
    	
    	ListPreference firstDayOfWeek = (ListPreference)findPreference(App.keyFirstDayOfWeek);
    	firstDayOfWeek.setSummary(firstDayOfWeek.getEntry());
    	
    	ListPreference syncSchedule = (ListPreference)findPreference(getString(R.string.key_sync_schedule));
    	syncSchedule.setSummary(syncSchedule.getEntry());    	
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// The delegate gets the result first, and a true return stops further handling.
    	if (deligate().onActivityResult(requestCode, resultCode, data))  return;
    	
    	switch (requestCode)
  	    {
    		case R.string.enable_gps_question:
    			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);    			
    			// The GPS box is checked only if the user actually enabled the provider in
    			// settings.
    			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    				//mark GPS option as enabled
    				((CheckBoxPreference)findPreference(getResources().getString(R.string.key_gps_location))).setChecked(true);
    			} 
    			break;    	    
  	    }
    }

	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {		
		
		// A language change finishes this screen and starts it again with a copy of its intent, so
		// it is rebuilt in the new language.
		if (TextUtils.equals(key, App.keyLanguage)) {
			runOnUiThread(new Runnable() {
				public void run() {
					//Immidieatly imlement change in a language
					Preferences.this.finish();
					Intent intent = new Intent(getIntent());
					Preferences.this.startActivity(intent);					
				}				
			});
		} else {
			runOnUiThread(new Runnable() {			
				public void run() {
					// Every other key refreshes all summaries, so options that depend on each
					// other stay in step.
					updateSummary();				
				}
			});
		}
		
	}

	/**
	 * The signature option stays disabled while the encryption service runs, and is re-enabled in
	 * onServiceFinished.
	 */
	public void onServiceStarted(Context context, Intent intent) {		
		findPreference(getString(R.string.key_signature)).setEnabled(false);
	}

	public void onServiceProgress(Context context, Intent intent) {		
		findPreference(getString(R.string.key_signature)).setEnabled(false);
	}

	public void onServiceFinished(Context context, Intent intent) {		
		findPreference(getString(R.string.key_signature)).setEnabled(true);
	}
    
    
}
