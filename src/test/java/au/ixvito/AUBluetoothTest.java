/*
 * Checks the Bluetooth link class against Robolectric's shadow adapter, devices and sockets. It
 * covers connecting by address or by device name, discovery and PIN bonding, framing of incoming
 * bytes, the three send forms and the reports made through the connection listener. The listener
 * records each status or stop code in link, along with the thread of the connect report. The tests
 * expect status 0 for a made link, 1 for a failed connect and 2 for a device not found, and stop
 * 10 for a refused bond and 0 for a dropped link. Broadcasts are sent by hand and the main looper
 * idled so the class's receivers run, and work done on other threads is polled for.
 */
package au.ixvito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppStart;
import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class AUBluetoothTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> link = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread connectedOn;
    private final AUIBluetoothConnection listener = new AUIBluetoothConnection() {
        public void _OnConnected(int status) { connectedOn = Thread.currentThread(); link.add("connected " + status); }
        public void OnStopListen(int opCode) { link.add("stop " + opCode); }
    };

    @Before
    public void setUp() {
        FreshProcess.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    static BluetoothDevice device(String address, String name, int bond) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    /** The RFCOMM socket of the device, as the code opened it. */
    static BluetoothSocket socket() throws IOException {
        // The tests rely on this returning the socket the class opened for the same address and
        // UUID, so what they feed in or read out reaches the class.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static String join(List<byte[]> chunks) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) all.write(chunk, 0, chunk.length);
        // Chunks are joined before decoding, so a multibyte character split across two reads still
        // decodes whole.
        return all.toString(StandardCharsets.UTF_8);
    }

    static void deviceSends(String text) throws IOException {
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.UTF_8));
        feeder.flush();
    }

    static String deviceReceived(int length) throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[length];
        // read counts the bytes so far; a read can return fewer than asked, so the loop goes on
        // until exactly length bytes are in.
        int read = 0;
        while (read < length) read += sink.read(bytes, read, length - read);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void broadcast(String action, BluetoothDevice device, int bondState) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        // Receivers run on the main looper, so idling it delivers the broadcast before this method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** The link made from a broadcast (bond or discovery), which comes on a thread of its own. */
    private List<String> linkFromAReceiver() throws InterruptedException {
        // Waits up to 100 rounds of 50 ms, five seconds in all, for the first report.
        for (int i = 0; i < 100 && link.isEmpty(); i++) Thread.sleep(50);
        assertNotSame("connect blocks, so not on the main thread", Thread.currentThread(), connectedOn);
        return link;
    }

    @Test
    public void byAddressItFramesWhatTheDeviceSendsAndSendsInThreeForms() throws Exception {
        device(ADDRESS, "Impresora", BluetoothDevice.BOND_BONDED);
        AUBluetooth bt = new AUBluetooth(app, ADDRESS, "1234");
        bt._Connect(listener);
        // With a bonded device at the address, the report comes before _Connect returns, on the
        // test's own thread.
        assertEquals(List.of("connected 0"), link);
        assertTrue(bt._IsConnected());

        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        assertTrue(bt._Listen((byte) '\n', data -> frames.add(join(data))));
        // With a newline delimiter, ab\ncd gives the frame ab\n and keeps cd, which opens the next
        // frame, cdef\n, once ef\n arrives.
        deviceSends("ab\ncd");
        assertTrue(AppStart.await(() -> frames.size() == 1));
        assertEquals("ab\n", frames.get(0));
        deviceSends("ef\n");
        assertTrue(AppStart.await(() -> frames.size() == 2));
        assertEquals("cdef\n", frames.get(1));

        assertTrue(bt._Send("AT+PING"));
        assertTrue(bt._Send("ñ", "UTF-8"));
        assertTrue(bt._Send(new byte[]{'!'}));
        // The string form adds a newline and the charset form does not: AT+PING\n is 8 bytes, ñ in
        // UTF-8 is 2 and ! is 1, which makes 11 in all.
        assertEquals("AT+PING\nñ!", deviceReceived(11));
        bt._Close();
        assertTrue("the listen thread closes the link", AppStart.await(() -> !bt._IsConnected()));
    }

    @Test
    public void withNulTheDelimiterEveryReadIsDeliveredAsItIs() throws Exception {
        device(ADDRESS, "Impresora", BluetoothDevice.BOND_BONDED);
        AUBluetooth bt = new AUBluetooth(app, ADDRESS, null);
        bt._Connect(listener);
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // Delimiter 0 turns framing off, so each read is passed on whole, newline included.
        bt._Listen((byte) 0, data -> frames.add(join(data)));
        deviceSends("ab\ncd");
        assertTrue(AppStart.await(() -> frames.size() == 1));
        assertEquals("ab\ncd", frames.get(0));
        bt._Close();
        // A link that was never connected cannot listen.
        assertFalse(new AUBluetooth(app, ADDRESS, null)._Listen((byte) 0, data -> {}));
    }

    @Test
    public void byNameABondedDeviceIsConnectedAtOnce() {
        BluetoothDevice bonded = device(ADDRESS, "Impresora", BluetoothDevice.BOND_BONDED);
        // An exact name among the bonded devices is connected without discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bonded));
        AUBluetooth bt = new AUBluetooth(app, "Impresora", "1234");
        bt._Connect(listener);
        assertEquals(List.of("connected 0"), link);
        assertTrue(bt._IsConnected());
        bt._Close();
    }

    @Test
    public void byNameABondedDeviceFoundByDiscoveryIsConnectedOffTheMainThread() throws InterruptedException {
        BluetoothDevice found = device(ADDRESS, "Impresora-07", BluetoothDevice.BOND_BONDED);
        new AUBluetooth(app, "Impresora", "1234")._Connect(listener);
        // A found device whose name starts with the wanted name matches; being bonded, it is
        // connected after discovery finishes, from a receiver thread.
        broadcast(BluetoothDevice.ACTION_FOUND, found, 0);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertEquals(List.of("connected 0"), linkFromAReceiver());
    }

    @Test
    public void byNameAnUnbondedDeviceIsDiscoveredAndBondedWithThePin() throws InterruptedException {
        BluetoothDevice found = device(ADDRESS, "Impresora-07", BluetoothDevice.BOND_NONE);
        new AUBluetooth(app, "Impresora", "1234")._Connect(listener);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, found, 0);
        assertFalse("stops at the first match", BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The bond-state receiver may be registered after this point, so the test polls up to five
        // seconds until it exists before broadcasting.
        for (int i = 0; i < 100 && !shadowOf(app).hasReceiverForIntent(bonding); i++) Thread.sleep(50);
        assertTrue(link.isEmpty());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDING);
        // The PIN given to the constructor is set on the device once bonding starts.
        assertArrayEquals("1234".getBytes(), shadowOf(found).getPin());
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("connected 0"), linkFromAReceiver());
    }

    @Test
    public void aDeviceNotFoundOrNotBondedIsReported() {
        new AUBluetooth(app, "Impresora", "1234")._Connect(listener);
        // Discovery ending with no match reports status 2.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertEquals(List.of("connected 2"), link);

        BluetoothDevice refused = device(ADDRESS, "Impresora", BluetoothDevice.BOND_NONE);
        new AUBluetooth(app, ADDRESS, "0000")._Connect(listener);
        // For an unbonded device at an address, a bond state falling back to none is a refused
        // bond, stop 10; link still holds the earlier report.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, refused, BluetoothDevice.BOND_NONE);
        assertEquals(List.of("connected 2", "stop 10"), link);
    }

    @Test
    public void withoutAPinTheSystemPairsAndAFailedLinkAfterBondingIsReported() throws Exception {
        BluetoothDevice device = device(ADDRESS, "Impresora", BluetoothDevice.BOND_NONE);
        new AUBluetooth(app, ADDRESS, null)._Connect(listener);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.BOND_BONDING);
        // The connect after bonding then fails on this socket and reports status 1.
        socket().close(); // the device refuses the link
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("connected 1"), linkFromAReceiver());
    }

    @Test
    public void theLinkDroppingIsReported() {
        BluetoothDevice device = device(ADDRESS, "Impresora", BluetoothDevice.BOND_BONDED);
        AUBluetooth bt = new AUBluetooth(app, ADDRESS, "1234");
        bt._Connect(listener);
        // Only a disconnect from the connected device's address reports stop 0; any other address
        // is ignored.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:00:00:00:00:09", "Lector", BluetoothDevice.BOND_BONDED), 0);
        assertEquals("another device left", List.of("connected 0"), link);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device, 0);
        assertEquals(List.of("connected 0", "stop 0"), link);
        bt._Close();
    }

    @Test
    public void discoveryKeepsTheDevicesWhoseNameHasThePrefix() {
        List<BluetoothDevice> found = new ArrayList<>();
        // Five found broadcasts arrive: the null name and the non-matching name are dropped, and
        // the repeated address is kept once, which leaves two names.
        new AUBluetooth(app, "Impresora", null)._Discover(app, false, found::addAll);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:01", "Impresora-01", 0), 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:02", "Lector", 0), 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:03", null, 0), 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:04", "Impresora-02", 0), 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:04", "Impresora-02", 0), 0);
        // Unlike connecting by name, discovering for a list keeps going after matches.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);

        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : found) names.add(d.getName());
        Collections.sort(names);
        assertEquals(List.of("Impresora-01", "Impresora-02"), names);
    }
}
