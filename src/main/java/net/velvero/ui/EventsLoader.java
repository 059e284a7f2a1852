/*
 * Loads events for a time range on one background thread and reports back on the thread that built
 * the loader. load only queues a request. The loader thread takes requests, posts the cancel
 * callback of every request a newer one has replaced, and passes only the newest to the reader.
 * Nothing runs until start is called. shutdown interrupts the thread, which then empties the
 * queue.
 */
package net.velvero.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.velvero.util.Util;

public class EventsLoader<T> {
	private LoaderThread<T> mLoaderThread;
	
	/**
	 * Built with no looper argument, so it posts callbacks to the looper of the thread that
	 * constructed the loader.
	 */
	private Handler mHandler = new Handler();
	private EventsReader<T> mReader;
	private LinkedBlockingQueue<Request<T>> mQueue = new LinkedBlockingQueue<Request<T>>();
	private Context mContext;
	
	public interface EventsReader<T> {
		/**
		 * Fills events for the range from..to; returning false means neither callback is posted
		 * for that request.
		 */
		boolean readEvents(Context context, long from, long to, List<T> events);
		
	}
	
	public EventsLoader(Context context, EventsReader<T> reader) {
		mLoaderThread = new LoaderThread<T>(this);
		mLoaderThread.setName("Memoires Background Loader "+hashCode());
		mContext = context;
		mReader = reader;
	}
	
	public void load(long from, long to, List<T> events, Runnable callback, Runnable cancelCallback) {
		Request<T> request = new Request<T>(from, to, events, callback, cancelCallback);
		try {
			// The queue has no capacity bound, so put returns at once.
			mQueue.put(request);
		} catch (InterruptedException e) {
			Util.warn("Request to queue has been interrupted and ignored");
		}
	}
	
	public void shutdown() {
		mLoaderThread.interrupt();
	}
	
	public void start() {
		mLoaderThread.start();
	}
	
	private static class Request<T> {
		long mFrom = 0;
		long mTo = 0;
		List<T> mEvents;
		Runnable mSuccessCallback;
		Runnable mCancelCallback;
		
		public Request(long from, long to, List<T> events, Runnable successCallback, Runnable cancelCallback) {
			mFrom = from;
			mTo = to;
			mEvents = events;
			mSuccessCallback = successCallback;
			mCancelCallback = cancelCallback;
		}
		
		public void execute(EventsLoader<T> loader) {
			if(loader.mReader.readEvents(loader.mContext, mFrom, mTo, mEvents)) {
				// If a newer request arrived while reading, these results are already stale, so
				// the cancel callback runs instead of success.
				if(loader.mQueue.isEmpty()) {
					loader.mHandler.post(mSuccessCallback);
				} else {
					loader.mHandler.post(mCancelCallback);
				}
			}
		}
	}
	
	private static class LoaderThread<T> extends Thread {
		private EventsLoader<T> mEventsLoader;
		
		private LoaderThread(EventsLoader<T> loader) {
			mEventsLoader = loader;
		}
		
		public void interrupt() {
			super.interrupt();
		}
		
		public void run() {
			Request<T> request;
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while(true && !isInterrupted()) {
					request = mEventsLoader.mQueue.take();
					// Only the newest queued request is executed; older ones are cancelled
					while(!mEventsLoader.mQueue.isEmpty()) {
						mEventsLoader.mHandler.post(request.mCancelCallback);
						request = mEventsLoader.mQueue.take();
					}
					// Catches an interrupt that came while draining, before starting a possibly
					// long read.
					if(isInterrupted()) {
						break;
					}
					request.execute(mEventsLoader);
				}
			} catch (InterruptedException e) {
				Util.warn("Event Loader has been interrupted");
				//Loop quits
			}
			// Requests left here get no callback at all.
			mEventsLoader.mQueue.clear();
		}
	}
}
