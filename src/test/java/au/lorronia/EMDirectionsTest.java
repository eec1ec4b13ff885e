/*
 * Tests EMDirections route lookup against a MockWebServer that serves three queued answers in
 * order, and address lookup against the servers started by StandInServers. The route tests check
 * the JSON request body, the parsed list of route maps in both the synchronous and the callback
 * form, and the null result for an object answer.
 */
package au.lorronia;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FreshProcess;

import stubs.AppStart;
import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class EMDirectionsTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void routesOfAnArrayAnswerSyncAndAsyncAndNullForAMapAnswer() throws Exception {
        String routes = "[{\"distancia\":\"12.5\",\"puntos\":[\"a\",\"b\"]}]";
        // The three answers are used in call order: the synchronous call, the async call, and then
        // the final call that gets the object answer.
        server.enqueue(new MockResponse().setBody(routes));
        server.enqueue(new MockResponse().setBody(routes));
        server.enqueue(new MockResponse().setBody("{\"error\":\"sin ruta\"}"));
        String url = server.url("/rutas").toString();
        HashMap<String, Object> options = new HashMap<>();
        options.put("modo", "auto");

        List<HashMap<String, Object>> sync = EMDirections._FindRoutesSync(url, 19.4, -99.1, 19.5, -99.2, options);
        assertEquals("12.5", sync.get(0).get("distancia"));
        // Gson reads JSON numbers as doubles, so the coordinates compare as lists of doubles; the
        // options entry appears as a top-level "modo" key beside origen and destino.
        Map<?, ?> sent = new com.google.gson.Gson().fromJson(server.takeRequest().getBody().readUtf8(), Map.class);
        assertEquals(List.of(19.4, -99.1), sent.get("origen"));
        assertEquals(List.of(19.5, -99.2), sent.get("destino"));
        assertEquals("auto", sent.get("modo"));

        AtomicReference<List<HashMap<String, Object>>> async = new AtomicReference<>();
        // Null options are accepted, and the result list reaches the callback.
        EMDirections._FindRoutes(url, 1, 2, 3, 4, null, (id, result, error) -> async.set(result));
        assertTrue(AppStart.await(() -> async.get() != null));
        assertEquals(List.of("a", "b"), async.get().get(0).get("puntos"));

        // An answer that is a JSON object rather than an array gives null.
        assertNull(EMDirections._FindRoutesSync(url, 1, 2, 3, 4, null));
    }

    @Test
    public void addressLookupReturnsTheFirstUbicacionOfTheGeoService() throws Exception {
        StandInServers.start(false);
        try {
            assertEquals("Lat 19.4326, Lon -99.1332", EMDirections._FindAddressSync(19.4326, -99.1332, new HashMap<>()));
        } finally {
            // The servers are stopped in finally, so a failed assertion does not leave them
            // running for later tests.
            StandInServers.stop();
        }
    }
}
