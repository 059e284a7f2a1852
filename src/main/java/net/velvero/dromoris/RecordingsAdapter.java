/*
 * Binds cursor rows of audio recordings to list items with a title, duration, a play/stop button
 * and, by mode, a delete button or a checkbox. Playback state lives in mCurrentlyPlayed and
 * mPlayedView. Clicks route through onClickPlay or onClickDelete to the registered MediaHandler,
 * whose boolean replies decide whether that state changes. Checked rows are kept in mSelected by
 * position. Each state change calls notifyDataSetChanged so bindView redraws every row from this
 * shared state.
 */
package net.velvero.dromoris;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;

import net.velvero.dromoris.provider.Memories;
import net.velvero.util.Encoder;
import net.velvero.util.Util;

/**
 * Also acts as the listener for every row's checkbox, recovering the row from the position stored
 * in the checkbox tag.
 */
public class RecordingsAdapter extends SimpleCursorAdapter implements CheckBox.OnCheckedChangeListener {

    /**
     * MODE_EDIT gets the MODE_VIEW setup plus a delete listener; the two chooser modes show the
     * checkbox and hide delete, and MODE_SINGLE_CHOOSER drops other selections when one is
     * checked.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_SINGLE_CHOOSER = 2;
    public static final int MODE_MULTI_CHOOSER = 3;

    /**
     * onPlaybackStart returning false rolls back the played row, onPlaybackStop returning true
     * clears it, and the result of onItemDelete is ignored here.
     */
    public interface MediaHandler {
        public boolean onPlaybackStart(Uri uri);
        public boolean onPlaybackStop();
        public boolean onItemDelete(Uri uri);
    }

    private MediaHandler mHandler;
    /**
     * Cursor position of the playing row, not its _id; -1 means nothing is playing.
     */
    private int mCurrentlyPlayed = -1;
    private View mPlayedView;
    /**
     * Maps row position to the row's URI string, which stays null from the moment of checking
     * until bindView next binds that row.
     */
    private HashMap<Integer, String> mSelected = new HashMap<Integer, String>();
    private int mMode;

    private Drawable mPlaybackStart;
    private Drawable mPlaybackStop;
    private Drawable mRecordIconNormal;
    private Drawable mRecordIconPlayed;
    private int mTextColorNormal;
    private int mTextColorPlayed;

