/*
 * Makes a web view activity draw edge to edge under a transparent status bar by setting the window
 * flags before the base class's onCreate runs.
 */
package au.alrevo.webview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import au.alrevo.EMIFullScreen;
import au.alrevo.EMWebView;

@Deprecated
public abstract class EMFullWebView extends EMWebView implements EMIFullScreen {

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required
        // for setStatusBarColor below to take effect.
        getWindow().clearFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags   (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Content draws under a transparent status bar. IS_BAR_LIGHT() adds dark status bar icons.
        int uiOptions = IS_BAR_LIGHT() ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().setStatusBarColor(Color.TRANSPARENT);


        super.onCreate(savedInstanceState);
    }
}
