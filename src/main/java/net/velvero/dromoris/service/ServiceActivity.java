/*
 * Shows a status pane for an encryption job, driven by a view URI made with build() whose query
 * carries the message type, texts, image and link; a forward action instead opens a chooser for
 * the action named in an extra and closes. In view mode it binds to EncryptionService so the stop
 * button can reach the service and fixUI can read the running job id. While resumed it gets
 * encoder broadcasts through EncryptionServiceCallback, whose callbacks update the percent text,
 * messages and stop button. The report button collects the system log on a background task, then
 * dismisses its dialog through a Handler message.
 */
package net.velvero.dromoris.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.velvero.dromoris.R;
import net.velvero.dromoris.util.SystemLog;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.Util;

public class ServiceActivity extends Activity implements EncryptionServiceCallback.ServiceEventHandler {

    /**
     * Base for every URI produced by build() and read back in onCreate's view branch.
     */
    public static final String URI_INFO = "memoires://net.velvero.dromoris/info";

    /**
     * Starts as INFO and in view mode is replaced from "message-type"; onServiceFinished closes
     * the activity only when it is PROGRESS.
     */
    protected MessageType msgType;
    private View mButtonStop = null;
    private View mButtonReport = null;
    private ProgressDialog pDialog;
    protected BroadcastReceiver mEncryptionEventHandler;

    /**
     * Records that bindService was requested so doUnbindService unbinds at most once; mService
     * itself stays null until the connection callback arrives.
     */
    private boolean mServiceBound = false;
    
