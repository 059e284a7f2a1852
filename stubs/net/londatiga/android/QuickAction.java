// Stand-in for net.londatiga.android.QuickAction from Lorensius W. L. T.'s "NewQuickAction" popup
// (distributed as source only, not served by any package registry), with the chainable API the
// app calls. Built in code on a PopupWindow: no layout or drawable resources of its own.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup with a row (orientation 0) or a column (orientation 1) of action items, shown next to an
 * anchor view. Clicking an item calls the listener and dismisses the popup.
 */
public class QuickAction {
	private static final int HORIZONTAL = 0;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final int mOrientation;
	private final LinearLayout mRoot;
	private final TextView mTitle;
	private final LinearLayout mTrack;
	private final PopupWindow mPopup;
	private OnActionItemClickListener mListener;
	private Object mTag;
	private int mCount;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;

		GradientDrawable frame = new GradientDrawable();
		frame.setColor(0xF0282828);
		frame.setCornerRadius(dp(6));
		frame.setStroke(dp(1), 0xFF5A5A5A);

		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.setBackgroundDrawable(frame);
		mRoot.setPadding(dp(4), dp(4), dp(4), dp(4));

		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setPadding(dp(8), dp(4), dp(8), dp(4));
		mTitle.setVisibility(View.GONE);
		mRoot.addView(mTitle, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mTrack = new LinearLayout(context);
		FrameLayout scroller;
		if (orientation == HORIZONTAL) {
			mTrack.setOrientation(LinearLayout.HORIZONTAL);
			scroller = new HorizontalScrollView(context);
		} else {
			mTrack.setOrientation(LinearLayout.VERTICAL);
			scroller = new ScrollView(context);
		}
		scroller.addView(mTrack, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRoot.addView(scroller, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mPopup = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside the popup to dismiss it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
	}

	public QuickAction addActionItem(ActionItem item) {
		final int pos = mCount++;
		final int actionId = item.actionId;

		TextView view = new TextView(mContext);
		view.setText(item.title);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		view.setPadding(dp(8), dp(6), dp(8), dp(6));
		view.setCompoundDrawablePadding(dp(6));

		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x6633B5E5));
		selector.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x4433B5E5));
		selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		view.setBackgroundDrawable(selector);
		view.setClickable(true);
		view.setFocusable(true);

		LinearLayout.LayoutParams params;
		if (mOrientation == HORIZONTAL) {
			view.setGravity(Gravity.CENTER);
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, actionId);
				}
				// Every click dismisses the popup here, while the library lets an action item be
				// made sticky so that the popup stays open after it is clicked.
				dismiss();
			}
		});

		mTrack.addView(view, params);
		return this;
	}

	public QuickAction addAction(int actionId, String title, Drawable icon) {
		return addActionItem(new ActionItem(actionId, title, icon));
	}

	public QuickAction setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
		return this;
	}

	public QuickAction setTag(Object tag) {
		mTag = tag;
		return this;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * There are no animation resources here: any non-zero style gets the platform dialog
	 * animation, 0 the default popup animation.
	 */
	public void setAnimStyle(int style) {
		mPopup.setAnimationStyle(style == 0 ? -1 : android.R.style.Animation_Dialog);
	}

	public QuickAction setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Shows the popup centred on the anchor, below it when it fits there or there is more room
	 * below than above, otherwise above it. Too tall content scrolls.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();

		int x = Math.max(0, Math.min(rect.centerX() - width / 2, dm.widthPixels - width));
		int below = dm.heightPixels - rect.bottom;
		int above = rect.top;
		int y;
		if (height <= below || below >= above) {
			height = Math.min(height, below);
			y = rect.bottom;
		} else {
			height = Math.min(height, above);
			y = rect.top - height;
		}

		mPopup.setWidth(width);
		mPopup.setHeight(height);
		mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private void dismiss() {
		mPopup.dismiss();
	}

	private int dp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics()));
	}
}
