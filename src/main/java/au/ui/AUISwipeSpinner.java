/*
 * Callback that is told which item a swipe spinner has just selected.
 */
package au.ui;

public interface AUISwipeSpinner<T> {



    void _OnSelected(T selectedItem);
}
