/*
 * Wraps PhotoViewAttacher's tap and matrix callbacks so that each listener also receives the
 * attacher that raised the event. Each setter stores the caller's listener and registers this
 * object with the base attacher. The matching callback then forwards its arguments with this as
 * the sender. Passing null stores null but leaves this object registered, so later events of that
 * kind are dropped.
 */
package net.velvero.ui.photoview;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewAttacherExt extends PhotoViewAttacher implements PhotoViewAttacher.OnPhotoTapListener,
        PhotoViewAttacher.OnMatrixChangedListener, PhotoViewAttacher.OnViewTapListener {

    /**
     * Takes the same arguments as the base callback plus the sending attacher, so one listener can
     * serve several attachers.
     */
    public interface PhotoTapListener {

        public void onPhotoTap(PhotoViewAttacher sender, View view, float x, float y);
    }

    public interface MatrixChangedListener {

        public void onMatrixChanged(PhotoViewAttacher sender, RectF rect);
    }

    public interface ViewTapListener {
        public void onViewTap(PhotoViewAttacher sender, View view, float x, float y);
    }

    /**
     * Outer listeners; each is read only by its forwarding callback and may be null.
     */
    private PhotoTapListener mPhotoTapListener;
    private MatrixChangedListener mMatrixChangedListener;
    private ViewTapListener mViewTapListener;

    public PhotoViewAttacherExt(ImageView imageView) {
        super(imageView);
    }

    public void setPhotoTapListener(PhotoTapListener listener) {
        this.mPhotoTapListener = listener;
        super.setOnPhotoTapListener(this);
    }

    public void setMatrixChangedListener(MatrixChangedListener listener) {
        this.mMatrixChangedListener = listener;
        super.setOnMatrixChangeListener(this);
    }

    public void setViewTapListener( ViewTapListener listener ){
        this.mViewTapListener = listener;
        super.setOnViewTapListener(this);
    }
    
    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (mPhotoTapListener != null)
            mPhotoTapListener.onPhotoTap(this, view, x, y);
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        if (mMatrixChangedListener != null)
            mMatrixChangedListener.onMatrixChanged(this, rect);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (mViewTapListener != null)
            mViewTapListener.onViewTap(this, view, x, y);
        
    }
}
