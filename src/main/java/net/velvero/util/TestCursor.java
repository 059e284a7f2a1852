/*
 * Wraps a cursor to log a warning with a fresh stack trace and the column names before close,
 * deactivate, isClosed and requery, then hands each call on to CursorWrapper. The cross-process
 * calls go straight to the wrapped cursor, which must implement CrossProcessCursor.
 */
package net.velvero.util;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import java.util.Arrays;

public class TestCursor extends CursorWrapper implements CrossProcessCursor, Cursor {

    /**
     * Kept alongside the wrapper's own reference so column names and cross-process calls reach the
     * wrapped cursor directly.
     */
    private Cursor mCursor;

    @Override
    public void close() {
        // The new Exception is not thrown; it only carries the caller's stack trace into the log.
        Util.warn(new Exception(), "WARNING: Cursor is about to be closed: %s", Arrays.toString(mCursor.getColumnNames()));
        super.close();
    }

    @Override
    public void deactivate() {
        Util.warn(new Exception(), "WARNING: Cursor is about to be deactivated: %s", Arrays.toString(mCursor.getColumnNames()));
        super.deactivate();
    }

    public TestCursor(Cursor cursor) {
        super(cursor);
        mCursor = cursor;
    }

    @Override
    public boolean isClosed() {
        // Every status check also logs, so code that polls isClosed produces one warning per call.
        Util.warn(new Exception(), "WARNING: Cursor is about to be checked: %s", Arrays.toString(mCursor.getColumnNames()));
        return super.isClosed();
    }

    @Override
    public boolean requery() {
        Util.warn(new Exception(), "WARNING: Cursor is about to be requeried: %s", Arrays.toString(mCursor.getColumnNames()));
        return super.requery();
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        // A wrapped cursor that cannot fill windows makes this throw an unchecked exception before
        // any cast is tried.
        if (!(mCursor instanceof CrossProcessCursor)) {
            throw new RuntimeException();
        }
        ((CrossProcessCursor) mCursor).fillWindow(position, window);
    }

    @Override
    public CursorWindow getWindow() {
        if (!(mCursor instanceof CrossProcessCursor)) {
            throw new RuntimeException();
        }
        return ((CrossProcessCursor) mCursor).getWindow();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (!(mCursor instanceof CrossProcessCursor)) {
            throw new RuntimeException();
        }
        return ((CrossProcessCursor) mCursor).onMove(oldPosition, newPosition);
    }

}
