/*
 * Turns drags on a sensor view into four-way swipes. A touch listener feeds each event to a
 * GestureDetector whose callbacks are this object: onDown records the start point, and onScroll
 * locks the gesture to one axis once the finger has moved more than 40 pixels along it. While the
 * gesture is locked, an indicator view for that axis follows the finger, limited to its own width
 * or height. On finger-up the indicator snaps back, and the listener gets a direction code if the
 * drag passed half that size. Per-direction flags can abandon a gesture before it locks, and
 * subclasses choose the indicator by overriding GetIndicator.
 */
package au.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Consumer;

public class AUSwipe extends GestureDetector.SimpleOnGestureListener {

    private View __hIndicator;

    protected AUIGestureRecognizer __swListener;

    private boolean __toBottom = true, __toTop = true, __toLeft = true, __toRight = true;

    private View __horizontalH, __verticalH;

    private boolean __startedX = false, __startedY = false, __ignored = false;

    private float __hIndicatorSt = 0, __indicatorW = 0, __st = 0,
            __stX = 0, __stY = 0, __cDistance = 0;

    private boolean __hasDown = false;

    private Consumer<Float> __indicatorAxis;

    @SuppressLint("ClickableViewAccessibility")
    public AUSwipe(Context context, View sensorH, View horizontalH, View verticalH,
                   AUIGestureRecognizer listener) {

        __horizontalH = horizontalH;
        __verticalH = verticalH;
        __swListener = listener;


        GestureDetector mDetector = new GestureDetector(context, this);

        // ACTION_UP goes to End before the detector sees it. When End reports nothing handled, the
        // touch is passed on as a click; otherwise the detector still receives the up event.
        sensorH.setOnTouchListener((v, event) -> {
            int ev = event.getAction();
            if (ev == MotionEvent.ACTION_UP) {
                if (!End(__startedX))
                    return v.performClick();
            }
            return mDetector.onTouchEvent(event);
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        __hasDown = true;
        __startedX = false;
        __startedY = false;
        __ignored = false;
        __st = 0;
        __cDistance = 0;

        __stX = e.getX();
        __stY = e.getY();


        return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // End clears the down flag, so without a recorded down this scroll becomes the new
        // starting point and moves nothing.
        if (!__hasDown) {
            onDown(e2);
            return true;
        }

        if (__ignored) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // Once the gesture is locked, the distance is measured from the point where the threshold
        // was crossed, not from the touch-down.
        if (__startedX || __startedY)
            __cDistance = (__startedX ? e2.getX() : e2.getY()) - __st;
        else {
            float cX = e2.getX(), cY = e2.getY();


            // A move of more than 40 px in a disallowed direction on either axis abandons the
            // gesture. Otherwise X is tried before Y, so a diagonal move locks to X if X has
            // already passed the threshold.
            if (OutOfBounds(__toRight, __toLeft, cX - __stX) ||
                    OutOfBounds(__toBottom, __toTop, cY - __stY))
                __ignored = true;
            else if (!Start(cX, true))
                Start(cY, false);

            return true;
        }


        MoveIndicator(__cDistance, __startedX);

        return true;
    }


    private boolean Start(float cVal, boolean x) {
        float cDistance = cVal - (x ? __stX : __stY);
        // Dead zone example: start X 100 and current 130 gives 30, so nothing locks; current 150
        // gives 50, which locks.
        if (Math.abs(cDistance) <= 40)
            return false;

        __st = cVal;
        __startedX = x;
        __startedY = !__startedX;


        __hIndicator = GetIndicator(cDistance, x);

        if (__hIndicator != null) {

            __hIndicatorSt = x ? __hIndicator.getX() : __hIndicator.getY();
            __indicatorW = x ? __hIndicator.getWidth() : __hIndicator.getHeight();


            __indicatorAxis = (x ? __hIndicator::setX : __hIndicator::setY);
        }

        return true;
    }

    protected View GetIndicator(float indicatorS, boolean sX) {
        return sX ? __horizontalH : __verticalH;
    }

    private void MoveIndicator(float indicatorFrame, boolean isHorizontal) {
        if (__hIndicator == null)
            return;

        // Limits the indicator to one of its own lengths from its start; for example, width 80 and
        // a drag of -120 becomes -80.
        if (Math.abs(indicatorFrame) > __indicatorW) {
            indicatorFrame = Math.copySign(__indicatorW, indicatorFrame);
        }

        // Both branches set the same axis; the method reference captured in Start is only used
        // from API 24 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            __indicatorAxis.accept(__hIndicatorSt + indicatorFrame);
        else if (isHorizontal)
            __hIndicator.setX(__hIndicatorSt + indicatorFrame);
        else
            __hIndicator.setY(__hIndicatorSt + indicatorFrame);
    }

    private boolean End(boolean isHorizontal) {
        __hasDown = false;
        if (!__startedX && !__startedY)
            return false;

        MoveIndicator(0, isHorizontal);

        // With an indicator 80 wide, more than 40 px of travel reports a direction; a shorter drag
        // reports none and returns whether the gesture was not ignored.
        if (Math.abs(__cDistance) > (__indicatorW / 2)) {
            int to;
            if (isHorizontal)
                to = __cDistance < 0 ? AUIGestureRecognizer._TO_LEFT : AUIGestureRecognizer._TO_RIGHT;
            else
                to = __cDistance < 0 ? AUIGestureRecognizer._TO_TOP : AUIGestureRecognizer._TO_BOTTOM;

            __swListener._OnEnd(to);
            return true;
        } else
            return !__ignored;
    }

    public void _SetToTop(boolean allow) {
        __toTop = allow;
    }

    public void _SetToBottom(boolean allow) {
        __toBottom = allow;
    }

    public void _SetToLeft(boolean allow) {
        __toLeft = allow;
    }

    public void _SetToRight(boolean allow) {
        __toRight = allow;
    }

    /**
     * plus and less allow the positive and negative direction of the axis. For example, with right
     * disallowed, a +41 px move is out of bounds.
     */
    private boolean OutOfBounds(boolean plus, boolean less, float r) {
        return (!plus && r > 40) || (!less && r < -40);
    }

}
