/*
 * Writes a new memo or edits an existing one, and keeps unsaved work across restarts. onCreate
 * binds the views and takes mSaved from the saved instance, or else from the launching Intent.
 * onResume calls load once the delegate allows it. load fills the fields from the stored memo
 * (edit) or from the Intent extras (new, reply, send), lays any saved state over them, and starts
 * a place lookup. load then records mInitial, a baseline built by state(). onPause compares
 * state() with that baseline to decide whether to write data.temp. onSave turns the fields into
 * ContentValues and inserts or updates the row; close removes data.temp on every way out.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.contacts.Contacts;
import net.velvero.commons.music.Track;
import net.velvero.dromoris.App;
import net.velvero.dromoris.BitmapProvider;
import net.velvero.dromoris.ImageAdapter;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.TagListAdapter;
import net.velvero.dromoris.service.EncryptionService;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.geo.LocationResolver;
import net.velvero.geo.WeatherData;
import net.velvero.geo.WeatherServiceFactory;
import net.velvero.memoires.contact.service.IMemoiresContacts;
import net.velvero.ui.editor.RichEditText;
import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 * Writes a new memo (also a reply in a thread, a photo or an audio memo) or edits one. Saving
 * finishes with ACTION_EDIT and the memo's URI, deleting with ACTION_DELETE. Unsaved edits are
 * kept in the private file data.temp, which App reads on the next start.
 */
public class MemoEditor extends Activity implements LocationResolver.ResolverCallback {

	/**
	 * Used both as the saved-instance key and as the Intent extra that carries state restored from
	 * data.temp.
	 */
	private static final String KEY_BUNDLE = "memo_bundle";
	private static final String TEMP_FILE = "data.temp";
	/**
	 * Request code for the map picker; its result is handled in onActivityResult.
	 */
	private static final int REQUEST_PLACE = 1;

	private ActivityDeligate deligate;

	private RichEditText mEditor;
	private MultiAutoCompleteTextView mTags;
	private ImageButton mEmotionButton;
	private TextView mPlace;
	private ViewGroup mContacts;

	/** State to restore: from the saved instance or from data.temp through memo_bundle */
	private Bundle mSaved;
	/** The memo being edited, null for a new one */
	private Memories.Memo mMemo;
	/** State when loaded; null until then */
	private String mInitial;
	/**
	 * Emotion name as stored in the memo; null when none was chosen.
	 */
	private String mEmotion;
	/**
	 * Thread id written to a new memo; edits never change it.
	 */
	private Long mFlow;
	/**
	 * uuid of the memo being replied to; it is set only for ACTION_REPLY.
	 */
	private Long mReplyTo;
	/**
	 * Stream from an ACTION_SEND; onSave hands it to EncryptionService once the memo row exists.
	 */
	private Uri mAttachment;
	private Location mLocation;
	private Address mAddress;
	private WeatherData mWeather;
	/**
	 * Limits the weather request to one per place; a place picked on the map resets it.
	 */
	private boolean mWeatherRequested;
	private Track mTrack;

	/**
	 * Its pending request is dropped in onDestroy.
	 */
	private final LocationResolver mResolver = new LocationResolver();
	private Contacts.OnBoundListener mContactsListener;

