/*
 * Checks the service that joins a Bluetooth device to web sockets. setUp opens a control socket at
 * /bt/control on a local socket server. It also records the service's local CONNECT and
 * CLOSE_BT_CONNECTION broadcasts with their device or error extra. On a successful connect the
 * control socket gets a status message and a socket named after the device address opens; lines
 * from the device go to that socket, and text sent to the service goes to the device. Failures
 * come back as CONNECT broadcasts carrying an error.
 */
package au.ixvito;

import static au.ixvito.AUBluetoothTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AUBluetoothWSClientTest {
    /**
     * With the shared address this gives /bt/00:11:22:33:44:55.
     */
    static final String DEVICE_PATH = "/bt/" + ADDRESS;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SocketServer server = new SocketServer();
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    private AUBluetoothWSClient client;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        IntentFilter filter = new IntentFilter(AUBluetoothWSClient._CONNECT);
        filter.addAction(AUBluetoothWSClient._CLOSE_BT_CONNECTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction() + " " + (intent.hasExtra("device") ? "device " + intent.getStringExtra("device")
                        : intent.hasExtra("error") ? "error " + intent.getStringExtra("error") : ""));
            }
        }, filter);
        server.start();
        client = new AUBluetoothWSClient(app, server.ws("/bt/control"), "control", null);
        client._Exec();
        // Tests start only once the server holds the open control socket.
        assertTrue(AppStart.await(() -> server.open.containsKey("/bt/control")));
    }

    @After
    public void tearDown() throws Exception {
        // Dropped first: the socket's close reply, on localhost at once, would run onDestroy again
        // on okhttp's thread while this one is still closing the link.
        client.CloseBTConnection();
        client._Kill();
        server.shutdown();
    }

    static String message(String json) {
        // Every message is JSON with empty usuario and grupo fields; only mensaje carries the
        // text.
        Map<?, ?> map = new Gson().fromJson(json, Map.class);
        assertEquals("", map.get("usuario"));
        assertEquals("", map.get("grupo"));
        return (String) map.get("mensaje");
    }

    @Test
    public void theDeviceLinesGoToTheSocketNamedAfterItsAddress() throws Exception {
        device(ADDRESS, "Bascula", BluetoothDevice.BOND_BONDED);
        client.ConnectToDevice(ADDRESS, "1234");
        // The local CONNECT broadcast is delivered on the main looper, so the looper is idled
        // before the updates are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("CONNECT device " + ADDRESS), updates);
        assertEquals("Bluetooth: Connection successful", message(server.at("/bt/control").get(0)));
        assertTrue(AppStart.await(() -> server.open.containsKey(DEVICE_PATH) && client._IsBluetoothConnected()));

        deviceSends("peso 12.5\n");
        assertTrue(AppStart.await(() -> server.at(DEVICE_PATH).size() == 1));
        // A line from the device is forwarded whole, newline included, as the mensaje of one
        // message.
        assertEquals("peso 12.5\n", message(server.at(DEVICE_PATH).get(0)));

        assertTrue(client.SendToBluetooth("AT+TARA"));
        // The newline is added on the way to the device, so 8 bytes arrive.
        assertEquals("AT+TARA\n", deviceReceived(8));

        client.ConnectToDevice(ADDRESS, "1234");
        assertTrue(AppStart.await(() -> server.at(DEVICE_PATH).size() == 2));
        // Connecting again while linked answers on the device socket with a busy message.
        assertEquals("APP: Dispositivo movil en uso", message(server.at(DEVICE_PATH).get(1)));

        // Closing the device socket from the server side ends the Bluetooth link.
        server.open.get(DEVICE_PATH).close(1000, null);
        assertTrue(AppStart.await(() -> !client._IsBluetoothConnected()));
        // The socket is taken before _Kill so the test can watch it close after the service goes.
        android.bluetooth.BluetoothSocket link = socket();
        client._Kill();
        assertTrue("the link goes with the service", AppStart.await(() -> !link.isConnected()));
    }

    @Test
    public void aDeviceNotFoundIsReportedAsUnavailable() {
        client.ConnectToDevice("Bascula", "1234");
        // No device named Bascula was found before discovery ended, so CONNECT carries the
        // unavailable error.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("CONNECT error Dispositivo: Bascula, no disponible"), updates);
        // Sending with no link is refused.
        assertFalse(client.SendToBluetooth("AT+TARA"));
    }

    @Test
    public void aFailedConnectIsReported() throws IOException {
        device(ADDRESS, "Bascula", BluetoothDevice.BOND_BONDED);
        socket().close(); // the device refuses the link
        client.ConnectToDevice(ADDRESS, "1234");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("CONNECT error Error al conectar con: " + ADDRESS), updates);
    }
}
