/*
 * Robolectric tests of the permission-handling activity base: which permissions it requests at
 * start, how request results reach the registered listeners, and when it asks again. Screen
 * registers the camera and SMS permissions with one listener and adds the contacts permission
 * through OnBuildPermissions, recording every callback as a string. PhoneScreen checks that the
 * phone-state permission, once granted, leads to one more Firebase status check.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMPermissionsControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Screen extends EMPermissionsController {
        final List<String> events = new ArrayList<>();

        final EMIPermissionStatusListener listener = new EMIPermissionStatusListener() {
            public void _OnPermissionGranted(String i_name, boolean i_already) { events.add("granted " + i_name + " " + i_already); }
            public void _OnPermissionRejected(String i_name) { events.add("rejected " + i_name); }
        };

        @Override
        protected void onCreate(Bundle i_savedInstance) {
            super.onCreate(i_savedInstance);
            RegisterPermission(Manifest.permission.CAMERA, listener);
            RegisterPermission(Manifest.permission.SEND_SMS, listener);
        }

        @Override
        protected void OnBuildPermissions(List<String> missingPermissions) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        void recheck() { _CheckPermissions(); }
    }

    public static class PhoneScreen extends EMIMEIFirebaseController implements EMIImeiFirebase {
        int firebaseChecks;
        /**
         * Null token parameters and permission listener: the test only counts Firebase checks.
         */
        public HashMap<String, Object> _GetTokenParams() { return null; }
        public EMIPermissionStatusListener _GetIMEIPermissionListener() { return null; }
        @Override
        protected boolean CheckFirebaseStatus() { firebaseChecks++; return super.CheckFirebaseStatus(); }
    }

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    /**
     * Sorts the names so assertions do not depend on the order in which the activity listed them;
     * an absent request gives an empty list.
     */
    private static List<String> asked(ShadowActivity activity) {
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        List<String> names = request == null ? new ArrayList<>() : new ArrayList<>(List.of(request.requestedPermissions));
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void missingPermissionsAreAskedOncePerStartAndResultsReachTheirListeners() {
        // CAMERA is held before start, so it is reported as already granted and left out of the
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();

        assertEquals(List.of(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS), asked(shadowOf(screen)));
        assertEquals(List.of("granted " + Manifest.permission.CAMERA + " true"), screen.events);
        assertTrue(screen._HasMissingPermissions());

        // Answers the request with SEND_SMS denied and READ_CONTACTS granted; only the registered
        // SEND_SMS produces a listener event.
        screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("rejected " + Manifest.permission.SEND_SMS, screen.events.get(1));
        assertEquals(2, screen.events.size());
        assertFalse("the granted count includes names asked only through OnBuildPermissions", screen._HasMissingPermissions());

        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        // A pause and resume must not issue a new request: the last request object stays the same.
        controller.pause().resume();
        assertSame(first, shadowOf(screen).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // With SEND_SMS now held, a recheck asks only for READ_CONTACTS and reports both
        // registered permissions as already granted, in either order.
        screen.recheck();
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), asked(shadowOf(screen)));
        assertEquals(java.util.Set.of("granted " + Manifest.permission.CAMERA + " true", "granted " + Manifest.permission.SEND_SMS + " true"),
                new java.util.HashSet<>(screen.events.subList(2, 4)));

        // A grant that arrives through a request result is reported with already set to false.
        screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted " + Manifest.permission.CAMERA + " false", screen.events.get(4));

        ShadowActivity.PermissionsRequest second = shadowOf(screen).getLastRequestedPermission();
        // A full stop and restart asks again, with a new request holding only the permission still
        // missing.
        controller.pause().stop().restart().resume();
        assertNotSame(second, shadowOf(screen).getLastRequestedPermission());
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), asked(shadowOf(screen)));
    }

    @Test
    public void phoneStatePermissionLeadsToTheFirebaseCheck() {
        ActivityController<PhoneScreen> controller = Robolectric.buildActivity(PhoneScreen.class).setup();
        PhoneScreen screen = controller.get();
        // READ_PHONE_STATE is the only permission this activity asks for at start.
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), asked(shadowOf(screen)));
        int before = screen.firebaseChecks;

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting it leads to exactly one more CheckFirebaseStatus call.
        assertEquals(before + 1, screen.firebaseChecks);
    }
}
