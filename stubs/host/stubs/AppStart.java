// Stand-in for the Android host that starts the app: Robolectric plays the phone. It brings up the
// stand-in servers, launches ui.MainActivity as Android would, lets the page log in through the
// "Mobile" bridge, sends the app to the background, hands NotificationListener one data message
// as the messaging service would, and prints what the app shows and does.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import au.galdavo.EMTokenManager;

import com.google.firebase.messaging.RemoteMessage;
import com.raldezo.delivery.R;

import data.JScriptInterface;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import service.NotificationListener;
import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static void say(String what) {
        System.out.println("[app] " + what);
    }

    /** Runs the main looper until the condition holds, as the phone would while it waits. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the services the activity started, as Android would. */
    public static void runStartedServices() {
        Intent started;
        // Unlike Android, which runs every service that is started, this loop runs only intents
        // that name EMTokenManager and drops the rest. It also runs handleIntent on the calling
        // thread, where Android's IntentService would use a worker thread.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (EMTokenManager.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildIntentService(EMTokenManager.class, started).create().handleIntent().destroy();
    }

    @Test
    public void start() throws Exception {
        StandInServers.start(true);
        try {
            run();
        } finally {
            Thread.sleep(300);
            StandInServers.stop();
        }
    }

    private void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        say("MainActivity created, started and resumed");
        say("URL loaded: " + web.getLastLoadedUrl());
        say("JavaScript bridge: Mobile -> " + web.getJavascriptInterface("Mobile").getClass().getName());
        say("loading overlay shown: " + ShadowDialog.getLatestDialog().isShowing() + ", web view visible: " + (webView.getVisibility() == 0));
        say("permissions asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.getNotificationChannels().forEach(c -> say("notification channel: " + c.getId() + " (" + c.getName() + ")"));

        runStartedServices();
        say("push token saved: " + EMTokenManager._GetSavedToken(app));

        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        say("page finished: overlay shown " + ShadowDialog.getLatestDialog().isShowing() + ", web view visible: " + (webView.getVisibility() == 0));

        JScriptInterface bridge = (JScriptInterface) web.getJavascriptInterface("Mobile");
        bridge._SaveAPPInfo("{\"IdUsuario\":\"7\",\"IdEmpresa\":\"3\",\"user\":\"ana\",\"pass\":\"secreto\"}");
        say("page saved its user through Mobile._SaveAPPInfo; Mobile._LoadAPPInfo gives " + bridge._LoadAPPInfo());
        await(() -> StandInServers.TOKENS.containsKey("7"));
        say("token on the server for user 7: " + StandInServers.TOKENS.get("7"));

        controller.pause().stop();
        controller.restart().resume();
        say("app went to the background and came back; now it goes to the background again");
        controller.pause().stop();
        await(() -> !StandInServers.USAGE.isEmpty());
        say("usage spans on the server: " + StandInServers.USAGE.size());

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onMessageReceived(new RemoteMessage(Collections.singletonMap("info", "[\"1\",\"1\",\"2\"]")));
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            say("notification posted on channel " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        await(() -> !StandInServers.LOG_LINES.isEmpty());
        say("log lines received by the log server: " + StandInServers.LOG_LINES.size());
        controller.destroy();
    }
}
