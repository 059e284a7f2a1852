/*
 * Holds one music track's title, album and artist, plus optional string ids and a timestamp, and
 * converts it to and from the forms Android passes around: Parcel, Java serialization, a media
 * Cursor row, JSON wrapped under a "track" key, a Bundle or Intent extras, URI query parameters
 * and the default SharedPreferences. The key-based forms reuse the MediaStore column names, so
 * toBundle output is read back by the fallback branch of createFrom(Bundle), and
 * writeToPreferences output is read back by readFromPreferences. The JSON, Bundle, URI and
 * preference readers return null instead of throwing when input is missing or fails. getTrackText
 * and getDisplay turn the three text fields into strings for display.
 */
package net.velvero.commons.music;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;

import net.velvero.commons.R;
import net.velvero.util.Encoder;
import net.velvero.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity for equals is title, album and artist only; ids and timestamp are ignored. hashCode is
 * built from the same three fields, so equal tracks land in the same hash bucket.
 */
public class Track implements Parcelable, Serializable, Displayable, Named {
    private static final long serialVersionUID = 615408444160018665L;

    public String title;
    public String album;
    public String artist;

    /**
     * Ids are kept as the strings read from the source; the AsLong getters pass them through
     * Util.string2id.
     */
    public String albumId = null, trackId = null;
    /**
     * Set when the object is built. Only the copy constructor, Java serialization and
     * readFromPreferences carry a stored value, because the Parcel form does not write it.
     */
    public long timestamp = System.currentTimeMillis();

    public Track() {
    }

    public Track(Parcel source) {
        readFromParcel(source);
    }

    public Track(String title, String album, String artist) {
        // The four-character text "null" is mapped back to a real null for each field. For
        // example, Track("null", "A", "B") has a null title and fails isValid.
        this.title = "null".equals(title) ? null : title;
        this.album = "null".equals(album) ? null : album;
        this.artist = "null".equals(artist) ? null : artist;
    }

    public Track(Track from) {
        this.title = from.title;
        this.album = from.album;
        this.artist = from.artist;
        this.albumId = from.albumId;
        this.trackId = from.trackId;
        this.timestamp = from.timestamp;
    }

    public long getTrackIdAsLong() {
        return Util.string2id(trackId);
    }

    public long getAlbumIdAsLong() {
        return Util.string2id(albumId);
    }

    /**
     * All three text fields must be non-null; empty strings still count as valid.
     */
    public boolean isValid() {
        return (title != null) && (artist != null) && (album != null);
    }

