/*
 * Feeds push messages whose info field is a JSON array into the messaging service, then reads back
 * what it posts through the shadow notification manager by the service's tag and an id. The first
 * array element picks the kind: 1 for a reminder, 2 for a rating request. Channels are created and
 * user 7 saved before each test; the last test shows that nothing is posted without a user.
 */
package service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNotifications;

import com.google.firebase.messaging.RemoteMessage;
import com.raldezo.delivery.BuildConfig;

import data.GeneralInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FreshProcess;

import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private NotificationListener listener;

    @Before
    public void setUp() {
        FreshProcess.start();
        EMNotifications._InitNotificationChannels(new java.util.HashMap<>(BuildConfig._NOTIFICATIONS), app);
        GeneralInfo.SaveUserData(app, Map.of("IdUsuario", "7", "IdEmpresa", "3"));
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    /**
     * id is the notification id the test expects that kind to use: 7 for reminders, 11 for
     * ratings.
     */
    private Notification receive(String info, int id) {
        listener.onMessageReceived(new RemoteMessage(Map.of("info", info)));
        return shadowOf(manager).getNotification(NotificationListener._TAG_MESSAGE, id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void reminderIsPostedOnTheHighChannelAndOpensMainActivity() {
        Notification reminder = receive("[\"1\",\"1\",\"2\"]", 7);

        // From ["1","1","2"], the second element counts scheduled orders and the third counts
        // pending ones.
        assertEquals("Recordatorio / Tienes 2 Pedidos pendientes \n y 1 Pedido Programado", text(reminder));
        assertEquals("High", reminder.getChannelId());
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The opening intent carries the whole info array.
        assertEquals(new ArrayList<>(List.of("1", "1", "2")), opens.getStringArrayListExtra("messageInfo"));
    }

    @Test
    public void reminderTextFollowsTheCounts() {
        // A count of one takes the singular, and a zero count drops its clause.
        assertEquals("Recordatorio / Tienes 1 Pedido pendiente", text(receive("[\"1\",\"0\",\"1\"]", 7)));
        assertEquals("Recordatorio / Tienes 2 Pedidos Programados", text(receive("[\"1\",\"2\",\"0\"]", 7)));
        // Both reminders use id 7, so the second replaces the first.
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void ratingIsPostedBesideTheReminder() {
        receive("[\"1\",\"1\",\"2\"]", 7);
        assertEquals("Calificar pedido / Tienes un pedido por calificar", text(receive("[\"2\"]", 11)));
        // The rating uses id 11, so it stands beside the reminder.
        assertEquals(2, manager.getActiveNotifications().length);
    }

    @Test
    public void nothingIsPostedWithoutASavedUser() {
        GeneralInfo.RemovePreferencesData(app);
        listener.onMessageReceived(new RemoteMessage(Map.of("info", "[\"2\"]")));
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
