package net.velvero.dromoris.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.music.Track;
import net.velvero.dromoris.R;
import net.velvero.dromoris.util.Filter;
import net.velvero.geo.WeatherData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class defines the base of URIs and the database structure which is used to save the memories
 * to the application database.
 */
public final class Memories {
    /* Defines the authorities of the content provider. */
    public static final String AUTHORITIES = "net.velvero.dromoris";

    // Content type for Memories
    //
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvero.dromoris.data";

    // Content URI to query Memories.
    //
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/query");

    // MIME types used within this project.
    //
    public static final String MIME_IMAGE = "image/";
    public static final String MIME_IMAGE_CAMERA = "image/camera";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_IMAGE_PNG = "image/png";

    /**
     * MIME_ANY is just the "image/" prefix, not a full wildcard type.
     */
    public static final String MIME_ANY = MIME_IMAGE;
    public static final String MIME_IMAGE_ANY = MIME_IMAGE + "*";
    public static final String MIME_IMAGE_PREFIX = MIME_IMAGE + "%";
    public static final String MIME_AUDIO = "audio/amr";

    // File extension of audio recordings
    public static final String AUDIO_EXT = ".amr";

    // Suppress default constructor. This class should not be instantiated.
    private Memories() {}

    // This class defines the data structure of a single memory.
    //
    public static final class Memo implements BaseColumns {
        public static final String TABLE_NAME = "memo";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvero.dromoris.memo";

        // URIs
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/memos");
        public static final Uri CONTENT_URI_EXT = Uri.parse("content://" + AUTHORITIES + "/attachements");

        /* Columns */
        public static final String COL_NOTE = "note";
        public static final String COL_TAGS = "tags";
        public static final String COL_EMOTION = "emotion";
        public static final String COL_LOCATION = "location";
        public static final String COL_LOCALITY = "locality";
        public static final String COL_ADDRESS = "address";
        public static final String COL_CREATED_DATE = "created";
        /**
         * Several columns map to generic dataN names; the constant name, not the column name,
         * gives the meaning, so the mapping must not be changed without the schema.
         */
        public static final String COL_FLOW = "data1";
        public static final String COL_MODIFIED_DATE = "modified";
        public static final String COL_GOOGLE_ID = "remote_id";
        public static final String COL_GOOGLE_ETAG = "remote_etag";
        public static final String COL_GOOGLE_UPDATED = "remote_updated";
        public static final String COL_LAT = "data3";
        public static final String COL_LON = "data4";
        public static final String COL_ALT = "data5";
        public static final String COL_REF_2_COMMENTED = "data2";
        public static final String COL_WEATHER = "weather";
        public static final String COL_PEOPLE = "people";
        public static final String COL_TRACK = "track";
        public static final String COL_HEADER = "header";
        public static final String COL_PRIVATE = "private";
        public static final String COL_UUID = "uuid";
        /**
         * Columns marked virtual share names with other tables or computed values, e.g. the
         * virtual modified date is stored under "tag".
         */
        public static final String COL_VIRTUAL_MODIFIED_DATE = "tag";
        public static final String COL_VIRTUAL_IMAGES = "ilinks";
        public static final String COL_VIRTUAL_ATTACHMENTS = "alinks";

        /* Some default */
        public static final String DEFAULT_SORT_ORDER = COL_CREATED_DATE + " DESC";
        public static final String TIMEFORWARD_SORT_ORDER = COL_CREATED_DATE + " ASC";
        public static final String TIMEBACKWARD_SORT_ORDER = COL_CREATED_DATE + " DESC";

        public static final int DEFAULT_NOTE = R.string.txt_create_memo_suggestion;

        /**
         * -1 marks a memo not yet saved; getUri returns null for it.
         */
        public long id = -1;
        public long modified = -1;
        public String note = null;
        public String tags = null;
        public Integer emotionId = null;
        public Location location = null;
        public String locality = null;
        public Address address = null;
        /**
         * created is a boxed Long defaulting to -1, not null, so date formatters always get a
         * value.
         */
        public Long created = (long)-1;
        public Long flow = null;
        public Long ref2commented = null;
        public String etag = null;
        public WeatherData weather = null;
        public int amountOfRecordings = 0;
        public int amountOfImages = 0;
        public Long uuid = null;
        public Track track = null;

        private List<Contact> mContacts = new ArrayList<>();