    public String toString() {
        return String.format("\"%s\" from \"%s\" by %s (%s@%s)", title, album,
                artist, trackId, albumId);
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && o instanceof Track) {
            Track t = (Track) o;
            // TextUtils.equals treats two nulls as equal, so two tracks whose text fields are all
            // null compare equal whatever their ids.
            if (TextUtils.equals(t.title, title) && TextUtils.equals(t.artist, artist) && TextUtils.equals(t.album, album)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = (title == null) ? 0 : title.hashCode();
        result = 31 * result + ((album == null) ? 0 : album.hashCode());
        result = 31 * result + ((artist == null) ? 0 : artist.hashCode());
        return result;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes five strings in a fixed order, and readFromParcel must read them back in the same
     * order. The timestamp is not written, so an unparcelled track gets the time of its own
     * construction.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(trackId);
        dest.writeString(albumId);
    }

    public void readFromParcel(Parcel source) {
        title = source.readString();
        album = source.readString();
        artist = source.readString();
        trackId = source.readString();
        albumId = source.readString();
    }

    /**
     * Parcelable requires this; each track is rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track[] newArray(int size) {
            return new Track[size];
        }

        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }
    };

    /**
     * Both hooks only delegate to the default mechanism, so every non-transient field, including
     * timestamp, is serialized.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public long getSongId() {
        // A null field is concatenated as the text "null". The sign of the hash becomes a leading
        // digit: a hash of -123 gives 1123 and 123 gives 2123, so hashes of equal magnitude but
        // opposite sign map to different ids.
        int hash = (title + album + artist).hashCode();
        if (hash < 0)
            return Long.parseLong("1" + Integer.toString(-1 * hash));
        else
            return Long.parseLong("2" + Integer.toString(hash));
    }

    public long getAlbumId() {
        // Uses the same scheme as getSongId, but over album and artist only, so every track of one
        // album by one artist shares this id. It is independent of the albumId field.
        int hash = (album + artist).hashCode();
        if (hash < 0)
            return Long.parseLong("1" + Integer.toString(-1 * hash));
        else
            return Long.parseLong("2" + Integer.toString(hash));
    }

    // Domain methods

    public static Track createFrom(Cursor cursor) {
        // Starts from an empty track and fills only the columns that exist and hold non-null
        // values, so a missing column leaves its field null. The cursor must already be positioned
        // on a row.
        Track result = new Track();
        int col;
        col = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if ((col >= 0) && !cursor.isNull(col))
            result.title = cursor.getString(col);
        col = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        if ((col >= 0) && !cursor.isNull(col))
            result.album = cursor.getString(col);
        // When an album_name column holds a value, it overrides the MediaStore album read just
        // above.
        col = cursor.getColumnIndex("album_name");
        if ((col >= 0) && !cursor.isNull(col))
            result.album = cursor.getString(col);
        col = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if ((col >= 0) && !cursor.isNull(col))
            result.artist = cursor.getString(col);
        // Likewise, album_artist is read after artist and wins over it when both hold values.
        col = cursor.getColumnIndex("album_artist");
        if ((col >= 0) && !cursor.isNull(col))
            result.artist = cursor.getString(col);
        col = cursor.getColumnIndex(BaseColumns._ID);
        if ((col >= 0) && !cursor.isNull(col))
            result.trackId = cursor.getString(col);
        col = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        if ((col >= 0) && !cursor.isNull(col))
            result.albumId = cursor.getString(col);
        return result;
    }

    public static Track createFrom(String jsonString) {
        Track track = null;
        // Null or empty input returns null without parsing. Malformed JSON is logged and also
        // yields null.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                track = Track.createFrom(new JSONObject(jsonString));
            } catch (JSONException e) {
                Util.error("Error converting track from JSON string", e);
            }
        }
        return track;
    }

    private static Track createFrom(JSONObject o) {
        Track result = null;
        try {
            // Expects the wrapper form {"track": {...}} that toJSONObject writes. Without the
            // track key, the error is logged and null is returned. Missing inner keys become null
            // through the optString fallback.
            JSONObject json = o.getJSONObject("track");

            result = new Track();
            result.title = json.optString("title", null);
            result.album = json.optString("album", null);
            result.artist = json.optString("artist", null);
            result.trackId = json.optString("id", null);
            result.albumId = json.optString("album_id", null);
        } catch (JSONException e) {
            Util.error("Error converting track from JSON string", e);
        }
        return result;
    }

    public JSONObject toJSONObject() {
        JSONObject result = null;
        try {
            JSONObject json = new JSONObject();
            // org.json's put removes the key when the value is null, so absent fields are left out
            // and read back as null by createFrom.
            json.put("title", title);
            json.put("album", album);
            json.put("artist", artist);
            json.put("id", trackId);
            json.put("album_id", albumId);

            result = new JSONObject().put("track", json);
        } catch (Exception e) {
            Util.error("Error converting track to JSON", e);
        }
        return result;
    }

    public static Track createFrom(Bundle b) {
        Track result = null;
        if (b == null) {
            result = null;
        } else if (b.containsKey("track")) {
            result = Track.createFrom(b.getString("track"));
        } else {
            // Otherwise reads the same keys that toBundle writes. Any missing key leaves its field
            // null, and the track is returned even if incomplete.
            result = new Track();
            result.title = b.getString(MediaStore.Audio.Media.TITLE);
            result.album = b.getString(MediaStore.Audio.Media.ALBUM);
            result.artist = b.getString(MediaStore.Audio.Media.ARTIST);
            result.trackId = b.getString(BaseColumns._ID);
            result.albumId = b.getString(MediaStore.Audio.Media.ALBUM_ID);
        }
        return result;
    }

    public static Track createFrom(Uri uri) {
        Track result = null;

        if (uri != null) {
            try {
                // Each of the three text parameters is unescaped and then URL-decoded. If any step
                // throws for any of them, the method returns null.
                result = new Track(
                        URLDecoder.decode(Encoder.unescape(uri.getQueryParameter(MediaStore.Audio.Media.TITLE))),
                        URLDecoder.decode(Encoder.unescape(uri.getQueryParameter(MediaStore.Audio.Media.ALBUM))),
                        URLDecoder.decode(Encoder.unescape(uri.getQueryParameter(MediaStore.Audio.Media.ARTIST))));
            } catch (Exception ex) {
                return result;
            }

            // Ids are optional: a failure here leaves the field null and keeps the track already
            // built.
            try {
                result.trackId = URLDecoder.decode(Encoder.unescape(uri.getQueryParameter(BaseColumns._ID)));
            } catch (Exception ex) {
            }

            try {
                result.albumId = URLDecoder.decode(Encoder.unescape(uri.getQueryParameter(MediaStore.Audio.Media.ALBUM_ID)));
            } catch (Exception ex) {
            }
        }

        return result;
    }

    public void toBundle(Bundle b) {
        // These keys match the fallback branch of createFrom(Bundle), which reads this output
        // back.
        b.putString(MediaStore.Audio.Media.TITLE, title);
        b.putString(MediaStore.Audio.Media.ALBUM, album);
        b.putString(MediaStore.Audio.Media.ARTIST, artist);
        b.putString(BaseColumns._ID, trackId);
        b.putString(MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    public void toExtra(Intent i) {
        // Uses the same keys as toBundle, so the intent's extras Bundle can be passed to
        // createFrom(Bundle).
        i.putExtra(MediaStore.Audio.Media.TITLE, title);
        i.putExtra(MediaStore.Audio.Media.ALBUM, album);
        i.putExtra(MediaStore.Audio.Media.ARTIST, artist);
        i.putExtra(BaseColumns._ID, trackId);
        i.putExtra(MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    public void writeToPreferences(Context context) {
        // Only one track is kept, because each call overwrites the same preference keys. commit
        // writes synchronously. DATE_MODIFIED records the save time, not this track's timestamp
        // field.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString(MediaStore.Audio.Media.TITLE, title)
                .putString(MediaStore.Audio.Media.ALBUM, album)
                .putString(MediaStore.Audio.Media.ARTIST, artist)
                .putString(BaseColumns._ID, trackId)
                .putString(MediaStore.Audio.Media.ALBUM_ID, albumId)
                .putLong(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis())
                .commit();
    }

    public static Track readFromPreferences(Context context) {
        Track result = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        result = new Track();
        result.title = prefs.getString(MediaStore.Audio.Media.TITLE, null);
        result.album = prefs.getString(MediaStore.Audio.Media.ALBUM, null);
        result.artist = prefs.getString(MediaStore.Audio.Media.ARTIST, null);
        result.trackId = prefs.getString(BaseColumns._ID, null);
        result.albumId = prefs.getString(MediaStore.Audio.Media.ALBUM_ID, null);
        // If no save time is stored, the timestamp falls back to the current time.
        result.timestamp = prefs.getLong(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis());
        // A track missing its title, album or artist is discarded, so a partial or never-written
        // save returns null.
        if (!result.isValid())
            result = null;
        return result;
    }

    public String toJSONString() {
        String result = null;
        try {
            // If toJSONObject failed and returned null, the resulting NullPointerException is
            // caught here, so this method returns null instead of throwing.
            result = toJSONObject().toString();
        } catch (Exception e) {
            Util.error("Error converting track to JSON string", e);
        }
        return result;
    }

    // Implement Displayable
    @Override
    public String getDisplay(Level level) {
        String result;
        // Root maps to the artist and Parent to the album; Title and any other level fall through
        // to the title.
        switch (level) {
            case Root:
                result = artist;
                break;
            case Parent:
                result = album;
                break;
            default:
            case Title:
                result = title;
                break;
        }

        return result;
    }

    /*
     * Named
     */

    @Override
    public String getTitle() {
        return title;
    }

    /*
     * Named
     */

    @Override
    public String getAlbum() {
        return album;
    }

    /*
     * Named
     */

    @Override
    public String getArtist() {
        return artist;
    }

    public static String getTrackText(Context context, Track track) {
        String result = null;

        if (track != null) {
            // Bit 1 marks a non-empty title, bit 2 an album and bit 4 an artist. For example,
            // title and artist only give 1|4 = 5, which selects the track_by format.
            int signature = 0;

            signature |= (TextUtils.isEmpty(track.title) ? 0 : 1);
            signature |= (TextUtils.isEmpty(track.album) ? 0 : 2);
            signature |= (TextUtils.isEmpty(track.artist) ? 0 : 4);

            // When all three fields are empty, the signature is 0, no case matches and null is
            // returned, the same as for a null track.
            switch (signature) {
                case 1:    // Title present
                    result = context.getString(R.string.name, "\"" + track.title + "\"");
                    break;
                case 2:    // Album present
                    result = context.getString(R.string.name, "\"" + track.album + "\"");
                    break;
                case 3:    // Title, album present
                    result = context.getString(R.string.track_from, "\"" + track.title + "\"", "\"" + track.album + "\"");
                    break;
                case 4:    // Artist present
                    result = context.getString(R.string.name, track.artist);
                    break;
                case 5:    // Title, artist present
                    result = context.getString(R.string.track_by, "\"" + track.title + "\"", track.artist);
                    break;
                case 6:    // Album, artist present
                    // When no title exists, the album fills the title slot of the track_by format.
                    result = context.getString(R.string.track_by, "\"" + track.album + "\"", track.artist);
                    break;
                case 7:    // Title, album, artist present
                    result = context.getString(R.string.track, "\"" + track.title + "\"", "\"" + track.album + "\"", track.artist);
                    break;
            }
        }

        return result;
    }
}
