/*
 * Infers the soft keyboard's show and hide events from the root view's visible display frame on
 * each global layout. decorRect records the frame height once, at construction, and DECOR_HEIGHT
 * holds the previous layout's visible height; the first layout only records it. A drop of more
 * than 150 px reports the keyboard as the initial height minus the current one, and a rise of more
 * than 150 px reports 0. Example: initial 2000, previous 2000, now 1200 gives 800.
 */
package au.alrevo.webview;

import android.graphics.Rect;
import android.view.View;

public class EMKeyboardHeightProvider {
    private int DECOR_HEIGHT = 0;
    private int MIN_HEIGHT_KEYBOARD = 150;

    public EMKeyboardHeightProvider(View rootView, KeyboardHeightListener heightListener) {
        Rect decorRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(decorRect);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect currentRect = new Rect();
            rootView.getWindowVisibleDisplayFrame(currentRect);
            int windowHeight = currentRect.height();

            if (DECOR_HEIGHT != 0) {
                if (DECOR_HEIGHT > windowHeight + MIN_HEIGHT_KEYBOARD) {
                    int keyboardHeight = decorRect.height() - currentRect.height();

                    if (heightListener != null) {
                        heightListener.onKeyboardHeightChanged(keyboardHeight, decorRect.height());
                    }
                } else if (DECOR_HEIGHT + MIN_HEIGHT_KEYBOARD < windowHeight) {
                    if (heightListener != null){
                        heightListener.onKeyboardHeightChanged(0, decorRect.height());
                    }
                }
            }

            DECOR_HEIGHT = windowHeight;
        });
    }

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(float size, float screenHeight);
    }
}
