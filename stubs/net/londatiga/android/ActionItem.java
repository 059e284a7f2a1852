// Stand-in for net.londatiga.android.ActionItem from Lorensius W. L. T.'s "NewQuickAction" popup
// (distributed as source only, not served by any package registry).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction}: an id handed back to the click listener, a title and an
 * optional icon.
 */
public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
