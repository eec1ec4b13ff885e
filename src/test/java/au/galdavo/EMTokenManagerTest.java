package au.galdavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import com.raldezo.delivery.R;

import data.GeneralInfo;
import data.JScriptInterface;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import testing.FreshProcess;

import service.NotificationListener;
import stubs.AppStart;
import stubs.StandInServers;
import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EMTokenManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        StandInServers.start(false);
        GeneralInfo.SaveUserData(app, Map.of("IdUsuario", "7", "IdEmpresa", "3"));
    }

    @After
    public void tearDown() {
        StandInServers.stop();
    }

    private boolean uploaded() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TOKEN_UPLOADED", false);
    }

    /** Lets a request that should not be made show up if it is. */
    private static void settle() throws InterruptedException {
        // The pause gives a background upload time to reach the server before the main looper's
        // queued work is run.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tokenIsUploadedOnceOnStartAndAgainAfterLogoutAndLogin() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        AppStart.runStartedServices();
        String token = EMTokenManager._GetSavedToken(app);
        assertNotNull(token);
        controller.start().resume();

        assertTrue(AppStart.await(this::uploaded));
        assertEquals(token, StandInServers.TOKENS.get("7"));
        Map<String, Object> fields = StandInServers.TOKEN_UPLOADS.get(0);
        // The mobile type field is read back as a Long, and a first upload carries no earlier
        // token.
        assertEquals(1L, fields.get("TipoMovil"));
        assertFalse(fields.containsKey("TokenAnterior") && fields.get("TokenAnterior") != null);

        // Resuming again with the flag already set must not upload a second time.
        controller.pause().stop().restart().resume();
        settle();
        assertEquals(1, StandInServers.TOKEN_UPLOADS.size());

        JScriptInterface bridge = (JScriptInterface) shadowOf((android.webkit.WebView) controller.get().findViewById(R.id.webView)).getJavascriptInterface("Mobile");
        // Logout through the page's Mobile bridge clears the flag; saving a different user then
        // uploads the same token under user 8.
        bridge._Logout();
        assertFalse(uploaded());
        bridge._SaveAPPInfo("{\"IdUsuario\":\"8\",\"IdEmpresa\":\"3\"}");
        assertTrue(AppStart.await(this::uploaded));
        assertEquals(token, StandInServers.TOKENS.get("8"));
        assertEquals(2, StandInServers.TOKEN_UPLOADS.size());
    }

    @Test
    public void aNewTokenIsUploadedWithThePreviousOne() throws Exception {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNewToken("primero");
        EMTokenManager._UploadToken(app, GeneralInfo._GetFirebaseTokenParams(app), null);
        assertTrue(AppStart.await(this::uploaded));

        listener.onNewToken("segundo");
        // A new token clears the flag but keeps the uploaded one as the last saved token, which is
        // then sent as TokenAnterior.
        assertFalse(uploaded());
        assertEquals("primero", EMTokenManager._GetLastSavedToken(app));
        EMTokenManager._UploadToken(app, GeneralInfo._GetFirebaseTokenParams(app), null);
        assertTrue(AppStart.await(this::uploaded));
        assertEquals("segundo", StandInServers.TOKEN_UPLOADS.get(1).get("Token"));
        assertEquals("primero", StandInServers.TOKEN_UPLOADS.get(1).get("TokenAnterior"));
    }

    @Test
    public void aRefusedUploadIsNotMarkedAndNothingIsSentWithoutUserOrToken() throws Exception {
        // No token has been received yet here, and the next call runs after the user data is
        // removed, so neither call reaches the server.
        EMTokenManager._UploadToken(app, GeneralInfo._GetFirebaseTokenParams(app), null);
        GeneralInfo.RemovePreferencesData(app);
        EMTokenManager._UploadToken(app, GeneralInfo._GetFirebaseTokenParams(app), null);
        settle();
        assertTrue(StandInServers.TOKEN_UPLOADS.isEmpty());

        EMTokenManager.TokenInit(app, "tercero");
        java.util.HashMap<String, Object> noUser = new java.util.HashMap<>();
        noUser.put("TipoMovil", 1);
        // With a token but parameters holding no user, the request is sent, yet the flag stays
        // unset.
        EMTokenManager._UploadToken(app, noUser, null);
        assertTrue(AppStart.await(() -> StandInServers.TOKEN_UPLOADS.size() == 1));
        settle();
        assertFalse(uploaded());

        MockWebServer odd = new MockWebServer();
        odd.enqueue(new MockResponse().setBody("{\"Resultado\":\"ok\"}"));
        // Points the upload URL at a server whose answer the upload does not accept; takeRequest
        // waits until the request arrives there.
        EMGeneralInfo._FIREBASE_TOKEN_URL = odd.url("/token").toString();
        EMTokenManager._UploadToken(app, noUser, null);
        odd.takeRequest();
        settle();
        odd.shutdown();
        assertFalse(uploaded());
        EMGeneralInfo._Setup(app);
        EMTokenManager._UploadToken(app, noUser, null);
        assertTrue("an unreadable answer ends that upload", AppStart.await(() -> StandInServers.TOKEN_UPLOADS.size() == 2));
    }
}
