/*
 * Checks that the keyboard height provider turns a shrinking window frame into a keyboard height.
 * The fake window returns a frame of the height the test sets and then fires the global layout
 * listeners, which is where the provider reads the frame. Each report is kept as size/screen.
 */
package au.alrevo.webview;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMKeyboardHeightProviderTest {

    /** A window whose visible frame the test sets, as the keyboard would. */
    static class Window extends View {
        int visibleHeight = 2200;
        Window() { super(RuntimeEnvironment.getApplication()); }
        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) { outRect.set(0, 0, 1080, visibleHeight); }
        void layoutTo(int height) {
            visibleHeight = height;
            getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    @Test
    public void dropsOverTheMinimumReportTheKeyboardAndRisesReportZero() {
        Window window = new Window();
        List<String> reported = new ArrayList<>();
        new EMKeyboardHeightProvider(window, (size, screen) -> reported.add(size + "/" + screen));

        window.layoutTo(2200);
        window.layoutTo(2100);
        assertTrue("a change of 150 px or less reports nothing", reported.isEmpty());
        // From 2200 to 1300 is a drop of 900, reported as 900.0/2200.0. The move back to 1400
        // reports nothing, and 2200 again reports zero.
        window.layoutTo(1300);
        window.layoutTo(1400);
        window.layoutTo(2200);
        assertEquals(List.of("900.0/2200.0", "0.0/2200.0"), reported);
    }
}
