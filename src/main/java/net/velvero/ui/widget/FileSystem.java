/*
 * Defines a navigable store of items of type T. Selecting an item either yields a Uri or moves the
 * current location, and getAdapter lists the current location for display. The constants name the
 * action and extra strings for reporting that a read started, completed or failed.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.widget.ListAdapter;

public interface FileSystem<T> {

   public final static String ACTION_CONTENT_READ_START = "net.velvero.file_chooser.read.start";
   public final static String ACTION_CONTENT_READ_COMPLETE = "net.velvero.file_chooser.read.complete";
   public final static String ACTION_CONTENT_READ_ERROR = "net.velvero.file_chooser.read.error";
   public final static String EXTRA_MESSAGE = "net.velvero.file_chooser.read.message";

   public Uri select(T item);

   public String getCurrentPath();

   public Uri getSelectionUri();

   public T getSelection();

   public void push(T segment);
   
   public T getParentFor(T segment);

   public ListAdapter getAdapter(Context ctx, int resourceId);
}
