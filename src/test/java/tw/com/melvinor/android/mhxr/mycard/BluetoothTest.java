/*
 * Tests MTFPBluetooth on Robolectric's shadow adapter. It covers listing bonded and discovered
 * devices, accepting peers into numbered slots, exchanging bytes with a peer, refusing peers while
 * the session is locked, freeing the slot of a dropped peer, ending the listener, connecting to a
 * bonded device, and turning adapter results into events. Each outcome is read from the
 * MTFPBluetoothEvent calls recorded by Engine. The first argument of an event tells its kind, as
 * asserted here: 3 discovery started, 4 accepted, 5 connected, 6 dropped, 7 data, 1 and 2 the
 * enable and discoverable results, 11 adapter off. Accepting and reading run on worker threads, so
 * those tests poll with waitFor rather than idling the looper.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Set as the local session id in setUp.
     */
    private static final String SESSION = "6f1c2a3e-8b4d-4e5f-9a0b-1c2d3e4f5a6b";
    private BootActivity activity;
    private BluetoothAdapter adapter;
    private MTFPBluetooth bluetooth;

    @Before
    public void setUp() {
        activity = launch().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is turned on before init, and init must succeed for every test.
        shadowOf(adapter).setEnabled(true);
        bluetooth = new MTFPBluetooth(activity);
        assertTrue(bluetooth.init());
        bluetooth.setLocalSessionId(SESSION);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Unlike the achievement tests, this does not idle the looper, because most events here come
     * from worker threads; callers idle the looper or wait first.
     */
    private List<Object> lastEvent() {
        List<Engine.Call> events = named("MTFPBluetoothEvent");
        return Arrays.asList(events.get(events.size() - 1).args);
    }

    /**
     * Reads one length-prefixed string: an int in the buffer's byte order, then that many bytes
     * decoded as UTF-8.
     */
    private static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Asks for 3 as the discoverable argument and expects listen to return 1. It then reaches the
     * private server socket of listenThread by reflection so that shadow devices can connect to
     * it.
     */
    private BluetoothServerSocket listening() {
        bluetooth.ensureBluetoothDiscoverable(3);
        assertEquals(1, bluetooth.listen());
        return ReflectionHelpers.getField(ReflectionHelpers.getField(bluetooth, "listenThread"), "serverSocket");
    }

    @Test
    public void discoveryListsBondedAndFoundDevicesOnce() {
        String longName = "狩猟笛の調律を終えたハンターのタブレット端末、集会所の受付嬢の隣に置かれている共有端末です";
        // The bonded device is listed as soon as discovery starts; the later broadcasts must not
        // add it again.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("00:11:22:33:44:01", "Jäger-Gerät 狩猟笛"));
        shadowOf(adapter).setBondedDevices(bonded);
        bluetooth.discoverBluetoothDevice();
        assertEquals(Arrays.asList((Object) 3), lastEvent());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = device("00:11:22:33:44:02", longName);
        for (String action : new String[]{BluetoothDevice.ACTION_FOUND, BluetoothDevice.ACTION_NAME_CHANGED}) {
            activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Broadcasting the bonded device as found again checks that an address already listed is
        // not added twice.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded.iterator().next()));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        // Only one event follows the start event, and there are two devices: the found, renamed
        // and repeated broadcasts each collapse into a single entry.
        assertEquals(2, named("MTFPBluetoothEvent").size());
        assertEquals(2, bluetooth.getDeviceNum());

        // Worked sizes: "Jäger-Gerät 狩猟笛" takes 23 UTF-8 bytes (10 one-byte Latin characters, two
        // ä of 2 bytes each, three CJK characters of 3 bytes each), so it is kept whole. Each of
        // the long name's first 16 characters takes 3 bytes, so its 48 bytes end exactly after the
        // 16th character.
        ByteBuffer info = ByteBuffer.allocate(512).order(ByteOrder.nativeOrder());
        bluetooth.getDeviceInfo(info);
        info.flip();
        // Names are written by their UTF-8 bytes, at most 48 of them.
        assertEquals(Arrays.asList("00:11:22:33:44:01", "Jäger-Gerät 狩猟笛", "00:11:22:33:44:02", longName.substring(0, 16)),
                Arrays.asList(string(info), string(info), string(info), string(info)));
        // The four strings use up the flipped buffer exactly, so nothing else was written.
        assertFalse(info.hasRemaining());
    }

    @Test
    public void listenAcceptsAPeerExchangesBytesAndRefusesWhileLocked() throws Exception {
        BluetoothServerSocket server = listening();

        // Connecting a shadow device lets the listen thread accept it into slot 0, which is
        // reported as [4, 0].
        BluetoothSocket peer = shadowOf(server).deviceConnected(device("00:11:22:33:44:03", "Felyne"));
        waitFor(() -> !named("MTFPBluetoothEvent").isEmpty());
        assertEquals(Arrays.asList(4, 0), lastEvent());

        OutputStream toApp = shadowOf(peer).getInputStreamFeeder();
        toApp.write(new byte[]{7, 8, 9});
        toApp.flush();
        waitFor(() -> named("MTFPBluetoothEvent").size() == 2);
        // [7, 0, 3] reports three bytes waiting in slot 0; JAVA_Recieve then copies them into the
        // buffer and returns the count.
        assertEquals(Arrays.asList(7, 0, 3), lastEvent());
        ByteBuffer received = ByteBuffer.allocate(16);
        assertEquals(3, bluetooth.JAVA_Recieve(0, received));
        assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOf(received.array(), 3));

        // sendSessionData returns 0 here, and the bytes come out of the peer's sink in the order
        // they were sent.
        assertEquals(0, bluetooth.sendSessionData(0, new byte[]{1, 2}));
        InputStream fromApp = shadowOf(peer).getOutputStreamSink();
        assertEquals(1, fromApp.read());
        assertEquals(2, fromApp.read());

        // With the session locked, a new peer's socket is closed and no event is added, so the
        // count stays at 2.
        bluetooth.setSessionLock(true);
        BluetoothSocket refused = shadowOf(server).deviceConnected(device("00:11:22:33:44:04", "Melynx"));
        waitFor(() -> !refused.isConnected());
        assertEquals(2, named("MTFPBluetoothEvent").size());
        bluetooth.releaseSession();
    }

    /** Ends the peer's link as a dropped connection does: its last bytes come from a sender that is gone. */
    private static void dropAfterLastBytes(BluetoothSocket peer) throws InterruptedException {
        // The thread writes one byte and then ends. Joining it makes sure the write is done and
        // the sender is gone before the test continues.
        Thread sender = new Thread(() -> {
            try {
                shadowOf(peer).getInputStreamFeeder().write(1);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        sender.start();
        sender.join();
    }

    @Test
    public void aDroppedPeerFreesOnlyItsSlotAndReleaseClosesEveryPeer() throws Exception {
        BluetoothServerSocket server = listening();
        // The first peer takes slot 0 and the second takes slot 1; each accept is reported once.
        BluetoothSocket first = shadowOf(server).deviceConnected(device("00:11:22:33:44:06", "Felyne"));
        waitFor(() -> named("MTFPBluetoothEvent").size() == 1);
        BluetoothSocket second = shadowOf(server).deviceConnected(device("00:11:22:33:44:07", "Melynx"));
        waitFor(() -> named("MTFPBluetoothEvent").size() == 2);
        assertEquals(Arrays.asList(4, 1), lastEvent());

        // Dropping the first peer frees slot 0, reported as [6, 0], while slot 1 keeps its
        // address.
        dropAfterLastBytes(first);
        waitFor(() -> lastEvent().equals(Arrays.asList(6, 0)));
        assertNull(bluetooth.getConnectAddress(0));
        assertEquals("00:11:22:33:44:07", bluetooth.getConnectAddress(1));

        // releaseSession closes the remaining peer and clears its slot.
        bluetooth.releaseSession();
        assertFalse(second.isConnected());
        assertNull(bluetooth.getConnectAddress(1));
    }

    @Test
    public void aFailedAcceptEndsTheListenerAndCleanUpClosesPeers() throws Exception {
        BluetoothServerSocket server = listening();
        // The listener thread is read before any peer connects, so the test holds the thread it
        // later interrupts.
        Thread listener = ReflectionHelpers.getField(bluetooth, "listenThread");
        BluetoothSocket peer = shadowOf(server).deviceConnected(device("00:11:22:33:44:08", "Felyne"));
        waitFor(() -> named("MTFPBluetoothEvent").size() == 1);

        // Interrupting the listener ends its thread. The thread reports [4, -1] and leaves slot 1
        // empty.
        listener.interrupt();
        listener.join(5000);
        assertFalse(listener.isAlive());
        assertEquals(Arrays.asList(4, -1), lastEvent());
        assertNull(bluetooth.getConnectAddress(1));

        // The reader thread of the peer in slot 0 is taken by reflection, and given a handler that
        // records any exception the thread leaves uncaught.
        Object[] peers = ReflectionHelpers.getField(bluetooth, "peers");
        Thread reader = ReflectionHelpers.getField(peers[0], "thread");
        Throwable[] crash = new Throwable[1];
        reader.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // After CleanUp the peer is closed. Its last bytes then arrive from a sender that is gone,
        // and the reader must end within 5 s without an uncaught exception and without adding an
        // event.
        bluetooth.CleanUp();
        assertFalse(peer.isConnected());
        dropAfterLastBytes(peer);
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(crash[0]);
        assertEquals(2, named("MTFPBluetoothEvent").size());
    }

    @Test
    public void connectToABondedDeviceTakesASlot() {
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("00:11:22:33:44:05", "Cat"));
        shadowOf(adapter).setBondedDevices(bonded);
        bluetooth.discoverBluetoothDevice();
        // An address that was neither bonded nor found is refused with -1. The bonded address
        // returns 1, and its connection is reported as [5, 0] in slot 0.
        assertEquals(-1, bluetooth.connect("00:11:22:33:44:99"));
        assertEquals(1, bluetooth.connect("00:11:22:33:44:05"));
        waitFor(() -> named("MTFPBluetoothEvent").size() == 2);
        assertEquals(Arrays.asList(5, 0), lastEvent());
        assertEquals("00:11:22:33:44:05", bluetooth.getConnectAddress(0));
    }

    @Test
    public void enableAndDiscoverableResultsAndAdapterOffReachTheEngine() {
        // With the adapter off, start returns false and starts the enable screen under
        // REQUEST_ENABLE_BT; an OK result from that screen is reported as [1, 1].
        shadowOf(adapter).setEnabled(false);
        assertFalse(bluetooth.start());
        assertEquals(MTFPJNI.REQUEST_ENABLE_BT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(MTFPJNI.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(1, 1), lastEvent());
        shadowOf(adapter).setEnabled(true);
        assertTrue(bluetooth.start());

        // A cancelled discoverable request is reported as [2, 0].
        bluetooth.ensureBluetoothDiscoverable(2);
        assertEquals(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(2, 0), lastEvent());

        // The state broadcast for the adapter going from turning off to off is reported as [11].
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList((Object) 11), lastEvent());
    }
}
