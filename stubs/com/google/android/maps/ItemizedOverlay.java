// Stand-in for com.google.android.maps.ItemizedOverlay from the Google Maps v1 add-on
// (shipped only with the Google APIs SDK add-on, not served by any package registry).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Overlay drawing a marker at each item's point. The marker's bounds are relative to the point,
 * so a tap hits an item when it falls inside those bounds.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the bounds so the point falls on the bottom centre of the drawable. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	/** Sets the bounds so the point falls on the centre of the drawable. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads every item again through createItem; must follow each change to the item set. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0, n = size(); i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/** Called when the item at index is tapped; returns whether the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The Maps add-on draws each marker's shadow in the shadow pass, but this stub draws
		// nothing in that pass.
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (Item item : mItems) {
			// The point is read on every draw since an item may move it.
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(point, null);
		Point p = new Point();
		// Items drawn last lie on top, so they are hit-tested first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			proj.toPixels(mItems.get(i).getPoint(), p);
			if (mDefaultMarker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