        /**
         * The trailing numbers are positional indexes callers may rely on; insert new columns only
         * at the end.
         */
        public static final String[] PROJECTION = new String[] {
                Memo.COL_NOTE,              // 0
                Memo.COL_TAGS,              // 1
                Memo.COL_EMOTION,           // 2
                Memo.COL_CREATED_DATE,      // 3
                Memo.COL_MODIFIED_DATE,     // 4
                Memo.COL_LOCALITY,          // 5
                Memo.COL_ADDRESS,           // 6
                Memo.COL_LOCATION,          // 7
                Memo._ID,                   // 8
                Memo.COL_LAT,               // 9
                Memo.COL_LON,               // 10
                Memo.COL_ALT,               // 11
                Memo.COL_WEATHER,           // 12
                Memo.COL_PEOPLE,            // 13
        };

        @Override
        public String toString() {
            return String.valueOf(id) + " (" + hashCode() + ")";
        }

        /**
         * Create a URI for a specific memory.
         * There is only then a valid URI possible when the memo is already saved to the database.
         *
         * @param memoId the memo-id
         * @return URI for the given memo or null if the ID is negative.
         */
        public static final Uri getUri(long memoId) {
            // Ids of 0 and above give a URI here, while getViewUri treats 0 as no memo.
            return (memoId < 0) ? null : Uri.withAppendedPath(CONTENT_URI, Long.toString(memoId));
        }

        public static final Uri getViewUri(long memoId, Filter filter) {
            Uri result = null;
            // Non-positive ids yield the list URI, and the filter is then not applied.
            if (memoId <= 0) {
                result = CONTENT_URI;
            } else {
                result = Uri.withAppendedPath(CONTENT_URI, Long.toString(memoId));
                if (filter != null) {
                    result = filter.updateUri(result);
                }
            }
            return result;
        }

        /**
         * Get the URI pointing to this memo.
         *
         * @return URI of this memo or null if it has no valid id.
         */
        public Uri getUri() {
            return getUri(id);
        }

        /**
         * Get the creation date of the memo.
         *
         * @param context the application's context.
         * @return the formatted "created" date.
         */
        public String dateCreated(Context context) {
            return net.velvero.util.Util.date(context, created);
        }

        /**
         * Get the creation date of the memo in short-form.
         *
         * @param context the application's context.
         * @return the short-formatted date.
         */
        public String dateCreatedShort(Context context) {
            return net.velvero.util.Util.dateShort(context, created);
        }

        /**
         * Get the creation time of the memo.
         *
         * @param context the application's context.
         * @return the formatted time.
         */
        public String timeCreated(Context context) {
            return net.velvero.util.Util.time(context, created);
        }

        /**
         * Get the modification date of the memo.
         *
         * @param context the application's context.
         * @return the formatted date.
         */
        public String dateModified(Context context) {
            return net.velvero.util.Util.date(context, modified);
        }

        /**
         * Get the modification time of the memo.
         *
         * @param context the application's context.
         * @return the formatted time.
         */
        public String timeModified(Context context) {
            return net.velvero.util.Util.time(context, modified);
        }

        /**
         * Determine whether this memo has recordings.
         *
         * @return true if there is at least one recording attached with this memo.
         */
        public boolean hasRecordings() {
            return this.amountOfRecordings > 0;
        }

        /**
         * Retrieve the contacts which are associated with this memo.
         * If there are no contacts or the contacts are not known yet, the method return
         * an empty list.
         *
         * @return always a non-null instance of List<Contact>
         */
        public List<Contact> getContacts() {
            // The stored list is returned as is, so changes by the caller change this memo.
            return mContacts;
        }

        /**
         * Get the list of contacts as a JSON array.
         *
         * @return the list of contacts as a JSONArray.
         */
        public JSONArray getContactsAsJSON() {
            JSONArray result = new JSONArray();
            for (Contact contact : mContacts) {
                try {
                    result.put(contact.toJSON());
                } catch (JSONException ex) {
                    net.velvero.util.Util.error("Error converting contact to JSON", ex);
                }
            }
            return result;
        }

        /**
         * Set all the contacts associated with this memo.
         *
         * @param contacts a list of contacts
         */
        public void setContacts(List<Contact> contacts) {
            mContacts = (contacts == null) ? new ArrayList<Contact>() : contacts;
        }

