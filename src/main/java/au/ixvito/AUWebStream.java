/*
 * Runs an Android started service that bridges a WebSocket server and a Bluetooth device through
 * AUBluetooth. onStartCommand reads the socket URL and opens the socket, and the server then
 * drives the device with text commands: EXIT drops the device, CONNECT address-pin connects to
 * one, and AT+ lines are sent to it. Device data reaches OnNewData, which decodes it and sends it
 * back through the socket as JSON. After a successful CONNECT, ChangeConnectionWSS moves the
 * socket to a URL whose last path segment is the device address. Status changes go out as
 * broadcast intents whose actions are the string constants. The fields __ws, wssAddress and __btT
 * are shared by all of these paths.
 */
package au.ixvito;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import au.quatetia.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class AUWebStream extends Service implements AUIStreamData, AUIBluetoothConnection{

    /**
     * The extra keys are prefixed with the class name. Only _WSS_ADDRESS is read in this class.
     */
    public static final String _WSS_ADDRESS = AUWebStream.class.getName() + "._WSS_ADDRESS";
    public static final String _DEVICE_ADDRESS = AUWebStream.class.getName() + "._DEVICE_ADDRESS";
    public static final String _DEVICE_PIN = AUWebStream.class.getName() + "._DEVICE_PIN";

    public static final String _SUCCESS_WS_CONNECTION = "SUCCESS_WS_CONNECTION";
    public static final String _ERROR_WS_CONNECTION = "ERROR_WS_CONNECTION";
    public static final String _CLOSE_WS_CONNECTION = "CLOSE_WS_CONNECTION";
    public static final String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";
    public static final String _COMAND = "COMAND";
    public static final String _EXIT = "EXIT";
    public static final String _CONNECT = "CONNECT";

    private WebSocket __ws;
    private String wssAddress = null;

    private AUBluetooth __btT;


    @Override
    public void onCreate() {
        super.onCreate();
        EMDebug._E(getClass().getName(), "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // A start with a null intent keeps the address stored by an earlier start.
            this.wssAddress = intent.getStringExtra(AUWebStream._WSS_ADDRESS);
        }
        if(this.wssAddress != null) {
            // A second start replaces the socket, so the old one is closed first.
            if(this.__ws != null)
                this.__ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service restart");
            StartWSClient(this.wssAddress);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMDebug._W(getClass().getName(), "onDestroy");
        if(this.__ws != null) {
            this.__ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
        }
        // The Bluetooth close broadcast is sent on every stop, whether or not a device was
        // connected.
        CloseBTConnection();
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    private void CloseBTConnection(){
        //DEJAR INSTANCIADOS LOS OBJETOS
        if(this.__btT != null){
            this.__btT._Close();
        }
    }

    private boolean ConnectToDevice(String address, String pin){
        // Any earlier device is closed before __btT is replaced.
        CloseBTConnection();
        this.__btT = new AUBluetooth(address,pin);
        // The service is passed both as the context and as the connection listener, so a
        // successful link arrives later in _OnConnected.
        return this.__btT._Connect(this, this);
    }

    private void StartWSClient(String url){
        Request request = new Request.Builder()
                .url(url)
                .build();
        EchoWebSocketListener listener = new EchoWebSocketListener();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        OkHttpClient okHttpClient = builder.build();
        this.__ws = okHttpClient.newWebSocket(request, listener);
        // The connect is already queued, so shutting down this per-call client's executor only
        // lets its threads end once they are idle.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    @Override
    public void OnNewData(List<byte[]> bytes) {
        // Each chunk is decoded as US-ASCII and appended in order. For example, chunks "OK" and
        // "\r\n" become "OK\r\n", which is sent as a single socket message.
        String text = "";
        try {
            for (byte[] v : bytes){
                text += new String(v, "US-ASCII");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        EMDebug._W(getClass().getName(), text);
        SendMessageToSocket(text);
    }

    @Override
    public void OnStopListen(int op_code) {
        EMDebug._E(getClass().getName(), "Stop Listen . . .");
        SendMessageToSocket("Conexión perdida!");
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }



    @Override
    public void _OnConnected(int status) {
        // Listening starts only after the connection callback. If it cannot start, the socket is
        // told about the error.
        if(!this.__btT._Listen((byte)10, this)){
            SendMessageToSocket("APP: ERROR AL CONECTAR");
        }
    }

    private void SendMessageToSocket(String message){
        // Every message sent to the server uses this three-key JSON object, with the text under
        // "mensaje".
        Map<String, String> datos = new HashMap<>();
        datos.put("mensaje", message);
        datos.put("usuario", "");
        datos.put("grupo", "");
        JSONObject jData = new JSONObject(datos);
        // This needs StartWSClient to have run so that __ws is set.
        this.__ws.send(jData.toString());
    }

    private void ChangeConnectionWSS(String newAddress){
        //Obtener address
        int iLastSlash = this.wssAddress.lastIndexOf("/") + 1;
        String baseAddress = this.wssAddress.substring(0, iLastSlash);
        String session = this.wssAddress.substring(iLastSlash);
        if(!newAddress.equals(session)){
            this.__ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
            this.wssAddress = baseAddress + newAddress;
            StartWSClient(this.wssAddress);
        }
    }

    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, String[] data) {
        Intent intent = new Intent(action);
        // Callers pass a two-element pair of key and value, such as {"error", message} or
        // {"device", address}.
        intent.putExtra(data[0], data[1]);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, with no binding.
        return null;
    }

    private final class EchoWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            EMDebug._W(getClass().getName(), "Connected");
            broadcastUpdate(_SUCCESS_WS_CONNECTION);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            EMDebug._W(getClass().getName(), text);
            //IDENTIFICAR TIPO DE COMANDO.
            if (text.equals(_EXIT)) {
                CloseBTConnection();
                if(__btT != null){
                    // The EXIT broadcast is sent only when a device object has been created.
                    broadcastUpdate(_EXIT);
                }
            } else if (text.startsWith(_CONNECT + " ") && text.length() > (_CONNECT + " ").length()) {
                String[] cmd = text.split(_CONNECT + " ")[1].split("-");
                if(cmd.length < 2){
                    SendMessageToSocket("APP: INFORMACION DE CONEXIÓN INCOMPLETA");
                    return;
                }
                String address = cmd[0];
                boolean connectionResult = false;
                // Text with six colon-separated parts is connected to directly as a hardware
                // address. Any other text goes through discovery.
                if (address.split(":").length == 6) {
                    connectionResult = ConnectToDevice(address, cmd[1]);
                    if (!connectionResult) {
                        EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:" + cmd[0]);
                        broadcastUpdate(_CONNECT, new String[]{"error", "Error al conectar con: " + cmd[0]});
                        return;
                    }
                    // The socket moves to the session named after the device only once the device
                    // has connected.
                    ChangeConnectionWSS(address);
                    broadcastUpdate(_CONNECT, new String[]{"device", address});
                }else{
                    CloseBTConnection();
                    __btT = new AUBluetooth(address, cmd[1]);
                    // The _Discover callback receives a device list and takes its first entry. An
                    // empty list is broadcast as an error.
                    __btT._Discover(AUWebStream.this, true, devices -> {
                        if(devices.size() < 1){
                            EMDebug._W(getClass().getName(), "No se encontro " + address);
                            broadcastUpdate(_CONNECT, new String[]{"error", "Dispositivo: " + address + ", no disponible"});
                            return;
                        }
                        BluetoothDevice device = devices.get(0);
                        // The discovered device's hardware address is used to connect, while the
                        // session switch and broadcasts still use the text from the command.
                        boolean connection = ConnectToDevice(device.getAddress(), cmd[1]);
                        if (!connection) {
                            EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:" + cmd[0]);
                            broadcastUpdate(_CONNECT, new String[]{"error", "Error al conectar con: " + cmd[0]});
                            return;
                        }
                        ChangeConnectionWSS(address);
                        broadcastUpdate(_CONNECT, new String[]{"device", address});
                    });
                }
            } else if (text.startsWith("AT+")) {
                // AT+ commands are dropped silently when no device object exists.
                if (__btT == null)
                    return;
                else {
                    boolean sendResult = __btT._Send(text);
                    if (!sendResult)
                        SendMessageToSocket("APP: ERROR AL ENVIAR");
                }
            }

        }


        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._E(getClass().getName(), "Desconnected:" + reason + ". Code:" + code);
            // Answers the server's close frame with 1000 so that the closing handshake completes.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            broadcastUpdate(_CLOSE_WS_CONNECTION);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            EMDebug._E("OnFailure", " . . . F A I L U R E  . . . ");
            // A failure is only logged and broadcast, and no new socket is opened here.
            broadcastUpdate(_ERROR_WS_CONNECTION);
            t.printStackTrace();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {}

    }

}
