/*
 * Shows memos as swipeable pages, one inflated page view per row of a wrapped cursor adapter. Each
 * page keeps its child views in a Holder set as the view's tag. Pages are tracked by position in a
 * map while they are attached. The pager calls startUpdate, setPrimaryItem and finishUpdate in
 * that order. The adapter compares the current and previous primary positions to decide when to
 * send the optional ItemListener its on-screen, off-screen and update callbacks. A change in the
 * cursor data clears the reuse queue and resets both positions, so the next update cycle notifies
 * the listener again.
 */
package net.velvero.dromoris.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.velvero.dromoris.ImagesAdapter;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.Memories.Memo;
import net.velvero.dromoris.util.FontManager;

public class MemoViewAdapter extends GentlePagerAdapter {
    /**
     * Caches the child views of one page so they are found once, when the page is inflated,
     * together with the memo and position the page currently shows.
     */
    static public class Holder {
        int position = -1;
        Memo memo;
        ImageView cMemoEmotion;
        TextView cDateCreated, cStickerDateCreated, cDateModified, cLocality, cAddress, cNote;
        View cLayoutReply, cWeatherBar;
        TextView cLegal;
        View cMoonBar;
        TextView cMoonPhaseName;
        ImageView cMoonSymbol;
        View cAudioOpenList;
        TextView cAudioInfoText;
        View cLayoutRecordings;
        ImageButton cAudioCommand;
        View cRecordingsDivider;
        ImageButton cBtnGoRef, cBtnGotoThread;
        AdapterView<ImagesAdapter> cGalleryPortrait, cGalleryLandscape;
        ScrollView cBodyLayout;
        ImageView cImgMapTile;
        View cMapContainer, cLocationDisplay;
        View cMapLocationHeader;
        ImageButton cBtnStartMap, cBtnToggleMap;
        TextView cLocation;
        View cMapProgress;
        View cTrackBar, cViewTrack;
        ImageView cTrackIcon;
        TextView cTrackText;
        TextView cTime;
        ViewGroup cTags, cContacts;

        /**
         * Only one of the two galleries is expected in the inflated layout, so the portrait one is
         * returned if present and the landscape one otherwise; the result is null if neither
         * exists.
         */
        public AdapterView<ImagesAdapter> gallery() {
            return cGalleryPortrait != null ? cGalleryPortrait : cGalleryLandscape;
        }

