/*
 * Callback that receives a finished swipe's direction as one of four signed codes.
 */
package au.ui;

public interface AUIGestureRecognizer {

    int _TO_TOP = -2, _TO_BOTTOM = 2, _TO_LEFT = -1, _TO_RIGHT = 1;

    void _OnEnd(int to);
}
