/*
 * Base Android service that runs two background workers: a HandlerThread that passes each start
 * intent to onHandleIntent in arrival order, and a plain thread that takes Job objects from a
 * blocking queue and runs them one at a time. onCreate builds both workers before it calls the
 * subclass hook onCreateSafe, and it logs rather than rethrows any exception from that hook.
 * onDestroy quits the looper, drops pending jobs and enqueues a KillJob so the queue thread ends.
 * Static helpers share one partial wake lock per process, counted across acquire and release
 * calls. Foreground start and stop are looked up by reflection, with a fallback to setForeground
 * plus a plain notification.
 */
package net.velvero.commons.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

import net.velvero.util.SystemLog;
import net.velvero.util.Util;

public abstract class JobService extends Service {
	/**
	 * Unit of work for the queue thread; when isInterrupt returns true, the loop still runs
	 * process first and then exits.
	 */
	public abstract class Job {
		public boolean isInterrupt() {
			return false;
		}

		public abstract void process();
	}

	/**
	 * No-op job whose only effect is to stop the queue thread; onDestroy enqueues it.
	 */
	public class KillJob extends Job {
		@Override
		public boolean isInterrupt() {
			return true;
		}

		@Override
		public void process() {
		}
	}

	/**
	 * Static, and holds the service weakly, so queued messages do not keep the service alive; a
	 * message that arrives after the service was collected is dropped.
	 */
	private static final class ServiceHandler extends Handler {
		private WeakReference<JobService> mService;

		public ServiceHandler(JobService service, Looper looper) {
			super(looper);
			mService = new WeakReference<JobService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			JobService service = mService.get();

			if (service != null) {
				try {
					service.onHandleIntent((Intent) msg.obj);
				} catch (Throwable t) {
					// Catching Throwable keeps one failing intent from ending the handler thread's
					// loop.
					Util.error("Error handling intent", t);
				}
			}
		}
	}

	// This is the wake lock name.
	public static final String LOCK_NAME = JobService.class.getName()
			+ ".WakeLock";
	/**
	 * Shared by every instance in the process and created lazily by getWakeLock; the synchronized
	 * static methods guard it. lockCounter counts acquires minus releases.
	 */
	private static PowerManager.WakeLock WAKE_LOCK = null;
	private static int lockCounter = 0;

	// Method signatures used to call the platform 2.0 foreground methods
	// through reflection.
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private NotificationManager mNM;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private LinkedBlockingQueue<Job> mQueue = new LinkedBlockingQueue<Job>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String mName;

	public static synchronized void acquireWakeLock(Context ctx) {
		PowerManager.WakeLock lock = getWakeLock(ctx);
		Util.warn("Aquiring %s. status: %s. active locks = %s", LOCK_NAME,
				lock.isHeld(), lockCounter);
		// The lock is reference counted, so each acquire needs its own release before the device
		// may sleep.
		lock.acquire();
		lockCounter++;
	}

	public static synchronized void releaseWakeLock(Context ctx) {
		PowerManager.WakeLock lock = getWakeLock(ctx);
		// isHeld stays true until releases match acquires; for example, after two acquires and one
		// release, isHeld is still true and lockCounter is 1.
		if (lock.isHeld()) {
			lock.release();
			lockCounter--;
			Util.warn("%s released. status: %s. active locks = %s", LOCK_NAME,
					lock.isHeld(), lockCounter);
		} else {
			Util.warn(
					"Useless attempt to release %s. status: %s. active locks = %s",
					LOCK_NAME, lock.isHeld(), lockCounter);
			// A release with nothing held sets the counter back to zero so it again matches the
			// lock's state.
			lockCounter = 0;
		}
	}

	/**
	 * Only the first caller's Context is used to reach PowerManager; later calls ignore ctx.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context ctx) {
		if (WAKE_LOCK == null) {
			PowerManager mgr = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			WAKE_LOCK = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME);
			WAKE_LOCK.setReferenceCounted(true);
		}
		return (WAKE_LOCK);
	}

	/**
	 * @return true in case wake lock is taken
	 */
	public static boolean isWakeLockHeld() {
		// Returns false if no acquire or release has created the lock yet.
		return WAKE_LOCK == null ? false : WAKE_LOCK.isHeld();
	}

	/**
	 * @return number of currently held wakelocks
	 */
	public static int getWakeLockCount() {
		return lockCounter;
	}

	public String getName() {
		return mName;
	}

	public JobService(String name) {
		mName = name;
	}

	@Override
	public final void onCreate() {
		Util.debug(String
				.format("Creating Memoires Service <%s>",
						Util.getClassName(this.getClass())));
		super.onCreate();

		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(this, mServiceLooper);

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// getMethod finds public methods on the runtime class, inherited ones included; if
			// they are absent, both fields stay null, and that selects the fallback path in the
			// compat methods.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			Util.debug("Running on a platform 2.0+");
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			Util.debug("Running on a platform older then 2.0");
			mStopForeground = null;
			mStartForeground = null;
		}
		// The queue thread starts before onCreateSafe, so jobs the subclass adds during setup get
		// processed.
		new Thread(mQueueProcessor).start();
		try {
			onCreateSafe();
		} catch (Exception ex) {
			SystemLog.dump(this, Thread.currentThread(), ex);
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	protected void startForegroundCompatible(int id, Notification notification) {
		if (mStartForeground != null) {
			// invoke takes Object arguments, so the id is boxed into the reused argument array.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke startForeground", e);
			}
			return;
		} else {
			// Fall back on the old API.
			setForeground(true);
			mNM.notify(id, notification);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	protected void stopForegroundCompatible(int id) {
		if (mStopForeground != null) {
			// Passing TRUE to stopForeground also removes the notification, which matches the
			// fallback's cancel(id); only the fallback uses id.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Util.warn("Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Util.warn("Unable to invoke stopForeground", e);
			}
			return;
		}
		// Fall back on the old API.
		mNM.cancel(id);
		setForeground(false);
	}

	@Override
	public final void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Handing the intent to the handler thread makes onHandleIntent run serially and off the
		// main thread; onStart is final, so subclasses get work only through onHandleIntent.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Takes jobs from the queue and processes them until an interrupting job
	 * arrives.
	 */
	protected Runnable mQueueProcessor = new Runnable() {
		public void run() {
			while (true) {
				try {
					// take blocks until a job exists; an InterruptedException also ends the
					// thread.
					Job action = mQueue.take();
					action.process();
					if (action.isInterrupt()) {
						break;
					}
				} catch (InterruptedException e) {
					Util.warn(
							"Memoires Service <%s> Queue processor has been interruupted: %s",
							Util.getClassName(this.getClass()), e.getMessage());
					break;
				}
			}
		}
	};

	/**
	 * The queue is unbounded, so add never blocks and any thread may call it.
	 */
	public void add(Job job) {
		mQueue.add(job);
	}

	public abstract void onCreateSafe();

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Quitting the looper first stops further intent handling; clearing then makes the KillJob
		// the next job taken, so the thread stops after whatever job is running now.
		mServiceLooper.quit();
		mQueue.clear();
		add(new KillJob());
		Util.debug(String.format("Memoires Service <%s> has been destroyed",
				Util.getClassName(this.getClass())));
	}

	protected void toast(final String msg) {
		// Posts to the main looper so that worker threads, such as the job and handler threads,
		// can call this method.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Util.toast(getApplicationContext(), msg);
			}
		});
	}

	protected void toast(int resourseId) {
		toast(getString(resourseId));
	}

	/**
	 * Called on the handler thread once for each intent delivered to onStart.
	 */
	protected abstract void onHandleIntent(Intent intent);

}
