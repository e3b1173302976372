/*
 * Wraps a Socket.IO client connection for native code. connect() builds a websocket-only socket
 * with no automatic reconnection and wires the connect, disconnect, error and heartbeat listeners.
 * Each event added through registerEvent delivers its payload as bytes to native onReceive with
 * the caller's type code. Native onConnect and onDisconnect hear of link changes, and after each
 * connect a Timer sends a heartbeat every 3 seconds whose reply sets the round-trip time.
 * connect() must run before disconnect, emit or registerEvent, which all use the socket it
 * creates.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;

import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

class MTFPSocket {

    /**
     * Static, so it is shared by every instance, and the callbacks of all sockets that take it run
     * one at a time.
     */
    private static Object lock = new Object();
    private Socket socket;
    private boolean connected = false;
    /**
     * volatile because the timer thread sets it while the heartbeat listener clears it on another
     * thread.
     */
    private volatile boolean heartbeatPending = false;
    private long heartbeatSentTime = 0L;
    /**
     * Milliseconds from the last heartbeat send to its reply; stays 0 until the first reply.
     */
    private long roundTripTime = 0L;
    private Timer heartbeatTimer;

    private native void onConnect(boolean flag);
    private native void onDisconnect(boolean flag);
    private native void onReceive(int event, byte[] data, int length);

    public boolean connect(String url) {
        try
        {
            IO.Options options = new IO.Options();
            // forceNew gives each call its own connection instead of reusing one for the same URL,
            // and with reconnection off a dropped link stays down until connect() is called again.
            options.forceNew = true;
            options.reconnection = false;
            // Websocket only with upgrade off, so no polling transport is tried first.
            options.transports = new String[]{"websocket"};
            options.upgrade = false;
            options.sslContext = SSLContext.getDefault();
            socket = IO.socket(url, options);
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    synchronized (lock) {
                        try {
                            connected = true;
                            onConnect(true);
                            // A timer from an earlier connection is cancelled first, so two
                            // heartbeat loops never run at once.
                            if (heartbeatTimer != null) {
                                heartbeatTimer.cancel();
                            }
                            heartbeatTimer = new Timer();
                            startHeartbeat(3000);
                        }
                        catch (Exception e) {
                            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
                        }
                    }
                }
            })
            .on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    synchronized (lock) {
                        try {
                            // disconnect() clears the flag beforehand, so a local disconnect is
                            // not reported to native code, and a drop already reported by the
                            // error listener is not reported twice.
                            if (connected) {
                                connected = false;
                                onDisconnect(true);
                            }
                            // The socket is closed and the heartbeat stopped on each disconnect
                            // event, whether or not it was reported.
                            socket.close();
                            heartbeatTimer.cancel();
                        }
                        catch (Exception e) {
                            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
                        }
                    }
                }
            })
            .on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    synchronized (lock) {
                        // Only acts while connected; an error at any other time is ignored here.
                        if (connected) {
                            connected = false;
                            onDisconnect(true);
                            socket.close();
                            heartbeatTimer.cancel();
                        }
                    }
                }
            })
            .on("heartbeat", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // Any heartbeat event clears the pending send; the reply is not matched to a
                    // particular send.
                    roundTripTime = System.currentTimeMillis() - heartbeatSentTime;
                    heartbeatPending = false;
                }
            });
            // The client does not wait for the link: true means the attempt started, and the
            // connect listener reports success later.
            return this.socket.connect() != null;
        }
        catch (Exception e)
        {
            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        connected = false;
        socket.disconnect();
    }

    /**
     * Returns false without sending while not connected or when the client throws; true means the
     * data was handed to the client, not that it arrived.
     */
    public boolean emit(String event, byte[] data) {
        try
        {
            if (connected) {
                socket.emit(event, data);
                return true;
            }
        } catch (Exception e) {
            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
        }
        return false;
    }

    public long getRoundTripTime() {
        return this.roundTripTime;
    }

    /**
     * True from the connect event until a disconnect event, an error or disconnect().
     */
    public boolean isConnecting() {
        return connected;
    }

    /**
     * Registers on the current socket, so call it after connect(); a later connect() builds a new
     * socket without these listeners.
     */
    public void registerEvent(String event, byte type) {
        socket.on(event, new SocketEventListener(type));
    }

    /**
     * The first tick runs at once, then every delay ms.
     */
    private void startHeartbeat(long delay) {
        this.heartbeatPending = false;
        this.heartbeatTimer.schedule(new TimerTask() {
            public void run() {
                if (!connected) {
                    return;
                }
                // skip while the previous heartbeat has not been answered
                if (heartbeatPending) {
                    return;
                }
                // The flag is set before sending so ticks are skipped until a reply arrives; if a
                // reply never comes, heartbeats stop until the next connect resets the flag.
                heartbeatPending = true;
                heartbeatSentTime = System.currentTimeMillis();
                socket.emit("heartbeat", heartbeatSentTime);
            }}, 0, delay);
    }

    /**
     * Turns an incoming payload into bytes: a byte array passes through, a String is parsed as a
     * JSON array of integers, each cast to a byte (so 200 becomes -56), and any other type is
     * logged.
     */
    private class SocketEventListener implements Emitter.Listener {
        private byte type;

        public SocketEventListener(byte eventType) {
            this.type = eventType;
        }

        public void call(Object... args) {
            try {
                synchronized (MTFPSocket.lock) {
                    byte[] bytes;
                    if (args[0] instanceof byte[]) {
                        bytes = (byte[])args[0];
                        onReceive(type, bytes, bytes.length);
                    }
                    else if (args[0] instanceof String) {
                        JSONArray json = new JSONArray((String)args[0]);
                        bytes = new byte[json.length()];
                        for (int i = 0; i < json.length(); i++) {
                            bytes[i] = (byte)json.getInt(i);
                        }
                        onReceive(type, bytes, bytes.length);
                    }
                    else {
                        Log.e("MTFPSocket", "[Socket] error: " + args[0]);
                    }
                }
            } catch (Exception e) {
                Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
            }
        }
    }
}