    public RecordingsAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
        mPlaybackStart = context.getResources().getDrawable(R.drawable.playback_start);
        mPlaybackStop = context.getResources().getDrawable(R.drawable.playback_stop);
        mRecordIconNormal = context.getResources().getDrawable(R.drawable.speaker);
        mRecordIconPlayed = context.getResources().getDrawable(R.drawable.speaker_green);
        mTextColorNormal = context.getResources().getColor(android.R.color.black);
        mTextColorPlayed = context.getResources().getColor(R.color.dark_green);
    }

    public synchronized void registerMediaHandler(MediaHandler handler) {
        mHandler = handler;
    }

    /**
     * Asks the outgoing handler to stop any running playback and resets the played position, so no
     * row stays highlighted as playing.
     */
    public synchronized void unregisterMediaHandler() {
        if (mHandler != null) {
            if (mCurrentlyPlayed >= 0) {
                mHandler.onPlaybackStop();
                mCurrentlyPlayed = -1;
            }
        }
        mHandler = null;
    }

    public RecordingsAdapter(Context context, Cursor c, int mode) {
        // Empty from/to arrays make super.bindView map no columns; bindView fills every widget
        // itself.
        this(context, R.layout.audio_recording_item_shape, c, new String[] {}, new int[] {});
        mMode = mode;
    }

    @Override
    public Object getItem(int position) {
        Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.moveToPosition(position)) {
            String uri = c.getString(c.getColumnIndex("uri"));
            Uri result = Uri.parse(uri);
            if (!c.isNull(c.getColumnIndex("data2")) && c.getLong(c.getColumnIndex("data2")) > 0) {
                result = result.buildUpon().appendQueryParameter("length", String.valueOf(c.getLong(c.getColumnIndex("data2")))).build();
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.moveToPosition(position)) {
            return c.getLong(c.getColumnIndex("_id"));
        } else {
            // Marks an unavailable cursor or position; callers receive -1 rather than an
            // exception.
            return -1l;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // Captured as final so the click listeners below report this row, and used as the key into
        // mSelected.
        final int position = cursor.getPosition();

        ImageButton audio = (ImageButton)view.findViewById(R.id.audio_play);
        TextView name = (TextView)view.findViewById(R.id.audio_description);
        ImageButton delete = (ImageButton)view.findViewById(R.id.delete);
        TextView pos = (TextView)view.findViewById(R.id.position);
        CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkBox);
        // Listener and tag are set before setChecked below, so a checked-state change on a
        // recycled view is reported under this row's position.
        checkbox.setOnCheckedChangeListener(this);
        checkbox.setTag(position);

        String title = cursor.getString(cursor.getColumnIndex("data4"));
        name.setText(Encoder.unescape(title));

        long duration = cursor.getLong(cursor.getColumnIndex("data1"));

        // Built the same way as getItem, so the tags and selection values match what getItem
        // returns.
        Uri fid = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
        if (!cursor.isNull(cursor.getColumnIndex("data2"))) {
            long length = cursor.getLong(cursor.getColumnIndex("data2"));
            if (length > 0) {
                fid = fid.buildUpon().appendQueryParameter("length", String.valueOf(length)).build();
            }
        }

        // Replaces the null stored by onCheckedChanged with this row's URI string.
        if (mSelected.containsKey(position)) {
            checkbox.setChecked(true);
            mSelected.put(position, fid == null ? null : fid.toString());
        } else {
            checkbox.setChecked(false);
        }

        switch(mMode) {
        case MODE_EDIT:
            delete.setImageResource(R.drawable.ic_delete);
            delete.setTag(fid);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDelete(v, position);
                }
            });
            // falls through: edit mode shares the view mode setup
        case MODE_VIEW:
            checkbox.setVisibility(View.GONE);
            checkbox.setEnabled(false);
            delete.setEnabled(true);
            delete.setVisibility(View.VISIBLE);
            audio.setTag(view);
            view.setTag(fid);
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPlay(v, position);
                }
            });
            break;
        case MODE_SINGLE_CHOOSER:
        case MODE_MULTI_CHOOSER:
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setEnabled(true);
            delete.setEnabled(false);
            delete.setVisibility(View.GONE);
            audio.setTag(view);
            view.setTag(fid);
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPlay(v, position);
                }
            });
            break;
        }

        // Recycled views must be reset in both branches. The position label shows only on
        // ECLAIR_MR1 or later, and in view mode the delete button shows the speaker icon instead.
        if (position == mCurrentlyPlayed) {
            mPlayedView = view;
            if (App.getApiLevel() >= Build.VERSION_CODES.ECLAIR_MR1) {
                pos.setVisibility(View.VISIBLE);
            }
            audio.setImageDrawable(mPlaybackStop);
            name.setTextColor(mTextColorPlayed);
            if (mMode == MODE_VIEW) {
                delete.setImageDrawable(mRecordIconPlayed);
            }
        } else {
            pos.setVisibility(View.GONE);
            audio.setImageDrawable(mPlaybackStart);
            name.setTextColor(mTextColorNormal);
            if (mMode == MODE_VIEW) {
                delete.setImageDrawable(mRecordIconNormal);
            }
        }

        TextView time = (TextView)view.findViewById(R.id.duration);
        time.setText(Util.hoursMinSec("%1$02d:%2$02d:%3$02d", duration));
    }

    /**
     * The delete button's tag only gates the call; the handler gets an attachment URI built from
     * this row's _id. Errors are logged and the list is refreshed either way.
     */
    private void onClickDelete(View v, int position) {
        try {
            if (mHandler != null) {
                Uri sUri = (Uri) v.getTag();
                if (sUri != null) {
                    mHandler.onItemDelete(ContentUris.withAppendedId(Memories.Attachement.CONTENT_URI, getItemId(position)));
                }
            }
        } catch (Exception ex) {
            Util.error(ex, "Error requesting %s to delete", v.getTag());
        }
        notifyDataSetChanged();
    }

    public void onClickPlay(View view, int position) {
        // The play button's tag is the row view set in bindView, and that row's tag is its URI.
        View row = (View) view.getTag();

        try {
            if (mHandler != null) {
                int played = mCurrentlyPlayed;
                // Stopping first makes a click a toggle: if row 3 plays and row 3 is clicked, it
                // stops and played equals position, so nothing restarts; if row 5 is clicked, row
                // 3 stops and row 5 starts.
                if ((mCurrentlyPlayed == position || mCurrentlyPlayed >= 0) && mHandler.onPlaybackStop()) {
                    mCurrentlyPlayed = -1;
                    mPlayedView = null;
                }

                if (played != position) {

                    Uri sUri = (Uri) row.getTag();
                    if (sUri != null) {
                        // Played state is set before asking to start and cleared again if the
                        // handler reports failure.
                        mPlayedView = row;
                        mCurrentlyPlayed = position;
                        if (!mHandler.onPlaybackStart(sUri)) {
                            mPlayedView = null;
                            mCurrentlyPlayed = -1;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Util.error(ex, "Error requesting %s to play", row.getTag());
        }
        notifyDataSetChanged();
    }

    /**
     * Resets the remembered row's widgets directly and clears the played state without calling the
     * handler; with no played view the state is left as is, but the list is still refreshed.
     */
    public void onPlaybackStop() {
        // Reset the played item's icons and text color
        if (mPlayedView != null) {
            ImageButton audio = (ImageButton)mPlayedView.findViewById(R.id.audio_play);
            TextView name = (TextView)mPlayedView.findViewById(R.id.audio_description);
            ImageButton delete = (ImageButton)mPlayedView.findViewById(R.id.delete);
            audio.setImageDrawable(mPlaybackStart);
            name.setTextColor(mTextColorNormal);
            if (mMode == MODE_VIEW) {
                delete.setImageDrawable(mRecordIconNormal);
            }
            mCurrentlyPlayed = -1;
            mPlayedView = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Passes the row's own play button so onClickPlay finds the row through its tag, as on a real
     * click; itemView must be a row already bound by bindView.
     */
    public void startPlayback(int position, View itemView) {
        onClickPlay(itemView.findViewById(R.id.audio_play), position);
    }

    /**
     * Null whenever no row is playing or the last start was rejected.
     */
    public View getCurrentPlayedView() {
        return mPlayedView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tag is null for checkboxes not bound by this adapter, and such events are ignored.
        Integer position = (Integer) buttonView.getTag();
        if (position != null) {
            if (isChecked) {
                // Clearing before the put keeps at most one selection in single-chooser mode.
                if (mMode == MODE_SINGLE_CHOOSER) {
                    mSelected.clear();
                }
                mSelected.put(position, null);
            } else {
                mSelected.remove(position);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live values view of the map, in no defined order; entries may still be null for
     * rows not rebound since checking.
     */
    public Collection<String> getSelectedItems() {
        return mSelected.values();
    }
}
