/*
 * Shows the entries of a feed as a rotating title line in a TextView. loadFeed (network) or
 * readFeed (cached file) starts an AsyncTask after a one-second delay; its result reaches
 * mCallbackHub on the UI thread. The hub shows a no-feeds text, a single title, or starts rotation
 * by sending MSG_DISPLAY_FEED, and then forwards the result to the caller's callback.
 * handleMessage shows one entry and schedules the next every INTERVAL ms, wrapping to the first.
 * Window visibility drives pause and resume, and mHandler is swapped under the banner's own lock.
 */
package net.velvero.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Date;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Attribute;
import net.velvero.dromoris.atom.Element;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.atom.Feed;
import net.velvero.gdata.RSSService;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class FeedBanner extends TextView implements Handler.Callback {
  private FeedLoadTask mTask;
  public static final int MSG_DISPLAY_FEED = 1;
  public static final int MSG_DESTROY      = 2;
  /**
   * Delay in milliseconds between titles: 6000 gives six seconds per entry.
   */
  private long INTERVAL = 6000;
  /**
   * Entry count of the last loaded feed; the "n/total: " prefix is shown only when it is above 1.
   */
  protected int mTotal;
  private Feed mFeed;
  private Handler mHandler;
  
  /**
   * Caller's callback; each readFeed or loadFeed call replaces it, and it is told only after the
   * banner has updated itself.
   */
  private OnLoadCallback mCallback = null;
  
  private Entry mCurrentArticle;
  
  private OnLoadCallback mCallbackHub = new OnLoadCallback() {
    
    @Override
    public void onLoad(Feed feed) {
      mFeed = feed;
      
      mTotal = 0;
      try {
        if(mFeed != null) {
          mTotal = mFeed.entriesAvailable();
        }
        // A null feed also ends up here, because mTotal stays 0.
        if(mTotal == 0) {
          setText(Html.fromHtml(getContext().getString(R.string.no_feeds)));
        } else if(mTotal == 1) {
          mCurrentArticle = mFeed.entry(0);
          setText(Html.fromHtml(mCurrentArticle.title()));
        } else {
          // mHandler is null while paused; resume then starts the rotation itself because mFeed is
          // already set.
          synchronized(FeedBanner.this) {
            if(mHandler != null) {
              mHandler.sendMessage(Message.obtain(mHandler, MSG_DISPLAY_FEED, 0, 0, mFeed.entry(0)));
            }
          }
        }
        
      } catch (Exception ex) {
        Util.error("Error showing advertisement", ex);
      } finally {
        // In finally so the caller hears of the load even when showing it threw.
        if(mCallback != null) {
          mCallback.onLoad(mFeed);
        }
      }

    }
    
    @Override
    public void onError(Throwable t) {
      Util.error("Error loading advertisement", t);
      if(mCallback != null) {
        mCallback.onError(t);
      }
    }
  };

  public FeedBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public FeedBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FeedBanner(Context context) {
    super(context);
    init();
  }
  
  private void init() {
    setMovementMethod(LinkMovementMethod.getInstance());
  }

  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Any state other than VISIBLE stops the rotation; becoming visible restarts it from the first
    // entry.
    if (visibility != VISIBLE) {
      pause();
    } else {
      resume();
    }
  }
  
  public void pause() {
    synchronized (this) {
      if (mHandler != null) {
        // MSG_DESTROY is processed before the delayed display message and removes it, ending the
        // rotation; resume later builds a new handler.
        mHandler.sendMessage(Message.obtain(mHandler, MSG_DESTROY));
        mHandler = null;
        Util.debug("Feeds Handler destroyed");
      }
    }
  }
  
  public void resume() {
    synchronized(this) {
      if(mHandler == null) {
        // handleMessage of this view receives the messages, on the calling thread's looper.
        mHandler = new Handler(this);
        Util.debug("Feeds Handler created");
        if(mFeed != null) {
          mHandler.sendMessage(Message.obtain(mHandler, MSG_DISPLAY_FEED, 0, 0, mFeed.entry(0)));
        }
      }
    }
  }
  
  public void readFeed(final String fileName, OnLoadCallback onLoad) {
    mCallback = onLoad;
    setSaveEnabled(true);
    // The task starts one second later on the UI thread, and mTask is set only then, so
    // dropPendingRequest before that cancels nothing.
    postDelayed(new Runnable() {
      
      @Override
      public void run() {
        mTask = new FeedReadTask(getContext().getApplicationContext(), fileName, mCallbackHub);
        mTask.execute();
        
      }
    }, 1000);
  }

  public void loadFeed(String url, OnLoadCallback onLoad) {
    loadFeed(url, 0, onLoad);
  }

  /**
   * limitMillis is passed to getArticlesSince; the two-argument overload passes 0.
   */
  public synchronized void loadFeed(final String url, final long limitMillis, OnLoadCallback onLoad) {
    mCallback = onLoad;
    setSaveEnabled(true);
    postDelayed(new Runnable() {
      
      @Override
      public void run() {
        mTask = new FeedLoadTask(url, limitMillis, mCallbackHub);
        mTask.execute(new Object[]{});
      }
    }, 1000);
  }

  public void resetText(CharSequence text) {
    if(mHandler != null) {
      // Dropped at once: a title already queued for display would write over the new text
      mHandler.removeMessages(MSG_DISPLAY_FEED);
      mHandler = null;
      // With mFeed cleared, a later resume creates a handler but starts no rotation until a new
      // feed loads.
      mFeed = null;
      Util.debug("Feeds Handler destroyed");
    }

    super.setText(text);
  }
  
  public void dropPendingRequest() {
    if(mTask != null) {
      // A cancelled task runs onCancelled instead of onPostExecute, which reports onError(null).
      mTask.cancel(true);
    }
  }
  
  public Entry getCurrentArticle() {
    return mCurrentArticle;
  }
  
  @Override
  public boolean handleMessage(Message msg) {
    try {
      final Handler handler = msg.getTarget();
      int position;
      StringBuilder text;
      
      // A message with no target cannot schedule its follow-up.
      if(handler == null) {
        return false;
      }
      
      switch(msg.what) {
        case MSG_DISPLAY_FEED:
          Util.debug("%s: Displaying feed at %s", Thread.currentThread().hashCode(), msg.arg1);
          position = 0;
          text = null;
          mCurrentArticle = (Entry)msg.obj;
          if(mCurrentArticle != null) {
            // arg1 is the zero-based index of the entry being shown, so position is the next
            // index: arg1 2 with mTotal 5 shows "3/5: title" and asks for entry 3 next.
            position = msg.arg1 + 1;
            text = new StringBuilder();
            if(mTotal > 1) {
              text.append(position).append("/").append(mTotal).append(": ");
            }
            text.append(Html.fromHtml(mCurrentArticle.title()));
            setText(text.toString());
            setMovementMethod(LinkMovementMethod.getInstance());
          }
          // Schedule the next entry, wrapping around to the first one
          if(mFeed != null && mFeed.entriesAvailable() > 1) {
            Entry next = mFeed.entry(position);
            // A null next entry at a nonzero position restarts at index 0; if entry 0 is null too,
            // the rotation stops here.
            if(next == null && position > 0) {
              position = 0;
              next = mFeed.entry(0);
              if(next == null) {
                return false;
              }
            }
            // The next message carries its own index in arg1, so the count stays in step as it
            // wraps.
            handler.sendMessageDelayed(Message.obtain(handler, MSG_DISPLAY_FEED, position, 0, next), INTERVAL);
          }
          return true;
        case MSG_DESTROY:
          // Removing pending display messages stops the rotation on this handler.
          handler.removeMessages(MSG_DISPLAY_FEED);
          Util.debug("Destroying display feed");
          return true;
        default:
          return true;
      } 
    } catch(Throwable ex) {
      Util.error("Error displaying feed", ex);
    }
    // Reached only when an error was logged above.
    return false;
  }
  
  /**
   * Fetches a feed from mUrl in the background, escapes its text, and reports the result once
   * through mCallback.
   */
  private static class FeedLoadTask extends AsyncTask<Object, Void, Feed> {
    long mLimitMillis = 0;
    private Date mLimitDate;
    /**
     * Shared by every escape call and cleared before each value is encoded.
     */
    private StringBuffer buffer = new StringBuffer();
    private String mUrl;
    private OnLoadCallback mCallback;
    private RSSService mService;
    
    public FeedLoadTask(String url, long limitMillis, OnLoadCallback onLoad) {
      mUrl = url;
      mLimitMillis = limitMillis;
      mCallback = onLoad;
    }
    
    protected RSSService service() {
      return mService;
    }
    
    public void onPreExecute() {
      mService = new RSSService();
      // mLimitDate only feeds the debug log in onPostExecute.
      mLimitDate = new Date(mLimitMillis);
    }
    
    @Override
    protected Feed doInBackground(Object... params) {
      Feed feed = null;
      
      Util.debug("Loading feeds from %s", mUrl);
      try {
        feed = service().getArticlesSince(mUrl, mLimitMillis);
        if(feed != null) {
          escape(feed);
        }
      } catch (Exception ex) {
        // A failure leaves feed null, which onPostExecute reports as onError(null).
        Util.error("Error obtaining feeds", ex);
      }
      return feed;
    }
    
    /**
     * Recursively replaces each attribute value and the content of this element and all its
     * descendants with the Encoder.escape output.
     */
    protected void escape(Element parent) {
      Collection<Attribute> attrs = parent.attributes();
      for(Attribute attr: attrs) {
        buffer.delete(0, buffer.length());
        Encoder.escape(attr.value, buffer);
        attr.value = buffer.toString();
      }
      buffer.delete(0, buffer.length());
      if(parent.content != null) {
        Encoder.escape(parent.content, buffer);
        parent.content = buffer.toString();
      }
      Element[] elems = parent.all();
      for(Element elem: elems) {
        escape(elem);
      }
    }
    
    @Override
    protected void onCancelled() {
      super.onCancelled();
      mCallback.onError(null);
    }
    
    @Override
    protected void onPostExecute(Feed feed) {
      Object size = (feed == null)?"NULL":feed.entriesAvailable();
      Util.debug("%s feeds available since %s", size, mLimitDate);
      if(feed == null) {
        mCallback.onError(null);
      } else {
        mCallback.onLoad(feed);
      }
      // The reference is dropped after the single report.
      mCallback = null;
    }
  };
  
  /**
   * Reads a feed from a local file instead of the network; the file is opened in the constructor,
   * on the UI thread.
   */
  private static class FeedReadTask extends FeedLoadTask {
    private FileInputStream mIn;
    
    public FeedReadTask(Context context, String filename, OnLoadCallback onLoad) {
      super(null, 0, onLoad);
      try {
        mIn = new FileInputStream(filename);
      } catch(FileNotFoundException ex) {
        Util.warn("File not found " + filename);
      } catch(Exception ex) {
        Util.error("Error openning file stream " + filename, ex);
        // Errors other than a missing file delete the file.
        IO.deleteResource(new File(filename));
      }
    }
    
    @Override
    protected Feed doInBackground(Object... params) {
      Feed feed = null;
      
      // A file that failed to open yields null, reported as onError(null).
      if(mIn == null) {
        return null;
      }
      Util.debug("Reading feeds from cache");
      try {
        feed = service().getArticles(mIn);
      } catch (Exception ex) {
        Util.error("Error obtaining feeds", ex);
      }
      return feed;
    }
  }
  
  public static interface OnLoadCallback {
      void onLoad(Feed feed);
      void onError(Throwable t);
  }
}