        /**
         * Set all the contacts associated with this memo.
         *
         * @param contacts ab array of contacts
         */
        public void setContacts(Contact[] contacts) {
            if (contacts == null) {
                this.mContacts = new ArrayList<>();
            } else {
                // Arrays.asList gives a fixed-size list backed by the array, so later add or
                // remove on getContacts() throws.
                this.mContacts = Arrays.asList(contacts);
            }
        }

        /**
         * Set all the contacts associated with this memo.
         *
         * @param contacts an array of parcelable contacts
         */
        public void setContacts(Parcelable[] contacts) {
            mContacts = new ArrayList<>();
            if (contacts == null) {
                return;
            }
            for (Parcelable parcelable : contacts) {
                // Every element must be a Contact; any other Parcelable throws ClassCastException.
                mContacts.add((Contact)parcelable);
            }
        }

        /**
         * Set all the contacts associated with this memo.
         *
         * @param contacts a JSONarray of contacts
         */
        public void setContacts(JSONArray contacts) {
            mContacts = new ArrayList<>();
            // A null array throws here, unlike the other setContacts overloads.
            for (int i = 0; i < contacts.length(); i++) {
                try {
                    // Entries that fail to convert are logged and skipped, so the list may be
                    // shorter than the array.
                    mContacts.add(Contact.fromJSON(contacts.optJSONObject(i)));
                } catch (JSONException ex) {
                    net.velvero.util.Util.error("Error converting contact from JSONArray", ex);
                }
            }
        }

        /**
         * Determine whether this memory has contacts associated with it.
         *
         * @return true indicates that there are contacts. Otherwise false is returned.
         */
        public boolean hasContacts() {
            return (mContacts != null) && (mContacts.size() > 0);
        }

        /**
         * Create a Memo from a cursor.
         *
         * @param context the application's context.
         * @param cursor the cursor positioned on a memo row
         * @return a Memo instance
         */
        public static Memo create(Context context, Cursor cursor) {
            Memo memo = new net.velvero.dromoris.provider.Memories.Memo();

            // The cursor must contain the id, uuid, note, etag, emotion, tags, location, locality,
            // address, weather, people, created and modified columns; a missing one gives index -1
            // and the read fails.
            memo.id = cursor.getLong(cursor.getColumnIndex(_ID));

            int i = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_REF_2_COMMENTED);
            // The same column index as i is looked up again.
            if (!cursor.isNull(i)) {
                memo.ref2commented = cursor.getLong(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_REF_2_COMMENTED));
            }

