/*
 * Adapts a list of ids into ImageViews for an AdapterView, turning each id into a Bitmap through a
 * BitmapProvider. Decoding happens on every getItem and getView call with no caching, so the
 * provider's cost is paid each time a row is bound.
 */
package net.velvero.dromoris;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The implementation of this class creates a view holder for a small
 * image (probably case of thumbs nails)
 * 
 */
public class ImageAdapter<T> extends BaseAdapter {

	private Context mContext;
	private List<T> ids;
	private BitmapProvider<T> provider;

	public ImageAdapter(Context c, List<T> idList, BitmapProvider<T> provider) {
		// A null list becomes empty; a given list is kept without copying.
		idList = (idList == null ? new ArrayList<T>() : idList);
		mContext = c;
		ids = idList;
		this.provider = provider;
	}
	
	public ImageAdapter(Context c, T[] ids, BitmapProvider<T> provider) {
		// Arrays.asList wraps the array, so the list is fixed-size and later writes to the array
		// show through.
		this(c, Arrays.asList(ids), provider);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return ids.size();
	}

	@Override
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Bitmap getItem(int position) {
		T id = ids.get(position);
		return provider.decodeId(id);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Positions double as ids, so an id does not follow its item when the list changes.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views must be ImageViews, as the ones this adapter creates.
		ImageView i = (ImageView) convertView;
		Bitmap b = getItem(position);

		if (i == null) {
			i = new ImageView(mContext);
			ViewGroup.LayoutParams p = i.getLayoutParams();
			if (p == null) {
				// A newly created ImageView has no layout params yet, so wrap-content list params
				// are given.
				p = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
			}
			i.setLayoutParams(p);
		} 

		i.setImageBitmap(b);
		i.setBackgroundResource(R.drawable.bg_emotion_selector);

		return i;
	}
}