	/**
	 * Turns the src of an <img> into an emotion drawable. The bounds are set to the drawable's own
	 * size, because a drawable without bounds draws with zero size.
	 */
	private final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = getResources().getDrawable(Utility.getEmotionResource(MemoEditor.this, source, true));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	private ActivityDeligate deligate() {
		if (deligate == null) {
			deligate = new ActivityDeligate(this);
		}
		return deligate;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Nothing is bound when the delegate refuses, and load is never reached in that case.
		if (deligate().onCreate(state)) {
			setContentView(R.layout.memo_editor);

			mEditor = (RichEditText) findViewById(R.id.memo_editor);
			mTags = (MultiAutoCompleteTextView) findViewById(R.id.tags);
			mEmotionButton = (ImageButton) findViewById(R.id.btn_emotion);
			mPlace = (TextView) findViewById(R.id.place);
			mContacts = (ViewGroup) findViewById(R.id.contacts);

			// The getter is set here, so it is already in place when load later sets HTML that
			// holds emoticons.
			mEditor.setImageGetter(mImageGetter);
			mEditor.setBoldToggleButton((ToggleButton) findViewById(R.id.btn_bold));
			mEditor.setItalicsToggleButton((ToggleButton) findViewById(R.id.btn_italic));
			mEditor.setUnderlineToggleButton((ToggleButton) findViewById(R.id.btn_underline));
			mEditor.setForegroundButton((Button) findViewById(R.id.btn_foreground));
			mEditor.setBackgroundButton((Button) findViewById(R.id.btn_background));
			mEditor.setTimestampButton(findViewById(R.id.btn_timestamp));
			// Tags are completed as comma-separated tokens; onSave strips the trailing comma and
			// space the tokenizer leaves.
			mTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

			// A saved instance wins over the Intent extra.
			mSaved = state != null ? state.getBundle(KEY_BUNDLE) : getIntent().getBundleExtra(KEY_BUNDLE);
			// A bundle read back from a parcel needs the app's class loader before it can return
			// Intent and Contact values.
			if (mSaved != null) {
				// The memo is opened again the way it was first asked for
				mSaved.setClassLoader(getClassLoader());
				setIntent((Intent) mSaved.getParcelable("intent"));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The memo is read once the user is logged in
		if (!isFinishing() && deligate().onResume() && mInitial == null) {
			// mInitial stays null until load ends, so load runs once per instance although
			// onResume repeats.
			load();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
		// A finishing editor is skipped, since close deletes the file. An unchanged memo is not
		// written.
		if (!isFinishing() && mInitial != null && !mInitial.equals(state())) {
			writeTemp();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deligate().onSaveInstanceState(outState);
		// Before load has run there is nothing to collect, so mSaved is passed on unchanged and is
		// not lost.
		outState.putBundle(KEY_BUNDLE, mInitial != null ? toBundle() : mSaved);
	}

	@Override
	protected void onDestroy() {
		mResolver.dropRequest(this);
		// changeCursor(null) closes the cursor of the tag adapter that load set.
		if (mTags != null && mTags.getAdapter() != null) {
			((CursorAdapter) mTags.getAdapter()).changeCursor(null);
		}
		deligate().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The delegate gets the result first; only a map result that carries a location is used
		// here.
		if (!deligate().onActivityResult(requestCode, resultCode, data) && requestCode == REQUEST_PLACE
				&& resultCode == RESULT_OK && data != null && data.getParcelableExtra("location") != null) {
			// A place picked on the map: its address and weather are looked up again
			mLocation = data.getParcelableExtra("location");
			// The address and weather belonged to the old place. Clearing mWeatherRequested lets
			// onLocationResolved fetch weather for the new one.
			mAddress = null;
			mWeather = null;
			mWeatherRequested = false;
			showPlace();
			mResolver.requestLocation(mLocation, getApplicationContext(), this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same discard check as the button.
		onDiscard(null);
	}

	private void load() {
		Intent intent = getIntent();
		// An empty Bundle makes every extras lookup below return null, false or 0 instead of
		// failing.
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		Uri data = intent.getData();
		DataStoreManager db = deligate().getDatabaseManager();
		List<Contact> contacts = new ArrayList<Contact>();

		if (Intent.ACTION_EDIT.equals(intent.getAction()) && data != null) {
			mMemo = db.getMemoryExt(this, ContentUris.parseId(data), true);
			if (mMemo == null) {
				Util.toast(this, R.string.err_no_memo_found);
				finish();
				return;
			}
			// The quick entry pane stores plain text, whose line breaks HTML would drop
			if (mMemo.note.indexOf('<') < 0) {
				mEditor.setText(mMemo.note);
			} else {
				mEditor.setTextHTML(mMemo.note);
			}
			mTags.setText(mMemo.tags);
			mEmotion = Utility.getEmotionName(this, mMemo.emotionId);
			mLocation = mMemo.location;
			mAddress = mMemo.address;
			mWeather = mMemo.weather;
			mTrack = mMemo.track;
			contacts = mMemo.getContacts();
			findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
			if (mMemo.hasRecordings()) {
				findViewById(R.id.btn_recordings).setVisibility(View.VISIBLE);
			}
		} else {
			// A new memo keeps to the timeline's filter: its tags and its thread
			Uri query = extras.getParcelable("query-uri");
			// The Filter is rebuilt from the query of "query-uri"; without it, no tags or thread
			// are taken over.
			Filter filter = new Filter(query == null ? null : query.getQuery());
			String subject = extras.getString(Intent.EXTRA_SUBJECT);
			String text = extras.getString(Intent.EXTRA_TEXT);
			mEditor.setText((subject != null ? subject + "\n" : "") + (text != null ? text : ""));
			// A "tag" extra takes the place of the filter's tags.
			mTags.setText(extras.containsKey("tag") ? extras.getString("tag") : filter.tags);
			mFlow = filter.flow;
			if (ActivityDeligate.ACTION_REPLY.equals(intent.getAction())) {
				// The data is the replied memo's uuid; without a thread yet, its creation time starts one
				mReplyTo = ContentUris.parseId(data);
				// Example: a reply to a memo with no "memory.flow" extra and "memory.created" 1000
				// gets mFlow 1000, and onSave then gives the replied memo that flow too. If both
				// extras are missing, getLong returns 0.
				mFlow = extras.containsKey("memory.flow") ? extras.getLong("memory.flow") : extras.getLong("memory.created");
			} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
				mAttachment = extras.getParcelable(Intent.EXTRA_STREAM);
				Track track = Track.createFrom(extras);
				// An invalid track is dropped rather than stored.
				mTrack = track.isValid() ? track : null;
			}
			Contact contact = extras.getParcelable("contact");
			if (contact != null) {
				contacts.add(contact);
			}
			// Null here means the resolver is asked for the current place.
			mLocation = extras.getParcelable("net.velvero.dromoris.LOCATION");
		}

		// Saved state overrides the text, tags, emotion, place, weather and contacts; the track,
		// thread, reply and attachment still come from the restored Intent. Without saved state, a
		// new memo starts a place lookup when a location was passed or when the address-lookup
		// setting (on by default) allows it.
		if (mSaved != null) {
			try {
				// If decryption fails, the error is logged and the editor keeps the text set
				// above.
				mEditor.setTextHTML(App.getCrypto().decrypt(mSaved.getString("note")));
			} catch (Exception ex) {
				Util.error("Error restoring memo text", ex);
			}
			mTags.setText(mSaved.getString("tags"));
			mEmotion = mSaved.getString("emotion");
			mLocation = mSaved.getParcelable("location");
			mAddress = mSaved.getParcelable("address");
			mWeather = WeatherData.unmarshall(mSaved.getString("weather"));
			contacts = mSaved.getParcelableArrayList("contacts");
		} else if (mMemo == null && (mLocation != null || PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.key_lookup_address), true))) {
			// The current place, or the place given by the map, with its address and weather
			mResolver.requestLocation(mLocation, getApplicationContext(), this);
		}

		// The cursor behind these tags is closed in onDestroy.
		mTags.setAdapter(new TagListAdapter(this, db.getTags(this)));
		if (mTrack != null) {
			TextView track = (TextView) findViewById(R.id.track);
			track.setText(Track.getTrackText(this, mTrack));
			track.setVisibility(View.VISIBLE);
		}
		// The pane is shown when the memo already has contacts or the contacts companion can add
		// some.
		if (!contacts.isEmpty() || App.CONTACTS_AVAILABLE) {
			mContacts.setVisibility(View.VISIBLE);
			deligate().updateContactPane(mContacts, contacts);
		}
		if (App.CONTACTS_AVAILABLE) {
			bindContacts();
		}
		showEmotion();
		showPlace();
		// state() always holds at least three line breaks, so it never equals "". A restored memo
		// therefore counts as changed: onPause keeps it and discarding it asks first.
		mInitial = mSaved != null ? "" : state();
	}

	/**
	 * With the contacts companion, typing a contact's "+name" offers it; choosing adds the contact
	 * to the memo.
	 */
	private void bindContacts() {
		// Inserting a completed contact writes its display name into the text.
		mEditor.setConverter(new RichEditText.CompletionConverter() {
			@Override
			public CharSequence convert(Object completion) {
				return ((Contact) completion).getDisplayName();
			}
		});
		mEditor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				deligate().displayContact(MemoEditor.this, (Contact) parent.getItemAtPosition(position), mContacts);
			}
		});
		mContactsListener = new Contacts.OnBoundListener() {
			@Override
			public void success(IMemoiresContacts service, final List<Contact> contacts) {
				// Views may only be touched on the UI thread, so the adapter is set there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEditor.setAdapter(new ArrayAdapter<Contact>(MemoEditor.this,
								android.R.layout.simple_dropdown_item_1line, contacts));
					}
				});
			}

			@Override
			public void failure(int code, String message) {
				Util.warn("Contacts are not available: %s", message);
			}
		};
		Contacts.bind(this, mContactsListener);
	}

	public void onSave(View view) {
		// An empty text is accepted when an attachment is present.
		if (mEditor.getText().toString().trim().length() == 0 && mAttachment == null) {
			// Nothing to keep: the editor stays open
			Util.toast(this, R.string.txt_create_memo_suggestion);
			return;
		}
		Context ctx = getApplicationContext();
		DataStoreManager db = deligate().getDatabaseManager();
		try {
			ContentValues values = new ContentValues();
			values.put("note", mEditor.getTextHTML());
			// The regex strips trailing commas and spaces, so "work, home, " is stored as "work,
			// home".
			values.put("tags", mTags.getText().toString().replaceAll("[,\\s]+$", ""));
			if (mEmotion != null) {
				values.put("emotion", mEmotion);
			}
			if (mLocation != null) {
				// Coordinates are stored in millionths of a degree, rounded: a latitude of
				// 12.3456789 becomes 12345679.
				values.put("data3", (int) Math.round(mLocation.getLatitude() * 1E6));
				values.put("data4", (int) Math.round(mLocation.getLongitude() * 1E6));
				if (mLocation.hasAltitude()) {
					// The altitude is written only when the fix has one.
					values.put("data5", mLocation.getAltitude());
				}
			}
			if (mAddress != null) {
				values.put("locality", AddressHelper.getLocality(mAddress));
				values.put("address", AddressHelper.marshall(mAddress));
			}
			if (mWeather != null && mWeather.isAvailable()) {
				values.put("weather", WeatherData.marshall(mWeather));
			}
			if (mTrack != null) {
				values.put("track", mTrack.toJSONString());
			}
			// A temporary Memo only turns the pane's contacts into JSON. "people" is always
			// written, so removing every contact clears it.
			Memories.Memo people = new Memories.Memo();
			people.setContacts(contacts());
			values.put("people", people.getContactsAsJSON().toString());

			Uri uri;
			if (mMemo == null) {
				// The thread and reply columns are set only on insert; an edit leaves them
				// unchanged.
				if (mFlow != null) {
					values.put(Memories.Memo.COL_FLOW, mFlow);
				}
				if (mReplyTo != null) {
					values.put(Memories.Memo.COL_REF_2_COMMENTED, mReplyTo);
				}
				uri = db.insert(ctx, Memories.Memo.CONTENT_URI, values);
				// Without "memory.flow", the replied memo had no thread. Matched by uuid, it
				// receives mFlow, its own creation time, so both memos share the thread.
				if (mReplyTo != null && !getIntent().hasExtra("memory.flow")) {
					// The replied memo starts the thread
					ContentValues flow = new ContentValues();
					flow.put(Memories.Memo.COL_FLOW, mFlow);
					db.update(ctx, Memories.Memo.CONTENT_URI, flow, "uuid=?", new String[] { mReplyTo.toString() });
				}
			} else {
				uri = mMemo.getUri();
				db.update(ctx, uri, values, null, null);
			}

			// This runs after the row is written, since the service needs the memo's URI.
			if (mAttachment != null) {
				// The photo or recording is encrypted into the memo by the service
				Intent attach = new Intent(Intent.ACTION_ATTACH_DATA, null, this, EncryptionService.class);
				// The launching Intent's extras are copied along, alongside the memo and
				// attachment URIs.
				attach.putExtras(getIntent());
				attach.putExtra("memo-uri", uri);
				attach.putExtra("attachement-uri", mAttachment);
				attach.putExtra("mime-type", getIntent().getType());
				startService(attach);
			}
			// Called after the database writes, here and in onDelete.
			EncryptionService.commitUpdates(ctx);
			// close also deletes data.temp.
			close(RESULT_OK, new Intent(Intent.ACTION_EDIT, uri));
		} catch (Exception ex) {
			Util.error("Error saving memo", ex);
			Util.toast(this, getString(R.string.error_handling_content, getString(R.string.lbl_memory), ex.getMessage()));
		}
	}

	public void onDiscard(View view) {
		// The check asks only when the setting is on and the text, tags, emotion or place differ
		// from the loaded state.
		if (deligate().getApplication().isConfirmDiscard() && !state().equals(mInitial)) {
			deligate().showConfirmationDialog(R.string.lbl_edit_memo, R.string.txt_discard_memo_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								close(RESULT_CANCELED, null);
							}
						}
					});
		} else {
			close(RESULT_CANCELED, null);
		}
	}

	public void onDelete(View view) {
		DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// mMemo is set here, because load shows the delete button only when editing.
					deligate().getDatabaseManager().deleteMemory(getApplicationContext(), mMemo.id);
					EncryptionService.commitUpdates(getApplicationContext());
					close(RESULT_OK, new Intent(Intent.ACTION_DELETE, mMemo.getUri()));
				}
			}
		};
		if (deligate().getApplication().isConfirmDelete()) {
			deligate().showConfirmationDialog(R.string.lbl_delete, R.string.txt_delete_memo_msg, delete);
		} else {
			// Without confirmation, the listener runs directly; it does not use the null dialog.
			delete.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
	}

	public void onEmotion(View view) {
		chooseEmotion(false);
	}

	public void onEmoticon(View view) {
		chooseEmotion(true);
	}

	public void onPlace(View view) {
		// The map starts from the current coordinates; the picked place comes back in
		// onActivityResult.
		Intent intent = new Intent(Intent.ACTION_EDIT, null, this, MemoMapActivity.class);
		if (mLocation != null) {
			intent.putExtra("latitude", mLocation.getLatitude());
			intent.putExtra("longitude", mLocation.getLongitude());
		}
		startActivityForResult(intent, REQUEST_PLACE);
	}

	/** The memo's recordings in the list's attachment mode, where a recording can be deleted */
	public void onRecordings(View view) {
		Intent intent = new Intent(this, PlaybackActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.setType("audio/amr");
		// The recordings are found through the memo's URI.
		intent.putExtra("net.velvero.playback.record.uri", mMemo.getUri());
		startActivity(intent);
	}

	@Override
	public boolean onLocationResolveStart(String provider) {
		return true;
	}

	@Override
	public boolean onLocationResolved(String provider, final Location location, final List<Address> addresses) {
		// The resolver's callback may arrive off the UI thread, so fields and views are updated on
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null location keeps the place already known.
				if (location != null) {
					mLocation = location;
				}
				// Only the first address is used, and it is not taken when it is empty or
				// AddressHelper marks it as an update.
				Address address = addresses.isEmpty() ? null : addresses.get(0);
				if (!AddressHelper.isEmpty(address) && !AddressHelper.isUpdate(address)) {
					mAddress = address;
				}
				showPlace();
			}
		});
		// The weather at the time of writing, for a new memo only
		if (location != null && mMemo == null && Utility.requestWeather && !mWeatherRequested) {
			// The flag is set before the thread starts, so later resolutions of the same place
			// start no second request.
			mWeatherRequested = true;
			new Thread("MEMO-WEATHER") {
				@Override
				public void run() {
					// The weather fetch runs on its own thread, and its result is posted back to
					// the UI thread.
					final WeatherData weather = WeatherServiceFactory.getCurrentWeather(getApplicationContext(), location);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWeather = weather;
							showPlace();
						}
					});
				}
			}.start();
		}
		return true;
	}

	/**
	 * Shows the emotion set in a grid; a choice becomes the memo's emotion or an emoticon in the text.
	 */
	private void chooseEmotion(final boolean emoticon) {
		// The grid adapter is built over the same array, so position indexes ids directly.
		final Integer[] ids = Utility.getEmotionResources(this);
		View view = LayoutInflater.from(this).inflate(R.layout.emotion_selector, null);
		GridView grid = (GridView) view.findViewById(R.id.gallery);
		grid.setAdapter(new ImageAdapter<Integer>(this, ids, new BitmapProvider<Integer>() {
			@Override
			public Bitmap decodeId(Integer id) {
				return BitmapFactory.decodeResource(getResources(), id);
			}
		}));
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				String name = Utility.getEmotionName(MemoEditor.this, ids[position]);
				if (emoticon) {
					// getSelectionStart is -1 when the editor has no cursor; Math.max then inserts
					// at the start.
					mEditor.getText().insert(Math.max(mEditor.getSelectionStart(), 0),
							Html.fromHtml("<img src=\"" + name + "\">", mImageGetter, null));
				} else {
					mEmotion = name;
					showEmotion();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showEmotion() {
		mEmotionButton.setImageResource(Utility.getEmotionResource(this, mEmotion, true));
	}

	private void showPlace() {
		// Without an address, the coordinates are shown to five decimals, for example "12.34568,
		// 98.76543", or the no-address text when there is no location.
		String place = AddressHelper.getLocality(mAddress, mLocation == null ? getString(R.string.txt_no_address)
				: String.format("%.5f, %.5f", mLocation.getLatitude(), mLocation.getLongitude()));
		if (mWeather != null && mWeather.isAvailable()) {
			// The conditions use imperial units when that scale is chosen.
			place += ", " + mWeather.getWeatherConditions(Utility.weatherScale == Utility.UNITS_SCALE_IMPERIAL);
		}
		mPlace.setText(place);
	}

	/** The contacts left in the pane */
	private ArrayList<Contact> contacts() {
		ArrayList<Contact> result = new ArrayList<Contact>();
		// Only pane children tagged with a Contact count; any other child is skipped.
		for (int i = 0; i < mContacts.getChildCount(); i++) {
			Object tag = mContacts.getChildAt(i).getTag();
			if (tag instanceof Contact) {
				result.add((Contact) tag);
			}
		}
		return result;
	}

	/** What the user can change, to tell unsaved edits */
	private String state() {
		// A null emotion or location appears as "null". Contacts, address and weather are not part
		// of it, so changing only these leaves state() equal to mInitial.
		return mEditor.getTextHTML() + '\n' + mTags.getText() + '\n' + mEmotion + '\n' + mLocation;
	}

	private Bundle toBundle() {
		Bundle b = new Bundle();
		// The Intent is stored so that a restore opens the memo the same way.
		b.putParcelable("intent", getIntent());
		try {
			// The text is kept encrypted, as in the database
			b.putString("note", App.getCrypto().encrypt(mEditor.getTextHTML()));
		} catch (Exception ex) {
			// On failure the bundle is kept without a note.
			Util.error("Error keeping memo text", ex);
		}
		b.putString("tags", mTags.getText().toString());
		b.putString("emotion", mEmotion);
		b.putParcelable("location", mLocation);
		b.putParcelable("address", mAddress);
		b.putString("weather", mWeather == null ? null : WeatherData.marshall(mWeather));
		b.putParcelableArrayList("contacts", contacts());
		return b;
	}

	/**
	 * Keeps the unsaved memo in the private file that App reads on start.
	 */
	private void writeTemp() {
		// The parcel is recycled in finally on both paths.
		Parcel parcel = Parcel.obtain();
		FileOutputStream os = null;
		try {
			toBundle().writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier data.temp.
			os = openFileOutput(TEMP_FILE, MODE_PRIVATE);
			os.write(parcel.marshall());
		} catch (Exception ex) {
			Util.error("Error keeping unsaved memo", ex);
		} finally {
			IO.close(os);
			parcel.recycle();
		}
	}

	private void close(int resultCode, Intent result) {
		// Removing the file on every close keeps the next start from restoring a memo that was
		// already saved or discarded.
		IO.deletePrivateFile(this, TEMP_FILE);
		setResult(resultCode, result);
		finish();
	}
}
