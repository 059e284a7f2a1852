/*
 * Lets the user pick which parts of a memo to share, then sends a share intent that arrives
 * wrapped inside the launching intent's extras. The memo is loaded from the URI carried by that
 * wrapped intent. Its date, address and shortened note appear as checkable rows whose states
 * persist in the default shared preferences. Images are ticked in a gallery through
 * SelectionListener, and recordings are chosen in PlaybackActivity and returned to
 * onActivityResult. onShare combines these into text, type, action and attachment uris, then
 * either starts the wrapped intent directly or hands it with the uris to EncryptionService.
 */
package net.velvero.dromoris.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.velvero.dromoris.App;
import net.velvero.dromoris.ImagesAdapter;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class SharingActivity extends ListActivity {
    /**
     * Query parameter added to each chosen recording uri in onShare, holding its last path segment
     * plus ".amr".
     */
    public static final String KEY_ATTACHMENT_NAME = "attachment-name";
    private CheckBox chkDoNotAsk;
	private CheckedTextView chkAllImages;
	private CheckBox chkAllRecords;
	private SharedPreferences prefs;
	private Memories.Memo memo;
	private View btnRecordList;
	/**
	 * Set when the wrapped intent's action is ACTION_SEND; SelectionListener then keeps at most
	 * one image checked, and the flag is passed on to the recordings chooser.
	 */
	private boolean mIsSingleSelection = false;
    /**
     * Stays null until PlaybackActivity returns a result; holds the EXTRA_STREAM strings it sent
     * back.
     */
    private ArrayList<String> mRecordingsUris = null;
	private SelectionListener selectionHandler;

	private ActivityDeligate deligate = null;
	/**
	 * Created lazily so every lifecycle callback reaches the same delegate instance.
	 */
	private ActivityDeligate deligate() {
		if(deligate == null)
			deligate = new ActivityDeligate(this);
		return deligate;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the delegate refuses creation, the layout is never set and the view fields stay
		// null.
		if (!deligate().onCreate(savedInstanceState))
			return;
		setContentView(R.layout.sharing_options);

		DataStoreManager db = deligate().getDatabaseManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final Intent intent = getIntent();
		// The launching intent must carry extras holding the wrapped share intent, and that intent
		// must carry the memo uri.
		Intent sIntent = (Intent) intent.getExtras().get("net.velvero.dromoris.extra.share.intent");
		sIntent.getComponent().getPackageName().contains("com.facebook");
		if(Intent.ACTION_SEND.equals(sIntent.getAction()))
			mIsSingleSelection = true;
		Uri memoUri = (Uri) sIntent.getExtras().get("net.velvero.dromoris.extra.uri");

		memo = db.getMemory(this, memoUri, true);
		Spanned spanned = Visuals.fromHtml(memo.note);
		String note = spanned == null? "": spanned.toString();
		// Notes longer than 128 characters are cut to 100 plus "...", so a 200-character note
		// becomes 103 characters, while a 120-character note is kept whole.
		if(Util.length(note) > 128)
			note = note.substring(0, 100) + "...";
		// Row positions are fixed: 0 is the date, 1 the address, 2 the note. The click listener
		// and onShare read the rows by these indexes.
		String[] values = new String[3];
		values[0] = memo.dateCreated(this);
		values[1] = AddressHelper.buildAddressString(memo.address, getString(R.string.txt_no_address));
		values[2] = note;

		final ListView listView = getListView();

		setListAdapter(new ArrayAdapter<String>(this, R.layout.share_list_item, values));
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Initial Selection
		listView.setItemChecked(0, prefs.getBoolean("share.time", true));
		listView.setItemChecked(2, prefs.getBoolean("share.note", true));
		// Without an address the row starts unchecked whatever the preference says; with one, the
		// preference defaults to true.
		listView.setItemChecked(1, memo.address == null? false: prefs.getBoolean("share.location", memo.address != null));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list records the toggle before calling the listener, so the new state is
				// read from the list's checked state.
				boolean state = listView.isItemChecked(position);

				switch(position) {
				case 0: 
					prefs.edit().putBoolean("share.time", state).commit(); 
					break;
				case 1:
					if(memo.address == null)
						listView.setItemChecked(1, false);
					prefs.edit().putBoolean("share.location", state).commit(); 
					break;
				case 2: 
					prefs.edit().putBoolean("share.note", state).commit(); 
				}				
			}

		});

		// The layout provides either imgMemoGallery or imgMemoGalleryList; only the list variant
		// gets its width set to the thumbnail width.
		AdapterView<Adapter> gallery = (AdapterView<Adapter>) findViewById(R.id.imgMemoGallery);
		if(gallery == null) {
			gallery = (AdapterView<Adapter>) findViewById(R.id.imgMemoGalleryList);
			ViewGroup.LayoutParams lp = gallery.getLayoutParams();
			lp.width = Utility.getTumbnailSize(getApplicationContext()).width;
		}
		// The listener's constructor registers itself for clicks, touches and selection on the
		// gallery.
		selectionHandler = new SelectionListener(gallery, mIsSingleSelection);

		findViewById(R.id.recordings_layout).setVisibility(memo.hasRecordings()? View.VISIBLE: View.INVISIBLE);
		((TextView) findViewById(R.id.lbl_recordings)).setText(getString(R.string.recordings_selected, 0));

		Cursor attCursor = db.getImages(this, memo.id, 
				new String[]{"_id", "memo_id", "mime", "uri", "data1", "data2", "data8"}, 
				null, null);
		ImagesAdapter adapter = (ImagesAdapter) gallery.getAdapter();

		// With no images, a placeholder is shown in place of the gallery.
		if(attCursor.getCount() == 0) {
			gallery.setVisibility(View.INVISIBLE);
			Visuals.setVisibility(findViewById(R.id.galleryEmpty), View.VISIBLE);
		} else {
			gallery.setVisibility(View.VISIBLE);
			Visuals.setVisibility(findViewById(R.id.galleryEmpty), View.GONE);
		}

		// If the gallery already has an adapter, its cursor is released and closed before the new
		// cursor replaces it.
		if(adapter != null) {
			Cursor cursor = adapter.getCursor();
			stopManagingCursor(cursor);
			DataStoreManager.closeCursor(cursor);
		}

		ImagesAdapter galleryAdapter = new ImagesAdapter(
				this, 
				R.layout.gallery_item_chk, 
				attCursor, 
				deligate().getThemeResource(ImagesAdapter.selectItemBackgroundAttr(), R.drawable.gallery_item_background));
		// Each item's checkbox click is routed to selectionHandler.onClick, which updates the
		// shared uri set.
		galleryAdapter.setOnClickListener(R.id.chkSelected, selectionHandler);
		gallery.setAdapter(galleryAdapter);
		startManagingCursor(attCursor);
		chkDoNotAsk = (CheckBox) findViewById(R.id.chkDoNotAsk);
		chkAllImages = (CheckedTextView) findViewById(R.id.chkAllImages);
		chkAllRecords = (CheckBox) findViewById(R.id.chkAllRecords);
		final View txtAllImages = findViewById(R.id.txtAllImages);
		btnRecordList = findViewById(R.id.audio_open_layout);
        final TextView lbl_recordings = (TextView) findViewById(R.id.lbl_recordings);
		
		// DoNotASK
		chkDoNotAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // Checking "do not ask" stores the inverse as the confirmation preference and
			    // remembers both "all" choices. It then switches the screen from per-item picking
			    // to all-or-nothing toggles: the gallery and record-list button are hidden and the
			    // all-images and all-recordings controls are shown. Unchecking restores the
			    // gallery only when it has items, otherwise the empty placeholder.
			    SharingActivity.this.prefs.edit()
                    .putBoolean(getString(R.string.key_confirmation_share), !isChecked)
                    .putBoolean("share.allImages", chkAllImages.isChecked())
                    .commit();
			    SharingActivity.this.prefs.edit()
			        .putBoolean(getString(R.string.key_confirmation_share), !isChecked)
			        .putBoolean("share.allRecordings", chkAllRecords.isChecked())
			        .commit();
                findViewById(R.id.recordings_layout).setVisibility(
                        isChecked? View.VISIBLE: 
                        memo.hasRecordings()? View.VISIBLE: View.INVISIBLE);
                chkAllRecords.setVisibility(isChecked? View.VISIBLE: View.INVISIBLE);
                btnRecordList.setVisibility(isChecked? View.INVISIBLE: View.VISIBLE);
                AdapterView<Adapter> gallery = findGalleryView();
                gallery.setVisibility(!isChecked && gallery.getCount() > 0? View.VISIBLE: View.INVISIBLE);
                Visuals.setVisibility(findViewById(R.id.galleryEmpty), isChecked? View.GONE: gallery.getCount() == 0? View.VISIBLE: View.GONE);
				if(txtAllImages != null) txtAllImages.setVisibility(isChecked? View.VISIBLE: View.GONE);
				chkAllImages.setVisibility(isChecked? View.VISIBLE: View.GONE);
				lbl_recordings.setText(getString(R.string.recordings_selected, 
				        chkAllRecords.isChecked()? getString(R.string.all): getString(R.string.none)));
			}
		});

		// The CheckedTextView is toggled explicitly before its state is read and saved.
		chkAllImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CheckedTextView)v).toggle();
				SharingActivity.this.prefs.edit().putBoolean("share.allImages", ((CheckedTextView)v).isChecked()).commit();
			}
		});
		// Updates the recordings label to "all" or "none" and saves the choice.
		chkAllRecords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    ((TextView) findViewById(R.id.lbl_recordings)).setText(
			            getString(R.string.recordings_selected, 
			            isChecked? getString(R.string.all): getString(R.string.none)));
			    SharingActivity.this.prefs.edit().putBoolean("share.allRecordings", isChecked).commit();
			}
		});
	}
	
	/**
	 * Uses the same either-id lookup as onCreate.
	 */
	private AdapterView<Adapter> findGalleryView() {
	    AdapterView<Adapter> result = (AdapterView<Adapter>) findViewById(R.id.imgMemoGallery);
        if(result == null) {
            result = (AdapterView<Adapter>) findViewById(R.id.imgMemoGalleryList);
        }
        return result;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (deligate().onActivityResult(requestCode, resultCode, data))
            return;
        // The request code is the view id passed by onShowRecordings.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case R.id.audio_info_text:
                    mRecordingsUris = data.getExtras().getStringArrayList(Intent.EXTRA_STREAM);
                    ((TextView) findViewById(R.id.lbl_recordings))
                            .setText(getString(R.string.recordings_selected, mRecordingsUris.size()));
                    // In single-selection mode, picking recordings clears the selected image set
                    // and refreshes the gallery items.
                    if (mRecordingsUris.size() > 0 && mIsSingleSelection) {
                        AdapterView<Adapter> gallery = findGalleryView();
                        ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
                        selectionHandler.files.clear();
                    }
                    break;
            }
        }
    }
	   
	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!deligate.onResume()) {
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		deligate().onRestoreInstanceState(inState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		deligate().onDestroy();
	}

	/**
	 * Builds the final share from the checked rows and either the "all" toggles or the individual
	 * picks.
	 */
	public void onShare(View view) {
		final Intent intent = getIntent();
		final Intent s = (Intent) intent.getExtras().get("net.velvero.dromoris.extra.share.intent");
		
		if(memo == null) {
			DataStoreManager db = deligate().getDatabaseManager();
			Uri memoUri = (Uri) s.getExtras().get("net.velvero.dromoris.extra.uri");
			memo = db.getMemory(this, memoUri, true);
		}

		// The arguments pass the rows in the order note, date, address, which is rows 2, 0, 1.
		String text = Utility.buildShareContent(
				this, 
				memo, 
				getListView().isItemChecked(2),
				getListView().isItemChecked(0),
				getListView().isItemChecked(1));

		// When no text is built, any EXTRA_TEXT already on the wrapped intent is removed.
		if(text != null)
			s.putExtra(Intent.EXTRA_TEXT, text);
		else
			s.removeExtra(Intent.EXTRA_TEXT);
		s.putExtra(Intent.EXTRA_SUBJECT, Utility.getSharingSubject(this));

        String mime = "text/plain";
		Parcelable[] uris;

		// In "do not ask" mode, attachments come from the full uri array in the launching intent,
		// filtered by each uri's "mime" query parameter.
		if(chkDoNotAsk.isChecked()) {			
			ArrayList<Parcelable> selected = new ArrayList<Parcelable>();
			Parcelable[] t = intent.getExtras().getParcelableArray("net.velvero.dromoris.extra.share.uris");

			// Filter according to what's selected
            mime = null;
			boolean allImages = chkAllImages.isChecked();
			boolean allRecordings = chkAllRecords.isChecked();
			if (allImages) mime = "image/jpeg";
            if (allRecordings) mime = mime != null ? "*/*" : "audio/amr";
			for(int i = 0; i < t.length; i++) {
				Uri u = (Uri) t[i];
				String _mime = u.getQueryParameter("mime");
                if(allImages && TextUtils.equals("image/jpeg", _mime))
					selected.add(Utility.appendAttachementName(u, "jpg"));
                else if(allRecordings && TextUtils.equals("audio/amr", _mime))
					selected.add(Utility.appendAttachementName(u, "amr"));
			}
			uris = selected.toArray(new Parcelable[selected.size()]);
		} else {
		    if (mRecordingsUris != null && mRecordingsUris.size() > 0) {
                mime = selectionHandler.files.size() > 0 ? "*/*" : "audio/amr";
		        for (String uriStr : mRecordingsUris) {
		            if (!TextUtils.isEmpty(uriStr)) {
    		            Uri uri = Uri.parse(uriStr);
    		            uri = uri
    		                    .buildUpon()
    		                    .appendQueryParameter(KEY_ATTACHMENT_NAME, uri.getLastPathSegment() + ".amr")
    		                    .build();
    		            selectionHandler.files.add(uri);
		            }
		        }
		    } else {
		        // With no recordings, the type is image/jpeg only if an image is ticked; otherwise
		        // it stays text/plain.
		        if (selectionHandler.files.size() > 0) mime = "image/jpeg";
		    }
			uris = selectionHandler.files.toArray(new Uri[selectionHandler.files.size()]);
		}
		
		try {
        	// A failure to clear the export temp folder is logged and sharing continues.
        	IO.clearFolder(App.getTempFolder("export"), System.currentTimeMillis());
        } catch (Exception ex) {
        	Util.error("Error cleaning export temp folder", ex);
        }
		
		// Streams are never set here; attachments travel to the service as a separate extra.
		s.removeExtra(Intent.EXTRA_STREAM);
		// With no attachments, the wrapped intent is started directly as a single send and the
		// screen closes.
		if (uris.length == 0) {
			s.setAction(Intent.ACTION_SEND);
			s.setType(mime);
			startActivity(s);
			finish();
		} else {

			// The action depends on the size of the handler's set: exactly one entry gives
			// ACTION_SEND, and any other count gives ACTION_SEND_MULTIPLE.
			if(selectionHandler.files.size() == 1) {
				s.setAction(Intent.ACTION_SEND);
				s.setType(mime);
			} else {
				s.setAction(Intent.ACTION_SEND_MULTIPLE);
				s.setType(mime);
			}

			// Let the service prepare the attachments
			Util.toast(this, R.string.preparing_attachments, Toast.LENGTH_LONG);

			// The service receives both the prepared share intent and the uris, and the activity
			// finishes without waiting for it.
			Intent serviceIntent = new Intent(this, EncryptionService.class);
			serviceIntent
			.setAction("net.velvero.dromoris.Encoder.SHARE")
			.putExtra("net.velvero.dromoris.extra.share.intent", s)
			.putExtra("net.velvero.dromoris.extra.share.uris", uris);
			
			startService(serviceIntent);

			finish();
		}
	}
	
	/**
	 * Only a saved memo (id above 0) opens the chooser. Its result returns to onActivityResult
	 * under request code R.id.audio_info_text.
	 */
	public void onShowRecordings(View v) {
        if (memo != null && memo.id > 0) {
            Intent recordingsIntent = new Intent(this, PlaybackActivity.class);
            recordingsIntent.setAction(Intent.ACTION_CHOOSER);
            recordingsIntent.setType("audio/amr");
            recordingsIntent.putExtra("net.velvero.playback.record.uri", Memories.Memo.getUri(memo.id));
            recordingsIntent.putExtra("net.velvero.playback.chooser.multiple", mIsSingleSelection);
            startActivityForResult(recordingsIntent, R.id.audio_info_text);
        }
	}

	/**
	 * Tracks the ticked images as uris in files, which onShare and onActivityResult also read and
	 * change.
	 */
	private class SelectionListener implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener {
		protected Set<Uri> files = new HashSet<Uri>();
		/**
		 * In single-selection mode, holds the last checked box so it can be unchecked when another
		 * box is checked.
		 */
		private CheckBox prevBox = null;
		/**
		 * True between ACTION_DOWN and ACTION_UP; item clicks that arrive while it is set are
		 * ignored.
		 */
		private boolean mTouched = false;
		private boolean mSingleSelection;
        private AdapterView<Adapter> mGallery;

		public SelectionListener(AdapterView<Adapter> gallery, boolean singleSelection) {
			mSingleSelection = singleSelection;
			setAdapterView(mGallery = gallery);
		}

		private void setAdapterView(AdapterView<?> gallery) {
			gallery.setOnItemClickListener(this);
			gallery.setOnTouchListener(this);
            gallery.setOnItemSelectedListener(this);
		}

		private boolean ignoreSelection() {
			return mTouched;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				mTouched = true;
			if(event.getAction() == MotionEvent.ACTION_UP)
				mTouched = false;
			// Returning false leaves the touch event for the gallery to handle.
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(ignoreSelection()) return;
			// A click toggles only the item at the gallery's current selected position, through
			// that item's checkbox.
			if(mGallery.getSelectedItemPosition() == position) {
				CheckBox checkBox = (CheckBox) mGallery.getSelectedView().findViewById(R.id.chkSelected);
				toggle(checkBox);
			}
		}

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
                
        }

		private void toggle(CheckBox box) {
			if(box != null) {
				box.toggle();
				ImagesAdapter.ImageTag tag = (ImagesAdapter.ImageTag) box.getTag();
				if(tag != null) onImageSelected(box, tag.imageUri);
			}
		}

		@Override
		public void onClick(View v) {
			// A CheckBox changes its checked state before its click listener runs, so the new
			// state is read in onImageSelected.
			ImagesAdapter.ImageTag tag = (ImagesAdapter.ImageTag) v.getTag();
			if(tag != null) onImageSelected((CheckBox) v, tag.imageUri);
		}

		/**
		 * Uris are stored with the jpg attachment name added, so removing an image must rebuild
		 * the same named uri to match the stored entry.
		 */
		private void onImageSelected(CheckBox box, Uri uri) {
			// name the attachment as a jpg
			Uri attachmentUri = Utility.appendAttachementName(uri, "jpg");
			if (box.isChecked()) {
				if (mSingleSelection) {
					if (prevBox != null && prevBox != box) {
						prevBox.setChecked(false);
						ImagesAdapter.ImageTag tag = (ImagesAdapter.ImageTag) prevBox.getTag();
						if(tag != null) {
							files.remove(Utility.appendAttachementName(tag.imageUri, "jpg"));
						}
					}
                    // Choosing an image in single-selection mode drops any recordings picked
                    // earlier and resets the label to 0, so images and recordings exclude each
                    // other.
                    SharingActivity.this.mRecordingsUris = null;
                    ((TextView) findViewById(R.id.lbl_recordings))
                        .setText(getString(R.string.recordings_selected, 0));
					prevBox = box;
				}
				files.add(attachmentUri);
			} else {
				files.remove(attachmentUri);
			}
			Util.debug("Images selected for sharing : " + files);
		}
	}
}