            i = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_FLOW);
            if (!cursor.isNull(i)) {
                memo.flow = cursor.getLong(i);
            }

            // A null uuid reads as 0 through getLong, not as null.
            memo.uuid = cursor.getLong(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_UUID));

            memo.note = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_NOTE));
            memo.etag = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_GOOGLE_ETAG));
            memo.emotionId = net.velvero.dromoris.util.Utility.getEmotionResource(context, cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_EMOTION)), true);

            memo.tags = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_TAGS));

            int idx_lat = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_LAT);
            int idx_lon = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_LON);
            int idx_alt = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_ALT);
            Integer lat = null, lon = null;
            Double alt = null;
            // Latitude and longitude are only passed when both are present, and altitude only with
            // them; they are read as integers.
            if (!cursor.isNull(idx_lat) && !cursor.isNull(idx_lon)) {
                lat = cursor.getInt(idx_lat);
                lon = cursor.getInt(idx_lon);
                if (!cursor.isNull(idx_alt)) {
                    alt = cursor.getDouble(idx_alt);
                }
            }
            memo.location = net.velvero.dromoris.util.AddressHelper.parseLocation(
                    cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_LOCATION)),
                    lat, lon, alt);
            memo.locality = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_LOCALITY));
            String sAddress = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_ADDRESS));
            if (!android.text.TextUtils.isEmpty(sAddress)) {
                try {
                    memo.address = net.velvero.dromoris.util.AddressHelper.unmarshallAddress(sAddress);
                } catch (Exception ex) {
                    net.velvero.util.Util.error("Error unmarshalling address", ex);
                    memo.address = null;
                }
            }

            memo.weather = WeatherData.unmarshall(cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_WEATHER)));
            // Unmarshall must return an object; an unavailable one is dropped to null so callers
            // only check for null.
            if (!memo.weather.isAvailable()) {
                memo.weather = null;
            } else {
                // Missing weather address and location are filled from the memo, which is why
                // address and location are read first.
                if (memo.weather.getAddress() == null) {
                    memo.weather.setAddress(memo.address);
                }
                if (memo.weather.getLocation() == null) {
                    memo.weather.setLocation(memo.location);
                }
            }

            try {
                String s = cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_PEOPLE));
                if (!android.text.TextUtils.isEmpty(s)) {
                    memo.setContacts(new JSONArray(s));
                }
            }
            catch (JSONException ex) {
                net.velvero.util.Util.error("Erroro converting contacts from JSONArray", ex);
                // The cast selects the List overload, which turns null into an empty list.
                memo.setContacts((List<Contact>)null);
            }

            memo.created = cursor.getLong(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_CREATED_DATE));
            memo.modified = cursor.getLong(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_MODIFIED_DATE));

            // The count and track columns are optional: absent from the cursor, the defaults 0 and
            // null stay.
            int idx = cursor.getColumnIndex("record_count");
            if (idx >= 0) {
                memo.amountOfRecordings = cursor.getInt(cursor.getColumnIndex("record_count"));
            }

            idx = cursor.getColumnIndex("image_count");
            if (idx >= 0) {
                memo.amountOfImages = cursor.getInt(cursor.getColumnIndex("image_count"));
            }

            idx = cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_TRACK);
            if (idx >= 0) {
                memo.track = Track.createFrom(cursor.getString(cursor.getColumnIndex(net.velvero.dromoris.provider.Memories.Memo.COL_TRACK)));
            }

            return memo;
        }
    }

    // This class defines the attached images/audios.
    //
    public static final class Attachement implements BaseColumns {
        public static final String TABLE_NAME = "attachement";

        // Content types for images and audios
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.attachement";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvero.dromoris.memo.attachement";
        public static final String CONTENT_TYPE_PHOTO = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.photo";
        public static final String CONTENT_TYPE_PHOTO_ITEM = "vnd.android.cursor.item/vnd.velvero.dromoris.memo.photo";
        public static final String CONTENT_TYPE_AUDIO = "vnd.android.cursor.dir/vnd.velvero.dromoris.memo.audio";
        public static final String CONTENT_TYPE_AUDIO_ITEM = "vnd.android.cursor.item/vnd.velvero.dromoris.memo.audio";

        // URIs
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/" + TABLE_NAME);
        public static final Uri CONTENT_URI_PHOTO = Uri.parse("content://" + AUTHORITIES + "/photo");
        public static final Uri CONTENT_URI_AUDIO = Uri.parse("content://" + AUTHORITIES + "/audio");

        public static final int ROTATE_NO = 0;
        public static final int ROTATE_CLOCKWISE = 90;
        /**
         * Rotation is stored in degrees, e.g. 90 for clockwise and -90 for counter-clockwise.
         */
        public static final int ROTATE_COUNTERCLOCKWISE = -90;

        /* Columns */
        public static final String COL_MEMO_ID = "memo_id";
        public static final String COL_MIME = "mime";
        public static final String COL_HEIGHT = "data2";
        public static final String COL_WIDTH = "data1";
        public static final String COL_URI = "uri";
        public static final String COL_ENTRY_URL = "data3";
        public static final String COL_DESCRIPTION = "data4";
        public static final String COL_ENTRY_ID = "data5";
        public static final String COL_ENTRY_ETAG = "data6";
        public static final String COL_MODIFIED = "data7";
        public static final String COL_ROTATION = "data8";

        /* Some default */
        public static final String DEFAULT_SORT_ORDER = COL_MEMO_ID + " DESC";

        public long id = -1;
        public int memoId = -1;
        public Uri uri = null;
        public int width = 0, height = 0;
        public String mime = null;
        public String description = null;
        public int rotation = 0;
        public String picasaUrl = null;

        /**
         * Default constructor
         */
        public Attachement() {
            super();
        }

        /**
         * Constructor
         *
         * @param iId the (database) id of the row
         * @param iUri the URI to the resource
         * @param iWidth the width of the image
         * @param iHeight the height of the image
         */
        public Attachement(long iId, Uri iUri, int iWidth, int iHeight) {
            this.id = iId;
            this.uri = iUri;
            this.width = iWidth;
            this.height = iHeight;
        }

        /**
         * Constructor
         *
         * @param cursor the cursor with contains the parameters to create the attachment
         */
        public Attachement(Cursor cursor) {
            this.id = cursor.getLong(cursor.getColumnIndex(_ID));
            // A null uri column makes Uri.parse throw, so every row needs a uri.
            this.uri = Uri.parse(cursor.getString(cursor.getColumnIndex(COL_URI)));
            this.width = cursor.getInt(cursor.getColumnIndex(COL_WIDTH));
            this.height = cursor.getInt(cursor.getColumnIndex(COL_HEIGHT));
            this.mime = cursor.getString(cursor.getColumnIndex(COL_MIME));
            this.rotation = cursor.getInt(cursor.getColumnIndex(COL_ROTATION));
            this.memoId = cursor.getInt(cursor.getColumnIndex(COL_MEMO_ID));
            int idx = cursor.getColumnIndex(COL_DESCRIPTION);
            // Description and entry URL are optional, read only when the column exists and is not
            // null.
            if (idx != -1 && !cursor.isNull(idx)) {
                description = cursor.getString(idx);
            }
            idx = cursor.getColumnIndex(COL_ENTRY_URL);
            if (idx != -1 && !cursor.isNull(idx)) {
                picasaUrl = cursor.getString(idx);
            }
        }

        /**
         * Make an URI to an attachment id.
         *
         * @param id the id of the attachment.
         * @return Uri for the specified attachment
         */
        public static final Uri getUri(long id) {
            // Unlike Memo.getUri, this builds on the attachment table URI, not on CONTENT_URI_EXT.
            return (id < 0) ? null : ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Get the URI pointing to this attachment.
         *
         * @return Uri of this attachment
         */
        public Uri getUri() {
            return getUri(this.id);
        }
    }

    public static final class Flow implements BaseColumns {
        public static final String TABLE_NAME = "flow";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/" + TABLE_NAME);

        public static final String COL_NAME = "name";
        public static final String COL_MODIFIED_DATE = "modified";
        public static final String COL_CREATED = "created";
        public static final String COL_ENTRY_ID = "remote_id";
        public static final String COL_ENTRY_ETAG = "remote_etag";
        public static final String COL_ENTRY_UPDATED = "remote_updated";

        public static final String DEFAULT_SORT_ORDER = COL_NAME + " ASC";

        private Flow () {}
    }

    public static final class Tag implements BaseColumns {
        public static final String TABLE_NAME = "tag";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velvero.dromoris.tag";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velvero.dromoris.tag";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/tags");

        public static final String COL_NAME = "name";

        public static final String DEFAULT_SORT_ORDER = COL_NAME + " ASC";

        // Suppress default constructor. This class is not intended to instantiate.
        private Tag() {}
    }

    public static final class Properties implements BaseColumns {
        public static final String TABLE_NAME = "properties";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/" + TABLE_NAME);

        public static final String COL_NAME = "pname";
        public static final String COL_VALUE = "pvalue";
        public static final String COL_TYPE = "ptype";

        public static final String DEFAULT_SORT_ORDER = COL_NAME + " ASC";

        private Properties() {}
    }

    public static final class Extra implements BaseColumns {
        public static final String TABLE_NAME = "extra";

        // URIs
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/" + TABLE_NAME);

        /* Columns */
        public static final String COL_ETAG = "sync_etag";
        public static final String COL_TIMESTAMP = "sync_update";
        public static final String COL_TARGET = "sync_target";
        public static final String COL_OPERATION = "operation";
        public static final String COL_STATUS = "data4";
        public static final String COL_TITLE = "title";
        public static final String COL_MIME = "data5";
        public static final String COL_DATA6 = "data6";
        public static final String COL_DATA7 = "data7";

        public static final String DEFAULT_SORT_ORDER = COL_TARGET + " ASC";
        public static final String TIME_SORT_ORDER = COL_TIMESTAMP + " ASC";

        /**
         * Values stored in the operation column; they must stay stable once rows are written.
         */
        public static final int OPERATION_DELETE = 1;
        public static final int OPERATION_VIEW = 2;
        public static final int OPERATION_INSERT = 3;

        public static final String[] PROJECTION = new String[] {
                COL_OPERATION,  // 0
                COL_TARGET,     // 1
                COL_ETAG,       // 2
                COL_TIMESTAMP,  // 3
                COL_TITLE,      // 4
                _ID,            // 5
                COL_STATUS,     // 6
        };


        private Extra() {}

        /**
         * Create a URI for a specific extra.
         * There is only then a valid URI possible when the extra is already saved to the database.
         *
         * @param id the extra id
         * @return URI for the given extra or null if the ID is negative.
         */
        public static final Uri getUri(long id) {
            return (id < 0) ? null : Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
        }
    }
}
