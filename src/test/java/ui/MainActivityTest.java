package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.raldezo.delivery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensItsUrlBehindTheOverlayAndShowsThePageWhenItFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("https://app.example/assist-delivery/v1.5.0", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("Mobile"));
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertEquals(View.GONE, webView.getVisibility());

        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertFalse(overlay.isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
