/*
 * Robolectric tests for the swipe widgets, driven by synthetic touch events sent to one shared
 * sensor view. Each test builds a widget on that sensor with an end callback that appends
 * direction codes to ends. It then checks where the indicator views sit mid-drag and after
 * lifting, and which codes were reported; for the spinner it checks which item is selected and
 * announced. JUnit makes a fresh instance for each test, so sensor, ends and clicks start empty
 * every time.
 */
package au.ui;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AUSwipeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every event from drag goes to this view, and each test hands it to the widget under test.
     */
    private final View sensor = new View(app);
    private final List<Integer> ends = new ArrayList<>();
    /**
     * Counts clicks on the sensor, so a short drag that ends as a tap can be told apart from a
     * swipe.
     */
    private int clicks;

    /**
     * Laid out as a size-by-size square at the origin; the first test expects a drag offset to
     * stop at this size.
     */
    static View indicator(int size) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, size, size);
        return view;
    }

    /** Presses at (0,0), moves through the points and, unless told not to, lifts at the last. */
    private void drag(boolean lift, float... points) {
        // All events of one gesture share this down time. The move for pair k lands at down + 20k
        // + 10, since i steps by 2, so (60,0,130,0) gives moves at +10 and +30 and the lift at
        // +100.
        long down = SystemClock.uptimeMillis();
        sensor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // points holds x,y pairs, so its length must be even.
        for (int i = 0; i < points.length; i += 2)
            sensor.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i + 10, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        // Without a lift the gesture stays open, so a test can check the indicator mid-drag or
        // send its own later events. The lift falls at the last point, or at (0,0) when no points
        // were given.
        if (lift)
            sensor.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP,
                    points.length > 0 ? points[points.length - 2] : 0, points.length > 0 ? points[points.length - 1] : 0, 0));
    }

    @Test
    public void aDragPastTheThresholdMovesTheIndicatorAndReportsPastHalf() {
        View horizontal = indicator(100), vertical = indicator(100);
        new AUSwipe(app, sensor, horizontal, vertical, ends::add);
        sensor.setOnClickListener(v -> clicks++);

        drag(false, 60, 0, 130, 0);
        // 70 is 130 minus the first move's 60.
        assertEquals(70f, horizontal.getX(), 0.01);
        sensor.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_MOVE, 400, 0, 0));
        assertEquals("held to the indicator's size", 100f, horizontal.getX(), 0.01);
        // Lifting puts the indicator back at 0 and reports one rightward swipe.
        sensor.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 400, 0, 0));
        assertEquals(0f, horizontal.getX(), 0.01);
        assertEquals(List.of(AUIGestureRecognizer._TO_RIGHT), ends);

        drag(true, 0, -60, 0, -140);
        // Measured as above, this drag gives 30 of 100, under half, while the two before gave 70
        // and 80; only those two are reported.
        drag(true, 60, 0, 90, 0);
        assertEquals(List.of(AUIGestureRecognizer._TO_RIGHT, AUIGestureRecognizer._TO_TOP), ends);
        assertEquals(0f, vertical.getY(), 0.01);
        assertEquals(0, clicks);

        // A single short move ends as a click and reports no direction.
        drag(true, 20, 0);
        assertEquals(1, clicks);
        assertEquals(2, ends.size());
    }

    @Test
    public void turnedOffDirectionsAreIgnored() {
        View horizontal = indicator(100);
        AUSwipe swipe = new AUSwipe(app, sensor, horizontal, indicator(100), ends::add);
        // With left turned off, a leftward drag neither moves the indicator nor reports, while
        // right still works.
        swipe._SetToLeft(false);
        drag(true, -60, 0, -200, 0);
        assertEquals(0f, horizontal.getX(), 0.01);
        drag(true, 60, 0, 200, 0);
        assertEquals(List.of(AUIGestureRecognizer._TO_RIGHT), ends);
    }

    @Test
    public void recognizerPicksTheIndicatorOfEachDirection() {
        View left = indicator(100), right = indicator(100), top = indicator(100), bottom = indicator(100);
        new AUSwipeRecognizer(app, sensor, left, right, top, bottom, ends::add);
        // Each row holds x,y of two moves, and row i is expected to move only moved[i]. So a
        // rightward drag moves the view passed first, and a downward one moves the view passed
        // third.
        float[][] drags = {{60, 0, 130, 0}, {-60, 0, -130, 0}, {0, 60, 0, 130}, {0, -60, 0, -130}};
        View[] moved = {left, right, top, bottom};
        for (int i = 0; i < drags.length; i++) {
            drag(false, drags[i]);
            for (View view : moved)
                assertEquals(view == moved[i], view.getX() != 0 || view.getY() != 0);
            // The lift at the last point ends each gesture before the next begins.
            sensor.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, drags[i][2], drags[i][3], 0));
        }
        // Downward y reports _TO_BOTTOM and upward y reports _TO_TOP.
        assertEquals(List.of(AUIGestureRecognizer._TO_RIGHT, AUIGestureRecognizer._TO_LEFT,
                AUIGestureRecognizer._TO_BOTTOM, AUIGestureRecognizer._TO_TOP), ends);
    }

    static final class Item {
        final int id;
        Item(int id) { this.id = id; }
    }

    @Test
    public void spinnerMovesTheSelectionRoundTheListAndKeepsItOnReload() {
        // Items are compared by id, which is how a reload finds the previous selection again.
        AUSwipeSpinner<Item> spinner = new AUSwipeSpinner<>(app, sensor, indicator(100), Comparator.comparingInt(i -> i.id));
        List<Integer> told = new ArrayList<>();
        spinner._SetOnSelectedListener(item -> told.add(item.id));
        spinner._LoadData(Arrays.asList(new Item(1), new Item(2), new Item(3)));
        // With nothing selected, loading selects and announces the first item.
        assertEquals(List.of(1), told);

        // An upward drag steps back and wraps from the first item, 1, to the last, 3. The two
        // downward drags then step forward from 3 to 1 to 2.
        drag(true, 0, -60, 0, -130);
        assertEquals(3, spinner._GetSelected().id);
        drag(true, 0, 60, 0, 130);
        drag(true, 0, 60, 0, 130);
        assertEquals(List.of(1, 3, 1, 2), told);
        drag(true, 100, 0, 200, 0);
        assertEquals("left and right are off", 4, told.size());

        List<Item> reloaded = Arrays.asList(new Item(2), new Item(3), new Item(1));
        // The reload keeps id 2 selected, but as the new list's object, and the next downward drag
        // follows the new order, 2 to 3.
        spinner._LoadData(reloaded);
        assertSame(reloaded.get(0), spinner._GetSelected());
        drag(true, 0, 60, 0, 130);
        assertEquals(3, spinner._GetSelected().id);
        spinner._LoadData(Arrays.asList(new Item(7)));
        // With a single item, a drag wraps onto that same item.
        drag(true, 0, 60, 0, 130);
        assertEquals(7, spinner._GetSelected().id);

        AUSwipeSpinner<Item> preset = new AUSwipeSpinner<>(app, new View(app), indicator(100), Comparator.comparingInt(i -> i.id));
        List<Item> data = Arrays.asList(new Item(5), new Item(6));
        // A selection set before any data or listener beats the first item once data loads.
        preset._SetSelected(data.get(1));
        List<Integer> presetTold = new ArrayList<>();
        preset._SetOnSelectedListener(item -> presetTold.add(item.id));
        preset._LoadData(data);
        assertEquals(List.of(6), presetTold);
    }
}
