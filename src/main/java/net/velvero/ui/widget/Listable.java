/*
 * Gathers the methods that list views and spinners share, so calling code can drive either through
 * one type, including saving and restoring its state.
 */
package net.velvero.ui.widget;

import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Interface for compatibility between AbsListView and AbsSpinner
 */
public interface Listable {

    /**
     * Returns the widget behind this interface, for callers that need the view itself.
     */
    View getView ();
    int getFirstVisiblePosition();
    int getLastVisiblePosition();
    void setSelection(int position);
    void setOnItemClickListener(AdapterView.OnItemClickListener listener);
    void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener);
    void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);
    ListAdapter getAdapter();
    void setAdapter(ListAdapter adapter);
    void setFastScrollEnabled(boolean enabled);
    Parcelable onSaveInstanceState();
    public void onRestoreInstanceState(Parcelable savedState);
    public int getCount ();
    public long getItemIdAtPosition(int position);
    public int getColumnCount();
    public int getMeasuredWidth();
    public int getMeasuredHeight();
}
