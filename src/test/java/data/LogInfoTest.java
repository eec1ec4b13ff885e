package data;

import static org.junit.Assert.*;

import android.app.Application;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.FreshProcess;

import stubs.AppStart;
import stubs.StandInServers;
import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LogInfoTest {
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

    /**
     * All rows, oldest first; the last test expects null when the table has none.
     */
    private static List<HashMap<String, Object>> rows() {
        return EMLocalRequest._Load("LogInfo", "*", new String[]{}, "ORDER BY Id");
    }

    @Test
    public void startThenStopSendsTheSpanAndMarksItSent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the activity opened one span.
        assertEquals("0", rows().get(0).get("StatusAction"));
        controller.pause().stop();

        assertTrue(AppStart.await(() -> "2".equals(rows().get(0).get("StatusAction"))));
        Map<String, Object> span = StandInServers.USAGE.get(0);
        assertEquals(7L, span.get("IdUsuario"));
        assertEquals(3L, span.get("IdEmpresa"));
        // The span sent carries the row's start and end times exactly as stored.
        assertEquals(rows().get(0).get("DateActive"), span.get("Inicio"));
        assertEquals(rows().get(0).get("DateBackground"), span.get("Fin"));
        assertEquals(EMGeneralInfo.GetUUID(app), span.get("Identificador"));
    }

    @Test
    public void aSpanLeftOpenMoreThanAnHourIsClosedAtOneHour() throws Exception {
        // Stands for a span opened two hours ago and never closed.
        long twoHoursAgo = System.currentTimeMillis() - 7200_000L;
        HashMap<String, Object> open = new HashMap<>();
        open.put("DateActive", EMGeneralInfo._DateToISO(new Date(twoHoursAgo)));
        open.put("StatusAction", 0);
        EMLocalRequest.SaveV3("LogInfo", List.of(open), null);

        // Becoming active again closes the old span at its start plus 3600000 ms. It also opens a
        // new span, the second row, with status 0.
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.BECOME_ACTIVE);

        assertTrue(AppStart.await(() -> StandInServers.USAGE.size() == 1));
        Map<String, Object> span = StandInServers.USAGE.get(0);
        assertEquals(EMGeneralInfo._DateToISO(new Date(twoHoursAgo + 3600_000L)), span.get("Fin"));
        assertEquals("0", rows().get(1).get("StatusAction"));
    }

    @Test
    public void aSpanNotTakenByTheServerIsSentAgainOnTheNextChange() throws Exception {
        StandInServers.stop();
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.BECOME_ACTIVE);
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.ENTER_BACKGROUND);
        // The sleep and the immediate await leave time for the upload to fail while the server is
        // down.
        Thread.sleep(500);
        AppStart.await(() -> true);
        assertEquals("1", rows().get(0).get("StatusAction"));

        StandInServers.start(false);
        // The next change sends the old span again, and the server gets it only once.
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.BECOME_ACTIVE);
        assertTrue(AppStart.await(() -> "2".equals(rows().get(0).get("StatusAction"))));
        assertEquals(1, StandInServers.USAGE.size());
    }

    @Test
    public void nothingIsLoggedWithoutAUserOrAnOpenSpan() {
        // No span is open yet, so going to the background adds nothing. Then, with the user
        // removed, becoming active adds nothing either.
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.ENTER_BACKGROUND);
        GeneralInfo.RemovePreferencesData(app);
        LogInfo._CreateTable();
        LogInfo.AddInfoLog(app, LogInfo.ACTION_LOG.BECOME_ACTIVE);
        assertNull(rows());
    }
}
