/*
 * Binds attachment rows from a cursor into gallery item views, showing JPEG thumbnails, and
 * placeholders for rows with no MIME type. newView inflates the layout, sets the background,
 * attaches the registered click listeners by view id, then hands off to bindView. bindView reads
 * the row as an attachment and stores its URIs, size and description in an ImageTag that the image
 * and listener views share. It then asks the shared ImageCache for a bitmap, passing itself as the
 * callback; on a miss a waiting drawable shows until onReady delivers the bitmap. display and
 * onReady size the ImageView from mMaxSize and the orientation, keeping its background.
 */
package net.velvero.dromoris;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Utility;
import net.velvero.util.Size;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class ImagesAdapter
    extends SimpleCursorAdapter
    implements ImageCache.OnImageReady {

    /**
     * Click listeners keyed by view id; newView is the only place they are attached, so they must
     * be registered before views are created, and bindView later gives those same views the row's
     * ImageTag.
     */
    private Map<Integer, View.OnClickListener> listeners;
    /**
     * Background resource for each image, either the constructor argument when positive or index 0
     * of the MemoGallery styleable.
     */
    private int mGalleryItemBackground;
    /**
     * Bounding box for scaled images, defaulting to the thumbnail size from Utility; setMaxSize
     * replaces it with a new Size built from its argument.
     */
    private Size mMaxSize;
    private int mLayout;
    /**
     * Compared only against ORIENTATION_LANDSCAPE in display; any other value takes the portrait
     * scaling path.
     */
    private int mOrientation;

    /**
     * Column names for EMPTY; the order matches the values of its single row.
     */
    public static final String[] IMAGES_COLUMNS = new String[] {
            "_id", "memo_id", "mime", "uri",
            "data1", "data2", "data4", "data8"
    };

    /**
     * Placeholder cursor with one row: id -1, null MIME and empty URI. In bindView the null MIME
     * and negative id select the empty_gallery drawable.
     */
    public static final MatrixCursor EMPTY = new MatrixCursor(IMAGES_COLUMNS);
    static {
        EMPTY.addRow(new Object[] {
                -1, -1, null, "", 0, 0, null, 0
        });
    }

    /**
     * Attached as the tag of the ImageView and of every listener view; thumbUri also tells
     * bindView whether the view already shows this row.
     */
    public static class ImageTag {
        public Uri thumbUri;
        public Size size;
        public String description;
        public Uri imageUri;
    }

    /**
     * Returns this so it can be chained; it only affects later display calls, not views already
     * sized.
     */
    public ImagesAdapter setOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    public ImagesAdapter setMaxSize(Size size) {
        mMaxSize = new Size(size);
        return this;
    }

    public ImagesAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c, new String[] {}, new int[] {});
        init(context, layout, c, 0);
    }

    public ImagesAdapter(Context context, int layout, Cursor c, int backgroundImages) {
        super(context, layout, c, new String[] {}, new int[] {});
        init(context, layout, c, backgroundImages);
    }

    /**
     * Uses the flat background attribute when the shared ImageCache reports mode 1, otherwise the
     * default one.
     */
    public static int selectItemBackgroundAttr() {
        return ImageCache.instance().getMode() == 1
                ? R.attr.galleryItemBackground_Flat : R.attr.galleryItemBackground;
    }

    /**
     * A layout id of 0 or less falls back to gallery_item; the TypedArray is recycled once the
     * background id is read.
     */
    private void init(Context context, int layout, Cursor c, int backgroundImages) {
        listeners = new Hashtable<Integer, View.OnClickListener>();
        mLayout = layout > 0 ? layout : R.layout.gallery_item;

        TypedArray a = context.obtainStyledAttributes(R.styleable.MemoGallery);
        mMaxSize = Utility.getTumbnailSize(context);

        if (backgroundImages > 0) {
            mGalleryItemBackground = backgroundImages;
        } else {
            mGalleryItemBackground = a.getResourceId(0, 0);
        }
        a.recycle();
        mOrientation = Visuals.getOrientation(context);
    }

    /**
     * A second listener for the same id replaces the first.
     */
    public void setOnClickListener(int id, View.OnClickListener listener) {
        listeners.put(id, listener);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(mLayout, parent, false);

        // The layout must contain an ImageView with id image.
        final ImageView iv = (ImageView) v.findViewById(R.id.image);
        iv.setBackgroundResource(mGalleryItemBackground);

        for (Map.Entry<Integer, View.OnClickListener> entry : listeners.entrySet()) {
            View view = v.findViewById(entry.getKey());
            if (view != null) {
                view.setOnClickListener(entry.getValue());
            }
        }

        // Binding right away lets the new view show the current row without waiting for a separate
        // bind.
        bindView(v, context, cursor);
        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {

        if (cursor.isAfterLast()) {
            Util.warn("Cursor is out of bounds (???) : %s", cursor);
            return;
        }
        Memories.Attachement image = new Memories.Attachement(cursor);
        final ImageView iv = (ImageView) v.findViewById(R.id.image);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        // For a row with no MIME type, id 0 or more gets picture_stub and a negative id (the EMPTY
        // row) gets empty_gallery; the tag is left untouched.
        if (null == image.mime) {
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(),
                                               image.id >=0 ? R.drawable.picture_stub : R.drawable.empty_gallery);
            iv.setImageBitmap(b);
            return;
        }
        // Only image/jpeg rows get thumbnails; other non-null MIME types leave the view as it was.
        if ("image/jpeg".equals(image.mime)) {
            Uri thumbUri = Utility.getThumbinalUri(image.uri, image.mime);
            
            if (null == thumbUri)
                thumbUri = image.uri;

            // Recycled views keep their tag, so it is reused rather than replaced.
            ImageTag tag = (ImageTag) iv.getTag();
            if (tag == null) {
                tag = new ImageTag();
                iv.setTag(tag);
            }
            Uri currentUri = tag.thumbUri;
            // The view already shows this thumbnail, so reloading it is skipped.
            if (thumbUri.equals(currentUri))
                return;

            tag.thumbUri = thumbUri;
            tag.size = new Size(image.width, image.height);
            tag.imageUri = image.uri;
            tag.description = image.description;

            /* try to get an image from the cache */
            Bitmap b = ImageCache.instance()
                                 .fetch(ctx, currentUri, thumbUri, iv, image, mMaxSize, this);
            // The cache gets both the previous and the new thumbnail URI; a null result means the
            // bitmap is not ready, and the waiting drawable fills the full max size until the
            // cache calls onReady.
            if (null == b) {
                onReady(iv, R.drawable.gallery_waiting);
            } else {
                display(iv, b);
            }
            Iterator<Map.Entry<Integer, View.OnClickListener>> iLiter = listeners.entrySet().iterator();
            while (iLiter.hasNext()) {
                View view = v.findViewById(iLiter.next().getKey());
                if (view != null) {
                    view.setTag(tag);
                }
            }
            iv.setBackgroundColor(Color.TRANSPARENT);
            iv.setBackgroundResource(mGalleryItemBackground);
        }
    }

    /**
     * Landscape scales to 90% of the max width: with width 200 and a 400x300 bitmap, scale 0.45
     * gives 180x135. Portrait fits the max height: with height 150 the same bitmap becomes
     * 200x150.
     */
    private void display(ImageView iv, Bitmap b) {
        int h = b.getHeight();
        int w = b.getWidth();

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            float scale = (0.9f * mMaxSize.width) / w;
            h = Math.round(h * scale);
            w = Math.round(0.9f * mMaxSize.width);
        } else {
            float scale = ((float) mMaxSize.height) / h;
            w = Math.round(w * scale);
            h = mMaxSize.height;
        }

        // setBackgroundColor replaces the background drawable, so it is saved first and restored
        // afterwards; the layout params assume a RelativeLayout parent.
        Drawable background = iv.getBackground();
        iv.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        iv.setImageBitmap(b);
        iv.setBackgroundColor(Color.TRANSPARENT);
        iv.setBackgroundDrawable(background);
    }

    @Override
    public void onReady(ImageView target, Bitmap b) {
        display(target, b);
    }

    /**
     * Placeholders are not scaled; they take the full max size.
     */
    @Override
    public void onReady(ImageView target, int resourceId) {
        Drawable background = target.getBackground();
        target.setLayoutParams(new RelativeLayout.LayoutParams(mMaxSize.width, mMaxSize.height));
        target.setImageResource(resourceId);
        target.setBackgroundColor(Color.TRANSPARENT);
        target.setBackgroundDrawable(background);
    }
}
