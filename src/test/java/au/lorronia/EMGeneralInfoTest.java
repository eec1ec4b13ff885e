/*
 * Tests the static helpers of EMGeneralInfo and EMNotifications, each after FreshProcess.start.
 * The areas covered are the loaded settings, the device id and its permission rules, UUID
 * persistence, network checks by transport, ISO date conversion, density conversion, generic type
 * lookup, SMS sending, and notification channels and posting. Some tests reset static fields such
 * as __IMEI through reflection so that a cached value does not hide the next computation.
 */
package au.lorronia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.raldezo.delivery.BuildConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMGeneralInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    @Test
    public void setupReadsTheSettings() {
        // No call precedes these asserts, so the settings are already loaded once setUp has run.
        assertEquals("com.raldezo.deliveryassistant", EMGeneralInfo._APP_ID);
        assertEquals("Delivery Assistant", EMGeneralInfo._APP_NAME);
        assertEquals(15000, EMGeneralInfo._REQUEST_TIMEOUT_READ);
        assertEquals("logs.app.example", EMGeneralInfo._LOG_SERVER);
        assertEquals("https://rest1.api.example/MMovilJS/Usuario/ActualizarToken", EMGeneralInfo._FIREBASE_TOKEN_URL);
        assertEquals("Token", EMGeneralInfo._FIREBASE_TOKEN_NAME);
        assertEquals("", EMGeneralInfo._IMEI_NAME);
        assertNotNull(EMLocalRequest._GetContext());
    }

    @Test
    public void deviceIdNeedsThePhonePermissionOrATestId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Even with ANDROID_ID set, the result is null without READ_PHONE_STATE and without a test
        // id.
        assertNull(EMGeneralInfo._FindIMEI(app));

        // A non-empty _IMEI_TEST is returned even without the phone permission.
        EMGeneralInfo._IMEI_TEST = "TEST-IMEI";
        assertEquals("TEST-IMEI", EMGeneralInfo._FindIMEI(app));
        EMGeneralInfo._IMEI_TEST = "";
        // The test id is emptied and the cached __IMEI is cleared, so the next call computes the
        // id again.
        ReflectionHelpers.setStaticField(EMGeneralInfo.class, "__IMEI", null);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a1b2c3", EMGeneralInfo._FindIMEI(app));
        ReflectionHelpers.setStaticField(EMGeneralInfo.class, "__IMEI", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        // With __IMEI cleared and ANDROID_ID changed, the first id still comes back, so the id is
        // kept somewhere beyond that field.
        assertEquals("a1b2c3", EMGeneralInfo._FindIMEI(app));
    }

    @Test
    public void uuidIsKeptAcrossCalls() {
        String uuid = EMGeneralInfo.GetUUID(app);
        // 36 is the length of a canonical UUID string: 32 hex digits plus 4 hyphens.
        assertEquals(36, uuid.length());
        // Once created, the UUID is returned even for a null context and is stored in the
        // "EMAPPData" preferences under "EM-deviceID".
        assertEquals(uuid, EMGeneralInfo.GetUUID(null));
        assertEquals(uuid, app.getSharedPreferences("EMAPPData", 0).getString("EM-deviceID", null));
    }

    @Test
    public void networkChecksFollowTheActiveNetworkTransport() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is given only a Wi-Fi transport, so only the WIFI check can pass.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        assertTrue(EMGeneralInfo._IsNetworkConnected(app, EMDataConnectionType.WIFI));
        assertFalse(EMGeneralInfo._IsNetworkConnected(app, EMDataConnectionType.MOBILE_DATA));
        // A type of 3 matches no transport on this network.
        assertFalse(EMGeneralInfo._IsNetworkConnected(app, 3));
        // The check passes when any of the listed types is connected; with no types given, it
        // fails.
        assertTrue(EMGeneralInfo._IsInternetConnectionAvailable(app, EMDataConnectionType.MOBILE_DATA, EMDataConnectionType.WIFI));
        assertFalse(EMGeneralInfo._IsInternetConnectionAvailable(app));
    }

    @Test
    public void isoDatesBothWays() throws Exception {
        // 97445006 ms is 1 day (86400000) plus 3 h (10800000), 4 min (240000), 5 s (5000) and 6
        // ms, written in UTC with a Z suffix.
        assertEquals("1970-01-02T03:04:05.006Z", EMGeneralInfo._DateToISO(new Date(97445006L)));
        assertEquals(97445006L, EMGeneralInfo._DateFromISO("1970-01-02T03:04:05.006Z").getTime());
        assertTrue(EMGeneralInfo._GetISODate().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void unitsFollowTheDensity() {
        // The xhdpi qualifier sets the density to 2.0, so 10 dp gives 20 px.
        assertEquals(20f, EMGeneralInfo._Dp2Px(app, 10), 0.001);
        // 31 px / 2.0 = 15.5, and the result 15 shows that the fraction is dropped rather than
        // rounded up.
        assertEquals(15, EMGeneralInfo._Px2Dp(31, app));
    }

    static class Base<A, B> {}

    /**
     * Binds Base's two type parameters to String and Integer for the generic lookup below.
     */
    static class Concrete extends Base<String, Integer> {}

    @Test
    public void genericClassIsTheFirstMatchingTypeArgument() {
        // The first type argument assignable to Number is Integer; no argument is a Map, so the
        // second lookup gives null.
        assertEquals(Integer.class, EMGeneralInfo._GetGenericClass(Concrete.class, Number.class));
        assertNull(EMGeneralInfo._GetGenericClass(Concrete.class, Map.class));
    }

    @Test
    public void smsIsHandedToTheSmsManager() {
        // A true return goes with the message that the SMS manager shadow records as its last sent
        // text.
        assertTrue(EMGeneralInfo._SendSMS("5551234", "Pedido en camino"));
        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("Pedido en camino", sent.getText());
    }

    @Test
    public void notificationChannelsBuilderAndPosting() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A copy of the map is passed, so the setup cannot change BuildConfig._NOTIFICATIONS; the
        // "High" channel gets the name "Avisos" and high importance, and "Default" gets default
        // importance.
        EMNotifications._InitNotificationChannels(new HashMap<>(BuildConfig._NOTIFICATIONS), app);
        NotificationChannel high = manager.getNotificationChannel("High");
        assertEquals("Avisos", high.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, high.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Default").getImportance());

        // The builder made from the "High" entry puts that channel id on the built notification.
        Notification.Builder builder = EMNotifications._GetNotificationBuilderV3(app, BuildConfig._NOTIFICATIONS.get("High"));
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Hola").build();
        assertEquals("High", notification.getChannelId());
        // With a tag, the notification is posted under the tag and id 3; with a null tag, it is
        // posted under id 4 alone.
        EMNotifications._LaunchNotification(3, "tag", app, notification);
        EMNotifications._LaunchNotification(4, null, app, notification);
        assertSame(notification, shadowOf(manager).getNotification("tag", 3));
        assertSame(notification, shadowOf(manager).getNotification(4));
    }
}
