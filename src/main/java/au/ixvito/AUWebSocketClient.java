/*
 * Runs a worker that opens an OkHttp WebSocket to the URL held in the worker identifier and passes
 * every incoming frame to the event listener as text. The base class starts it through onCreate,
 * which here only builds the socket; OkHttp then does the network work and calls the inner
 * listener. onOpen marks the worker as running. onClosing and onFailure first notify an
 * AUSocketEvents listener, then end the worker through onDestroy. The __failure field links them:
 * onFailure sets it so that onDestroy skips closing the socket and the base class reports a failed
 * end.
 */
package au.ixvito;

import android.content.Context;

import au.quatetia.EMDebug;

import java.io.EOFException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class AUWebSocketClient extends AUWorker<String> {

    private WebSocket __ws;

    public AUWebSocketClient(Context context, String identifier, String name, AUWorkerEvents eventListener) {
        super(context, identifier, name, eventListener);
        __wakeLockNeeded = true;
    }

    @Override
    public void onCreate() {
        // Calling run directly replaces the base behaviour of starting a thread, since OkHttp
        // handles connecting and reading on its own threads.
        run();
    }

    @Override
    public void run() {
        Request request = new Request.Builder()
                .url(this._identifier)
                .build();
        AUWSListener listener = new AUWSListener();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A failed connect gives up after 15 seconds, and a ping every 3 seconds makes an
        // unanswered peer end in onFailure instead of staying silent.
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        builder.pingInterval(3, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();
        this.__ws = okHttpClient.newWebSocket(request, listener);
        // The connect is already queued by newWebSocket. Shutting down this per-call client's
        // executor lets its threads end when idle, because nothing more is enqueued on it.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    @Override
    protected void PrintDeadStatus(String failReason) {
        // An EOFException is logged at debug level as a plain connection loss, and any other
        // throwable is logged as an error.
        if(this.__failure instanceof EOFException){
            EMDebug._D("Connection lost: " + this.__failure.toString());
        }else {
            EMDebug._E(this.__failure, null);
        }
    }

    @Override
    public void onDestroy() {
        // The socket is closed only when no failure was recorded, because onFailure means the
        // socket has already ended.
        if(this.__failure == null && this.__ws != null){
            this.__ws.close(AUWSListener.NORMAL_CLOSURE_STATUS, "Stop signal");
        }
        super.onDestroy();
    }

    /**
     * Both overloads need run to have set __ws first.
     */
    public void _Send(String msg){
        this.__ws.send(msg);
    }
    public void _Send(ByteString bytes){ this.__ws.send(bytes); }


    protected void OnData(String data) {
        if(this.__eventListener != null) {
            this.__eventListener._OnData(data, this);
        }
    }

    private class AUWSListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000; //Normal close connection.
        private static final int ERROR_CLOSURE_STATUS = 1001; //Error in connection

        @Override
        public final void onOpen(WebSocket webSocket, Response response) {
            OnWorking();
        }

        @Override
        public final void onMessage(WebSocket webSocket, String text) {
            OnData(text);
        }

        @Override
        public final void onMessage(WebSocket webSocket, ByteString bytes) {
            OnData(bytes.utf8()); //TRABAJA CON STRINGS, aunque reciba bytes los convertirá en string
        }

        @Override
        public final void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._I("Disconnected:" + reason + ". Code:" + code);
            // Answers the peer's close frame with 1000 so that the closing handshake completes.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents) __eventListener).OnClose(code, AUWebSocketClient.this);
            }
            __working = false;
            onDestroy();
        }

        @Override
        public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents) __eventListener).OnClose(ERROR_CLOSURE_STATUS, AUWebSocketClient.this);
            }
            // This is set before onDestroy so that the close call is skipped and the base class
            // broadcasts the failure status.
            __failure = t;
            onDestroy();
        }

    }
}
