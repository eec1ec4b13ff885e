/*
 * Robolectric tests of the base screen activity: full-screen window setup for screens that
 * implement EMIFullScreen, starting other screens with parameters as intent extras, sending SMS
 * behind its permission with a toast result, the battery-optimization check, showing and hiding
 * the soft keyboard, and refusing back presses when ShouldGoBack returns false. Screen exposes the
 * protected keyboard calls and lets each test set the back answer.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import au.alrevo.webview.EMFullWebView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMViewControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Screen extends EMViewController {
        boolean goBack = true;
        @Override
        protected boolean ShouldGoBack() { return goBack; }
        void showKeyboard(View view) { ShowSoftKeyboard(view); }
        void hideKeyboard() { HideSoftKeyboard(); }
    }

    /**
     * IS_BAR_LIGHT true is expected to set SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, false to leave it
     * clear.
     */
    public static class LightScreen extends Screen implements EMIFullScreen {
        public boolean IS_BAR_LIGHT() { return true; }
    }

    public static class DarkScreen extends Screen implements EMIFullScreen {
        public boolean IS_BAR_LIGHT() { return false; }
    }

    /**
     * A full web view page, checked with the same window rules as the full-screen controllers.
     */
    public static class FullPage extends EMFullWebView {
        public boolean IS_BAR_LIGHT() { return true; }
    }

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    @Test
    public void fullScreenLaysOutUnderATransparentBarWithLightOrDarkIcons() {
        for (Class<? extends android.app.Activity> type : java.util.List.of(LightScreen.class, DarkScreen.class, FullPage.class)) {
            android.app.Activity activity = Robolectric.buildActivity(type).setup().get();
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Every full-screen type lays out under the status bar, which is transparent and drawn
            // by the window; only the light flag depends on IS_BAR_LIGHT.
            assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            assertEquals(type != DarkScreen.class, (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
            assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
            assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // A screen that does not implement EMIFullScreen leaves all system UI flags at 0.
        assertEquals(0, Robolectric.buildActivity(Screen.class).setup().get().getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void presentsControllersWithTheirParameters() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, String> order = new HashMap<>();
        order.put("id", "15");
        // A nested map value, carried as a serializable extra, next to a plain string one.
        params.put("order", order);
        params.put("mode", "view");

        screen._PresentViewController(LightScreen.class, params);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LightScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("view", next.getStringExtra("mode"));
        assertEquals(order, next.getSerializableExtra("order"));

        screen._PresentViewControllerClear(DarkScreen.class, params);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DarkScreen.class.getName(), next.getComponent().getClassName());
        // The clear variant sets exactly CLEAR_TOP and SINGLE_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertEquals("view", next.getStringExtra("mode"));
        screen._PresentViewControllerClear(DarkScreen.class, null);
        // Null parameters give an intent with no extras at all.
        assertNull(shadowOf(screen).getNextStartedActivity().getExtras());
    }

    @Test
    public void smsNeedsItsPermissionAndTheToastSaysSo() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Object sentBefore = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Without SEND_SMS the send returns false, shows the failure toast and sends nothing: the
        // shadow's last sent message stays the same object.
        assertFalse(screen.SendSMS("5551234", "Llego en 5 minutos"));
        assertEquals("No fue posible enviar SMS", ShadowToast.getTextOfLatestToast());
        assertSame(sentBefore, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Once the permission is granted the same call succeeds and the message text reaches the
        // SMS manager.
        assertTrue(screen.SendSMS("5551234", "Llego en 5 minutos"));
        assertEquals("SMS enviado", ShadowToast.getTextOfLatestToast());
        assertEquals("Llego en 5 minutos", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        screen._ShowToastMessage("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerCheckLogsOnlyWhenBatteryOptimizationsApply() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // When the app already ignores battery optimizations, PowerSettingsCheck must not log its
        // warning about launching the power settings.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Clears earlier logs so only this check's output is searched.
        ShadowLog.clear();
        screen.PowerSettingsCheck();
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.WARN && l.msg.contains("Launching power settings")));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // When optimizations apply, the warning is logged.
        screen.PowerSettingsCheck();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.WARN && l.msg.contains("Launching power settings")));
    }

    @Test
    public void keyboardIsShownForAViewAndHiddenFromTheFocusedOne() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        android.widget.EditText field = new android.widget.EditText(screen);
        screen.setContentView(field);
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);

        // ShowSoftKeyboard gives the field focus; idling lets any posted keyboard work run.
        screen.showKeyboard(field);
        ShadowLooper.idleMainLooper();
        assertTrue(field.hasFocus());
        shadowOf(screen).setCurrentFocus(field); // Robolectric's activity reports focus only when told
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Hiding is checked with the field reported as the current focus.
        screen.hideKeyboard();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void backIsRefusedWhenShouldGoBackSaysNo() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // With ShouldGoBack false the back press leaves the activity running; with true it
        // finishes.
        screen.goBack = false;
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.goBack = true;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
