package net.velvero.dromoris.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are views; it remembers the current primary page.
 */
public abstract class GentlePagerAdapter extends PagerAdapter {
    private View mPrimaryView;

    /**
     * Subclasses that override this must call super, or getPrimaryView goes stale.
     */
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // A page that is not a view clears the primary page rather than keeping the old one.
        mPrimaryView = object instanceof View ? (View)object : null;
    }

    /**
     * @return the page last passed to setPrimaryItem, or null before the first call
     */
    public View getPrimaryView() {
        return mPrimaryView;
    }
}
