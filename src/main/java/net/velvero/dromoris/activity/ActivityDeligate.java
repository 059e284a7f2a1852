package net.velvero.dromoris.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.londatiga.android.QuickAction;
import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.dromoris.App;
import net.velvero.dromoris.IntentsSelectorTask;
import net.velvero.dromoris.R;
import net.velvero.dromoris.preferences.LoginActivity;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionServiceCallback;
import net.velvero.dromoris.service.EncryptionServiceCallback.ServiceEventHandler;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.FontManager;
import net.velvero.dromoris.util.Timeout;
import net.velvero.dromoris.util.Utility;
import net.velvero.geo.WeatherData;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.memoires.contact.service.IMemoiresContacts;
import net.velvero.memoires.contact.service.OnContactLoad;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

/**
 * Implements activity behavior
 */
public class ActivityDeligate implements ServiceEventHandler {

	public static final String KEY_EXTRA_ACTION = "action";
	public static final String KEY_EXTRA_NOTIFICATION = "notification";
	public static final String ACTION_REPLY = "net.velvero.dromoris.action.ACTION_REPLY";
	public static final String ACTION_FORWARD = "net.velvero.dromoris.action.ACTION_FORWARD";
	public static final String ACTION_REPORT_DELETE = "net.velvero.dromoris.action.ACTION_REPORT_DELETE";
	public static final String ACTION_REPORT_UPDATE = "net.velvero.dromoris.action.ACTION_REPORT_UPDATE";
	public static final String ACTION_REMOVE_TIMEOUT_INDICATOR = "net.velvero.dromoris.action.TIMEOUT_REMOVE";

	/**
	 * Read on each onResume on API levels above 10: true sets FLAG_SECURE on the window and false
	 * clears it. Because the field is static and mutable, a change applies to every activity from
	 * its next onResume on.
	 */
	public static boolean SECURED_SCREEN = true;
	
	/**
	 * State key telling that the theme must not be applied on create
	 */
	public static final String STATE_IGNORE_THEME = "net.velvero.activity.settings.ignore_theme";
	/**
	 * Key used for storing activity-crash indicator (uses with tasks)
	 */
	public static final String KEY_PREF_CRASH_INDICATOR = "memoires.crash-indicator";

	/**
	 * Cache for theme resource images
	 */
	private static Hashtable<Integer, Integer> themeImages = new Hashtable<Integer, Integer>();
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the delegate. Icon results from contacts-service callbacks and the delayed bind in
	 * bindContacts are posted here so they touch views on that thread.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Static so it outlives activity instances: keyed by activity class name, it lets a recreated
	 * instance of the same class find the unfinished task. Only one task per class is tracked, and
	 * registering a second replaces the first.
	 */
	private static Hashtable<String, BlockingTask<?, ?, ?>> taskMap = new Hashtable<String, BlockingTask<?, ?, ?>>();

	/**
	 * Current theme (according to preference settings)
	 */
	private int mCurrentTheme;
	/**
	 * Captured in onCreate after the app language is applied; null until then.
	 */
	private Locale mCurrentLocale;

	/**
	 * Progress dialog box to block UI
	 */
	protected ProgressDialog pDialog;

	/**
	 * Crash status
	 */
	private AsyncTask.Status crashStatus;

	/**
	 * Keeps dialog title and message to be display on orientation changed events
	 */
	private CharSequence pTitle, pMessage;

	/**
	 * The activity in which UI functionality is deligated
	 */
	private final Activity mActivity;