        public Holder(View v, Memo memo, int position){
            this.position = position;
            this.memo = memo;
            cMemoEmotion = (ImageView)v.findViewById(R.id.imgMemoEmotion);
            cDateCreated = (TextView)v.findViewById(R.id.txtMemoDateCreated);
            cStickerDateCreated = (TextView)v.findViewById(R.id.txtStickerDateCreated);
            cDateModified = (TextView)v.findViewById(R.id.txtMemoTimeModified);
            cLocality = (TextView)v.findViewById(R.id.txtAddressLocality);
            cAddress = (TextView)v.findViewById(R.id.txtAddressAddress);
            cNote = (TextView)v.findViewById(R.id.txtMemoNote);
            cLayoutReply = v.findViewById(R.id.layoutReply);
            cWeatherBar = v.findViewById(R.id.weatherBar);
            cLegal = (TextView)v.findViewById(R.id.google_legal);
            cMoonBar = v.findViewById(R.id.moonBar);
            cMoonSymbol = (ImageView)v.findViewById(R.id.moonSymbol);
            cMoonPhaseName = (TextView)v.findViewById(R.id.moonPhaseName);
            cAudioOpenList = v.findViewById(R.id.audio_open_list);
            cAudioInfoText = (TextView)v.findViewById(R.id.audio_info_text);
            cLayoutRecordings = v.findViewById(R.id.layoutRecordings);
            // Looked up inside the recordings layout rather than the page root, so that layout
            // must be present or this line throws.
            cAudioCommand = (ImageButton)cLayoutRecordings.findViewById(R.id.audio_command);
            cRecordingsDivider = v.findViewById(R.id.recordings_divider);
            cBtnGoRef = (ImageButton)v.findViewById(R.id.btnGotoRef);
            cBtnGotoThread = (ImageButton)v.findViewById(R.id.btnGotoThread);
            cGalleryPortrait = (AdapterView<ImagesAdapter>)v.findViewById(R.id.imgMemoGallery);
            cGalleryLandscape = (AdapterView<ImagesAdapter>)v.findViewById(R.id.imgMemoGalleryList);
            cBodyLayout = (ScrollView)v.findViewById(R.id.memoBodyView);
            cImgMapTile = (ImageView) v.findViewById(R.id.imgMapTile);
            cMapContainer = v.findViewById(R.id.mapContainer);
            cLocationDisplay = v.findViewById(R.id.locationDisplay);
            cMapLocationHeader = v.findViewById(R.id.mapInfoLayout);
            cBtnStartMap = (ImageButton)v.findViewById(R.id.btnStartMap);
            cBtnToggleMap = (ImageButton)v.findViewById(R.id.btnToggleMap);
            cLocation = (TextView)v.findViewById(R.id.txtMemoLocation);
            cMapProgress = v.findViewById(R.id.mapProgress);
            cTrackBar = v.findViewById(R.id.trackBar);
            cViewTrack = v.findViewById(R.id.btnViewTrack);
            cTrackIcon = (ImageView)v.findViewById(R.id.trackIcon);
            cTrackText = (TextView)v.findViewById(R.id.txtMemoTrack);
            cTime = (TextView)v.findViewById(R.id.txtTime);

            // The font is applied only here, when a Holder is built, so a page view that is reused
            // keeps the font it got when it was first inflated.
            Typeface font = FontManager.defaultFont();
            int size = FontManager.fontBaseSize();
            cNote.setTypeface(font);
            cNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

            cLegal = (TextView)v.findViewById(R.id.google_legal);

            cTags = (ViewGroup) v.findViewById(R.id.layout_tags);
            cContacts = (ViewGroup) v.findViewById(R.id.layout_contacts);
        }

        public String toString(){
            return "Memo Holder at " + position;
        }
    }
    /**
     * Callbacks fire in this order: onItemInstantiated before a page is added, onStartUpdate for
     * each attached page at startUpdate, onItemOnScreen when the primary page changes, then
     * onFinishUpdate for the primary page and onItemOffScreen for every other attached page.
     * onItemDrop fires after a page is removed.
     */
    static public interface ItemListener {
        void onItemInstantiated(View pageView);
        void onItemDrop(View pageView);
        void onStartUpdate(View pageView);
        void onFinishUpdate(View view);
        void onItemOnScreen(View pageView);
        void onItemOffScreen(View pageView);
    }

    private ItemListener mListener;
    public void setItemListener(ItemListener listener) {
        mListener = listener;
    }

    private CursorAdapter mAdapter;
    private Context mContext;
    /**
     * setAdapter runs first so a null adapter is rejected before the context is stored.
     */
    public MemoViewAdapter(Context context, CursorAdapter adapter){
        setAdapter(adapter);
        mContext = context;
    }