    private EncryptionService mService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.info_pane);
        mButtonStop = findViewById(R.id.btnStop);
        mButtonReport = findViewById(R.id.btnSendReport);
        Intent intent = getIntent();
        
		msgType = MessageType.INFO;
        final Uri uri = intent.getData();
		Utility.removeNotification(this, intent);
        
        // The "action" extra names the action to run on this same data URI; any failure is logged
        // with the URI query, and the activity finishes either way without binding.
        if ("net.velvero.dromoris.action.ACTION_FORWARD".equals(intent.getAction())) {
        	try {
            	String action = intent.getStringExtra("action");
            	intent = new Intent(action);
            	intent.setData(uri);
            	intent = Intent.createChooser(intent, null);
            	this.startActivity(intent);
        	} catch (Exception e) {
            	Util.error(e, "Error executing action from: %s", uri.getQuery());
        	}
        	finish();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	final String message = uri.getQueryParameter("message");
        	final String extMessage = uri.getQueryParameter("ext-message");
        	// MessageType.get maps a missing or unknown type to PROGRESS, so a URI without
        	// "message-type" shows the spinner and no image.
        	msgType = MessageType.get(uri.getQueryParameter("message-type")); 
        	final String image = uri.getQueryParameter("image");
        	final int imageId;
        	// An explicit "image" overrides the type's default; it must be a decimal resource id
        	// or parseInt throws. Example: "message-type=error" with no image gives
        	// R.drawable.error, while PROGRESS gives -1, which the check below hides.
        	if (TextUtils.isEmpty(image)) {
        		imageId = msgType.getImageId();
        	} else {
        		imageId =Integer.parseInt(image);
        	}
        	final String gotoUri = uri.getQueryParameter("uri");
        	
        	findViewById(R.id.progressBar).setVisibility(msgType == MessageType.PROGRESS ? View.VISIBLE : View.GONE);
        	ImageView imageView = ((ImageView)findViewById(R.id.image));
			if (imageId > 0) {
        		imageView.setImageResource(imageId);
            	imageView.setVisibility(View.VISIBLE);
        	} else {
        		imageView.setVisibility(View.GONE);
        	}
        	if (!TextUtils.isEmpty(message)) {
        		TextView m = ((TextView) findViewById(R.id.message));
        		m.setText(message);
        	}
        	if (!TextUtils.isEmpty(extMessage)) {
        		TextView m = ((TextView) findViewById(R.id.extMessage));
        		m.setText(extMessage);
        	}
        	// The parsed link is kept as the view's tag so the click handler reads it back;
        	// clicking opens it and closes this pane.
        	if (!TextUtils.isEmpty(gotoUri)) {
        		TextView link = ((TextView) findViewById(R.id.uri));
        		link.setText(R.string.details_link);
        		link.setTag(Uri.parse(gotoUri));
        		link.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                    	Uri uri = (Uri)v.getTag();
                    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    	startActivity(intent);
			        	finish();
                    }
                });
        	}
        	// Error panes show the report button and hide stop; other types hide report and leave
        	// stop to the layout until fixUI runs.
        	if (msgType == MessageType.ERROR) {
        		mButtonReport.setVisibility(View.VISIBLE);
        		mButtonStop.setVisibility(View.INVISIBLE);
        	} else {
        		mButtonReport.setVisibility(View.INVISIBLE);
        	}
        	
        	// Only the view branch binds, so onDestroy's unbind is skipped for the other branches.
        	doBindService();
        } else {
        	finish();
        }
    }
    
    /**
     * mService is non-null only between onServiceConnected and a disconnect or unbind; while null,
     * getRunningJobId returns -1 and the stop click does nothing.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = ((EncryptionService.ServiceBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };

    private void doBindService() {
    	
        // Establish a connection with the service using an explicit
        // class name.
        bindService(new Intent(this, EncryptionService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before the connection arrives.
        mServiceBound = true;
    }

    private void doUnbindService() {
    	if (mServiceBound) {
	        mServiceBound = false;
	    	// Detach our existing connection.
	        unbindService(mConnection);
	        mService = null;
    	}
    }
    
    /**
     * -1 when unbound, which matches no case in fixUI and so hides the stop button.
     */
    private int getRunningJobId() {
    	return mService != null ? mService.getRunningJobId() : -1;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with registration in onResume; each resume creates and registers a fresh receiver.
    	unregisterReceiver(mEncryptionEventHandler);
    }

	@Override
	protected void onDestroy() {
		// Unbind from the service
		doUnbindService();
	
		super.onDestroy();
	}

    @Override
    protected void onResume() {
    	super.onResume();
	
    	// Dismiss the old dialog if it exists
    	if (pDialog != null) {
    		pDialog.dismiss();
    		pDialog = null;
    	}
	
    	// Register for broadcast intents from the encryption service
    	mEncryptionEventHandler = new EncryptionServiceCallback(this);
    	// Only the ENCODE action is received; EncryptionServiceCallback dispatches it to the three
    	// onService methods below.
    	registerReceiver(mEncryptionEventHandler, new IntentFilter("net.velvero.dromoris.Encoder.ENCODE"));	
    }

    /**
     * Click handler taking a View, not a lifecycle callback; asks the bound service to stop with
     * an END_SYNC intent.
     */
    public void onStop(View view) {
        if (mService != null) {
        	mService.stop(new Intent("net.velvero.dromoris.Encoder.END_SYNC"));
        }
    }

    /**
     * The stop button is visible only while the service is bound and its running job id equals the
     * sheet-sync string id; any other id, including -1, hides it.
     */
    private void fixUI() {
    	switch (getRunningJobId()) {
    	case R.string.imex_sheet_synch:
    		if (mButtonStop.getVisibility() != View.VISIBLE) {
    			if (mService != null) {
    				mButtonStop.setVisibility(View.VISIBLE);
    			}
    		}
    		break;
        default:
        	if (mButtonStop.getVisibility() == View.VISIBLE) {
        	   	mButtonStop.setVisibility(View.INVISIBLE);
        	}
        	break;
        }
    }

    @Override
    public void onServiceStarted(Context context, Intent intent) {
        String i = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	// The EXTRA_INTENT string is read only for the debug log.
        	i = extras.getString(Intent.EXTRA_INTENT);
        }
        fixUI();
        Util.debug("ServiceActivity: Service started with %s (%s)", intent.getAction(), i);
    }
    
    @Override
    public void onServiceProgress(Context context, Intent intent) {
        String i = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	i = extras.getString(Intent.EXTRA_INTENT);
        }
        Util.debug("ServiceActivity: Service progress with %s (%s)", intent.getAction(), i);

        if ("net.velvero.dromoris.Encoder.ENCODE".equals(intent.getAction())) {
        	// RESULT may be any Serializable; its toString is formatted into percent_done, so a
        	// result of 42 is shown as that string's rendering of "42".
        	if (intent.hasExtra("net.velvero.dromoris.Encoder.RESULT")) {
        		Serializable res = intent.getExtras().getSerializable("net.velvero.dromoris.Encoder.RESULT");
        		if (res != null) {
        			((TextView) findViewById(R.id.progressIndicator)).setText(getString(R.string.percent_done, res.toString()));
        		}
        	}
        	if (intent.hasExtra("ext-message")) {
        		((TextView) findViewById(R.id.extMessage)).setText(intent.getExtras().getString("ext-message"));
        	}
        	if (intent.hasExtra("message")) {
        		((TextView) findViewById(R.id.message)).setText(intent.getExtras().getString("message"));
        	}
        }
        
        fixUI();
    }
    
    @Override
    public void onServiceFinished(Context context, Intent intent) {
        String i = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	i = extras.getString(Intent.EXTRA_INTENT);
        }
        Util.debug("ServiceActivity: Service finished with %s (%s)", intent.getAction(), i);

        // Progress panes close when the job ends; other panes stay open with the stop button gone.
        if (msgType == MessageType.PROGRESS) {
        	finish();
        }
        mButtonStop.setVisibility(View.GONE);
    }
    
    public static final Uri build(MessageType type, String msg, String extMessage) {
    	return build(type, msg, extMessage, -1, null);
    }
    
    public static final Uri build(MessageType type, String msg, String extMessage, Uri uri) {
    	return build(type, msg, extMessage, -1, uri);
    }
    
    public static final Uri build(MessageType type, String msg, String extMessage, int imageResourceId, Uri uri) {
    	final Uri.Builder builder = Uri.parse(URI_INFO).buildUpon()
    		.appendQueryParameter("message-type", type.getID());
    	if (msg != null) {
    		builder.appendQueryParameter("message", msg);
    	}
    	if (extMessage != null) {
    		builder.appendQueryParameter("ext-message", extMessage);
    	}
    	if (imageResourceId > 0) {
    		builder.appendQueryParameter("image", Integer.toString(imageResourceId));
    	}
    	if (uri != null) {
    		builder.appendQueryParameter("uri", uri.toString());
    	}
    	return builder.build();
    }

	public static int CLEAR_ALL_NOTIFICATIONS = 0;
	public static int OPT_HIDE_PROGRESS = 1;
	public static int OPT_WARNING = 2;

    /**
     * Static nested handler holding its own reference to the report dialog; created on the UI
     * thread in onSendReport, so handleMessage runs there. Only a message whose arg1 is the
     * processing string id acts, dismissing the dialog and logging any exception from that.
     */
    private static class ReportHandler extends Handler {
    	
    	ProgressDialog pDialog = null;
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.arg1) {
    		case R.string.processing:
    			try {
    				if (pDialog != null) pDialog.dismiss();
    			} catch (Exception ex) {
    				Util.warn(ex, "Activity closed (?!)");
    			} finally {
    				pDialog = null;
    			}
    			break;
    		}
    	}
    }
    
    public void onSendReport(View view) {
    	// The dialog is stored both here and in the handler so either onResume or the finished
    	// task can dismiss it.
    	pDialog = ProgressDialog.show(this, null, getString(R.string.processing));
    	ReportHandler h = new ReportHandler();
    	h.pDialog = pDialog;
    	// A null parameter array is passed on unchanged to SystemLog.collect.
    	new LogCollectorTask(h).execute((ArrayList<String>[]) null);
    }
    
    
    private class LogCollectorTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

    	private Handler mHandler;
    	
    	public LogCollectorTask(Handler handler) {
    		mHandler = handler;
    	}
    	
		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			return SystemLog.collect(getApplicationContext(), params);
		}
		
    	/**
    	 * Runs on the UI thread after collection; first signals the handler to close the dialog,
    	 * then posts the log under a report header.
    	 */
    	@Override
    	protected void onPostExecute(StringBuilder log) {
    		Message message = new Message();
    		message.arg1 = R.string.processing;
    		mHandler.sendMessage(message);
    		
    		SystemLog.post("Application Service Error Report\n\n"+log.toString(), ServiceActivity.this);
    	}
	
    }
    
    /**
     * Each id is the string used as the "message-type" value in build() and MessageType.get.
     */
    public static enum MessageType {
    	INFO("info"),
    	WARNING("warning"),
    	ERROR("error"),
    	PROGRESS("progress");
    	
    	public int getImageId() {
    		switch (this) {
    		case INFO: return R.drawable.information;
    		case ERROR: return R.drawable.error;
    		case WARNING: return R.drawable.warning;
    		// PROGRESS falls here, so progress panes get no default image.
    		default: return -1;
    		}
    	}
    	
    	/**
    	 * Filled once from every constant's id when the enum class loads.
    	 */
    	private static final Map<String, MessageType> lookup = new HashMap<String, MessageType>();
    	static {
    		for (MessageType t : EnumSet.allOf(MessageType.class))
    			lookup.put(t.getID(), t);
    	}
    	public static MessageType get(String name) {
    		MessageType result = lookup.get(name);
    		// A null or unrecognised name resolves to PROGRESS rather than failing.
    		if (result == null) {
    			result = MessageType.PROGRESS;
    		}
    		return result;
    	}
    	
    	private String id;
    	
    	private MessageType(String id) {
    		this.id = id;
    	}
    	
    	public String getID() {
    		return this.id;
    	}
    }

}
