/*
 * Converts a spinner's saved state into a list view's saved state and back, so state saved by one
 * widget kind can be restored into the other. Each method reads the non-public selectedId and
 * position fields by reflection. It writes them into a Parcel in the order the target class reads
 * them, rewinds the parcel and passes it to the target's first declared constructor. Any caught
 * reflection failure is printed and then reported as a RuntimeException.
 */
package net.velvero.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class SavedStateConversion {

    private SavedStateConversion () {
        // empty
    }
        
    public static Parcelable getAbsListViewSavedState (Parcelable state) {
        try {
            // The nested SavedState classes are looked up by name string, because they aren't
            // public.
            Class<?> gss = Class.forName("android.widget.AbsSpinner$SavedState");
            
            Field selectedIdField = gss.getDeclaredField("selectedId");
            // The fields aren't public, so access must be enabled before they can be read.
            selectedIdField.setAccessible(true);
            Field positionField = gss.getDeclaredField("position");
            positionField.setAccessible(true);
    
            // Fields are written in the order the AbsListView$SavedState parcel constructor reads
            // them: super state, selectedId, firstId, viewTop, position.
            Parcel parcel = Parcel.obtain();
            
            // Only the super state is carried over, rewrapped as a plain BaseSavedState.
            new View.BaseSavedState(((AbsSavedState) state).getSuperState()).writeToParcel(parcel, 0);   //superState
            parcel.writeLong(selectedIdField.getLong(state));   //selectedId
            // A spinner state has no first id or view top, so zeros fill those slots.
            parcel.writeLong(0);                    //firstId
            parcel.writeInt(0);                     //viewTop
            parcel.writeInt(positionField.getInt(state));   //position
            // Rewinds the parcel so the constructor reads from the first value written.
            parcel.setDataPosition(0);
            
            Class<?> lvss = Class.forName("android.widget.AbsListView$SavedState");
            Constructor<?> lvssConstructor = lvss.getDeclaredConstructors()[0];
            // Made accessible because the constructor isn't public.
            lvssConstructor.setAccessible(true);
            return (Parcelable) lvssConstructor.newInstance(parcel);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, since a successful conversion returns inside the
        // try.
        throw new RuntimeException ("Conversion from AbsSpinner$SavedState to AbsListView$SavedState failed!");
    }
    
    public static Parcelable getAbsSpinnerSavedState (Parcelable state) {
        try {
            Class<?> lvss = Class.forName("android.widget.AbsListView$SavedState");
            
            Field selectedIdField = lvss.getDeclaredField("selectedId");
            selectedIdField.setAccessible(true);
            Field positionField = lvss.getDeclaredField("position");
            positionField.setAccessible(true);
    
            Parcel parcel = Parcel.obtain();
            
            // AbsSpinner$SavedState is built from the super state, then selectedId then position.
            new View.BaseSavedState(((AbsSavedState) state).getSuperState()).writeToParcel(parcel, 0);   //superState
            parcel.writeLong(selectedIdField.getLong(state));   //selectedId
            // Only selectedId and position are kept, so the list state's firstId and viewTop are
            // dropped.
            parcel.writeInt(positionField.getInt(state));   //position
            parcel.setDataPosition(0);
            
            Class<?> gss = Class.forName("android.widget.AbsSpinner$SavedState");
            Constructor<?> gssConstructor = gss.getDeclaredConstructors()[0];
            // Made accessible because the constructor isn't public; like the list case, it reads
            // the rewound parcel from the start.
            gssConstructor.setAccessible(true);
            return (Parcelable) gssConstructor.newInstance(parcel);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        throw new RuntimeException ("Conversion from AbsListView$SavedState to AbsSpinner$SavedState failed!");
    }
}
