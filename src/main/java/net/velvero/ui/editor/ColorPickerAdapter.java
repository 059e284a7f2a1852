/*
 * Supplies a fixed palette of 25 opaque colours to a grid as square swatch views sized in
 * density-independent pixels, each with a thin grey outline. The adapter keeps no state beyond the
 * size and border it computes once from the display metrics.
 */
package net.velvero.ui.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Colour swatches for a GridView. Each item is an Integer ARGB colour.
 */
public class ColorPickerAdapter extends BaseAdapter {
	private static final int[] COLORS = {
		Color.BLACK, 0xFF444444, 0xFF888888, 0xFFCCCCCC, Color.WHITE,
		0xFF800000, 0xFFFF0000, 0xFFFF8080, 0xFFFF8000, 0xFFFFC080,
		0xFF808000, 0xFFFFFF00, 0xFFFFFF80, 0xFF008000, 0xFF00FF00,
		0xFF80FF80, 0xFF008080, 0xFF00FFFF, 0xFF000080, 0xFF0000FF,
		0xFF8080FF, 0xFF800080, 0xFFFF00FF, 0xFFFF80FF, 0xFF804000
	};

	private final Context mContext;
	private final int mSize;
	private final int mBorder;

	public ColorPickerAdapter(Context context) {
		mContext = context;
		mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				context.getResources().getDisplayMetrics());
		// The border scales with the swatch. At density 3, 40dp is 120px and the border is 3px; at
		// 0.75 it is 30px, where 30/40 is 0 and the max keeps the border at 1.
		mBorder = Math.max(1, mSize / 40);
	}

	public int getCount() {
		return COLORS.length;
	}

	public Integer getItem(int position) {
		return COLORS[position];
	}

	public long getItemId(int position) {
		// The position serves as the id because the palette never changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = new View(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
		}
		// A grey border keeps white and light swatches visible on a light dialog.
		GradientDrawable swatch = new GradientDrawable();
		swatch.setColor(COLORS[position]);
		swatch.setStroke(mBorder, Color.GRAY);
		view.setBackgroundDrawable(swatch);
		return view;
	}
}
