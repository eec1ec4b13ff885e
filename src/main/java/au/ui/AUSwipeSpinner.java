/*
 * Vertical swipe spinner over a list. The view passed as horizontalH is given to the superclass as
 * its vertical indicator, and left and right swipes are disabled. Each completed swipe moves the
 * selection one step, wrapping at both ends, and then notifies the selection listener. _LoadData
 * swaps in a new list and matches the current item against it, first by equals and then through
 * the comparator.
 */
package au.ui;

import android.content.Context;
import android.view.View;

import java.util.Comparator;
import java.util.List;

public class AUSwipeSpinner<T> extends AUSwipe {

    private List<T>  __data;
    private final Comparator<T> __comparator;
    private Integer __selectedIndex = null;

    private T __selectedItem;
    private AUISwipeSpinner<T> __selectedListener;

    public AUSwipeSpinner(Context context, View sensorH, View horizontalH, Comparator<T> comparator) {
        super(context, sensorH, null, horizontalH, null);
        // Set after super, since a constructor argument cannot refer to this. A top swipe (-2)
        // steps back one and a bottom swipe (2) steps forward one.
        __swListener = direction -> OnSelected(direction);
        __comparator = comparator;
        _SetToLeft(false);
        _SetToRight(false);
    }



    private void OnSelected(int to)
    {
        if(__data == null || __data.size() == 0) return;

        if(__selectedIndex != null)
        {
            // signum maps the direction code to ±1. For example, with size 3, index 2 plus a
            // bottom swipe gives 3, which wraps to 0.
            __selectedIndex += Integer.signum(to);

            if(__selectedIndex < 0)
                __selectedIndex = __data.size() - 1;
            else
                if(__selectedIndex == __data.size())
                    __selectedIndex = 0;
        }
        else
            __selectedIndex = 0;

        __selectedItem = __data.get(__selectedIndex);
        NotifyChange();
    }

    public void _LoadData(List<T> data)
    {
        __data = data;

        if(__data == null || __data.size() < 1)
        {
            __selectedIndex = null;
            return;
        }

        // With no previous item the first entry is selected and announced; otherwise Refresh
        // decides whether a change is announced.
        if(__selectedItem == null)
        {
            __selectedIndex = 0;
            __selectedItem = __data.get(__selectedIndex);
            NotifyChange();
        }
        else if(Refresh())NotifyChange();
    }

    private boolean Refresh()
    {
        int selectedIdx = __data.indexOf(__selectedItem);
        // A match found by equals is adopted only when no index is held, and this is the only path
        // that returns true and so notifies.
        if(__selectedIndex== null && selectedIdx > -1)
            {
                __selectedIndex = selectedIdx;
                return true;
            }

        // An item that is no longer listed leaves no index, so the next swipe starts at 0.
        __selectedIndex = null;
        // The first entry the comparator calls equal replaces the stored item and sets the index,
        // and no notification follows.
        for (T obj: __data) {
            if(__comparator.compare(obj, __selectedItem) == 0)
            {
                __selectedIndex = __data.indexOf(obj);
                __selectedItem = obj;
                break;
            }
        }

        return false;
    }

    public T _GetSelected() {
        return __selectedItem;
    }

    public void _SetSelected(T item) {
        // Drops the index when the new item is not at it, so the next swipe restarts from 0; no
        // listener is called.
        if(__selectedIndex != null && __data != null && __data.size() > 0) if(__selectedIndex != __data.indexOf(item))
            __selectedIndex = null;
        __selectedItem = item;
    }

    public void _SetOnSelectedListener(AUISwipeSpinner<T> listener) {
        __selectedListener = listener;
    }

    private void NotifyChange()
    {
        if (__selectedListener != null) __selectedListener._OnSelected(__selectedItem);
    }
}