	/**
	 * Looked up by reflection only when SDK_INT is above 4. It stays null otherwise or if the
	 * lookup throws, and it is shared by all delegates.
	 */
	static private Method overridePendingTransition = null;
	static {		
		try {
			if (Build.VERSION.SDK_INT > 4){
				overridePendingTransition = Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE);
			}
		} catch (Exception e) {	}
	}
	/**
	 * If a task registered for this activity class is still unfinished, for example when the
	 * activity was recreated while it ran, the task is pointed at this delegate so that
	 * onTaskFinished dismisses the dialog this instance shows.
	 */
	public ActivityDeligate(Activity activity) {
		mActivity = activity;
		
		BlockingTask<?, ?, ?> t = getTask(activity);
		if(t != null && t.getStatus() != AsyncTask.Status.FINISHED)
			t.mDeligate = this;
	}
	
	/**
	 * Status read from the crash-indicator preference in onResume, and null before the first
	 * onResume. onPause stores FINISHED and a logged-in onResume stores RUNNING, so if the
	 * previous session never reached onPause, the next onResume reads RUNNING here.
	 */
	public AsyncTask.Status getCrashStatus(){
		return crashStatus;
	}
	
	public Locale getCurrentLocale(){
		return mCurrentLocale;
	}

	/**
	 * Calls activity's overridePendingTransition through reflection to handle backward compatibility.
	 * @param enterAnim Activity animation
	 * @param exitAnim Activity animation
	 */
	@SuppressWarnings("unchecked")
	public void overridePendingTransition(int enterAnim, int exitAnim){
		// When the method was not found, this is a no-op. One failed invoke nulls the shared
		// Method, which turns later calls from every delegate into no-ops.
		if (overridePendingTransition != null){
			try { 
				 overridePendingTransition.invoke( mActivity, enterAnim, exitAnim); 
				} 
			catch (Exception e) {
				overridePendingTransition = null;
			}
		}

	}
	
	public Activity getActivity(){
		return mActivity;
	}
	
	/**
	 * Returns true when the card is mounted. Otherwise it opens an error screen through a view
	 * intent built by ServiceActivity and finishes the activity, so a false result means the
	 * caller must stop setting up.
	 */
	public boolean isCardMounted(){
		// check if card is mounted
		if (!getApplication().isCardMounted()) {
			Util.warn("Card is not mounted. Activity is blocked.");
			Uri uri = ServiceActivity.build(
					ServiceActivity.MessageType.ERROR, 
					mActivity.getString(R.string.card_unmounted), 
					mActivity.getString(R.string.card_mount_request)
					);
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			in.putExtra(KEY_EXTRA_NOTIFICATION, 0);
			mActivity.startActivity(in);
			mActivity.finish();
		}
		else{
			return true;
		}
		return false;
	}

	/**
	 * True only when the card is mounted and the user is logged in. Without a login it starts
	 * LoginActivity with request code 10, whose result onActivityResult handles; without a card,
	 * isCardMounted has already finished the activity.
	 */
	public boolean isLoggedIn(){
		// check if card is mounted
		if(isCardMounted()){
			if(!getApplication().isLoggedIn()) {
				Util.warn("User is not logged in. Starting login activity...");
				Intent in = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(in, 10);
			}
			else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The theme cache is static and keyed only by attribute id, so ids resolved under one theme
	 * stay cached after a theme change until this is called.
	 */
	public static void resetThemeResources() {
		themeImages.clear();
	}

	/**
	 * Resolves a theme attribute to a resource id once and caches the id in the static map for all
	 * delegates. defaultId is used only when the lookup throws, and in that case it is cached too.
	 */
	public int getThemeResource(int attId, int defaultId){
		Integer id = themeImages.get(attId);
		if(id == null){
			id = Integer.valueOf(defaultId);
			try{final TypedValue tv = new TypedValue();
				mActivity.getTheme().resolveAttribute(attId, tv, true);
				id = tv.resourceId;
				themeImages.put(attId, id);
			}
			catch (Exception e) {
				id = defaultId;
				themeImages.put(attId, id);
			}
		}
		return id;
	}
	
	/**
	 * Calls setTheme, which only takes effect if it runs before the activity inflates its views.
	 * Returns false when the card is unmounted (the activity is then already finishing) and true
	 * otherwise. When saved state reports a running task, the dialog title and message are
	 * restored so onResume can reopen the dialog.
	 */
	public boolean onCreate(Bundle savedInstanceState) {
		boolean ignoreTheme = false;
		if (savedInstanceState != null) {
			ignoreTheme = savedInstanceState.getBoolean(STATE_IGNORE_THEME);
		}
		// Set language
		Utility.setLanguage(mActivity);
		// Read after setLanguage so the stored locale reflects the applied app language.
		mCurrentLocale = Locale.getDefault();
		
		Util.debug(toDebugString());

		// Retrieve theme id
		if(!ignoreTheme){
			// Skipped when saved state sets STATE_IGNORE_THEME; mCurrentTheme then keeps its
			// default of 0, which getThemeId returns.
			mCurrentTheme = getApplication().getThemeId();
			mActivity.setTheme(mCurrentTheme);
		}
	
		// Inform whether card is mounted
		if(!isCardMounted()) return false;
        if(savedInstanceState != null){
			boolean runTask = savedInstanceState.getBoolean("isTaskRunning");
			if(runTask) {
				pTitle = savedInstanceState.getCharSequence("dialog.title");
				pMessage = savedInstanceState.getCharSequence("dialog.message");
			}
			else{
				pTitle = null;
				pMessage = null;
			}
        }

        Utility.removeNotification(mActivity, mActivity.getIntent());
        
        return true;
	}

	public int getThemeId(){
		return mCurrentTheme;
	}
	
	/**
	 * Saves whether a blocking operation is in progress: true when a progress dialog is showing or
	 * an unfinished task is registered for this activity class. Title and message are stored only
	 * in that case; otherwise empty strings are written, and both restore paths then set the
	 * fields to null instead of reading them.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		Util.debug(toDebugString());
		BlockingTask<?, ?, ?> task = getTask(mActivity);
		boolean runTask = pDialog != null || (task != null && task.getStatus() != AsyncTask.Status.FINISHED);
		outState.putBoolean("isTaskRunning", runTask);
		outState.putCharSequence("dialog.title", runTask ? pTitle : "");
		outState.putCharSequence("dialog.message",  runTask ? pMessage : "");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Util.debug(toDebugString());
		if (savedInstanceState != null) {
			boolean runTask = savedInstanceState.getBoolean("isTaskRunning");
			if(runTask) {
				pTitle = savedInstanceState.getCharSequence("dialog.title");
				pMessage = savedInstanceState.getCharSequence("dialog.message");
			}
			else{
				pTitle = null;
				pMessage = null;
			}
		}
	}

	
	/**
	 * Writes the FINISHED marker first, so a later onResume can tell that this session paused
	 * normally. It then releases everything tied to the window: the progress dialog, the
	 * encryption receiver and the service dialog. A logged-in user gets a logout timer rather than
	 * an immediate logout: one minute when logOutOnExit is set, otherwise the configured timeout.
	 */
	public void onPause() {
		Util.info("Quit: "  + toDebugString());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// commit writes synchronously, so the marker is stored before this method continues.
		pref.edit().putString(KEY_PREF_CRASH_INDICATOR, AsyncTask.Status.FINISHED.toString()).commit();
		dismissProgressDialog();
		if(getApplication().isLoggedIn()){
			// Schedule logout unless application is entered again before the timeout
			final long timeout = getApplication().logOutOnExit() ? Util.MINUTE_MSEC : getApplication().getLogoffTimeout();
			Timeout.start(mActivity, timeout);
		}
		// Paired with the registration in onResume; nulling the field lets the next onResume
		// register a fresh receiver.
		if (mEncryptionEventHandler != null) {
			mActivity.unregisterReceiver(mEncryptionEventHandler);
			mEncryptionEventHandler = null;
		}
		if (mServiceProgressDialog != null) {
			Util.debug("Closing blocking dialog on pause in %s [%s]: %s", Thread.currentThread().getName(), hashCode(), mServiceProgressDialog);
			mServiceProgressDialog.dismiss();
			mServiceProgressDialog = null;
		}
	}

    /**
     * Returns true only when the user is logged in. In that case it cancels the logout timer
     * started by onPause, marks the session RUNNING, reopens the progress dialog when this class's
     * task is unfinished, and registers for encryption broadcasts.
     */
    public boolean onResume(){
    	boolean result = false;
		Util.info("Entering: "  + toDebugString());
    	final Window window = mActivity.getWindow();
		if(Build.VERSION.SDK_INT > 10) {
			if(ActivityDeligate.SECURED_SCREEN){
				window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
			else{
				window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Reading happens before RUNNING is written below, so this holds the previous session's
		// last marker, and a missing marker counts as FINISHED. Example: a session that paused
		// normally left FINISHED, while one that ended without onPause left RUNNING. valueOf
		// accepts only Status names, which is what both writers store.
		final String status = pref.getString(KEY_PREF_CRASH_INDICATOR, AsyncTask.Status.FINISHED.toString());
		crashStatus = AsyncTask.Status.valueOf(status);
		// Check if user is already logged in
		if(isLoggedIn()){
			Timeout.cancel(mActivity);
			pref.edit().putString(KEY_PREF_CRASH_INDICATOR, AsyncTask.Status.RUNNING.toString()).commit();

			// Show pending dialog if not finished
			BlockingTask<?, ?, ?> task = getTask(mActivity);
			if(task != null) {
				Util.debug("Task status: " + task.getStatus().name());
				if(task.getStatus() != AsyncTask.Status.FINISHED) {
					Util.debug("Openning progress dialog...");
					// Uses the title and message restored in onCreate or onRestoreInstanceState;
					// if both are null, nothing is shown.
					showProgressDialog(pTitle, pMessage);
				}
			}
			// The null check keeps at most one receiver registered per delegate until onPause
			// unregisters it.
			if(mEncryptionEventHandler == null){
				mEncryptionEventHandler = new EncryptionServiceCallback(this);
				mActivity.registerReceiver(mEncryptionEventHandler, new IntentFilter("net.velvero.dromoris.Encoder.ENCODE"));
			}
			result = true;
		}
		return result;
    }
    
    public void onDestroy(){
    	dismissProgressDialog();
    }
    
    /**
     * Synchronized on this delegate, like showProgressDialog and dismissProgressDialog, so it sees
     * their latest pDialog.
     */
    public synchronized boolean inProgress(){
    	return pDialog != null;
    }

    public App getApplication(){
    	return (App)mActivity.getApplication();
    }

    /**
     * No-op when both texts are null or a dialog is already open, so repeated calls show only one
     * dialog. The texts are kept so onSaveInstanceState can carry them across recreation.
     */
    public synchronized void showProgressDialog(CharSequence title, CharSequence message){
    	if((title != null || message != null) && pDialog == null){
	    	pTitle = title;
	    	pMessage = message;
	    	pDialog = ProgressDialog.show(mActivity, pTitle, pMessage);
    	}
    }

    public synchronized void dismissProgressDialog(){
    	if(pDialog != null){
    		pDialog.dismiss();
    		pDialog = null;
    	}
    }

    /**
     * Shows information dialog
     * @param titleId Dialog title
     * @param message Dialog message
     * @param confirmationListener Listener for confirmed dialog
     * @param okTitle OK button text
     * @return
     */
    public AlertDialog showInformationDialog(int titleId,
			CharSequence message,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle) {
		// confirmationListener may be null. When it is set, it always receives BUTTON_POSITIVE,
		// since the dialog has only that button.
		return new AlertDialog.Builder(mActivity)
		.setMessage(message)
		.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmationListener != null) confirmationListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}

		})
		.setTitle(titleId)
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}

    public AlertDialog showInformationDialog(int titleId,
			View message,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle) {
		// Same as the text variant but shows a custom view as the body; the listener may again be
		// null.
		return new AlertDialog.Builder(mActivity)
		.setView(message)
		.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmationListener != null)
					confirmationListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}

		})
		.setTitle(titleId)
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}

    /**
	 * Shows confirmation dialog
	 * @param title Dialog title
	 * @param message Dialog message 
	 * @param confirmationListener Listener for finished dialog
	 * @param okTitle OK button text
	 * @param cancelTitle Cancel button text
	 * @param ignoreTitle Neutral button text (shown only when positive)
	 * @param onDismissListener Listener for dismissed dialog
	 * @return
	 */
    public AlertDialog showConfirmationDialog(
			String title, 
			String message	,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle,
			int cancelTitle,
			int ignoreTitle,
			DialogInterface.OnDismissListener onDismissListener) {
    	// Unlike the information dialogs, this one calls confirmationListener without a null
    	// check, so the listener is required. The neutral button is added only when ignoreTitle is
    	// above 0, and the shorter overloads pass -1 to leave it out. The dismiss listener is
    	// attached to the created dialog before it is shown.
    	final AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity)
		.setMessage(message)
		.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmationListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		})
		.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmationListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				dialog.dismiss();
			}

		})
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		;
    	if(ignoreTitle > 0){
	    	dlg.setNeutralButton(ignoreTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmationListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					dialog.dismiss();
				}
			});
    	}
    	AlertDialog result = dlg.create();
    	if(onDismissListener != null){
    		result.setOnDismissListener(onDismissListener);
    	}
    	result.show();
    	return result;
	}

    /**
	 * Shows confirmation dialog
	 * @param title Dialog title
	 * @param message Dialog message 
	 * @param confirmationListener Listener for finished dialog
	 * @return
	 */
    public AlertDialog showConfirmationDialog(
			int title, 
			int message	,
			final DialogInterface.OnClickListener confirmationListener
			) {
		// Uses the platform OK and Cancel labels and no neutral button.
		return showConfirmationDialog(title, message, confirmationListener, android.R.string.ok, android.R.string.cancel);
	}
    /**
	 * Shows confirmation dialog
	 * @param title Dialog title
	 * @param message Dialog message 
	 * @param confirmationListener Listener for finished dialog
	 * @param okTitle OK button text
	 * @param cancelTitle Cancel button text
	 * @return
	 */
    public AlertDialog showConfirmationDialog(
			int title, 
			int message	,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle,
			int cancelTitle
			) {
		// -1 fails the ignoreTitle > 0 test, so the dialog gets no neutral button.
		return showConfirmationDialog(title, message, confirmationListener, okTitle, cancelTitle, -1);
	}

    public AlertDialog showConfirmationDialog(
			int title, 
			int message	,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle,
			int cancelTitle,
			int ignoreTitle) {
    	// Resolves both string resources here and passes no dismiss listener.
    	String msg = mActivity.getString(message);
		String ttl = mActivity.getString(title);
		return showConfirmationDialog(ttl, msg, confirmationListener, okTitle, cancelTitle, ignoreTitle, null);
	}

    public AlertDialog showConfirmationDialog(
			int title, 
			int message	,
			final DialogInterface.OnClickListener confirmationListener,
			int okTitle,
			int cancelTitle,
			int ignoreTitle,
			DialogInterface.OnDismissListener onDismissListener) {
		return showConfirmationDialog(mActivity.getString(title), mActivity.getString(message), confirmationListener, okTitle, cancelTitle, ignoreTitle, onDismissListener);
	}

    /**
     * Shows dialog with a single text input
     * @param title
     * @param message
     * @param inputListener
     * @return
     */
    public AlertDialog showInputDialog(String title, 
    		 String message, 
    		 onInputListener inputListener){
    	// The inflated layout must contain an EditText with id input. On OK its text goes to
    	// inputListener as a one-entry map keyed by that view id; on Cancel, onCancel is called.
    	// inputListener is required on both paths.
    	View view = LayoutInflater.from(mActivity).inflate(R.layout.input_box, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@SuppressLint("UseSparseArrays")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText input = (EditText)((AlertDialog)dialog).findViewById(R.id.input);
				Map<Integer, Object> inputs = new HashMap<Integer, Object>(1);
				inputs.put(input.getId(), input.getText().toString());
				inputListener.onInput(dialog, inputs);
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inputListener.onCancel(dialog);
				dialog.dismiss();
			}

		})
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(view);

		return builder.show();
    }

    /**
     * Attaches the task to this delegate, opens the progress dialog, and registers the task under
     * its activity class name so that a recreated activity can find it.
     */
    public void onTaskStarted(BlockingTask<?, ?, ?> task, String pTitle, String pMessage){
    	task.mDeligate = this;
    	showProgressDialog(pTitle, pMessage);
    	taskMap.put(task.mActivityClassId, task);
		Util.debug(toDebugString());
    }

    /**
     * Dismisses this delegate's dialog and also the dialog of the delegate the task is attached
     * to, which differs when the activity was recreated while the task ran. It then detaches and
     * unregisters the task, so getTask returns null for that class.
     */
    public void onTaskFinished(BlockingTask<?, ?, ?> task){
    	dismissProgressDialog();
    	if(task.mDeligate != null){
	    	task.mDeligate.dismissProgressDialog();
	    			task.mDeligate = null;
    	}
    	taskMap.remove(task.mActivityClassId);
		Util.debug(toDebugString());
    }

    /**
     * Looked up by class name, so every instance of the activity class sees the same task.
     */
    public static BlockingTask<?, ?, ?> getTask(Activity activity){
    	return taskMap.get(activity.getClass().getName());
    }
    
    public String toDebugString(){
    	StringBuffer sb = new StringBuffer("DELIGATE:");
    	sb.append(mActivity);
    	sb.append(" [Dlg:"+pDialog).append(". Tsk:");
    	// Iterates over an array copy of the keys rather than the live key set.
    	for(String key : taskMap.keySet().toArray(new String[0])){
    		BlockingTask<?, ?, ?> task = taskMap.get(key);
    		sb.append("(").append(key).append(":").append(taskMap.get(key)).append("{").append(task.mActivityClassId).append("/").append(task.mDeligate).append("}").append(task.getStatus()).append(")");
    	}
    	return sb.append("]").toString();
    }

    /**
     * Blocking dialog shown while the encryption service reports activity; it is created and
     * dismissed under the ActivityDeligate.class lock.
     */
    protected ProgressDialog mServiceProgressDialog;
    protected BroadcastReceiver mEncryptionEventHandler;
    /**
     * Hold the pending listener passed to Contacts.bind; each listener clears its own field when
     * it gets a result.
     */
    private Contacts.OnBoundListener tempIconListener;
    private Contacts.OnBoundListener tempListener;

	/**
	 * Two cases, chosen by the marker read in onResume. If the marker is not FINISHED (the
	 * previous session did not reach onPause, or onResume has not run yet and it is null), a
	 * sticky FINISHED status broadcast is sent instead of blocking. Otherwise a blocking dialog is
	 * opened once, unless the intent's block extra is false, and the call is forwarded to the
	 * activity when it implements ServiceEventHandler.
	 */
	@Override
	public void onServiceStarted(Context context, Intent intent) {
		if (crashStatus != AsyncTask.Status.FINISHED) {
			Intent msg = new Intent("net.velvero.dromoris.Encoder.ENCODE");
			msg.putExtra("net.velvero.dromoris.Encoder.STATUS",
					"net.velvero.dromoris.Encoder.STATUS.FINISHED");
			// Sticky, so receivers registered later still get this status.
			mActivity.sendStickyBroadcast(msg);
		}
		else {
			synchronized (ActivityDeligate.class) {
				if (mServiceProgressDialog == null) {
					boolean block = intent.getBooleanExtra("block", true);
					if (block) {
						
						// Default text, replaced by the message extra when one is present.
						String message = getApplication().getString(R.string.msg_memoires_is_busy);
						if (intent.hasExtra("message")) {
							message = intent.getStringExtra("message");
						}
						Util.debug("Opening blocking dialog in %s [%s]: %s", Thread.currentThread().getName(), hashCode(), mServiceProgressDialog);
						try{
							// Can throw when the activity window is gone; the field then stays
							// null, so a later event tries again.
							mServiceProgressDialog = ProgressDialog.show(mActivity, "", message, true);
						}
						catch (Exception e) {
							Util.warn("Error opening blocking dialog %s. Activity has been closed" + mServiceProgressDialog);
						}
					}
				}
				if (mActivity instanceof ServiceEventHandler) {
					((ServiceEventHandler) mActivity).onServiceStarted(context, intent);
				}
			}
		}

	}

	/**
	 * Progress events go through onServiceStarted first, so the blocking dialog also opens when no
	 * start event came before. When the marker is FINISHED, the activity therefore receives
	 * onServiceStarted and then onServiceProgress for the same intent.
	 */
	@Override
	public void onServiceProgress(Context context, Intent intent) {
		onServiceStarted(context, intent);
		if(mActivity instanceof ServiceEventHandler){
			((ServiceEventHandler) mActivity).onServiceProgress(context, intent);

		}
	}

	@Override
	public void onServiceFinished(Context context, Intent intent) {
		// Closes the blocking dialog under the same class lock used to open it, then forwards the
		// event to the activity.
		synchronized (ActivityDeligate.class) {
			if (mServiceProgressDialog != null) {
				Util.debug("Closing blocking dialog onServiceFinished  in %s [%s]: %s", Thread.currentThread().getName(), hashCode(), mServiceProgressDialog);
				mServiceProgressDialog.dismiss();
				mServiceProgressDialog = null;
			}
			if(mActivity instanceof ServiceEventHandler){
				((ServiceEventHandler) mActivity).onServiceFinished(context, intent);
			}		
		}
	}
	
	/*
	 * State of system
	 */
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true when the result was consumed here. Checks run in this order: the
		// card-warning request, any LOGIN_FAILED result whatever its request code, request 5,
		// request 10 (login) and a successful ACTION_DELETE result. Request 5 and unmatched
		// results return false, so the caller can handle them too.
		boolean result = true;
		if(requestCode == R.id.request_show_card_warn){
			// just finish when card is not available
			mActivity.setResult(Util.RESULT_SDCARD_FAILED);
			mActivity.finish();
		}
		else if (resultCode == Util.RESULT_LOGIN_FAILED) {
			mActivity.setResult(Util.RESULT_LOGIN_FAILED);
			mActivity.finish();
		}
		else if(requestCode == 5) {
			// Clear temporary export folder
			try {
				// onCommand starts its activities with request code 5, so the export temp folder
				// is cleared each time one of them returns.
				IO.clearFolder(App.getTempFolder("export"), 0L);
			} catch (IOException ex) {
				Util.error("Error accessing temporary folder", ex);
			}
			result = false;
		}
		else if(requestCode == 10) {
			// Closes the login activity if it is still open before its result is read.
			mActivity.finishActivity(10);
			// Check login
			if(resultCode == Activity.RESULT_OK) {
				Util.info("User successfully logged in.");
			}
			else {
				// User is not logged. Close activity
				Util.info("User is not logged in.");
				mActivity.setResult(Util.RESULT_LOGIN_FAILED);
				mActivity.finish();
			}
		}
		else if(data != null && Intent.ACTION_DELETE.equals(data.getAction()) && resultCode == Activity.RESULT_OK){
			// Reporting that some memory has been deleted / hidden
			mActivity.setResult(Activity.RESULT_OK, new Intent(data));
		}
		else{
			result = false;
		}
		return result;
	}
	
	/*
	 * Application state
	 */
	
	public Filter getFilter(){
		return getApplication().getFilter();
	}
	
	public DataStoreManager getDatabaseManager(){
		return getApplication().getDatabaseManager();
	}

	
	public static String getQueryString(Intent intent){
	    // Returns null both when the intent has no data URI and when its query is empty.
	    String query = null;
		Uri data = intent.getData();
		if(data != null){
			query = data.getQuery();
			if(TextUtils.isEmpty(query)) query = null;
		}
		return query;
	}

	/**
	 * Updates filter warning pane
	 * @param warning
	 * @param filter
	 * @return name of the filtered flow or null
	 */
	public String updateWarning(View warning, Filter filter){
		// Hides the pane when there is no defined filter. A flow filter shows only the flow icon,
		// with the flow name as its text. Any other filter gets a summary of its parts, falling
		// back to the contact name and then to a generic notice. Returns the flow name, or null
		// when the filter has no flow.
		String contactName = null;
		String warnText = null;
		if(warning != null){
			if(filter != null && filter.isDefined()){
				warning.findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
					try{
						Intent it = new Intent(mActivity, FilterActivity.class);
						// Request code 11; onActivityResult in this class has no branch for it.
						mActivity.startActivityForResult(it, 11);
					}
					catch (Exception e) {
						Util.error("Error executing activity", e);
					} 
					}
				});
				warning.setVisibility(View.VISIBLE);
				View flow_icon = warning.findViewById(R.id.flow_icon);
				if(filter.flow != null) {
					// The flow name is looked up whenever a flow is set, also for non-flow
					// filters, and it is what the method returns.
					contactName = getDatabaseManager().getFlowName(mActivity, filter.flow);
					flow_icon.setTag(filter.flow);
					flow_icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View p1) {
							try{
								Intent intent = new Intent(mActivity, DromorisFlowActivity.class);
								Uri uri = filter.updateUri(Memories.Memo.CONTENT_URI);
								intent.setData(uri);
								// Opens the flow timeline with the filter encoded into the memo
								// content URI, using request code 12.
								mActivity.startActivityForResult(intent, 12);
							}
							catch (Exception e) {
								Util.error("Error executing activity", e);
							}
						}
					});

				}
				if(filter.isFlow()){
					// flow filter is set
					warning.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
					warning.findViewById(R.id.btn_filter).setVisibility(View.INVISIBLE);
					flow_icon.setVisibility(View.VISIBLE);
				}
				else {
					// Joins the parts that are set with commas. Example: tags "trip", locality
					// "Paris," and a from date give "trip, Paris, " followed by the date_time
					// label. With no parts set, the contact name is used instead.
					StringBuffer text = new StringBuffer();
					if(!TextUtils.isEmpty(filter.tags)){
						if (text.length() > 0) text.append(", ");
						text.append(filter.tags);
					}
					if(!TextUtils.isEmpty(filter.locality)){
						if (text.length() > 0) text.append(", ");
						String locality = filter.locality.trim();
						// A trailing comma is dropped, so "Paris," becomes "Paris".
						if(locality.endsWith(","))
							locality = locality.substring(0, locality.length()-1);
						text.append(locality);
					}
					if(filter.from != null || filter.to != null){
						if (text.length() > 0) text.append(", ");
						text.append(mActivity.getString(R.string.date_time));
					}
					if(text.length() > 0){
						warnText = text.toString();
					}
					else if (filter.contact != null) {
						warnText = filter.contact.getDisplayName();
					}
					else {
						// Presents unknown filter
						warnText = mActivity.getString(R.string.warn_filter_is_set);
					}
					warning.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
					warning.findViewById(R.id.btn_filter).setVisibility(View.VISIBLE);
					warning.findViewById(R.id.flow_icon)
						.setVisibility(filter.flow != null ? View.VISIBLE : View.GONE);
				}
				// Only the flow branch leaves warnText null, so there the flow name becomes the
				// text.
				if (warnText == null) {
					warnText = contactName;
				}
				TextView v = (TextView)warning.findViewById(R.id.warning_txt);
				v.setText(warnText);
				// The contact icon is loaded asynchronously by setWarningIcon. Tapping it opens
				// the contact URL with a mode parameter, using request code R.id.warning.
				if(filter.contact != null)
				{
					warning.findViewById(R.id.icon).setVisibility(View.VISIBLE);
					setWarningIcon(filter.contact, (ImageView) warning.findViewById(R.id.icon));
					warning.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Uri uri = filter.contact.toUrl();
								uri = uri.buildUpon().appendQueryParameter("mode", warning.getContext().getString(R.string.lbl_contact)).build();
								mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), R.id.warning);
							} catch (Exception e) {
								Util.error("Error fetching contact", e);
							}
						}
					});

				}
				else {
					warning.findViewById(R.id.icon).setVisibility(View.GONE);
					warning.findViewById(R.id.icon).setOnClickListener(null);
				}
			}
			else {
				warning.setVisibility(View.GONE);			
			}
		
		}
		return contactName;
	}

	/**
	 * Uses the contact's cached icon when there is one. Otherwise, if the contacts service is
	 * available, it fetches the icon, sets it on the mHandler thread and caches it on the contact.
	 * Without the service it binds first and calls itself again once bound. A failed bind or fetch
	 * leaves the view as it is.
	 */
	private void setWarningIcon(final Contact contact, final ImageView view) {
		try {
			if (contact != null) {
				Bitmap icon = contact.getIcon();
				if (icon != null) {
					view.setImageBitmap(icon);
				}
				else  {
					if (Contacts.service() != null) {
						try {
							// The stub's callback can arrive on a binder thread, so the view
							// update is posted to mHandler.
							Contacts.fetchContactIcon(contact, new OnContactLoad.Stub() {
								@Override
								public void success(Contact result) throws RemoteException {
									if (result != null) {
										try {
											mHandler.post(new Runnable() {
												public void run() {
													Bitmap icon = result.getIcon();
													if (icon != null) {
														contact.setIcon(icon);
														view.setImageBitmap(icon);
													}
												}
											});
										}
										catch (Exception e) {
											Util.error("Error fetching contact icon", e);
										}
									}
								}

								@Override
								public void failure(int code, String error) throws RemoteException { }
							});
						}
						catch (RemoteException e) {
							Util.error("Error loading contacts' image", e);
						}
					}
					else {
						tempListener = new Contacts.OnBoundListener() {
							@Override
							public void success(IMemoiresContacts service, List<Contact> result) {
								tempListener = null;
								setWarningIcon(contact, view);
							}
							@Override
							public void failure(int code, String error) {
								tempListener = null;
							}
						};
						Contacts.bind(mActivity.getApplicationContext(), tempListener);
					}
				}
			}
		}
		catch (Exception e) {
			Util.error("Error fetching contact icon", e);
		}
	}

	private View displayContact(
			final Context ctx,
			final Contact contact, 
			final ViewGroup group,
			LayoutInflater inflater, 
			Typeface font, 
			int fontSize,
			View.OnClickListener onClick) {
		// Inflates one contact label and adds it to group. A cached icon is set at once; otherwise
		// the contact goes into the icon's tag, which is what displayContacts reads to fetch it
		// later. The text and the label also carry the contact in their tags, so click handlers
		// can recover it.
		View view = inflater.inflate(R.layout.label_contact, null);
		TextView cText = (TextView) view.findViewById(R.id.label_text);
		ImageView cIcon = (ImageView) view.findViewById(R.id.icon);
		Bitmap icon = contact.getIcon();
		if (icon != null) {
			cIcon.setImageBitmap(icon);
		}
		else {
			cIcon.setTag(contact);
		}
		cText.setText(contact.getDisplayName());
		cText.setTypeface(font);
		// Four sp smaller than the base font size: a base of 18 gives 14 sp.
		cText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 4);
		cText.setTag(contact);
		cText.setOnClickListener(onClick);
		view.setTag(contact);
		group.addView(view);
		return view;
	}

	public View displayContact(final Context ctx, final Contact contact, final ViewGroup group ) {
		// Single-contact variant: builds the label, then starts icon loading for that label alone.
		LayoutInflater inflater = LayoutInflater.from(ctx);
		Typeface font = FontManager.defaultFont();
		int fontSize = FontManager.fontBaseSize();
		View.OnClickListener onClick = new View.OnClickListener() {
			public void onClick(View view) {
				onContact(ctx, (Contact) view.getTag(), view);
			}
		};
		View view = displayContact(ctx, contact, group, inflater, font, fontSize, onClick);
		List<WeakReference<ImageView>> icons = new LinkedList<WeakReference<ImageView>>();
		icons.add(new WeakReference((ImageView)view.findViewById(R.id.icon)));
		bindContacts(ctx, icons);
		return view;
	}

	/**
	 * Displays contacts in group
	 * @param group
	 * @param contacts
	 */
	public void updateContactPane(ViewGroup group, List<Contact> contacts) {
		// A null list leaves the group untouched. Otherwise the group's views are replaced by one
		// label per contact, or by a hint layout when the list is empty. Icons are collected as
		// weak references and fetched after all labels are added.
		if (contacts != null) {
			final Context ctx = mActivity.getApplicationContext();
			View.OnClickListener onClick = new View.OnClickListener() {
				public void onClick(View view) {
					onContact(ctx, (Contact) view.getTag(), view);
				}
			};

			LayoutInflater inflater = LayoutInflater.from(mActivity);
			Typeface font = FontManager.defaultFont();
			int fontSize = FontManager.fontBaseSize();
			List<WeakReference<ImageView>> icons = new LinkedList<WeakReference<ImageView>>();
			group.removeAllViews();
			for (Contact contact : contacts) {
				View view = displayContact(ctx, contact, group, inflater, font, fontSize, onClick);
				icons.add(new WeakReference((ImageView)view.findViewById(R.id.icon)));
			}
			if (contacts.size() == 0) {
				View hint = inflater.inflate(R.layout.edit_contacts_hint, null, false);
				group.addView(hint);
			}
			bindContacts(ctx, icons);
		}
	}

	/**
	 * Enables execution of different actions on selected contact
	 * @param ctx
	 * @param contact
	 * @param anchor
	 */
	public void onContact(final Context ctx, final Contact contact, View anchor) {
		// Shows a quick-action popup for the contact with Contact and Notes actions, plus Delete
		// when the label sits inside an ancestor tagged contacts_group. Contact opens the contacts
		// service, or advertises it when it is not installed. Notes opens the timeline filtered to
		// the contact with request code 3. Delete removes the label from that ancestor.
		QuickAction quickAction = new QuickAction(ctx, 1);
		quickAction.setTag(contact);
		Resources res = ctx.getResources();
		Drawable icon_contacts = res.getDrawable(R.drawable.user);
		Drawable icon_notes = res.getDrawable(R.drawable.filter);

		View toBeRemoved = anchor;
		ViewParent parentToBeRemoved = null;

		try {
			// Walks up from the anchor, keeping in toBeRemoved the ancestor just below the
			// contacts_group container. Example: a text view in a label inside the tagged group
			// gives toBeRemoved = label and parentToBeRemoved = group. Reaching a parent that is
			// not a ViewGroup means there is no tagged ancestor; parentToBeRemoved becomes null
			// and no Delete action is offered.
			parentToBeRemoved = anchor.getParent();
			while (parentToBeRemoved != null) {
				if (parentToBeRemoved instanceof ViewGroup) {
					Object tag = ((ViewGroup)parentToBeRemoved).getTag();
					if (tag != null && TextUtils.equals(tag.toString(), "contacts_group")) {
						break;
					}
					else {
						if (parentToBeRemoved instanceof View) {
							toBeRemoved = (View) parentToBeRemoved;
						}
						parentToBeRemoved = parentToBeRemoved.getParent();
					}
				}
				else {
					parentToBeRemoved = null;
					break;
				}
			}
		}
		catch (Exception e) {
			Util.warn(e, "Error getting container from %s", anchor);
		}
		final ViewGroup containerGroup = (parentToBeRemoved != null && toBeRemoved != null) ? (ViewGroup) parentToBeRemoved : null;
		final View removable = (parentToBeRemoved != null && toBeRemoved != null) ? toBeRemoved : null;

		quickAction.setTitle(contact.getDisplayName())
		.addAction(R.string.lbl_contact, ctx.getString(R.string.lbl_contact), icon_contacts)
		.addAction(R.string.lbl_notes, ctx.getString(R.string.lbl_notes), icon_notes)
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The contact is taken from the popup's tag, which was set above.
				Contact contact = (Contact) source.getTag();
				switch (actionId) {
				// Reachable only when the Delete action was added below, which requires both the
				// container and the removable view.
				case R.string.qa_delete:
					try {
						containerGroup.removeView(removable);
					}
					catch (Exception e) {
						Util.warn(e, "Error removing contact from %s", containerGroup);
					}
					break;
				case R.string.lbl_contact:
					try {
						if (!Contacts.isServiceInstalled(ctx)) {
							Contacts.advertise(ctx);
						}
						else {
							Intent it = new Intent(Intent.ACTION_VIEW, contact.toUrl());
							ctx.startService(it);
						}
					} 
					catch (Exception e) {
						Util.toast(ctx, e.getLocalizedMessage());
					}
					break;
				case R.string.lbl_notes:
					try {
						Filter filter = new Filter();
						filter.contact = contact;
						Intent it = new Intent();
						it.setClass(ctx, DromorisFlowActivity.class);
						it.setData(filter.updateUri(Memories.Memo.CONTENT_URI));
						it.putExtra("net.velvero.dromoris.timeline.warning.filter.controls.visibility", false);
						mActivity.startActivityForResult(it, 3);
					}
					catch(Exception e) {
						Util.toast(ctx, e.getLocalizedMessage());
					}
					break;
				}
			}
		});
		// Added after the listener is set; the listener recognises it by its action id.
		if (containerGroup != null && removable != null) {
			Drawable icon_button_delete = res.getDrawable(R.drawable.ic_delete);
			quickAction.addAction(R.string.qa_delete, ctx.getString(R.string.qa_delete), icon_button_delete);
		}
		quickAction.show(anchor);
	}

	/**
	 * Binds service 
	 * @param ctx
	 */
	private void bindContacts(final Context ctx, final List<WeakReference<ImageView>> icons) {
		// Waits one second, then binds the contacts service if needed and fetches the icons once
		// bound. A bind failure only clears the listener field and leaves the icons unset.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!Contacts.bound()) {
					tempIconListener = new Contacts.OnBoundListener() {
						@Override
						public void success(IMemoiresContacts service, List<Contact> result) {
							tempIconListener = null;
							displayContacts(icons);
						}
						@Override
						public void failure(int code, String error) {
							tempIconListener = null;
						}
					};
					Contacts.bind(ctx, tempIconListener);
				}
				else {
					displayContacts(icons);
				}
			}
		}, 1000L);
	}

	/**
	 * Display contacts one by one asynchronously
	 * @param icons
	 */
	private void displayContacts(final List<WeakReference<ImageView>> icons) {
		// Fetches icons one at a time. It takes the first reference out of the list (which changes
		// the caller's list), requests that icon, and handles the rest from the success callback,
		// so each request starts after the previous one answered. It stops when the list is empty
		// or the service is gone.
		if (Contacts.service() != null && icons != null && icons.size() > 0) {
			Util.debug("Requiesting %s icons for contacts", String.valueOf(icons.size()));
			// Weak references let views that were discarded meanwhile be collected; a cleared
			// entry, or a view that already shows its icon, is skipped and the chain goes on.
			WeakReference<ImageView> ref = icons.remove(0);
			ImageView iv = ref.get();
			if (iv != null) {
				try {
					// displayContact sets this tag only for contacts without a cached icon, so a
					// null tag is skipped.
					final Contact contact = (Contact) iv.getTag();
					if (contact != null) {
						Contacts.fetchContactIcon(contact, new ContactCallback(iv) {
							@Override
							public void success(Contact result) throws RemoteException {
								if (result != null) {
									Util.debug("Contact icon has been fetched: %s", result);
									super.success(result);
								}
								displayContacts(icons);
								Thread.yield();
							}

							@Override
							public void failure(int code, String error) throws RemoteException {
								super.failure(code, error);
							}

						});
					}
					else {
						displayContacts(icons);
					}
				}
				catch (RemoteException e) {
					Util.error("Error loading contacts' image", e);
				}
			}
			else {
				displayContacts(icons);
			}
		}
	}
	
	public void updateWeatherUI(View pane, final WeatherData currentWeather) {
		updateWeatherUI(pane, currentWeather, true);
	}
			
	/**
	 * Hides the pane when weather requests are off. With weather that is available and enabled, it
	 * shows the conditions plus either wind, humidity and pressure (details true) or the
	 * provider's details with semicolons turned into commas, and it decodes the symbol URI
	 * directly. Otherwise it shows a no-weather hint and the theme's weather placeholder.
	 * currentWeather must not be null.
	 */
	public void updateWeatherUI(View pane, final WeatherData currentWeather, boolean details) {
		if (mActivity != null) {
			
			if(!Utility.requestWeather){
				pane.setVisibility(View.GONE);
			}
			else {
				final Context ctx = mActivity.getApplicationContext();
				Bitmap symbol = null;
				int symbolResId = -1;
				String conditions, wdetails = "";
				if(currentWeather.isAvailable()
						&& currentWeather.isEnabled()){
					boolean isImperial = Utility.weatherScale == Utility.UNITS_SCALE_IMPERIAL;
					conditions = currentWeather.getWeatherConditions(isImperial);
					if(details)
						wdetails = ctx.getString(R.string.weather_format, currentWeather.getWind(isImperial), currentWeather.getHumidityAsString(), currentWeather.getPressureAsString());
					else
						wdetails = currentWeather.getWeatherDetails(isImperial).replace(";", ", ");
					try {
						symbol = Visuals.decodeUri(ctx, currentWeather.getSymbol());
					} catch (Exception e) {
						Util.error(e, "Error processing weather symbol %s", currentWeather);
					}
				}
				else {
					conditions = ctx.getString(R.string.no_weather);
					wdetails = ctx.getString(R.string.tap_refresh_weather);
					symbolResId = getThemeResource(R.attr.weather, R.drawable.weather);
				}
				
				View v = pane.findViewById(R.id.btnDisable);
				if (v != null) {
					// The toggle is enabled only when weather data exists, and checked when
					// weather is enabled.
					v.setEnabled(currentWeather.isAvailable());
					((Checkable)v).setChecked(currentWeather.isEnabled());
				}
				((TextView) pane.findViewById(R.id.weatherConditions)).setText(conditions);
				((TextView) pane.findViewById(R.id.weatherDetails)).setText(wdetails);
				ImageView symbolControl = (ImageView) pane.findViewById(R.id.weatherSymbol);
				// Clears any animation left on the symbol view from an earlier update.
				symbolControl.clearAnimation();

				final int iconHeight = App.BUTTON_SIZE.height;
				final int iconWidth = App.BUTTON_SIZE.width;

				// Three outcomes: the placeholder resource, a background load when direct decoding
				// gave nothing, or the decoded bitmap scaled and cropped to the button size.
				if (symbolResId > 0) {
					symbolControl.setImageResource(symbolResId);
				}
				else if(symbol == null) {
					// Load symbol in background
					new AsyncTask<Uri, Integer, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Uri... params) {
							// Returns null when no URI or base URL is known; onPostExecute then
							// shows the placeholder.
							Uri uri = params[0];
							Bitmap result = null;
							if (uri != null) {
								AssetManager mgr = ctx.getAssets();
								String extensions[] = new String[] { ".png", "", ".jpg", ".gif", ".jpeg" };
								// Try to load preloded
								String baseURL = WeatherServiceFactory.getImageBaseUrl(currentWeather);
								if (baseURL != null) {
									if (baseURL.startsWith("android.asset:///")) {
										baseURL = baseURL.replace("android.asset:///", "");
										baseURL += uri.getPath();
										if (baseURL.startsWith("/")) {
											baseURL = baseURL.substring(1);
										}
										try {
												InputStream stream = mgr.open(baseURL);
												result = BitmapFactory.decodeStream(stream);
										}
										catch (IOException e) {
											Util.error("Error opening weather icon asset", e);
											result = null;
										}
										catch (Exception e) {
											Util.error("Error decoding weather icon asset", e);
											result = null;
										}
									}
									else{
										String fname = uri.getPath();
										try {
											if (!baseURL.endsWith("/")) baseURL += "/";
											// For file URIs only the last segment is kept as the
											// name. A null scheme throws, is caught, and the full
											// path is kept.
											if(uri.getScheme().startsWith("file"))
												fname = uri.getLastPathSegment();
										}
										catch (Exception e) {
											Util.error(e, "Error building weather icon file name from %s", uri);
										}
										baseURL += fname;
										// Tries each extension in order, first as a bundled asset
										// under preloads/ and then at the base URL, stopping at
										// the first bitmap that decodes. Example: name "sun" tries
										// preloads/sun.png, base/sun.png, then preloads/sun,
										// base/sun, and so on.
										for(String ext : extensions) {
											try { 
												// first location
												InputStream stream = mgr.open("preloads/" + fname + ext);
												result = BitmapFactory.decodeStream(stream);
												if (result != null) break;
											}
											catch (IOException e) { 
												result = null; 
												Util.error("No preloaded weather icon asset", e);
											}
											catch (Exception e) { 
												result = null; 
												Util.error("Error preloaded weather icon asset", e);
											}
											if (result == null) {
												// second location
												result = load(baseURL + ext);
												if (result != null) break;
											}
										}
									}
								}
							}
							return result;
						}

						// Maps the URL through WeatherServiceFactory.getSymbolUri before decoding.
						// Any error gives null, so the loop moves on to the next extension.
						private Bitmap load(String urlString) {
							Bitmap result = null;
							try {
								Uri uri = WeatherServiceFactory.getSymbolUri(ctx, Uri.parse(urlString));
									result = Visuals.decodeUri(ctx, uri);
							} catch (Exception e) {
								Util.error("Error loading weather symbol", e);
								result = null;
							}
							return result;
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							ImageView symbolControl = (ImageView) pane.findViewById(R.id.weatherSymbol);
							if(result != null){
								symbolControl.setImageBitmap(Visuals.scaleAndCrop(result, iconWidth, iconHeight));						
							}
							else{
								symbolControl.setImageResource(getThemeResource(R.attr.weather, R.drawable.weather));						
							}
						}

					}.execute(currentWeather.getSymbol());
				}
				else{
					symbolControl.setImageBitmap(Visuals.scaleAndCrop(symbol, iconWidth, iconHeight));						
				}
				// The tag is the weather data when it is available and null otherwise, replacing
				// any earlier value.
				symbolControl.setTag(!currentWeather.isAvailable() ? null : currentWeather);
			}
		}
	}

	/**
	 * Creates popup window with weather details
	 * @param currentWeather
	 * @param onDetailsClick
	 */
	@SuppressLint("DefaultLocale")
	public PopupWindow getWeatherPopup(final WeatherData currentWeather, final View.OnClickListener onDetailsClick) {
		// Returns null without weather data. Otherwise it builds, but does not show, a focusable
		// popup that closes on an outside touch or a tap on its content. The More button appears
		// only when onDetailsClick is given, and it closes the popup before calling it.
		PopupWindow result = null;
		if (currentWeather != null) {
			final Context ctx = mActivity.getApplicationContext();
			View view = LayoutInflater.from(ctx).inflate(R.layout.weather_details, null, false);
			View btnMore = view.findViewById(R.id.btnMore);

			// Creating the PopupWindow
			final PopupWindow window = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setTouchable(true);
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			final PopupWindow popup = window;
			window.setTouchInterceptor( new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();
						result = true;
					}
					return result;
				}
			});

			// Clear the default translucent background
			window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(new ColorDrawable(0));

			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					popup.dismiss();
				}
			});
			TextView text = (TextView)view.findViewById(R.id.weather_conditions);
			// Six lines: provider (empty when none), date and time, distance with one decimal
			// (3.456 gives "3.5 km"), address or a no-location text, and coordinates. %.1f uses
			// the default locale, so the decimal separator may be a comma.
			String details = String.format("%s\n%s %s\n%.1f km\n%s\n%s",
					TextUtils.isEmpty(currentWeather.getProvider()) ? "" : currentWeather.getProvider(),
					Util.dateShort(ctx, currentWeather.getTimestamp()), 
					Util.time(ctx, currentWeather.getTimestamp()),
					currentWeather.getDistance(),
					AddressHelper.buildAddressString(currentWeather.getAddress(), ctx.getString(R.string.txt_no_location)),
					Util.buildCoordinatesText(currentWeather.getLocation(), "", Utility.weatherScale)
					);
			text.setText(details);
			if(onDetailsClick != null) {
				btnMore.setVisibility(View.VISIBLE);
				btnMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						onDetailsClick.onClick(v);
					}
				});
			}
			else{
				btnMore.setVisibility(View.GONE);
				btnMore.setOnClickListener(null);
			}
			
			result = window;
		}
		return result;
	}

	@Deprecated
	static public void fixBackgroundRepeat(View view) {
		Visuals.fixBackgroundRepeat(view);
	}

	public void onCommand(int command, Memories.Memo memo, Filter filter, DialogInterface.OnClickListener onComplete){
		// Without a memo only a warning is logged, and onComplete is not called.
		if(memo == null){
			Util.warn("No memory is provided to handle a command");
		}
		else{
			// Memo URI, with the filter's parameters added when a filter is given; the gallery
			// case uses the plain memo URI instead.
			Uri uri = filter != null 
				? filter.updateUri(Uri.withAppendedPath(Memories.Memo.CONTENT_URI, Long.toString(memo.id)))
				: Uri.withAppendedPath(Memories.Memo.CONTENT_URI, Long.toString(memo.id));
			boolean handled = false;
			boolean startActivity = true;
			Intent intent = null;
			boolean doAnimation = false;
			// Delete and share set handled, so the common step below is skipped for them; delete
			// calls onComplete itself, share does not. Every other path, including commands that
			// match no case, calls onComplete(null, command) below.
			switch(command){
			case R.string.lbl_edit_memo : 
				intent = new Intent();
				intent.setData(uri);
				intent.setAction(Intent.ACTION_EDIT);
				intent.setClass(mActivity, MemoEditor.class);		
				doAnimation = false;
				break;
			case R.string.lbl_view_images:
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(mActivity, GalleryActivity.class);		
				doAnimation = true;
				intent.setData(Uri.withAppendedPath(Memories.Memo.CONTENT_URI, Long.toString(memo.id)));
				break;
			case R.string.lbl_show_location:
				startActivity = false;
				if(memo.location != null || !AddressHelper.isEmpty(memo.address)){
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);				
					// Builds a geo query from the coordinates with a label in parentheses, for
					// example geo:0,0?q=48.85,2.35+(Paris). The label is the address string when
					// there is an address, else the destination text.
					intent.setData(Uri.parse(String.format("geo:0,0?q=%s+(%s)", memo.location.getLatitude() + "," + memo.location.getLongitude(), memo.address != null ? AddressHelper.buildAddressString(memo.address, memo.address.getLocality()) : mActivity.getResources().getString(R.string.destination))));
					startActivity = true;
					doAnimation = true;
				}
				else{
					Toast.makeText(mActivity, String.format(String.format(mActivity.getResources().getString(R.string.txt_no_location))), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.string.lbl_navigate:
				startActivity = true;
				doAnimation = false;
				if(memo.location != null){
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);	
					String latLon = memo.location.getLatitude() + "," + memo.location.getLongitude();
					String q = null;
					String title = null;
					if(memo.address != null) {
						q = AddressHelper.buildAddressString(memo.address, null);	
						title = memo.address.getLocality();
					}
					if(TextUtils.isEmpty(title)) 
						title = mActivity.getString(R.string.destination);
					if(TextUtils.isEmpty(q))
						q = Encoder.encodeUrl(latLon);
					// The address text is the query when it is present, else the URL-encoded
					// coordinates; the title falls back to the destination text.
					uri = Uri.parse("google.navigation:ll=" + latLon + "&title=" + title + "&q=" + q);
					intent.setData(uri);
					// Without an app that handles the navigation URI, a toast is shown and nothing
					// is started; onComplete is still called below.
					if (!Util.isIntentAvailable(mActivity, intent)) {
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.no_navigation), Toast.LENGTH_SHORT).show();
						startActivity = false;
					}
					else {
						doAnimation = true;						
					}
				}
				else{
					Toast.makeText(mActivity, String.format(String.format(mActivity.getResources().getString(R.string.txt_no_location))), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.string.lbl_view_memo:
				intent = new Intent();
				intent.setData(uri);
				intent.setAction(Intent.ACTION_PICK);
				intent.setClass(mActivity, MemoViewer.class);
				intent.putExtra("memo.view.extended", true);
				doAnimation = true;
				break;
			case R.string.lbl_delete_memo:
				// With delete confirmation on, onComplete gets the dialog after OK and is not
				// called on Cancel. Otherwise it is called at once with a null dialog.
				if(((App)mActivity.getApplication()).isConfirmDelete()){
					new AlertDialog.Builder(mActivity)
					.setMessage(R.string.txt_delete_memo_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onComplete.onClick(dialog, command);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setTitle(R.string.lbl_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}
				else {
					onComplete.onClick(null, command);
				}
				handled = true;
				break;
			case R.string.lbl_share_memory:
				handled = true;
				// Generate image for sharing
				try {
					// The task receives this delegate and the memo; if it fails to start, a toast
					// reports the error.
					IntentsSelectorTask task = new IntentsSelectorTask(this, memo);
					task.execute();
				}
				catch (Exception e) {
					Util.error("Error pre-processing image for sharing", e);
					Util.toast(mActivity, R.string.error_share_image);
				}
				startActivity = false;
				break;
			}
			
			if(!handled){
				if(startActivity && intent != null){
					try{
						// onComplete runs before the activity starts. Request code 5 makes
						// onActivityResult clear the export temp folder when that activity
						// returns. An exception from either call shows a toast.
						onComplete.onClick(null, command);
						mActivity.startActivityForResult(intent, 5);
					}
					catch (Exception e) {
						Toast.makeText(mActivity, String.format(String.format(mActivity.getResources().getString(R.string.error_starting_app))), Toast.LENGTH_SHORT).show();
						Util.error(e, "Error executing intent %s", intent);
					} 
				}
				else{
					onComplete.onClick(null, command);
				}
			}

			// Applied right after startActivityForResult, since overridePendingTransition affects
			// the transition just requested. It is a no-op when the method could not be found.
			if(doAnimation){
				overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_in_exit);
			}
		}
	}

	/**
	 * Manages resource that may be blocked (it will unblock if assigned activity comes to resume state)
	 */
	public abstract static class BlockingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{
		/**
		 * mDeligate is set by onTaskStarted and by the constructor of a newer delegate, and
		 * cleared by onTaskFinished. mActivityClassId is the key under which the task is
		 * registered in taskMap.
		 */
		ActivityDeligate mDeligate = null;
		String mActivityClassId;
		public BlockingTask(Activity activity) {
			super();
			// Only the class name is kept, so the task holds no reference to the activity instance
			// passed in.
			mActivityClassId = activity.getClass().getName();
		}
	}

	/**
	 * onInput receives values keyed by the id of the input view; showInputDialog passes one entry,
	 * the text of its input field.
	 */
	public static interface onInputListener {
		void onInput(DialogInterface dialog, Map<Integer, Object> inputs);
		void onCancel(DialogInterface dialog);
	}
	
	/**
	 * Icon callback for one image view. It keeps only a weak reference, so a view discarded before
	 * the answer arrives is left alone, and it applies the icon through mHandler.
	 */
	private class ContactCallback extends OnContactLoad.Stub {

		WeakReference<ImageView> iv;
		
		public ContactCallback(ImageView v) {
			this.iv = new WeakReference<ImageView>(v);
		}

		@Override
		public void success(final Contact result) throws RemoteException {
			try {
				mHandler.post(new Runnable() {
					public void run() {
						Bitmap icon = result.getIcon();
						if (icon != null && iv != null) {
							ImageView v = iv.get();
							if (v != null) {
								Util.debug("Setting contact image: %s", result);
								v.setImageBitmap(icon);
							}
						}
					}
				});
			}
			catch (Exception e) {
				Util.error("Error fetching contact icon", e);
			}
		}

		@Override
		public void failure(int code, String error) throws RemoteException {
			Util.debug("Failed to get contact %s", error);
		}

	}

}
