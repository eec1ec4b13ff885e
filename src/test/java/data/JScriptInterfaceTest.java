package data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import au.galdavo.EMTokenManager;
import au.lorronia.EMLocalRequest;

import com.google.gson.Gson;
import com.raldezo.delivery.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testing.FreshProcess;

import stubs.AppStart;
import stubs.StandInServers;
import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class JScriptInterfaceTest {
    /**
     * User record as the page would send it, with ids as strings; user id 7 is how the token
     * upload is found later.
     */
    static final String USER = "{\"IdUsuario\":\"7\",\"IdEmpresa\":\"3\",\"user\":\"ana\",\"pass\":\"pw\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private ShadowWebView web;
    private JScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        // Statics are reset and the servers started before the activity launches, so anything the
        // launch sends reaches a fresh server.
        FreshProcess.start();
        StandInServers.start(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.runStartedServices();
        webView = controller.get().findViewById(R.id.webView);
        web = shadowOf(webView);
        bridge = (JScriptInterface) web.getJavascriptInterface("Mobile");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        StandInServers.stop();
    }

    @Test
    public void savedUserComesBackWithTheToken() throws Exception {
        bridge._SaveAPPInfo(USER);
        Map<?, ?> info = new Gson().fromJson(bridge._LoadAPPInfo(), Map.class);

        assertEquals("ana", info.get("user"));
        assertEquals("pw", info.get("pass"));
        assertEquals("3", info.get("IdEmpresa"));
        // Gson turns every JSON number into a Double when parsing into a Map, hence 1.0.
        assertEquals(1.0, info.get("mobileType"));
        assertEquals(EMTokenManager._GetSavedToken(app), info.get("keyGCM"));
        // The token upload is checked by polling, as it need not be finished when the save
        // returns.
        assertTrue(AppStart.await(() -> StandInServers.TOKENS.containsKey("7")));
    }

    @Test
    public void logoutClearsTheUserTheUploadedFlagAndTheTables() throws Exception {
        bridge._SaveAPPInfo(USER);
        // Waits for the upload flag first, so logout is seen clearing a flag that was really set.
        assertTrue(AppStart.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TOKEN_UPLOADED", false)));
        assertTrue(EMLocalRequest._ExistTable("LogInfo"));

        bridge._Logout();

        assertNull(GeneralInfo.GetUserID(app));
        assertTrue(GeneralInfo._GetPreferencesData(app).getAll().isEmpty());
        // The default here is true, so the check passes only if the flag is stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TOKEN_UPLOADED", true));
        assertFalse(EMLocalRequest._ExistTable("LogInfo"));
        assertNull(new Gson().fromJson(bridge._LoadAPPInfo(), Map.class).get("user"));
    }

    @Test
    public void keyboardHeightReachesThePageOnceItSentItsSize() {
        View decor = controller.get().getWindow().getDecorView();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A layout at the first height and another at 270 send nothing to the page. The page has
        // reported no size yet, so the last load is still the page URL.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(270);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowLooper.idleMainLooper();
        assertEquals("https://app.example/assist-delivery/v1.5.0", web.getLastLoadedUrl());

        display.setHeight(470);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Once the page has reported its size and a focused scroll, the next drop in height from
        // 470 to 270 is sent to the page as a keyboard size.
        bridge._SetSizeWindow(320, 235);
        bridge._ScrollWithFocus(0, 0, true);
        display.setHeight(270);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:Mobile._SetKeyBoardSize(100.0);", web.getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePageWhileThereIsHistory() {
        web.setCanGoBack(true);
        // While there is history, the back press becomes a script call and the activity stays
        // open; without history the activity finishes.
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:Mobile._OnBack();", web.getLastLoadedUrl());
        assertFalse(controller.get().isFinishing());

        web.setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void messagesHistoryAndCacheFromThePage() {
        bridge._ShowMessage("Pedido entregado");
        bridge._ClearHistory();
        bridge._ClearCache();
        // Idling lets any work these calls posted to the main looper run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Pedido entregado", ShadowToast.getTextOfLatestToast());
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.wasClearCacheCalled());
    }
}
