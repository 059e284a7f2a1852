/*
 * Lets the user browse a generic FileSystem of nodes in a list and returns the picked file or
 * folder URI as the activity result. onCreate builds an icon map from two parallel resource arrays
 * and reads the intent action and extras to choose the pick mode, title and extension filter, then
 * hands these to the subclass's createFileSystem. onResume, onListItemClick and onKeyDown share a
 * stack of parent nodes that decides where the up entry and the back key lead. After rebuilding
 * the list adapter they push a parent node into the FileSystem. Subclasses supply the file system
 * and the header and footer updates.
 */
package net.velvero.dromoris.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.velvero.dromoris.R;
import net.velvero.ui.widget.FileSystem;
import net.velvero.util.IO;
import net.velvero.util.Util;

public abstract class FileChooser<T> extends ListActivity {
	public static final String ACTION_PICK_FILE = "net.velvero.filechooser.PICK_FILE";
	public static final String ACTION_PICK_FOLDER = "net.velvero.filechooser.PICK_FOLDER";
	public static final String TITLE = "net.velvero.filechooser.title";
	public static final String FILE_EXT_FILTER = "net.velvero.filechooser.file_filter";
	
	public static enum Action {PickFile, PickFolder};

	private ActivityDeligate deligate;
	/**
	 * Parent nodes visited so far; the top is where the back key returns and usually the node
	 * pushed into the FileSystem as the up entry.
	 */
	private Stack<T> mHistory = new Stack<T>();
	private FileSystem<T> fileSystem; 
	private Action mAction = Action.PickFile;
	private String mTitle = "";
	private BroadcastReceiver mBroadcastReceiver = null;
	
	/**
	 * Created lazily so every lifecycle callback uses one delegate; onCreate and onResume do their
	 * own work only when the delegate's matching call returns true.
	 */
	protected ActivityDeligate deligate() {
		if (deligate == null) deligate = new ActivityDeligate(this);
		return deligate;
	}
	