    @Override public int getCount() {
        return mAdapter.getCount();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        // CursorAdapter.getItem moves the shared cursor to this row and returns it, so the memo
        // must be built before anything else moves the cursor.
        Cursor cursor = (Cursor)mAdapter.getItem(position);
        Memo memo = Memo.create(mContext, cursor);

        // A queued view already has its Holder, so only its memo and position are updated; a new
        // view gets a fresh Holder as its tag.
        View v = mReuseQueue.poll();
        if (v == null) {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.view_memo, container, false);
            Holder h = new Holder(v, memo, position);
            v.setTag(h);
        } else {
            Holder h = (Holder)v.getTag();
            h.memo = memo;
            h.position = position;
        }
        if (mListener != null)
            mListener.onItemInstantiated(v);
        container.addView(v);
        // Recorded by position so getItemAt can find the attached page until destroyItem removes
        // the entry.
        mViews.put(position, v);
        return v;
    }

    @Override public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    /**
     * get the view that is currently instantiated
     * at the position specified. Once the view for this
     * position has been destroyed, it will be null. If you'd
     * like the primary view, you must use {@link #getPrimaryView}.
     *
     * @param position position being displayed.
     * @return view last instantiated at this position (null if it is not
     * current)
     */
    public View getItemAt(int position) {
        return mViews.get(position);
    }

    /**
     * The object is the page view returned by instantiateItem, so it is removed from the container
     * and the position map; a null object is ignored.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            View v = (View)object;
            container.removeView(v);
            if (mListener != null)
                mListener.onItemDrop(v);
            mViews.remove(position);
        }
    }

    public CursorAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(CursorAdapter adapter) {
        if (adapter == null)
            throw new IllegalArgumentException("Adapter must not be NULL");
        mAdapter = adapter;
        // Both callbacks clear the queue and set mPosition to -1 and mPrevPosition to -2. Because
        // the two now differ, the next startUpdate and finishUpdate notify the listener even
        // before a new primary page is set.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                MemoViewAdapter.this.mReuseQueue.clear();
                MemoViewAdapter.this.mPosition = -1;
                MemoViewAdapter.this.mPrevPosition = -2;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                MemoViewAdapter.this.mReuseQueue.clear();
                MemoViewAdapter.this.mPrevPosition = -2;
                MemoViewAdapter.this.mPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Both start at -2, so no startUpdate or finishUpdate notifications are sent until
     * setPrimaryItem records a first position.
     */
    private int mPosition = -2, mPrevPosition = -2;
    public int getPosition() { return mPosition; };

    //page views available for reuse
    private Queue<View> mReuseQueue = new java.util.LinkedList<View>();
    @SuppressLint("UseSparseArrays")
    private Map<Integer, View> mViews = new HashMap<Integer, View>();

    @Override public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a key matches only its own
        // view.
        return object.equals(view);
    }

    @Override public void restoreState(Parcelable state, ClassLoader loader) {
        // No pager state is kept; pages are rebuilt from the cursor.
        return;
    }

    @Override public Parcelable saveState() {
        return null;
    }

    @Override public void startUpdate(ViewGroup container) {
        // Runs only when the primary position has moved. For example, after a move from page 3 to
        // page 4, mPrevPosition is 3 and mPosition is 4, so each attached child is reported.
        if (mPosition != mPrevPosition && mListener != null) {
            //notify of startUpdate for any view that might be about to move in
            //or out of view. Listener should check the position of the pageView
            //passed
            int ac = container.getChildCount();
            for (int i = 0; i < ac; ++i) {
                View v = container.getChildAt(i);
                if (v != null)
                    mListener.onStartUpdate(v);
            }
        }
    }

    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Skipped when both the position and the primary view are unchanged, so repeated calls for
        // the same page do not shift mPrevPosition or send onItemOnScreen again.
        if (!(position == mPosition && object == getPrimaryView())) {
            //if we have changed the primary view then indicate that the
            //new primary view is moving on screen
            mPrevPosition = mPosition;
            mPosition = position;
            super.setPrimaryItem(container, position, object);
            View v = getPrimaryView();
            if (v != null && mListener != null) {
                mListener.onItemOnScreen(v);
            }
        }
    }

    @Override public void finishUpdate(ViewGroup container) {
        // Uses the same condition as startUpdate. The primary view is compared by identity to
        // split the attached children into the page that is finishing and the pages that went off
        // screen.
        if (mPosition != mPrevPosition && mListener != null) {
            //notify the primary view of finishUpdate, every other view
            //that it is off screen
            View p = getPrimaryView();
            int ac = container.getChildCount();
            for (int i = 0; i < ac; ++i) {
                View v = container.getChildAt(i);
                if (v != null) {
                    if (v == p)
                        mListener.onFinishUpdate(v);
                    else
                        mListener.onItemOffScreen(v);
                }
            }
        }
    }
}
