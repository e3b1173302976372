package tw.com.melvinor.android.mhxr.mycard;

import android.util.Log;

import b.a.b.e;

import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

class MTFPSocket {

    private static Object lock = new Object();
    private e socket;
    private boolean connected = false;
    private boolean heartbeatPending = false;
    private long heartbeatSentTime = 0L;
    private long roundTripTime = 0L;
    private Timer heartbeatTimer;

    private native void onConnect(boolean flag);
    private native void onDisconnect(boolean flag);
    private native void onReceive(int event, byte[] data, int length);

    public boolean connect(String url) {
        try
        {
            b.a.b.b_2.a_2 options = new b.a.b.b_2.a_2();
            options.a = true;
            options.c = false;
            options.i = new String[]{"websocket"};
            options.j = false;
            options.v = SSLContext.getDefault();
            socket = b.a.b.b_2.a(url, options);
            socket.a("connect", new b.a.c.a_2.a_3() {
                @Override
                public void a(Object... args) {
                    synchronized (lock) {
                        try {
                            connected = true;
                            onConnect(true);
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
            .a("disconnect", new b.a.c.a_2.a_3() {
                @Override
                public void a(Object... args) {
                    synchronized (lock) {
                        try {
                            if (connected) {
                                connected = false;
                                onDisconnect(true);
                            }
                            socket.c();
                            heartbeatTimer.cancel();
                        }
                        catch (Exception e) {
                            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
                        }
                    }
                }
            })
            .a("error", new b.a.c.a_2.a_3() {
                @Override
                public void a(Object... args) {
                    synchronized (lock) {
                        if (connected) {
                            connected = false;
                            onDisconnect(true);
                            socket.c();
                            heartbeatTimer.cancel();
                        }
                    }
                }
            })
            .a("heartbeat", new b.a.c.a_2.a_3() {
                @Override
                public void a(Object... objects) {
                    roundTripTime = System.currentTimeMillis() - heartbeatSentTime;
                    heartbeatPending = false;
                }
            });
            return this.socket.b() != null;
        }
        catch (Exception e)
        {
            Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        connected = false;
        socket.d();
    }

    public boolean emit(String event, byte[] data) {
        try
        {
            if (connected) {
                socket.a(event, data);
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

    public boolean isConnecting() {
        return connected;
    }

    public void registerEvent(String event, byte type) {
        socket.a(event, new SocketEventListener(type));
    }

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
                heartbeatPending = true;
                heartbeatSentTime = System.currentTimeMillis();
                socket.a("heartbeat", heartbeatSentTime);
            }}, 0, delay);
    }

    private class SocketEventListener implements b.a.c.a_2.a_3 {
        private byte type;

        public SocketEventListener(byte eventType) {
            this.type = eventType;
        }

        public void a(Object... args) {
            try {
                synchronized (MTFPSocket.lock) {
                    byte[] bytes;
                    if (args[0] instanceof byte[]) {
                        bytes = (byte[])args[0];
                        onReceive(type, bytes, bytes.length);
                    }
                    else if (args[0] instanceof String) {
                        org.a.a_2 json = new org.a.a_2((String)args[0]);
                        bytes = new byte[json.a()];
                        for (int i = 0; i < json.a(); i++) {
                            bytes[i] = (byte)json.c(i);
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
