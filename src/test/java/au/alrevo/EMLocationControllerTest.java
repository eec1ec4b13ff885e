/*
 * Robolectric tests of location handling in the base location activity, the web view activity and
 * the position tracker service, using the shadow LocationManager to switch the GPS provider and
 * feed fixes. Helpers answer the fine-location permission request by hand and collect the settings
 * intents an activity started for result. The tests cover the GPS readiness report after
 * permission, the settings dialog flow with the GPS off, delivery and removal of location
 * callbacks, no delivery at all without permission, and a service that receives updates only
 * between create and destroy.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import au.alrevo.webview.EMWebViewDefault;
import au.ixvito.EMIOnLocationUpdateListener;
import au.ixvito.EMPositionTracker;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMLocationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    /**
     * Lets the loop over both activity types read the OnGPSReady results without knowing the
     * concrete class.
     */
    interface Reporting {
        List<Boolean> ready();
    }

    /**
     * Activity under test; it acts as its own status listener and exposes the protected listener
     * calls to the tests.
     */
    public static class Tracker extends EMLocationController implements EMGPSListener.EMGPSStatusListener, Reporting {
        final List<Boolean> ready = new ArrayList<>();
        /**
         * Interval of 1000 ms; any non-null request is enough to make the configuration get
         * checked.
         */
        public LocationRequest GetDesiredConfig() { return LocationRequest.create().setInterval(1000); }
        public void OnGPSReady(boolean i_ready) { ready.add(i_ready); }
        public List<Boolean> ready() { return ready; }
        void add(LocationCallback callback) { AddLocationListener(callback); }
        void stop(LocationCallback callback) { StopLocationUpdates(callback); }
    }

    public static class MapPage extends EMWebView implements EMGPSListener.EMGPSStatusListener, Reporting {
        final List<Boolean> ready = new ArrayList<>();
        public LocationRequest GetDesiredConfig() { return LocationRequest.create(); }
        public void OnGPSReady(boolean i_ready) { ready.add(i_ready); }
        public List<Boolean> ready() { return ready; }
    }

    public static class Positions extends EMPositionTracker {
        /**
         * Static because Robolectric creates the service instance itself; the listener writes here
         * and the test clears it before use.
         */
        static final List<Location> received = new ArrayList<>();
        protected LocationRequest GetLocationRequest() { return LocationRequest.create(); }
        protected EMIOnLocationUpdateListener GetOnLocationStatusListener() { return result -> received.add(result.getLastLocation()); }
    }

    @Before
    public void setUp() {
        FreshProcess.start();
        locations = shadowOf(app.getSystemService(LocationManager.class));
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void grant(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked == null && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return; // granted before, so not asked
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants the permission in the shadow first, then hands the activity the result the system
        // dialog would deliver, under the request code it used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void settingsCheckIsReadyOnceGrantedWhenTheGpsIsOn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        assertTrue(tracker.ready.isEmpty());
        grant(tracker);
        assertEquals(List.of(true), tracker.ready);
    }

    private static ShadowActivity.IntentForResult settingsAsked(Activity activity) {
        ShadowActivity.IntentForResult asked, settings = null;
        // Drains every intent started for result and keeps the last settings one, so a later call
        // sees only intents started after this one.
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(asked.intent.getAction())) settings = asked;
        return settings;
    }

    private static void check(Activity activity, EMGPSListener requester) {
        // The call goes through the concrete class of each activity type.
        if (activity instanceof EMLocationController) ((EMLocationController) activity)._CheckLocationConfig(requester);
        else ((EMWebView) activity)._CheckLocationConfig(requester);
    }

    @Test
    public void withTheGpsOffAResolutionIsAskedAndItsResultReported() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both activity kinds must follow the same flow: with the GPS off, granting permission
        // leads to a settings request started for result.
        for (Class<? extends Activity> type : List.of(Tracker.class, MapPage.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            grant(activity);
            // This first dialog was opened after the permission was granted.
            ShadowActivity.IntentForResult asked = settingsAsked(activity);
            List<Boolean> requester = new ArrayList<>();
            // A second check while that dialog is open must neither start another one nor answer
            // the new requester yet.
            check(activity, requester::add);
            assertNull("one dialog at a time", settingsAsked(activity));
            assertTrue(requester.isEmpty());

            // Cancelling the dialog does not reach the activity's own OnGPSReady.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            assertTrue(((Reporting) activity).ready().isEmpty());
            check(activity, requester::add);
            asked = settingsAsked(activity);
            // After the cancel and a fresh check, the outside requester holds exactly one false.
            assertEquals(List.of(false), requester);
            // Accepting the new dialog reports true to the activity's own listener.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            assertEquals(List.of(true), ((Reporting) activity).ready());
        }
    }

    @Test
    public void locationsReachTheListenerUntilItIsStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        List<Location> received = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) { received.add(result.getLastLocation()); }
        };
        tracker.add(callback);
        locations.simulateLocation(at(19.43, -99.13));
        // Idling the main looper lets any queued delivery run before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        assertEquals(19.43, received.get(0).getLatitude(), 1e-9);

        List<Location> current = new ArrayList<>();
        // The task's result is the fix just simulated, read here as longitude -99.13.
        tracker._GetCurrentPosition(task -> current.add(task.getResult()));
        assertEquals(-99.13, current.get(0).getLongitude(), 1e-9);

        // After removal the second fix must not reach the callback, so the count stays at 1.
        tracker.stop(callback);
        locations.simulateLocation(at(20, -100));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }

    @Test
    public void withoutPermissionNothingIsRegistered() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        // One list catches both the callback's results and the current-position task, so any
        // delivery at all fails the test.
        List<Object> received = new ArrayList<>();
        tracker.add(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) { received.add(result); }
        });
        tracker._GetCurrentPosition(received::add);
        locations.simulateLocation(at(19.43, -99.13));
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());
    }

    /**
     * Controller with no status listener, to check that its calls work without one.
     */
    public static class Plain extends EMLocationController {}

    @Test
    public void withoutAStatusListenerOrARequestNothingFails() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
        plain.AddLocationListener(new LocationCallback() {});
        List<Boolean> requester = new ArrayList<>();
        // The setup gets a request and null as its third argument; with the GPS on, the requester
        // is answered true.
        new au.brivono.EMLocationSetup(plain, LocationRequest.create(), null)._CheckLocationConfig(requester::add);
        assertEquals(List.of(true), requester);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Creating and destroying the service after the permission is denied must finish without
        // an exception.
        Robolectric.buildService(Positions.class).create().destroy();
    }

    @Test
    public void positionTrackerServiceReceivesUpdatesWhileItRuns() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Cleared because the static list outlives earlier tests.
        Positions.received.clear();
        ServiceController<Positions> service = Robolectric.buildService(Positions.class).create();
        locations.simulateLocation(at(1, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Positions.received.size());

        // Destroying the service must stop updates, so the fix at (3, 4) is not received.
        service.destroy();
        locations.simulateLocation(at(3, 4));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Positions.received.size());
    }
}
