/*
 * Robolectric tests of the app's foreground service together with the launcher activity that
 * starts and binds it. setUp creates the service, wires its binder to bind requests, sets up the
 * launcher and has it start the service, then replays the launcher's start intent into
 * onStartCommand. The tests then check the foreground notification, that a listed worker keeps the
 * service running after the activity is destroyed, that without workers it stops along with the
 * activity, and that repeated stop calls unbind only once.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;

import au.ixvito.AUService;
import au.ixvito.AUWorker;

import com.raldezo.delivery.BuildConfig;
import com.raldezo.delivery.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppService> service;
    private ActivityController<Launcher> launcher;

    public static class AppService extends AUService {}

    public static class Launcher extends EMViewController implements EMILauncherController<AppService> {
        int connected;
        public HashMap<String, HashMap<String, String>> _GetNotificationsConfig() { return BuildConfig._NOTIFICATIONS; }
        @Override
        protected int GetAppServiceIcon() { return R.mipmap.ic_launcher; }
        @Override
        protected void OnAppServiceConnected() { connected++; }
        void start() { StartAppService(BuildConfig._NOTIFICATIONS_FG.get("Default")); }
        void stop() { StopAppService(); }
    }

    static class Job extends AUWorker<String> {
        Job(Context context) { super(context, "job-1", "Job", null); }
        public void run() { OnWorking(); }
    }

    @Before
    public void setUp() {
        FreshProcess.start();
        service = Robolectric.buildService(AppService.class).create();
        // Maps the service's component to the binder of this very instance, so the launcher's bind
        // request connects to the service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), service.get().onBind(null));
        launcher = Robolectric.buildActivity(Launcher.class).setup();
        launcher.get().start();
        // The launcher only requested the start; replaying its intent runs onStartCommand with the
        // launcher, icon and notification config extras, and startForeground is called only when
        // the config extra is present.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs pending main-thread work, such as the service-connected callback that increments
        // connected.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serviceRunsInTheForegroundAndTheActivityIsBound() {
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Default", shown.getChannelId());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals("Delivery Assistant", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notificaciones no importantes", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Launcher.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, launcher.get().connected);
        assertEquals("Avisos", app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("High").getName());
    }

    @Test
    public void aRunningWorkerKeepsTheServiceAliveWhenTheActivityGoes() throws Exception {
        Job job = new Job(app);
        job._Exec();
        // _Exec is expected to announce the worker by broadcast; AUService's receiver stores
        // identifier to class name, so the test waits until job-1 appears.
        assertTrue(AppStart.await(() -> service.get()._GetWorkers().containsKey("job-1")));
        assertEquals(Job.class.getName(), service.get()._GetWorkers().get("job-1"));

        launcher.pause().stop().destroy();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The activity's connection was unbound, yet with a worker listed the service did not stop
        // itself.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        job._Kill();
        // Delivers the worker's end broadcast, after which the receiver removes job-1.
        ShadowLooper.idleMainLooper();
        assertTrue(service.get()._GetWorkers().isEmpty());
    }

    @Test
    public void withoutWorkersTheServiceStopsWithTheActivity() {
        launcher.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void stopAppServiceStopsAndUnbindsOnce() {
        // Calling stop twice and then destroying the activity must still leave exactly one unbound
        // connection.
        launcher.get().stop();
        launcher.get().stop();
        launcher.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
