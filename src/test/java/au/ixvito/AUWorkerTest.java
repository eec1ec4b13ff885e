/*
 * Tests the lifecycle broadcasts of AUWorker and AUBackgroundTasks, plus the boot handling of
 * AUBroadcastReceiver. Ticker returns two static methods of this class as its tasks and sleeps 40
 * ms between rounds, and the methods append to the shared ticks list. Failing records a failure
 * during run and then calls onDestroy itself. A receiver registered in setUp stores each broadcast
 * as its action, with the AUWorker class name removed, followed by the identifier extra.
 */
package au.ixvito;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import au.lorronia.EMGeneralInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AUWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static because the task methods are static and reach the list only through reflection; setUp
     * clears it before each test.
     */
    static final List<String> ticks = Collections.synchronizedList(new ArrayList<>());

    public static void Tick(String who) {
        ticks.add(who);
    }

    public static void Tock() {
        ticks.add("tock");
    }

    static class Ticker extends AUBackgroundTasks {
        Ticker(Context context) { super(context, "ticker-1", "Ticker", null); }
        /**
         * The tasks run in list order, Tick then Tock, so the first three entries are one full
         * round plus the start of the next.
         */
        protected List<Method> GetTasks() throws NoSuchMethodException { return List.of(AUWorkerTest.class.getMethod("Tick", String.class), AUWorkerTest.class.getMethod("Tock")); }
        protected Object[] GetParams(Method method, Class<?>[] par) { return new Object[]{"repartidor"}; }
        @Override
        protected int GetSleepTime() { return 40; }
    }

    static class Failing extends AUWorker<String> {
        Failing(Context context) { super(context, "failing-1", "Failing", null); }
        public void run() {
            // The failure is set after OnWorking and before onDestroy, so the end-of-life
            // broadcast reports DEAD_FAIL instead of a normal death.
            OnWorking();
            __failure = new IllegalStateException("sin datos");
            onDestroy();
        }
    }

    @Before
    public void setUp() {
        FreshProcess.start();
        ticks.clear();
        IntentFilter filter = new IntentFilter(AUWorker._WORKER_RUNNING);
        filter.addAction(AUWorker._WORKER_DEAD_OK);
        filter.addAction(AUWorker._WORKER_DEAD_FAIL);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The class-name part is stripped from the action, leaving strings such as
                // "_WORKER_RUNNING ticker-1" to compare against.
                broadcasts.add(intent.getAction().replace(AUWorker.class.getName(), "") + " " + intent.getStringExtra("identifier"));
            }
        }, filter);
    }

    @Test
    public void backgroundWorkerRunsItsTasksUntilKilled() throws Exception {
        Ticker ticker = new Ticker(app);
        ticker._Exec();
        assertTrue(AppStart.await(() -> ticks.size() >= 3));
        assertEquals(List.of("repartidor", "tock", "repartidor"), ticks.subList(0, 3));
        // After three ticks the worker still reports that it is working, and its first broadcast
        // was RUNNING.
        assertTrue(ticker._IsWorking());
        assertEquals("_WORKER_RUNNING ticker-1", broadcasts.get(0));

        ticker._Kill();
        // After _Kill, the second broadcast is the plain DEAD action, not DEAD_FAIL, and
        // _IsWorking turns false.
        assertTrue(AppStart.await(() -> broadcasts.size() == 2));
        assertEquals("_WORKER_DEAD ticker-1", broadcasts.get(1));
        assertFalse(ticker._IsWorking());
        int count = ticks.size();
        // 150 ms covers several 40 ms sleeps, so an unchanged count shows that the task loop
        // really stopped.
        Thread.sleep(150);
        assertEquals(count, ticks.size());
    }

    @Test
    public void aFailingWorkerEndsWithDeadFail() throws Exception {
        new Failing(app)._Exec();
        assertTrue(AppStart.await(() -> broadcasts.size() == 2));
        // Exactly two broadcasts arrive, RUNNING and then DEAD_FAIL, both with the worker's
        // identifier.
        assertEquals(List.of("_WORKER_RUNNING failing-1", "_WORKER_DEAD_FAIL failing-1"), broadcasts);
    }

    @Test
    public void broadcastReceiverRunsTheSettingsSetup() {
        // The field is cleared first, so the assertion proves that onReceive set it again.
        EMGeneralInfo._APP_ID = null;
        new AUBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.raldezo.deliveryassistant", EMGeneralInfo._APP_ID);
    }
}
