/*
 * Robolectric tests that drive an AUWebStream service through a local WebSocket server. setUp
 * starts the server and starts the service with the ws address of "/stream/inicio". It then waits
 * until that socket is open and a SUCCESS_WS_CONNECTION broadcast has arrived. Each test sends
 * text commands down the open socket for a path and checks two things: the broadcasts recorded in
 * updates, and the texts the server received on each path. ADDRESS, device, deviceReceived and
 * deviceSends come from AUBluetoothTest by static import, and message comes from
 * AUBluetoothWSClientTest.
 */
package au.ixvito;

import static au.ixvito.AUBluetoothTest.*;
import static au.ixvito.AUBluetoothWSClientTest.message;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AUWebStreamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SocketServer server = new SocketServer();
    /**
     * The broadcast receiver fills this list while AppStart.await polls it, so it is a
     * synchronized list.
     */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<AUWebStream> stream;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        // Both Bluetooth permissions are granted before the service is built, so the service
        // already holds them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        IntentFilter filter = new IntentFilter(AUWebStream._CONNECT);
        filter.addAction(AUWebStream._EXIT);
        filter.addAction(AUWebStream._SUCCESS_WS_CONNECTION);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is flattened to one string, and a device extra wins over an error
                // extra; for example, a CONNECT carrying device "Bascula" is stored as "CONNECT
                // device Bascula", and a broadcast with neither extra is stored as the bare
                // action.
                updates.add(intent.getAction() + (intent.hasExtra("device") ? " device " + intent.getStringExtra("device")
                        : intent.hasExtra("error") ? " error " + intent.getStringExtra("error") : ""));
            }
        }, filter);
        server.start();
        stream = Robolectric.buildService(AUWebStream.class,
                new Intent().putExtra(AUWebStream._WSS_ADDRESS, server.ws("/stream/inicio"))).create().startCommand(0, 1);
        // Setup fails here unless the service opened the start path and announced success, so
        // every test begins with that one socket open.
        assertTrue(AppStart.await(() -> server.open.containsKey("/stream/inicio") && updates.contains("SUCCESS_WS_CONNECTION")));
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server stops; the server's shutdown then closes any
        // sockets that are still open.
        stream.destroy();
        server.shutdown();
    }

    /**
     * Device sockets open asynchronously after a CONNECT, so this waits for the path to appear
     * before sending; calling open.get(path) too early would return null.
     */
    private void command(String path, String text) throws Exception {
        assertTrue(AppStart.await(() -> server.open.containsKey(path)));
        server.open.get(path).send(text);
    }

    @Test
    public void connectByAddressThenCommandsAndDataFlowBothWays() throws Exception {
        device(ADDRESS, "Bascula", BluetoothDevice.BOND_BONDED);
        String devicePath = "/stream/" + ADDRESS;
        // Connects by address; the part after "-" is not part of the device key, because the
        // broadcast and the new path use ADDRESS alone.
        command("/stream/inicio", "CONNECT " + ADDRESS + "-1234");
        assertTrue(AppStart.await(() -> updates.contains("CONNECT device " + ADDRESS)));

        command(devicePath, "AT+PESO");
        // The command reaches the device with a newline added: the 7 characters of "AT+PESO" plus
        // "\n" make the 8 bytes read.
        assertEquals("AT+PESO\n", deviceReceived(8));
        deviceSends("12.5 kg\n");
        // Data also flows back: what the device writes arrives as exactly one text on its own
        // path.
        assertTrue(AppStart.await(() -> server.at(devicePath).size() == 1));
        assertEquals("12.5 kg\n", message(server.at(devicePath).get(0)));

        // A malformed CONNECT sent on a device socket is answered on that same socket with an
        // incomplete-connection message, which becomes the second text there.
        command(devicePath, "CONNECT abc");
        assertTrue(AppStart.await(() -> server.at(devicePath).size() == 2));
        assertEquals("APP: INFORMACION DE CONEXIÓN INCOMPLETA", message(server.at(devicePath).get(1)));

        command(devicePath, "EXIT");
        assertTrue(AppStart.await(() -> updates.contains("EXIT")));
    }

    @Test
    public void connectByNameFindsTheDeviceFirst() throws Exception {
        // The bonded device is named "Bascula-3", but the command asks for "Bascula-1234"; the
        // expectations below use only "Bascula" as the key.
        BluetoothDevice found = device(ADDRESS, "Bascula-3", BluetoothDevice.BOND_BONDED);
        command("/stream/inicio", "CONNECT Bascula-1234");
        // A name rather than an address makes the service start discovery, so the test waits for
        // the adapter to report discovering.
        assertTrue(AppStart.await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering()));
        // Discovery is simulated by sending the found and finished broadcasts by hand; idling the
        // main looper then runs the receivers.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();

        assertTrue(AppStart.await(() -> updates.contains("CONNECT device Bascula")));
        assertTrue(AppStart.await(() -> server.open.containsKey("/stream/Bascula")));
    }
}
