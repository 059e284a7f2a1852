package net.velvero.dromoris;

import android.graphics.Bitmap;

/**
 * This interface must be implemented by classes creating bitmaps from a images
 */
public interface BitmapProvider<T> {
	
	/**
	 * Creates a bitmap at the id provided by the <code>id</code> parameter.
	 * 
	 * @param id bitmap identifier
	 * @return a bitmap object
	 * @see BitmapFactory
	 */
	public Bitmap decodeId(T id);
	
}
