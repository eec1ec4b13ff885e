/*
 * Checks the web socket client against a MockWebServer that upgrades the request. It covers text
 * and binary frames both ways, and the close code handed to the events object. The server listener
 * keeps the server-side socket and what it received. The Events subclass records each data and
 * close callback in events.
 */
package au.ixvito;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AUWebSocketClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /** What the server side of each socket received, and the socket itself. */
    final List<String> atServer = Collections.synchronizedList(new ArrayList<>());
    final AtomicReference<WebSocket> serverSide = new AtomicReference<>();

    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    class Events extends AUSocketEvents {
        Events(Context context) { super(context); }
        public boolean _OnData(String data, AUWorker<String> worker) { events.add("data " + data); return true; }
        public void OnClose(int code, AUWebSocketClient client) { events.add("close " + code); }
    }

    WebSocketListener serverListener() {
        return new WebSocketListener() {
            public void onOpen(WebSocket webSocket, Response response) { serverSide.set(webSocket); }
            public void onMessage(WebSocket webSocket, String text) { atServer.add(text); }
            public void onMessage(WebSocket webSocket, ByteString bytes) { atServer.add("bytes " + bytes.utf8()); }
        };
    }

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        // MockWebServer gives an http URL, so the client is given the ws scheme for the same host
        // and port.
        return server.url(path).toString().replace("http:", "ws:");
    }

    @Test
    public void sendsAndReceivesTextAndBytesAndReportsTheClose() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverListener()));
        AUWebSocketClient client = new AUWebSocketClient(app, url("/canal/7"), "canal", new Events(app));
        client._Exec();
        // serverSide is null until the server's onOpen runs, so sending must wait for both sides.
        assertTrue(AppStart.await(() -> client._IsWorking() && serverSide.get() != null));
        // The path given in the URL reaches the server unchanged.
        assertEquals("/canal/7", server.takeRequest().getPath());

        client._Send("hola");
        client._Send(ByteString.encodeUtf8("firma"));
        serverSide.get().send("pedido 15");
        serverSide.get().send(ByteString.encodeUtf8("en bytes"));
        // Binary from the client arrives as bytes, while binary from the server is delivered to
        // _OnData as its UTF-8 text, like a text frame.
        assertTrue(AppStart.await(() -> atServer.size() == 2 && events.size() == 2));
        assertEquals(List.of("hola", "bytes firma"), atServer);
        assertEquals(List.of("data pedido 15", "data en bytes"), events);

        // A normal close with code 1000 from the server reaches OnClose with that code and stops
        // the client.
        serverSide.get().close(1000, "fin");
        assertTrue(AppStart.await(() -> events.size() == 3));
        assertEquals("close 1000", events.get(2));
        assertFalse(client._IsWorking());
    }

    @Test
    public void aFailedConnectionReportsTheErrorClose() throws Exception {
        // A 404 answer fails the upgrade, so no socket opens.
        server.enqueue(new MockResponse().setResponseCode(404));
        AUWebSocketClient client = new AUWebSocketClient(app, url("/nada"), "nada", new Events(app));
        client._Exec();
        assertTrue(AppStart.await(() -> !events.isEmpty()));
        // A failed connection is reported as close code 1001, not as data.
        assertEquals(List.of("close 1001"), events);
    }
}
