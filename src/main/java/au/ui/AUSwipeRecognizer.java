/*
 * Swipe recognizer with one indicator per direction. The superclass gets no axis views, and
 * GetIndicator picks by the sign of the distance that crossed the threshold, with a positive
 * distance returning the left or top view.
 */
package au.ui;

import android.content.Context;
import android.view.View;

public class AUSwipeRecognizer extends AUSwipe {

    private View __lI, __rI, __tI, __bI;

    public AUSwipeRecognizer(Context context, View sensorH, View leftI, View rightI, View topI,
                             View bottomI, AUIGestureRecognizer listener) {
        super(context, sensorH, null, null, listener);
        __lI = leftI;
        __rI = rightI;
        __tI = topI;
        __bI = bottomI;
    }

    @Override
    protected View GetIndicator(float indicatorS, boolean sX) {
        if (sX)
            return indicatorS > 0 ? __lI : __rI;
        return indicatorS > 0 ? __tI : __bI;
    }
}
