package au.ixvito;

import android.content.Context;

/**
 * Worker events of a WebSocket client that also wants to know when the socket closes.
 */
public abstract class AUSocketEvents extends AUWorkerEvents<String> {

    public AUSocketEvents(Context context){
        super(context);
    }

    /**
     * @param code close code, 1001 when the connection failed
     */
    public abstract void OnClose(int code, AUWebSocketClient client);
}
