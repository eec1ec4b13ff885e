package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.quatetia.EMLog;

import com.google.gson.Gson;
import com.raldezo.delivery.BuildConfig;
import com.raldezo.delivery.R;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testing.FreshProcess;

import stubs.AppStart;
import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void setUp() {
        FreshProcess.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
    }

    @Test
    public void opensItsUrlBehindTheOverlayAndShowsThePageWhenItFinishes() {
        assertEquals("https://app.example/assist-delivery/v1.5.0", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Mobile"));
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // While the page loads, the overlay dialog shows its progress bar and the web view is
        // hidden.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.progReload).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Launch also creates the notification channels, and High takes its description from
        // BuildConfig._NOTIFICATIONS.
        assertEquals(BuildConfig._NOTIFICATIONS.get("High").get("_DESCRIPTION"),
                activity.getSystemService(NotificationManager.class).getNotificationChannel("High").getDescription());

        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        // The looper is advanced 300 ms, so work posted with a delay of up to that has run. Only
        // then is the overlay expected to close and the web view to show.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        assertFalse(overlay.isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void aLoadErrorShowsItsTextAndReloadBringsBackTheLoadingOverlay() {
        // Only the getters are given; this request is a main-frame GET of the page URL itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.example/assist-delivery/v1.5.0"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            // A host lookup failure, which the overlay is expected to show as no internet access.
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        web.getWebViewClient().onReceivedError(webView, request, error);
        // A page finish after an error leaves the overlay up, with the error text and the reload
        // button in place of the progress bar.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        Dialog overlay = ShadowDialog.getLatestDialog();
        TextView text = overlay.findViewById(R.id.txtDescriptionError);
        Button reload = overlay.findViewById(R.id.btnReload);

        assertTrue(overlay.isShowing());
        assertEquals("¡Sin acceso a internet!", text.getText().toString());
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.progReload).getVisibility());

        // Reload goes through the web view once and puts the overlay back into its loading state.
        reload.performClick();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.progReload).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void locationPermissionIsAskedOnResumeAndTheGpsCheckReportsReadyOnceGranted() {
        // The request was already made during setUp; no test action was needed.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is applied to the shadow, then the result is delivered by hand, as the system
        // would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AtomicReference<Boolean> ready = new AtomicReference<>();
        // The callback runs before this call returns, so ready holds true at once.
        activity._CheckLocationConfig(ready::set);
        assertTrue(ready.get());
        assertFalse(activity._HasMissingPermissions());
    }

    @Test
    public void thePageGeolocationPromptAnswersAllowAndDeny() {
        AtomicReference<String> answers = new AtomicReference<>("");
        // Appends origin=allow for each answer, so both the order and the values are checked.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.set(answers.get() + origin + "=" + allow + ";");
        WebChromeClient chrome = web.getWebChromeClient();

        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answers come in click order: positive allows, negative denies.
        ShadowLooper.idleMainLooper();

        assertEquals("https://app.example=true;https://app.example=false;", answers.get());
    }

    static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void theFileChooserNeedsTheCameraAndItsResultReachesThePage() {
        // Starts non-null, so a later null proves the callback ran with null.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = chosen::set;
        WebChromeClient chrome = web.getWebChromeClient();
        shadowOf(activity).getNextStartedActivity(); // the location permission request

        // Without camera permission the call still returns true, shows a toast, starts nothing and
        // cancels the page's request.
        assertTrue(chrome.onShowFileChooser(webView, callback, params(false)));
        assertEquals("No tienes permisos de cámara", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull("the page's request is cancelled", chosen.get());

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(chrome.onShowFileChooser(webView, callback, params(false)));
        // With permission and no capture, a chooser is started for a result, and the picked URI
        // reaches the page as a one-element array.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen.get());

        assertTrue(chrome.onShowFileChooser(webView, callback, params(true)));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, yet the page still gets the content URI that was
        // passed as EXTRA_OUTPUT, under appImages with an IMG_ name.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen.get()[0]);
        assertTrue(chosen.get()[0].getPath().contains("/appImages/IMG_"));
        assertEquals("content", chosen.get()[0].getScheme());
    }

    @Test
    public void logLinesAndPageConsoleMessagesReachTheLogServer() throws Exception {
        // setUp starts no servers, so this test starts them and stops them in finally, even when
        // an assertion fails.
        StandInServers.start(false);
        try {
            EMDebug._I("pedido 15 asignado");
            EMLog._E("Ruta", "sin señal");
            web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "https://app.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR));

            // Waits for at least three lines rather than exactly three, so other lines may arrive
            // as well.
            assertTrue(AppStart.await(() -> StandInServers.LOG_LINES.size() >= 3));
            Map<?, ?> line = find("pedido 15 asignado");
            // a holds the application id and l holds the level letter.
            assertEquals("com.raldezo.deliveryassistant", line.get("a"));
            assertEquals("I", line.get("l"));
            String uuid = EMGeneralInfo.GetUUID(activity);
            Map<?, ?> logged = find("sin señal");
            assertEquals("E", logged.get("l"));
            assertEquals(uuid, logged.get("uuid"));
            // uuid matches EMGeneralInfo.GetUUID, while ats only has to be present.
            assertNotNull(logged.get("ats"));
            Map<?, ?> console = find("boom");
            assertEquals("E", console.get("l"));
            // Console lines get ms built around the console line number, here 12.
            assertEquals("Android W E B - (12)", console.get("ms"));
            assertEquals(uuid, console.get("uuid"));
            assertNotNull(console.get("ats"));
        } finally {
            StandInServers.stop();
        }
    }

    /**
     * Returns the first line whose m field equals message, parsing each line with Gson, and fails
     * with every line listed when none matches. It holds the list's monitor while iterating, so a
     * writer that locks the same list can't change it mid-loop.
     */
    private static Map<?, ?> find(String message) {
        synchronized (StandInServers.LOG_LINES) {
            for (String json : StandInServers.LOG_LINES) {
                Map<?, ?> line = new Gson().fromJson(json, Map.class);
                if (message.equals(line.get("m"))) return line;
            }
        }
        throw new AssertionError("no log line " + message + " in " + StandInServers.LOG_LINES);
    }
}
