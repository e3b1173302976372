/*
 * Runs an MTFPSocket against a Socket.IO server on the loopback and checks what reaches the engine
 * through the calls read back with named. Setup picks a free port and registers listeners. Those
 * listeners store the connected client, the last chat payload and the last heartbeat value in
 * atomic references, so the test thread sees what the server threads wrote. The test runs in
 * order: connect, two events under byte codes, an emit, a heartbeat round trip timed on the
 * Robolectric clock, then a disconnect from the server side.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import engine.Engine;

// The client's websocket transport hands the default SSL context's factory to OkHttp, which reads
// its trust manager from the platform's own provider: on a device that is Android's Conscrypt, on
// this JVM the JDK's provider (surefire opens sun.security.ssl for that read).
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private SocketIOServer server;
    private int port;
    /**
     * Set by the connect listener; the test waits for it before the server sends anything to the
     * client.
     */
    private final AtomicReference<SocketIOClient> peer = new AtomicReference<>();
    private final AtomicReference<byte[]> chat = new AtomicReference<>();
    /**
     * The client's heartbeat value, sent back unchanged so the socket can time the round trip.
     */
    private final AtomicReference<Long> heartbeat = new AtomicReference<>();

    @Before
    public void startServer() throws IOException {
        // Empties the engine's recorded calls so the waits below see only this test's calls.
        Engine.clear();
        // Port 0 makes the OS choose a free port; the probe socket closes when the try ends, so
        // the server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(peer::set);
        server.addEventListener("heartbeat", Long.class, (client, sent, ack) -> heartbeat.set(sent));
        server.addEventListener("chat", byte[].class, (client, data, ack) -> chat.set(data));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void connectReceiveEmitHeartbeatAndDisconnect() {
        MTFPSocket socket = new MTFPSocket();
        assertTrue(socket.connect("http://127.0.0.1:" + port));
        // Both sides must be ready, since peer is used straight after.
        waitFor(() -> !named("onConnect").isEmpty() && peer.get() != null);
        assertEquals(true, named("onConnect").get(0).args[0]);
        assertTrue(socket.isConnecting());

        // Each registered name maps to the byte code that onReceive carries as its first argument.
        socket.registerEvent("quest", (byte) 5);
        socket.registerEvent("party", (byte) 6);
        peer.get().sendEvent("quest", (Object) new byte[]{1, 2, 3});
        // This payload is a JSON array string, not bytes, yet the engine still gets bytes, with
        // 255 arriving as (byte) 255, which is -1.
        peer.get().sendEvent("party", "[7,8,255]");
        waitFor(() -> named("onReceive").size() == 2);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) named("onReceive").get(0).args[1]);
        assertEquals(5, named("onReceive").get(0).args[0]);
        assertArrayEquals(new byte[]{7, 8, (byte) 255}, (byte[]) named("onReceive").get(1).args[1]);
        assertEquals(6, named("onReceive").get(1).args[0]);

        assertTrue(socket.emit("chat", new byte[]{9, 10}));
        waitFor(() -> chat.get() != null);
        assertArrayEquals(new byte[]{9, 10}, chat.get());

        // The heartbeat is answered 250 ms later on the Android clock.
        waitFor(() -> heartbeat.get() != null);
        // Moves only Android's clock, so the socket must measure the round trip on that clock for
        // it to come out at exactly 250.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        peer.get().sendEvent("heartbeat", heartbeat.get());
        waitFor(() -> socket.getRoundTripTime() == 250);

        peer.get().disconnect();
        waitFor(() -> !named("onDisconnect").isEmpty());
        assertFalse(socket.isConnecting());
        assertFalse(socket.emit("chat", new byte[]{1}));
    }
}
