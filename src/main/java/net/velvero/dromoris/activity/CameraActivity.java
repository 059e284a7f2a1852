/*
 * Runs a full-screen camera screen that picks picture and preview sizes for the device, takes a
 * JPEG and returns its location to the calling activity, plus static helpers for starting a
 * capture and for finding gallery images. On resume the camera and orientation sensor are acquired
 * and the surface callback added, then surfaceCreated and surfaceChanged configure parameters and
 * start the preview; pause or surface destruction release everything again. A capture from the
 * button or a key goes through capture, optional autofocus and takePicture, whose bytes the
 * ImageDecoder task scales, rotates for portrait and writes before setting the result and
 * finishing. Chosen sizes are cached in activity-private preferences with the resolution cap they
 * were chosen under, so the size test reruns when those values are missing, invalid or from
 * another cap, or when RESET is set.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.SystemLog;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.IO;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * The activity itself serves as the surface, autofocus, picture, sensor and shutter callback, so
 * every camera and sensor registration passes this.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback, SensorEventListener, Camera.ShutterCallback 
{
    /**
     * When true at onCreate, the cached size keys are overwritten with -1 and the size fields stay
     * null, so surfaceChanged reruns testCamera; onCreate then sets it back to false, so one reset
     * affects one launch.
     */
    public static boolean RESET = false; 
	private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private ActivityDeligate deligate;
    private SharedPreferences prefs;
    protected SensorManager sensorManager;
    protected Sensor sensor;
    /**
     * File URI the finished JPEG is written to and returned as result data; taken from
     * EXTRA_OUTPUT when the intent has extras, otherwise a timestamped file in the Temp folder.
     */
    private Uri imageUri;
    
    /**
     * True only between startPreview in surfaceChanged and releaseResources, so a repeated
     * surfaceChanged stops the running preview before changing parameters.
     */
    private boolean mPreviewRunning = false;
    
    /**
     * Null means the size is not known yet, which makes surfaceChanged run testCamera instead of
     * applying stored values.
     */
    private Size prefferedPreviewSize = null;
    private Size prefferedPictureSize = null;
    /**
     * Upper bound on picture area in pixels used by testCamera; onCreate replaces it with the
     * key_resolution preference, which must parse as an int, using this value as the default.
     */
    private int   maxResolution = 1038336;

    /**
     * Starts as landscape, so a picture taken before any sensor event is not rotated.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;
    
    /**
     * Creates the delegate on first use, so every lifecycle method can forward to it without
     * depending on which one runs first.
     */
    private ActivityDeligate deligate()
    {
        if (deligate == null) deligate = new ActivityDeligate(this);
        return this.deligate;
    }

    public CameraActivity() 
    {
		super();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        deligate().onCreate(savedInstanceState);
        
        setContentView(R.layout.camera_landscape);

        mSurfaceView = (SurfaceView) findViewById(R.id.camera_surface);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Push-buffer surfaces are what camera preview needs on older platform versions; newer
        // versions choose this type automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.maxResolution = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_resolution), Long.toString(maxResolution)));
        
        // Activity-private preferences hold the cached sizes and the resolution they were chosen
        // under, apart from the shared settings read above.
        final SharedPreferences aPrefs = getPreferences(MODE_PRIVATE);
        
        if (!RESET)
        {
            this.prefferedPreviewSize = new Size(
                aPrefs.getInt("preview.width",  -1), 
                aPrefs.getInt("preview.height", -1));
            this.prefferedPictureSize = new Size(
                aPrefs.getInt("picture.width",  -1),
                aPrefs.getInt("picture.height", -1));
            
            final int usedResolution = aPrefs.getInt("resolution", -1);
            
            // Cached sizes are discarded when either fails the Size validity check against the
            // current cap, when no resolution was ever stored (-1), or when key_resolution has
            // changed since they were chosen; any of these leaves both fields null and forces a
            // new test.
            if (!this.prefferedPictureSize.valid(this.maxResolution) || !this.prefferedPreviewSize.valid(this.maxResolution) || usedResolution < 0 || usedResolution != this.maxResolution)
            {
                this.prefferedPictureSize = null;
                this.prefferedPreviewSize = null;
            }
        }
        else
        {
            Util.info("Camera preferences to be reseted and re-tested");
            
            // The fields stay null in this branch, so this launch retests, and a successful test
            // in surfaceChanged overwrites these keys again.
            aPrefs.edit()
                .putInt("preview.width",  -1)
                .putInt("preview.height", -1)
                .putInt("picture.width",  -1)
                .putInt("picture.height", -1)
                .commit();
            
            RESET = false;
        }
        
        final Intent intent = getIntent();
        
        if (intent.getExtras() != null) 
        {
            // The caller decides the output location; openCamera puts a file URI here.
            this.imageUri = (Uri) intent.getExtras().getParcelable (MediaStore.EXTRA_OUTPUT);
        } 
        else 
        {
            final String fName = App.getExternalStorageDirectory() + File.separator + "Temp";
            File f = new File(fName);
            
            // The folder is only created when external storage is mounted; if mkdirs fails the
            // activity ends before any camera or sensor is touched.
            if (!f.exists() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                if(!f.mkdirs())
                {
                    Util.error("Error accessing external storage", null);
                    Toast.makeText(this, String.format(String.format(getResources().getString(R.string.error_card_access))), Toast.LENGTH_SHORT).show();
                    finish();
                    
                    return;
                }
            }
            
            // The millisecond timestamp gives each capture its own file name.
            this.imageUri = Uri.fromFile(new File(fName + File.separator + "IMG_" + System.currentTimeMillis() + ".jpeg")); 
        }
        
        this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // values[1] of this sensor is the pitch that onSensorChanged turns into portrait or
        // landscape.
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        deligate().onPause();
        // Releasing on pause frees the camera while the activity is in the background; onResume
        // reopens it through fetchResources.
        releaseResources();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Resources are only fetched when the delegate's onResume returns true; otherwise the
        // camera stays closed and no surface callback is added.
        if (deligate().onResume())
        {
            fetchResources();
        }        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        deligate().onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

        deligate().onRestoreInstanceState(inState);

        // Restored sizes override what onCreate loaded from preferences; a null here puts
        // surfaceChanged back on the test path.
        this.prefferedPreviewSize = (Size) inState.getSerializable("preffered_preview_size");
        this.prefferedPictureSize = (Size) inState.getSerializable("preffered_picture_size");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        deligate().onSaveInstanceState(outState);

        outState.putSerializable("preffered_preview_size", this.prefferedPreviewSize);
        outState.putSerializable("preffered_picture_size", this.prefferedPictureSize);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        deligate().onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Accuracy changes are ignored; only the pitch value matters here.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    
    public void onSensorChanged(SensorEvent event) 
    {
        final float pitch = event.values[1];
        // pitch - pitch % 45 truncates toward zero to a multiple of 45 and abs drops the sign, so
        // tilt is 0, 45, 90, 135 or 180, and only 45 and 90 fall in the 40..95 window. Pitch 50
        // gives 45 and portrait; -100 gives 90 (Java's % keeps the sign, -100 % 45 is -10) and
        // portrait; 30 gives 0 and 135 gives 135, both landscape.
        final float tilt = Math.abs(pitch - pitch % 45);
        
        final int actual = (tilt >= 40 && tilt <= 95) 
                ? Configuration.ORIENTATION_PORTRAIT 
                : Configuration.ORIENTATION_LANDSCAPE;
        
        // Only changes are stored and logged; ImageDecoder reads the stored value when it decides
        // whether to rotate.
        if (actual != this.orientation)
        {
            this.orientation = actual;
            Util.debug(this.orientation == Configuration.ORIENTATION_PORTRAIT 
                    ? "VERTICAL" 
                    : "HORIZONTAL; orientation = " + (tilt % 45) + " (" + (tilt - tilt % 45) + ") ");
        }
     }
    
    private int getOrientation()
    {
        return this.orientation;
    }
    
    /**
     * Synchronized with fetchResources and the block in surfaceCreated so the camera is never
     * opened and released at once. The surface callback is removed first so later surface events
     * don't reach a camera being released.
     */
    private synchronized void releaseResources()
    {
        Util.warn("Releasing resources...");

        mSurfaceHolder.removeCallback(CameraActivity.this);
        mPreviewRunning = false;

        if(mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        
        this.sensorManager.unregisterListener(this);
        Util.warn("Resources have been released");
    }

    /**
     * Does nothing while a camera is held, so repeated resumes don't open it twice. Orientation
     * restarts as landscape for each session, and the surface callback is added last because
     * surfaceCreated and surfaceChanged rely on mCamera being open.
     */
    private synchronized void fetchResources()
    {
        if (mCamera == null)
        {
            Util.warn("Fetching resources...");
            
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
            
            this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_UI);
            mCamera = Camera.open();
            mSurfaceHolder.addCallback(CameraActivity.this);        
            
            Util.warn("Resources have been fetched.");
        }
    }
    
    @Override
    public void surfaceCreated(final SurfaceHolder holder) 
    {
        try 
        {
            synchronized (CameraActivity.this)
            {
                // Opens the camera if the surface appears while none is held; if Camera.open
                // throws, the catch shows an error toast and mCamera stays null while the activity
                // stays open.
                if(mCamera == null)
                {
                    Util.warn("Camera is not opened. Openning...");
                    mCamera = Camera.open();
                }
            }

            Util.warn("Surface is created with holder %s. Camera is opened.", holder);
        } catch (final Exception ex) 
        {

            Util.error("Error initializing camera", ex);

            Toast.makeText(this, String.format(String.format(getResources().getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) 
    {
        releaseResources();

        Util.warn("Surface is destroyed %s. Camera is released.", holder);
    }

    @SuppressWarnings({ "unchecked" })
	@Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h)
    {
        Util.warn("Surface is changed with holder %s.", holder);

        // A running preview is stopped before the parameters below are changed.
        if(mPreviewRunning)
        {
            mCamera.stopPreview();
        }
        
        final Camera.Parameters p = mCamera.getParameters();
        p.setPictureFormat(ImageFormat.JPEG);
        
        try
        {
            // Flash mode is set by reflection; if the method or constants are absent the exception
            // is logged and the camera keeps its default. The key_camera_flash preference defaults
            // to true, which selects automatic flash.
            final java.lang.reflect.Method m = p.getClass().getMethod("setFlashMode", String.class);
            final String mode;
            
            if (prefs.getBoolean(getResources().getString(R.string.key_camera_flash), true))
                mode = (String) p.getClass().getDeclaredField("FLASH_MODE_AUTO").get(null);
            else
                mode = (String) p.getClass().getDeclaredField("FLASH_MODE_OFF").get(null);
            
            m.invoke(p, mode);
        }
        catch(Exception e)
        {
            Util.info("CAM_TEST: Flash mode setup failed", e);
        }
        
        // With no known sizes the camera is tested, and only on success are the sizes and the cap
        // they were chosen under stored, which is what onCreate compares against on the next
        // launch.
        if (this.prefferedPictureSize == null || this.prefferedPreviewSize == null)
        {
            if (testCamera(mCamera, p))
            {
                final SharedPreferences aPrefs = getPreferences(MODE_PRIVATE);                
                
                aPrefs.edit()
                    .putInt("preview.width",  this.prefferedPreviewSize.width)
                    .putInt("preview.height", this.prefferedPreviewSize.height)
                    .putInt("picture.width",  this.prefferedPictureSize.width)
                    .putInt("picture.height", this.prefferedPictureSize.height)
                    .putInt("resolution", this.maxResolution)
                    .commit();
            }
        }
        else
        {
            // Known sizes are applied directly, skipping the test.
            p.setPreviewSize(this.prefferedPreviewSize.width, this.prefferedPreviewSize.height);
            p.setPictureSize(this.prefferedPictureSize.width, this.prefferedPictureSize.height);
            
            mCamera.setParameters(p);
        }
        
        // A failed test leaves the picture size null, so this branch is skipped and the activity
        // finishes after a toast.
        if (this.prefferedPictureSize != null && this.prefferedPreviewSize != null)
        {
            Util.info("Preffered picture size is: " + this.prefferedPictureSize.width + "x" + this.prefferedPictureSize.height);

            try
            {
                mCamera.setPreviewDisplay(holder);
            }
            catch(final Exception e)
            {
                Util.error("Error capturing image", e);
                
                // RESULT_CANCELED is set before finishing so the caller sees a cancelled capture
                // and the preview is never started.
                setResult(Activity.RESULT_CANCELED);
                
                Toast.makeText(this, String.format(String.format(getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();

                // The camera is released here and mCamera is cleared.
                mCamera.release();
                mCamera = null;
                finish();
                
                return;
            }

            mCamera.startPreview();

            mPreviewRunning = true;
        }
        else
        {
            Toast.makeText(this, String.format(String.format(getResources().getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();
            
            finish();
        }
    }

    /**
     * Takes the picture whether or not focus succeeded, since hasFocus is not checked; the
     * activity is passed as shutter and JPEG callback, with no raw callback.
     */
    @Override
    public void onAutoFocus(final boolean hasFocus, final Camera camera)
    {
        try
        {
            Util.warn("Taking picture...");

            camera.takePicture(CameraActivity.this, null, CameraActivity.this);
        }
        catch(final Exception ex)
        {
            Util.error(ex, "Error taking picture with preffered sizes selected (pref/image) : %s / %s", this.prefferedPreviewSize, this.prefferedPictureSize);

            Toast.makeText(this, String.format(String.format(getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();	
        }
    }

    /**
     * Chooses autofocus or direct capture by comparing the current focus mode with the auto mode.
     * Both are first read by reflection; if that throws, the constant and the raw focus-mode
     * parameter are used, and a missing value becomes infinity, which never equals auto and so
     * skips autofocus. With autofocus, the picture is taken later in onAutoFocus.
     */
    @SuppressWarnings("unchecked")
	private void capture(Camera camera)
    {
        String  reqMode = null;
        String  usedMode;
        
        try
        {
            reqMode  = (String) android.hardware.Camera.Parameters.class.getDeclaredField("FOCUS_MODE_AUTO").get(null);
            Method  method   = android.hardware.Camera.Parameters.class.getMethod("getFocusMode");
            usedMode = (String) method.invoke(camera.getParameters());
        }
        catch (Exception e)
        {
        	try
        	{
	        	// fall back to the raw focus-mode parameter when the reflective lookup fails
	        	reqMode  = Camera.Parameters.FOCUS_MODE_AUTO;
	        	usedMode = camera.getParameters().get("focus-mode");
        	}
        	catch(Exception ex)
        	{
        		usedMode = null;
        	}
        	
        	if (usedMode == null)
        	{
        		usedMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        	}
        }
        
        if (reqMode.equals(usedMode))
        {
        	Util.info("Capturing with autofocus");
            camera.autoFocus(CameraActivity.this);
        }
        else
        {
        	Util.info("Capturing without autofocus");
        	camera.takePicture(CameraActivity.this, null, CameraActivity.this);
        }        
    }
    
    /**
     * Button handler; failures while starting the capture are logged and shown in a toast, and the
     * activity stays open for another try.
     */
    public void onCapture(View v)
    {
        Util.info("Capturing with preffered sizes selected (pref/image) : %s / %s", this.prefferedPreviewSize, this.prefferedPictureSize);

        try
        {
            capture(mCamera);            
        }
        catch(final Exception ex)
        {
            Util.error(ex, "Error taking picture with preffered sizes selected (pref/image) : %s / %s", this.prefferedPreviewSize, this.prefferedPictureSize);

            Toast.makeText(this, String.format(String.format(getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();	
        }
        
    }
    
    /**
     * Hands the JPEG bytes to the background decoder and stops orientation updates, so the
     * orientation the decoder reads stays at its capture-time value.
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera)
    {
        Util.info("Image is captured with preffered sizes selected (pref/image) : %s / %s. Data size: %d", this.prefferedPreviewSize, this.prefferedPictureSize, data.length);
        new ImageDecoder().execute(data);
        sensorManager.unregisterListener(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Camera and D-pad center keys start a capture and are reported as handled; all other keys
        // go to the default handling.
        boolean success = true;
        
        switch (keyCode) 
        {
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            try
            {
                capture(mCamera);
            }
            catch(final Exception ex)
            {
                Util.error(ex, "Error taking picture with preffered sizes selected (pref/image) : %s / %s", this.prefferedPreviewSize, this.prefferedPictureSize);

                Toast.makeText(this, String.format(String.format(getString(R.string.error_camera_access))), Toast.LENGTH_SHORT).show();   
            }
            break;
        default:
            success = super.onKeyDown(keyCode, event);
        }
        
        return success;
    }
    
    /**
     * Plays the bundled shutter sound when key_camera_shutter is on (default true), otherwise
     * shows a captured message; the player is released in finally right after start.
     */
    @Override
    public void onShutter()
    {
        if (this.prefs.getBoolean(getResources().getString(R.string.key_camera_shutter), true))
        {
            MediaPlayer mp = null;
            
            try { mp = MediaPlayer.create(this, R.raw.shutter); mp.start(); }
            catch (Exception ex) { Util.warn("Error playing back shutter sound", ex); }
            finally { if (mp != null) try { mp.release(); } catch (Exception ex) { Util.warn("Error releasing media player after shutter sound playback", ex); }  }
        }
        else
        {
            Util.toast(this, getString(R.string.msg_image_captured), Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Picks sizes in three steps and returns true once one step sets a picture size the camera
     * accepts: the list from getSupportedPictureSizes, then the raw picture-size-values string,
     * then the picture_size resource array. The preview size is the camera's current one; a false
     * return leaves the picture size null, which surfaceChanged treats as failure.
     */
    @SuppressWarnings({ "unchecked" })
	private boolean testCamera(Camera camera, Camera.Parameters preferences)
    {
        Util.info("Start camera test");
        
        StringBuffer b = null;
        Camera.Size  o = null;
        
        List<Camera.Size> supportedSizes;
        Size   size;
        long   maxArea;
        String sizes = null;
        String[] sSizes = null;
        
        this.prefferedPictureSize = null;
        this.prefferedPreviewSize = new Size(preferences.getPreviewSize());
        
        try
        {
            // The raw list is read up front so the second step can use it even when the reflective
            // call below fails.
            sizes = preferences.get("picture-size-values").trim();
            sSizes = sizes.split(",");
            Util.info("Camera supported picture sizes : " + Arrays.toString(sSizes));
        }
        catch(Exception e)
        {
            Util.warn("CAM_TEST: Error getting camerra supported sizes", e);
        }
        
        try
        {
            maxArea = Long.MAX_VALUE;
            java.lang.reflect.Method m = preferences.getClass().getMethod("getSupportedPictureSizes");
            
            supportedSizes = (List<Camera.Size>) m.invoke(preferences);
            // Sorted largest area first, so the scan below meets candidates in falling size.
            Collections.sort(supportedSizes, new Comparator<Camera.Size>()
            {
				@Override
				public int compare(Camera.Size o1, Camera.Size o2) 
				{
					return o2.width * o2.height - o1.width * o1.height;
				}
            });

            b = new StringBuffer("Image sizes:");
            
            for (int i = 0; i < supportedSizes.size(); i++)
            {
                o = supportedSizes.get(i);
                b.append("[").append(o.width).append("x").append(o.height).append("] ");
            }
                    
            Util.info(b.toString());

            //Find first who is less than maxResolution
            for (Camera.Size s : supportedSizes)
            {
                size = new Size(s); 
                
                if (size.area() < maxArea)
                {
                    this.prefferedPictureSize = size;
                    maxArea = this.prefferedPictureSize.area();
                    
                    if (maxArea < this.maxResolution) break;
                }
            }
           
            Util.info("Preffered sizes selected for 2.0+ (pref/image) : " + this.prefferedPreviewSize + " / " + this.prefferedPictureSize);
            
            // If setParameters throws here, the catch clears the picture size and the second step
            // runs.
            if (this.prefferedPreviewSize != null && this.prefferedPictureSize != null) 
            {
                preferences.setPictureSize(this.prefferedPictureSize.width, this.prefferedPictureSize.height);
                camera.setParameters(preferences);
                return true;
            }
        }
        catch(Exception e)
        {
            this.prefferedPictureSize = null;
            Util.warn("CAM_TEST: Picture size resolution for 2.0+ has failed", e);
        }
        
        try
        {
            // This list is not sorted, so entries are taken in their given order, keeping only
            // those smaller than the last kept one until one falls under the cap.
            if (sSizes != null)
            {
                Size[] sizes2 = new Size[sSizes.length];
                
                maxArea = Long.MAX_VALUE;
                
                //Find first who is less than maxResolution
                for (int i = 0; i < sSizes.length; i++)
                {
                    size = new Size(sSizes[i].trim()); 
                    
                    if (size.area() < maxArea)
                    {
                        this.prefferedPictureSize = size;
                        maxArea = this.prefferedPictureSize.area();

                        if (maxArea < this.maxResolution) break;
                    }
                }

                preferences.setPictureSize(this.prefferedPictureSize.width, this.prefferedPictureSize.height);
                // The preview size is read again after the picture size is set.
                this.prefferedPreviewSize = new Size(preferences.getPreviewSize());

                Util.info("From camera supported picture sizes : " + this.prefferedPreviewSize + " / " + this.prefferedPictureSize);
                
                if (this.prefferedPreviewSize != null && this.prefferedPictureSize != null)
                {
                    camera.setParameters(preferences);
    
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            this.prefferedPictureSize = null;
            Util.warn("CAM_TEST: Picture size resolution for camera preferences has failed", e);
        }
        
        // Last resort: each size from the picture_size resource is tried in order, and the first
        // that setParameters accepts is kept.
        Resources res = getResources();
        final TypedArray aPictureSizes = res.obtainTypedArray(R.array.picture_size);
        final Size[]     pictureSizes = new Size[aPictureSizes.length()];
        
        for (int i = 0; i < aPictureSizes.length(); i++)
        {
        	pictureSizes[i] = new Size(aPictureSizes.getString(i));
        }
        // The strings are already copied into pictureSizes, so the TypedArray can be recycled
        // before the sizes are tried.
        aPictureSizes.recycle();
        
        Util.info("Guessed picture sizes : " + Arrays.toString(pictureSizes));
        
        for (Size s : pictureSizes)
        {
            try
            {
                preferences.setPictureSize(s.width, s.height);
                camera.setParameters(preferences);
                
                this.prefferedPictureSize = new Size(s.width, s.height);
                Util.info("From guessed supported picture sizes : " + this.prefferedPreviewSize + " / " + this.prefferedPictureSize);
                
                return true;
            }
            catch(Exception e)
            {
                Util.error("Supported picture size has failed. Size:" + s + ". Preview:" + this.prefferedPreviewSize, e);
            }
        }
        
        return false;
    }
    
    /**
     * Background task that turns the JPEG bytes into the output file; onPreExecute and
     * onPostExecute register and remove it with the delegate, passing the processing text at
     * start.
     */
    private class ImageDecoder extends ActivityDeligate.BlockingTask<byte[], Integer, Uri>
    {
    	/**
    	 * Set only when an Exception occurs in doInBackground; a non-null log makes onPostExecute
    	 * post an error report and finish.
    	 */
    	private StringBuilder log;
    	private Exception lastError;
    	
		public ImageDecoder() { super(CameraActivity.this); }

		@Override
        public void onPreExecute()
        {                 
            deligate().onTaskStarted(this, null, getString(R.string.processing));
        }    

        @Override
        protected Uri doInBackground(byte[]... params)
        {
            OutputStream out = null;
            InputStream  input = null;
            SoftReference<Bitmap> bitmapRef = null; 

            try
            {
                // imageUri must be a file URI, since File(URI) rejects other schemes; the output
                // file is opened before any decoding.
                out  = new FileOutputStream(new File(new URI(imageUri.toString())));
                
                final byte[] data = params[0];
                Util.debug("Creating portrait image from data sized: " + data.length);
                
                final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                final Size maxSize = new Size(display.getWidth(), display.getHeight());
                
                Util.debug("Creating portrait image from data sized " + data.length + " bytes, scaling to " + maxSize);
                input = new ByteArrayInputStream(data, 0, data.length);
                // Visuals.getBitmap receives the display size and the chosen picture size; its
                // bitmap, not the raw JPEG, is what gets written.
                bitmapRef = new SoftReference<Bitmap>(Visuals.getBitmap(CameraActivity.this, input, maxSize, prefferedPictureSize));
                
                // Portrait captures are rotated by 90 degrees. The source bitmap is recycled as
                // soon as the rotated copy exists, so only one full bitmap is held.
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT)
                {
                    Util.debug("Rotating image...");

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90F);

                    Bitmap bmp = bitmapRef.get();
                    bitmapRef.clear();

                    bitmapRef = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
                    bmp.recycle();
                }
                else
                {
                	//Nothing to rotate
                }

                Util.debug("Compressing image...");
                // Re-encoded at JPEG quality 100 into the file opened above.
                bitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 100, out);
                Util.debug("Created image: " + bitmapRef.get().getWidth() + "x" + bitmapRef.get().getHeight());

                Util.debug("Picture has been processed: " + data.length);
                return imageUri;
            }
            catch (Exception e) 
            {
                // The result is cancelled and a system log collected, which onPostExecute posts as
                // a hardware error report.
                setResult(Activity.RESULT_CANCELED);

                Util.error("Error capturing image", e);

                this.lastError = e;
                this.log = SystemLog.collect(getApplicationContext(), null);
            }
            catch (OutOfMemoryError e) 
            {
                // Out of memory: a notification that opens ServiceActivity reports the failure and
                // the bitmap is recycled at once. lastError and log stay null, so onPostExecute
                // only shows a toast and keeps the activity open.
                setResult(Activity.RESULT_CANCELED);

                Util.error("Error capturing image", e);

                Uri uri = ServiceActivity.build(
                      ServiceActivity.MessageType.ERROR, 
                      getString(R.string.error_share_image),  
                      e.getLocalizedMessage());

                Utility.displayNotification(getApplicationContext(),
                                            R.string.application_error,
                                            getString(R.string.error_share_image),
                                            new Intent(Intent.ACTION_VIEW, uri, getApplicationContext(), ServiceActivity.class),
                                            R.drawable.stat_warning);

                // release memory if needed
                if (bitmapRef != null)
                {
                    try
                    {
                       final Bitmap b = bitmapRef.get();
                       
                       if (b != null)
                       {
                           b.recycle();
                           bitmapRef.enqueue();
                           bitmapRef = null;
                       }
                    }
                    catch(Throwable t) { }
                }
            }
            catch (Throwable e)
            {
                // Any other Throwable is rethrown unchecked.
                Util.error("Error capturing image", e);
                throw new RuntimeException(e);
            }
            finally
            {
                // Streams are closed and the bitmap recycled on every path; errors from an already
                // recycled or cleared bitmap are ignored.
                IO.close(input);
                IO.close(out);
                
                if (bitmapRef != null)
                {
                    try
                    {
                       bitmapRef.get().recycle();
                       bitmapRef.clear();
                    }
                    catch(Throwable t) { }
                }
            }
            
            // Reached only after a caught failure; null tells onPostExecute the capture failed.
            return null;
        }  

        @Override
        protected void onPostExecute(Uri result)
        {   
            deligate().onTaskFinished(this);
            
            // Success returns imageUri as intent data with RESULT_OK, which the caller receives in
            // onActivityResult.
            if (result != null)
            {
                final Intent resultIntent = new Intent();
                
                resultIntent.setData(imageUri);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } 
            else
            {
                Util.warn("Image is not captured: " + result);               

                if (this.log == null)
                    Util.toast(CameraActivity.this, getResources().getString(R.string.error_capture) + (this.lastError == null ? "" : ": " + this.lastError.getLocalizedMessage()), Toast.LENGTH_LONG);
                else
                {
                    SystemLog.post("Camera Hardware Error Report\n\n" + log.toString(), deligate());
                    
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }                                                                    
        }
    }
    
    /**
     * Pairs an image file path with its MediaStore content URI, as filled in by findGalleryImages.
     */
    public static class ImageRecord
    {
        public File file;
        public Uri  uri;
        
        @Override
        public String toString()
        {
            return String.format("%s [%s]", uri, file);
        }
    }
    
    /**
     * Resolves a MediaStore URI to the file path in its DATA column. Returns null when the query
     * finds no row; any failure, including a null cursor, is wrapped in IOException, and the
     * finally logs the mapping with a null name when nothing was found.
     */
    public static File convertImageUriToFile(final Uri imageUri, final Activity activity) throws IOException 
    {
        Cursor cursor = null;
        String fileName = null;
        
        try 
        {
            String [] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
            cursor = activity.getContentResolver().query(imageUri, proj, null, null, null);
            
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            
            if (cursor.moveToFirst()) 
            {
                fileName = cursor.getString(column_index);
                return new File(fileName);
            }
        }
        catch (Exception ex)
        {
            Util.error("Error obtaining file from gallery uri: " + imageUri, ex);
            throw new IOException("Error obtaining file from gallery uri: " + ex.getMessage());
        }
        finally
        {
            Util.info("Image URI -> File: %s -> [%s]", imageUri, fileName);
            
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return null;
    }
	
    /**
     * Finds MediaStore images added at or after the given one: it reads that image's DATE_ADDED,
     * then lists external images whose _ID is not lower and whose DATE_ADDED is not earlier. An
     * empty list comes back when no row is found or its date is not positive; failures become
     * IOException.
     */
    public static List<ImageRecord> findGalleryImages(final Uri imageUri, final Context activity) throws IOException
    {
        Cursor cursor  = null;
        List<ImageRecord> result;
        
        try 
        {
            // imageUri must end in a numeric id, since parseId reads the last path segment as the
            // image id.
            long id = ContentUris.parseId(imageUri);
            long ts = -1;
                    
            String [] proj = {MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            cursor = activity.getContentResolver().query(imageUri, proj, null, null, null);
            
            // These column indexes are reused on the second query, which works because both
            // queries use the same projection array.
            int added_idx    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int modified_idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int taken_idx    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int file_idx     = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int id_idx       = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            
            if (cursor.moveToFirst()) 
            {
                ts = cursor.getLong(added_idx);
               
                Util.warn("Found image captured for Memoires -> added: %s; modified: %s, taken: %s", 
                            cursor.getLong(added_idx), 
                            cursor.getLong(modified_idx), 
                            cursor.getLong(taken_idx));
            }            
            cursor.close();
            
            result = new ArrayList<ImageRecord>();
            
            if (ts > 0)
            {
                // With id 42 and ts 1000 the selection reads _id >= 42 AND date_added >= 1000, so
                // the starting image matches too when it is in external storage.
                cursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                    proj, 
                    MediaStore.Images.Media._ID + " >= " + id + " AND " + MediaStore.Images.Media.DATE_ADDED + " >= " + ts,
                    null,
                    null);
                
                while (cursor.moveToNext())
                {
                    String fileName = cursor.getString(file_idx);
                    ImageRecord r = new ImageRecord();

                    r.file = new File(fileName);
                    r.uri  = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(id_idx));

                    result.add(r);
                    
                    Util.warn("Found image possibly copied for Memoires -> %s :: added: %s; modified: %s, taken: %s", 
                                fileName, 
                                cursor.getLong(added_idx), 
                                cursor.getLong(modified_idx), 
                                cursor.getLong(taken_idx));
                }            

                return result;
            }
        }
        catch (Exception ex)
        {
            Util.error("Error looking for temp files in gallery", ex);
            throw new IOException("Error looking for temp files in gallery: " + ex.getMessage());
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        
        return result;
    }
    
    /**
     * Starts a capture under the given request id. With the own camera, this activity is launched
     * with a timestamped .temp file URI in the images temp folder and null is returned, so the
     * caller reads the URI from the result intent. Otherwise a MediaStore row is inserted first
     * and its URI is passed to the system capture intent and returned.
     */
    public static Uri openCamera(final Activity activity, final int requestId) throws IOException
    {
        Uri capturedImageUri =  null;
        
        if (!App.useSystemCamera())
        {
            try
            {
                String fileName = App.getTempFolder("images") + File.separator + System.currentTimeMillis() + ".temp";
            
                Uri    pictureUri = Uri.fromFile(new File(fileName));
                Intent intent     = new Intent(activity, CameraActivity.class);
            
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                activity.startActivityForResult(intent, requestId);
            }
            catch(Exception ex)
            {
                Util.error("Error starting hardware camera", ex);
                throw new IOException("Error starting hardware camera: " + ex.getMessage());
            }
        }
        else
        {
    		try
    		{
    			ContentValues values = new ContentValues();
    			long millis = System.currentTimeMillis();
    				
    			String imageName = "Memoires_" + millis + ".jpeg";
    			values.put(MediaStore.Images.Media.TITLE, imageName);
    			values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera for Memoires");
    			values.put(MediaStore.Images.Media.DESCRIPTION, "Photo Memo from " + Util.dateShort(activity, millis) + Util.time(activity, millis));
    			
                try
                { 
                    // External storage is tried first; if that insert throws, the row is inserted
                    // into internal storage instead.
                    capturedImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                catch(Exception ex)
                {
                    Util.error("Error openning camera object for external storage", ex);
                    capturedImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
                }
    			
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
    	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    	        activity.startActivityForResult(intent, requestId);
    		}
    	    catch(Exception ex)
    	    {
                Util.error("Error openning camera object", ex);
                throw new IOException("Error openning camera object: " + ex.getMessage());
    	    }    		
        }
        
        return capturedImageUri;
    }
    
}
