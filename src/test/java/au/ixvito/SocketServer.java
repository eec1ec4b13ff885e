/*
 * A MockWebServer dispatcher that upgrades every request to a WebSocket and keeps its state by
 * request path. The open map holds a path's socket from onOpen until onClosing. The received map
 * collects the texts for each path and outlives the socket. Tests call start, use ws(path) as the
 * address to connect to, inspect open and at, and finish with shutdown.
 */
package au.ixvito;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A WebSocket server that keeps, for each path, its open socket and the texts it received. */
class SocketServer {
    final MockWebServer server = new MockWebServer();
    final Map<String, WebSocket> open = new ConcurrentHashMap<>();
    final Map<String, List<String>> received = new ConcurrentHashMap<>();

    SocketServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The list is created before the upgrade, so onMessage never finds it missing;
                // putIfAbsent keeps earlier texts if the same path connects again.
                received.putIfAbsent(path, Collections.synchronizedList(new ArrayList<>()));
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    public void onOpen(WebSocket webSocket, Response response) { open.put(path, webSocket); }
                    public void onMessage(WebSocket webSocket, String text) { received.get(path).add(text); }
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        open.remove(path);
                        // Replying with the peer's close code completes the close handshake from
                        // this side.
                        webSocket.close(code, null);
                    }
                });
            }
        });
    }

    String ws(String path) {
        return server.url(path).toString().replace("http:", "ws:");
    }

    void start() throws java.io.IOException {
        server.start();
    }

    void shutdown() throws java.io.IOException {
        // Every socket that is still open is closed with code 1001 (going away) before the server
        // stops.
        for (WebSocket socket : open.values()) socket.close(1001, null);
        server.shutdown();
    }

    List<String> at(String path) {
        // An empty list is returned for a path that never connected, so polling size() works
        // before the first connection.
        return received.getOrDefault(path, Collections.emptyList());
    }
}