	@Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);        
        // A missing saved state becomes an empty bundle, so the delegate never receives null.
        Bundle bundle = inBundle != null ? inBundle : new Bundle();
    	if (deligate().onCreate(bundle)) {
	        final Resources res = getResources();
	        // The two arrays are paired by index: entry i of file_extention maps to icon i, and
	        // extensions whose icon is null get no entry.
	        final TypedArray extentions = res.obtainTypedArray(R.array.file_extention);
	        final TypedArray icons = res.obtainTypedArray(R.array.file_icon);
	        final HashMap<String, Drawable> iconsMap = new HashMap<String, Drawable>(extentions.length());
	        for (int i = 0; i < extentions.length(); i++) {
	        	final Drawable d = icons.getDrawable(i);
	        	if (d != null) {
	        		iconsMap.put(extentions.getString(i), d);
	        	}
	        }
	        // Added after the loop, so these fixed keys replace any array entries with the same
	        // names.
	        iconsMap.put("default_folder", getResources().getDrawable(R.drawable.ico_folder));
	        iconsMap.put("default_file", getResources().getDrawable(R.drawable.icon_binary));
	        extentions.recycle();
	        icons.recycle();

	        final Intent intent = getIntent();
	        final Bundle extras = intent.getExtras();

	        final String actionName = intent.getAction();
            final Uri uri = intent.getData();
            FileFilter extFilter = null;
	        // Any other action, including none, leaves the mode at PickFile.
	        if (!TextUtils.isEmpty(actionName) && ACTION_PICK_FOLDER.equals(actionName)) {
	        	mAction = Action.PickFolder;
	        }
	        if (mAction == Action.PickFolder) {
            	extFilter = new ExtensionFilter("*");
	        }

	        if (extras != null) {
		        // Bundle.getString returns null when TITLE is absent, so mTitle can become null
		        // here.
		        mTitle = extras.getString(TITLE);
		        // Folder mode ignores FILE_EXT_FILTER and keeps the "*" filter set above.
		        if (mAction != Action.PickFolder) {
		        	final String ext = extras.getString(FILE_EXT_FILTER);
		        	// A missing or empty extension extra means no filter at all.
		        	extFilter = !TextUtils.isEmpty(ext) ? new ExtensionFilter(ext) : null;
		        }
	        }
	        fileSystem = createFileSystem(uri, extFilter, iconsMap);
    	}
    }

	protected Action getAction() {
		return mAction;
	}
	
	protected String getChooserTitle() {
		return mTitle;
	}

	public void onCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onSelect(View v) {
		final Intent intent = new Intent();
		// The result is whatever the FileSystem treats as the current selection, not necessarily a
		// clicked row.
		intent.setData(fileSystem.getSelectionUri());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; clearing the field keeps a later pause from
		// unregistering it twice.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		deligate().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (deligate().onResume()) {
			// Progress broadcasts are only listened for when the layout has a progress indicator.
			if (findViewById(R.id.progress_indicator) != null) {
				final IntentFilter intentFilter = new IntentFilter("net.velvero.file_chooser.read.start");
				intentFilter.addAction("net.velvero.file_chooser.read.complete");
				intentFilter.addAction("net.velvero.file_chooser.read.error");
				mBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if ("net.velvero.file_chooser.read.start".equals(intent.getAction())) {
							findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
						}
						else if ("net.velvero.file_chooser.read.complete".equals(intent.getAction())) {
							findViewById(R.id.progress_indicator).setVisibility(View.GONE);
						}
						else if (intent.hasExtra("net.velvero.file_chooser.read.message")) {
							Util.toast(FileChooser.this, getString(R.string.gdoc_browse_error,
									intent.hasExtra("net.velvero.file_chooser.read.message") ? 
										intent.getExtras().getString("net.velvero.file_chooser.read.message") : ""));
						}
					}
				};
				registerReceiver(mBroadcastReceiver, intentFilter);
			}
			else {
				mBroadcastReceiver = null;
			}
			updateHeader(fileSystem.getSelection());
			this.setListAdapter(fileSystem.getAdapter(this, R.layout.file_system_row));
			// Seeds the history with the current parent when it is not already on top, so the up
			// entry appears on first display; the rebuilt list gets the up entry on every resume.
			T parent = fileSystem.getParentFor(fileSystem.getSelection());
			if (parent != null) {
				// Uses equals, so an equal parent already on top is reused rather than pushed a
				// second time.
				if (!mHistory.isEmpty() && parent.equals(mHistory.peek()))
					parent = mHistory.peek();
				else
					mHistory.push(parent);
				fileSystem.push(parent);
			}
			updateFooter(fileSystem.getSelection());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		deligate().onActivityResult(requestCode, resultCode, intent);
	}
	
    @Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// Each row view carries its node as its tag.
		final T next = (T)v.getTag();
		// When the click navigates into a child, the selection before the click becomes the new
		// parent.
		T parent = fileSystem.getSelection();
		// A non-null URI means a final pick and ends the chooser; null means the selection moved
		// and browsing continues.
		final Uri uri = fileSystem.select(next);
		updateHeader(fileSystem.getSelection());

		if (uri != null) {
			final Intent intent = new Intent();
			intent.setData(uri);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			// Going back to the entry on top of the history: step one level further up
			if (mHistory.size() > 0 && mHistory.peek() == next) {
				mHistory.pop();
				parent = mHistory.size() > 0 ? mHistory.pop() : null;
			}
			final ListAdapter adapter = fileSystem.getAdapter(FileChooser.this, R.layout.file_system_row);
			if (parent == null) parent = fileSystem.getParentFor(fileSystem.getSelection());
			if (parent != null) {
				mHistory.push(parent);
				fileSystem.push(parent);
			}
			FileChooser.this.setListAdapter(adapter);
		}
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pops the history, or asks the FileSystem when the history is empty; a null parent
			// means the top level was reached and the chooser is cancelled.
			T parent = mHistory.size() > 0 ? mHistory.pop() : fileSystem.getParentFor(fileSystem.getSelection());
			if (parent != null) {
				fileSystem.select(parent);
				FileChooser.this.setListAdapter(fileSystem.getAdapter(FileChooser.this, R.layout.file_system_row));
				// After the pop, the new top becomes the up entry; if the history is now empty,
				// the parent of the node just selected is computed instead.
				if (mHistory.size() > 0) {
					fileSystem.push(mHistory.peek());
				}
				else {
					parent = fileSystem.getParentFor(parent);
					if (parent != null) fileSystem.push(parent);
				}
				updateHeader(fileSystem.getSelection());
			}
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /**
     * Receives the intent data URI, which may be null, the filter, which is null when there is no
     * extension restriction, and the icon map keyed by extension plus the two default keys.
     */
    public abstract FileSystem<T> createFileSystem(Uri uri, FileFilter filter, Map<String, Drawable> iconsMap);
    public abstract void updateFooter(T selection);
	protected abstract void updateHeader(T selection);

	private class ExtensionFilter implements FileFilter {
		private String mExtentions;
		
		public ExtensionFilter(String ext) {
			// An empty pattern is stored as null, which accepts every file that has an extension.
			mExtentions = TextUtils.isEmpty(ext) ? null : ext;
		}
		
		@Override
		public boolean accept(File file) {
			boolean result = true;
			if (file == null) {
				result = false;
			}
			else if (!file.isDirectory()) {
				final String ext = IO.getFileExtension(file.getName());
				if (ext == null) {
					result = false;
				}
				else {
					result = mExtentions != null ? mExtentions.contains(ext) : true;
				}
			}
			return result;
		}
	};
	
}
