/*
 * Tests EMFingerPrintManager against Robolectric's ShadowFingerprintManager. The handler turns
 * each callback into a string in events, so the tests can compare the order and the arguments of
 * the callbacks. A key store provider from stubs is registered before each test and removed by
 * name afterwards. Init is checked first for its refusal codes, and then Auth for success, counted
 * failures and an error.
 */
package au.lanmelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class EMFingerPrintManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final EMIFingerPrintHandler handler = new EMIFingerPrintHandler() {
        public void onFingerPrintOk() { events.add("ok"); }
        public void onFingerPrintFailed(int remaining) { events.add("failed " + remaining); }
        public void onFingerPrintError(int id, String message) { events.add("error " + id + " " + message); }
    };

    /**
     * Shadow.extract exposes the shadow's controls for enrolment and for the outcome of an
     * authentication.
     */
    private static ShadowFingerprintManager fingerprints(FingerprintManager manager) {
        return Shadow.extract(manager);
    }

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void tearDown() {
        // The provider is removed by the name AndroidKeyStore, so the next test's setUp registers
        // it afresh.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void initNeedsThePermissionAndEnrolledFingerprints() {
        // Without USE_FINGERPRINT, Init reports PERMISSION_NO_GRANTED.
        assertEquals(EMFingerPrintManager.STATUS_CODE.PERMISSION_NO_GRANTED, new EMFingerPrintManager().Init("pago", app, handler));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints(app.getSystemService(FingerprintManager.class)).setHasEnrolledFingerprints(false);
        // With the permission granted but nothing enrolled, Init reports NO_FINGERPRINTS_FOUND
        // instead.
        assertEquals(EMFingerPrintManager.STATUS_CODE.NO_FINGERPRINTS_FOUND, new EMFingerPrintManager().Init("pago", app, handler));
    }

    @Test
    public void authSucceedsFailsCountingDownAndReportsErrors() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        fingerprints(fingerprints).setHasEnrolledFingerprints(true);
        EMFingerPrintManager manager = new EMFingerPrintManager();

        assertEquals(EMFingerPrintManager.STATUS_CODE.ALL_OK, manager.Init("pago", app, handler));
        // Each Auth starts an authentication that the shadow then completes with success or
        // failure.
        manager.Auth();
        fingerprints(fingerprints).authenticationSucceeds();
        assertEquals(List.of("ok"), events);

        manager.Auth();
        // Five failures leave four "failed" entries counting from 4 down to 1; the fifth failure
        // adds no entry.
        for (int i = 0; i < 5; i++) fingerprints(fingerprints).authenticationFails();
        assertEquals(List.of("ok", "failed 4", "failed 3", "failed 2", "failed 1"), events);

        // Called directly on the manager; FINGERPRINT_ERROR_LOCKOUT is 7, so the handler logs
        // "error 7" with the message.
        manager.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Demasiados intentos");
        assertEquals("error 7 Demasiados intentos", events.get(5));
    }
}
