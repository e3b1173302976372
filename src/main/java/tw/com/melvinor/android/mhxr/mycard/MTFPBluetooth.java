/*
 * Manages Bluetooth RFCOMM peer-to-peer sessions for an Android activity. It finds nearby and
 * paired devices, writes their addresses and names into a caller's ByteBuffer, opens outbound
 * links or accepts incoming ones, and moves bytes between peers. Four PeerSlot entries hold each
 * link's device, socket, reader thread and receive buffer; allocatePeer claims a slot and
 * clearConnectWork frees it. ConnectThread (outbound) and ListenThread (inbound) both hand a
 * connected slot to execute_P2PThread, whose reader appends incoming bytes to the slot buffer
 * until JAVA_Recieve drains it. Progress goes out as MTFPBluetoothEvent events through
 * MTFPJNI.notifyEvent, and setLocalSessionId must run first because listen and connect both pass
 * the session UUID it sets.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

class MTFPBluetooth
{
    /**
     * Limit on simultaneous peers, set by ensureBluetoothDiscoverable and compared by the listener
     * against the number of used slots, which includes the slot just claimed.
     */
    private int             maxPeers;
    /**
     * Gates only messages sent through log(); the direct DebugLog calls elsewhere always print.
     */
    private boolean         loggingEnabled = true;

    /**
     * Shared by all peers: set to STATE_CONNECTED whenever a reader thread starts, and put back to
     * STATE_NONE by the first reader that fails while connected, which decides which disconnect
     * event code is sent.
     */
    private int state;

    public static final int STATE_NONE       = 0;

    public static final int STATE_LISTEN     = 1;

    public static final int STATE_CONNECTING = 2;

    public static final int STATE_CONNECTED  = 3;

    /**
     * Static, so every instance uses the same value; it is the service record UUID for both the
     * server socket in listen() and the client socket in connect().
     */
    private static UUID sessionUuid;

    /**
     * Size of the peers array; allocatePeer returns -1 once all four slots are in use.
     */
    private final int peerSlots    = 4;
    /**
     * Size of each reader thread's read chunk, so one read event never reports more than 1024
     * bytes.
     */
    private final int smallBufferSize = 1024;

    Activity          activity = null;
    private BluetoothAdapter     adapter  = null;
    /**
     * Snapshot of bonded devices, rebuilt on each discovery; it is written before
     * discoveredDevices in getDeviceInfo and searched after it in connect.
     */
    private ArrayList<BluetoothDevice>   pairedDevices   = new ArrayList<BluetoothDevice>();
    /**
     * Devices reported during the current discovery that are not already in this list or in
     * pairedDevices.
     */
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
    /**
     * Set to null by CleanUp; code that runs under lock checks for null before touching a slot.
     */
    private PeerSlot[]                             peers;
    private ListenThread                          listenThread  = null;
    private ConnectThread                  connectThread = null;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private volatile boolean ready    = false;

    /**
     * Guards the peers reference and the receive buffers between reader threads, CleanUp and
     * JAVA_Recieve; this is a different monitor from the one the synchronized methods use.
     */
    private final Object lock = new Object();

    /**
     * True between discoverBluetoothDevice and the discovery-finished broadcast; found and
     * name-changed broadcasts outside that window are ignored.
     */
    private boolean           discovering;
    private boolean           shuttingDown;
    /**
     * When true, the listener closes every incoming connection; each new ListenThread resets it to
     * false.
     */
    private boolean           sessionLocked;
    /**
     * When false, reader threads stop calling read, so incoming bytes wait in the socket.
     */
    private boolean         signalEnabled;

    /**
     * Registers the broadcast receiver at once, so CleanUp has to run later to unregister it, and
     * creates four empty slots numbered 0 to 3.
     */
    public MTFPBluetooth(Activity a)
    {
        log(1, "MTFPBluetooth");

        activity = a;

        discovering = false;
        shuttingDown = false;
        sessionLocked = false;
        signalEnabled = true;

        // Null on a device without Bluetooth; init() reports that case, and the other methods that
        // use adapter assume it is present.
        adapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, filter);

        peers = new PeerSlot[peerSlots];

        for (int i = 0; i < peerSlots; i++)
        {
            peers[i] = new PeerSlot();
            peers[i].peerNumber = i;
        }
    }

    /**
     * Tears down the whole instance: stops the listener, shuts down every slot's reader under
     * lock, drops the slot array and unregisters the receiver.
     */
    public void CleanUp()
    {
        shuttingDown = true;
        listen_close();
        synchronized (lock)
        {
            for (int i = 0; i < peerSlots; i++)
            {
                // Runs before peers is nulled because close() indexes the array; a reader that
                // then hits an I/O error sees peers null and exits without sending an event.
                close(i);
            }
            peers = null;
        }
        activity.unregisterReceiver(receiver);
    }

    /**
     * Reports whether the device has a Bluetooth adapter at all.
     */
    public boolean init()
    {
        if (adapter != null)
        {
            log(1, "BluetoothAdapter true");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true only when the adapter is already on; otherwise it opens the system enable
     * prompt and returns false, and the user's answer comes back as an activity result with
     * REQUEST_ENABLE_BT.
     */
    public boolean start()
    {
        if (adapter.isEnabled())
        {
            return true;
        }
        else
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent,
                    MTFPJNI.REQUEST_ENABLE_BT);
            return false;
        }
    }

    /**
     * Read by the ListenThread on every accepted connection, so the change takes effect from the
     * next incoming peer.
     */
    public void setSessionLock(boolean sessionLock)
    {
        sessionLocked = sessionLock;
    }

    /**
     * Reader threads test this flag on each loop pass, so toggling it pauses or resumes reading on
     * all peers together.
     */
    public synchronized void setSignal(boolean signal)
    {
        signalEnabled = signal;
    }

    /**
     * Clears both lists, reloads bonded devices, then starts an asynchronous scan; event code 3 is
     * sent here and again when discovery finishes, so the same code marks both the start and the
     * end.
     */
    public void discoverBluetoothDevice()
    {
        log(1, "discoverBluetoothDevice() ");

        discovering = true;
        pairedDevices.clear();
        discoveredDevices.clear();
        loadPairedDevices();
        adapter.startDiscovery();
        notifyStateEvent(3);
    }

    /**
     * Sends an event with a single integer parameter, the event type code.
     */
    private void notifyStateEvent(int type)
    {
        MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 1);
        event.setParameter (0, event.new IntegerParameter (type));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Sends an event with two integer parameters: the type code and a value, which is a slot index
     * or -1 at the call sites here.
     */
    private void notifyStateValueEvent(int type, int value)
    {
        MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 2);
        event.setParameter (0, event.new IntegerParameter (type));
        event.setParameter (1, event.new IntegerParameter (value));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Receives adapter and discovery broadcasts on the main thread, fills discoveredDevices and
     * turns some of them into events; it synchronizes on the receiver object itself, not on the
     * enclosing instance.
     */
    private final BroadcastReceiver receiver     = new BroadcastReceiver()
                                         {
                                             @Override
                                             public synchronized void onReceive(
                                                     Context context, Intent intent)
                                             {
                                                 String action = intent
                                                         .getAction();
                                                 log(1, "BroadcastReceiver "
                                                         + action);

                                                 // Only the step from STATE_TURNING_OFF to STATE_OFF
                                                 // sends event 11; every other adapter state change
                                                 // is just logged.
                                                 if (BluetoothAdapter.ACTION_STATE_CHANGED
                                                         .equals(action))
                                                 {
                                                     Bundle b = intent
                                                             .getExtras();
                                                     int state = b
                                                             .getInt(BluetoothAdapter.EXTRA_STATE);
                                                     int prestate = b
                                                             .getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
                                                     // The adapter has just finished turning off
                                                     if (state == BluetoothAdapter.STATE_OFF
                                                             && prestate == BluetoothAdapter.STATE_TURNING_OFF)
                                                     {
                                                         notifyStateEvent(11);
                                                     }
                                                 }
                                                 else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                                                         .equals(action))
                                                 {
                                                     log(1,
                                                             "BroadcastReceiver - ACTION_DISCOVERY_STARTED");
                                                 }
                                                 else if (BluetoothDevice.ACTION_FOUND
                                                         .equals(action))
                                                 {
                                                     // Found results that arrive outside a scan started
                                                     // by discoverBluetoothDevice are dropped.
                                                     if (!discovering)
                                                         return;

                                                     BluetoothDevice device = intent
                                                             .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                                     log(1,
                                                             "BroadcastReceiver - ACTION_FOUND "
                                                                     + device.getName()
                                                                     + ":"
                                                                     + device.getAddress()
                                                                     + "\n");

                                                     // BluetoothDevice.equals compares hardware
                                                     // addresses, so a device that is both bonded and
                                                     // nearby is listed once, under pairedDevices.
                                                     if (containsDevice(device,
                                                             discoveredDevices)
                                                             || containsDevice(
                                                                     device,
                                                                     pairedDevices))
                                                     {
                                                         return;
                                                     }
                                                     discoveredDevices
                                                             .add(device);
                                                 }
                                                 else if (BluetoothDevice.ACTION_NAME_CHANGED
                                                         .equals(action))
                                                 {
                                                     // A name change is handled like a new find, so a
                                                     // device first seen without a name is still added
                                                     // once; its current name is read only when the list
                                                     // is serialized.
                                                     if (!discovering)
                                                         return;

                                                     BluetoothDevice device = intent
                                                             .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                                     log(1,
                                                             "BroadcastReceiver - ACTION_NAME_CHANGED "
                                                                     + device.getName()
                                                                     + ":"
                                                                     + device.getAddress()
                                                                     + "\n");

                                                     if (containsDevice(device,
                                                             discoveredDevices)
                                                             || containsDevice(
                                                                     device,
                                                                     pairedDevices))
                                                     {
                                                         return;
                                                     }
                                                     discoveredDevices
                                                             .add(device);
                                                 }
                                                 else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                                                         .equals(action))
                                                 {
                                                     log(1,
                                                             "BroadcastReceiver - ACTION_DISCOVERY_FINISHED ");
                                                     // Clearing the flag stops later found broadcasts
                                                     // from changing the lists, which keeps the count
                                                     // from getDeviceNum in step with getDeviceInfo.
                                                     discovering = false;
                                                     notifyStateEvent(3);
                                                 }
                                                 else if (BluetoothDevice.ACTION_UUID
                                                         .equals(action))
                                                 {
                                                     log(1,
                                                             "BroadcastReceiver - ACTION_UUID");
                                                 }
                                                 else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
                                                         .equals(action))
                                                 {
                                                     int mode = intent
                                                             .getIntExtra(
                                                                     BluetoothAdapter.EXTRA_SCAN_MODE,
                                                                     BluetoothAdapter.ERROR);
                                                     switch (mode)
                                                     {
                                                     case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                                                         log(1,
                                                                 "BroadcastReceiver - SCAN_MODE_CONNECTABLE_DISCOVERABLE ");
                                                         break;
                                                     case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                                                         log(1,
                                                                 "BroadcastReceiver - SCAN_MODE_CONNECTABLE ");
                                                         break;
                                                     default:
                                                         break;
                                                     }
                                                 }

                                             }
                                         };

    /**
     * Linear scan using BluetoothDevice.equals; returns false for an empty list.
     */
    private boolean containsDevice(BluetoothDevice dev,
            ArrayList<BluetoothDevice> devices)
    {
        boolean enable = false;
        for (int i = 0; i < devices.size(); i++)
        {
            BluetoothDevice device = devices.get(i);
            if (dev.equals(device))
            {
                enable = true;
                break;
            }
        }
        return enable;
    }

    /**
     * Returns null when there is no adapter, otherwise whatever address string the adapter
     * reports.
     */
    public String getBluetoothLocalAddress()
    {
        if (adapter == null)
        {
            log(1, "getBluetoothLocalAddress() null");
            return null;
        }

        log(1, "getBluetoothLocalAddress() " + adapter.getAddress());
        return adapter.getAddress();
    }


    /**
     * Stores the peer limit for the listener, then asks the system to make the device
     * discoverable; a duration of 0 asks for no timeout.
     */
    public void ensureBluetoothDiscoverable(int players)
    {

        maxPeers = players;
        Intent discoverableIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                        0);
        activity.startActivityForResult(discoverableIntent,
        		MTFPJNI.REQUEST_ENABLE_DISCOVERABLE);
    }

    /**
     * Appends to pairedDevices without clearing it, so the caller clears the list first to avoid
     * duplicates.
     */
    private void loadPairedDevices()
    {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

        if (bondedDevices.size() > 0)
        {
            for (BluetoothDevice device : bondedDevices)
            {
                this.pairedDevices.add(device);
            }
        }
    }

    /**
     * Number of records getDeviceInfo will write: paired devices first, then discovered ones.
     */
    public int getDeviceNum()
    {
        int count = 0;

        if (pairedDevices != null)
        {
            count += pairedDevices.size();
        }

        if (discoveredDevices != null)
        {
            count += discoveredDevices.size();
        }

        return count;
    }

    /**
     * Writes one record per device: int address length, address bytes, int name length, name bytes
     * capped at 48, with the address repeated when the name is null. Example: address
     * 00:11:22:33:44:55 gives putInt(17) and 17 bytes, and a 60-byte name gives putInt(48) and 48
     * bytes, so a record holds at most 4+17+4+48 = 73 bytes. Any exception for a device is
     * swallowed and the loop goes on with the next device; the return value is always 0.
     */
    public int getDevice(ByteBuffer buf, ArrayList<BluetoothDevice> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            BluetoothDevice device = list.get(i);

            try
            {
                String address = device.getAddress();

                String deviceName = device.getName();

                // The address length is a char count used as a byte count, which holds because
                // addresses are ASCII.
                buf.putInt(address.length());
                buf.put(address.getBytes("UTF-8"));

                if (deviceName != null)
                {
                    byte[] bytes = deviceName.getBytes("UTF-8");
                    int len = bytes.length;

                    if (len > 48)
                    {
                        len = 48;
                    }

                    buf.putInt(len);
                    buf.put(bytes, 0, len);
                }
                else
                {
                    buf.putInt(address.length());
                    buf.put(address.getBytes("UTF-8"));
                }
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }

    /**
     * Takes Object and casts it to ByteBuffer; setting native order makes the length ints readable
     * in this machine's byte order. Records are written from the buffer's current position, paired
     * devices first.
     */
    public synchronized int getDeviceInfo(Object buffer)
    {
        ByteBuffer buf = (ByteBuffer) buffer;
        buf.order(ByteOrder.nativeOrder());

        getDevice(buf, pairedDevices);
        getDevice(buf, discoveredDevices);

        return 0;
    }

    /**
     * Runs one outbound connection attempt for a slot that connect() has already claimed and given
     * a socket.
     */
    private class ConnectThread extends Thread
    {
        int             peer  = 0;
        BluetoothSocket socket;
        int             count = 0;

        public ConnectThread(int peerId)
        {
            peer = peerId;
            // Discovery is cancelled before connecting because an active scan slows down RFCOMM
            // connection setup.
            adapter.cancelDiscovery();
        }

        /**
         * socket.connect() blocks until the link is up or fails. On success the slot gets a reader
         * thread; on failure the socket is closed, the slot is freed and peer becomes -1.
         */
        public void run()
        {
            DebugLog.logVerbose("MTFPBluetooth", "ConnectThread run()");
            socket = getPeerSocket(peer);
            try
            {
                socket.connect();
                execute_P2PThread(peer);
            }
            catch (IOException e)
            {

                DebugLog.logVerbose("MTFPBluetooth", "ConnectThread Exception");
                DebugLog.logVerbose("MTFPBluetooth", e.getMessage());
                try
                {
                    socket.close();
                }
                catch (IOException e1)
                {
                    DebugLog.logVerbose("MTFPBluetooth", "ConnectThread close exception");
                }


                DebugLog.logVerbose("MTFPBluetooth", "ConnectThread finalize");

                clearConnectWork(peer);
                peer = -1;
            }

            // Cleared on both paths so connect() can start another attempt.
            connectThread = null;

            // Event 5 carries the slot index on success or -1 on failure.
            notifyStateValueEvent(5, peer);

        }

    }

    /**
     * Looks the address up in discoveredDevices, then in pairedDevices, claims a slot, creates an
     * insecure RFCOMM socket for the session UUID and starts a ConnectThread. Returns 1 when the
     * attempt has started and -1 otherwise, including while an earlier attempt is still running.
     */
    public int connect(String peerAddress)
    {
        DebugLog.logVerbose("MTFPBluetooth", "connect()" + peerAddress);

        BluetoothDevice device = null;
        boolean found = false;
        for (int i = 0; i < discoveredDevices.size(); i++)
        {
            device = discoveredDevices.get(i);
            DebugLog.logVerbose("MTFPBluetooth",
                    "mSearchDevices Address" + discoveredDevices.size() + "/"
                            + device.getAddress());
            if (device.getAddress().equals(peerAddress))
            {
                found = true;
                break;
            }
        }

        // Bonded devices are searched only when the address was not among the discovered ones.
        if (!found)
        {
            for (int i = 0; i < pairedDevices.size(); i++)
            {
                device = pairedDevices.get(i);
                DebugLog.logVerbose("MTFPBluetooth",
                        "mDevices Address" + pairedDevices.size() + "/"
                                + device.getAddress());

                if (device.getAddress().equals(peerAddress))
                {
                    found = true;
                    break;
                }
            }
        }

        int peer = -1;

        // device is null only when both lists are empty; with non-empty lists and no match, found
        // is false and the call returns -1.
        if (device != null)
        {
            if (!found)
            {
                return -1;
            }

            if (connectThread == null)
            {
                peer = allocatePeer(device);

                if (peer < 0)
                {
                    return -1;
                }

                BluetoothSocket socket = null;
                try
                {
                    socket = device.createInsecureRfcommSocketToServiceRecord(
                            sessionUuid);
                }
                catch (IOException e)
                {
                    // Frees the slot claimed just above, so a failed socket creation leaves no
                    // slot in use.
                    clearConnectWork(peer);
                    return -1;
                }
                // The socket is stored in the slot because ConnectThread and P2PThread both fetch
                // it from there rather than being handed it.
                setPeerSocket(peer, socket);

                connectThread = new ConnectThread(peer);
                connectThread.start();

                return 1;
            }
        }

        return -1;
    }

    /**
     * Accepts incoming connections in a loop until shutdown() is called or accept fails, and gives
     * each accepted peer a slot and a reader thread.
     */
    private class ListenThread extends Thread
    {
        private BluetoothServerSocket serverSocket;
        int                           peerCursor;
        private volatile boolean      stopped = false;

        public ListenThread(BluetoothServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
            // Each new listener reopens the session to incoming peers.
            sessionLocked = false;
        }

        /**
         * stopped is set before the server socket is closed, so the accept that this close
         * interrupts sees the flag and the loop exits without sending an event.
         */
        public synchronized void shutdown()
        {
            stopped = true;
            log(1, "Listen thread shutdown");

            if (serverSocket == null)
            {
                return;
            }
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
            }
        }

        public void run()
        {
            log(1, "ListenThread run()");
            BluetoothSocket socket = null;
            int accept = 0;

            while (true)
            {
                try
                {
                    // Blocks until a peer connects or the server socket is closed.
                    socket = serverSocket.accept();
                }
                catch (IOException e)
                {
                    log(1, "accept error");
                    accept = -1;
                    socket = null;
                }

                // A connection accepted in the same moment as shutdown is closed rather than kept.
                if (stopped)
                {
                    if (socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                    break;
                }

                if (socket != null)
                {
                    log(1, "Accept Complete : " + socket.getRemoteDevice());

                    accept = allocatePeer(socket.getRemoteDevice());
                    int count = countUsedPeers();

                    // The count includes the slot just claimed. Example: with maxPeers 2, the
                    // first peer takes slot 0 and count 1 passes, while the second takes slot 1
                    // with count 2 and 2 <= 2 rejects it, so maxPeers 2 admits one remote peer.
                    if (sessionLocked || maxPeers <= count || accept < 0)
                    {
                        synchronized (this)
                        {
                            log(1, "accept fail : " + accept);

                            // Logs the whole slot table before the rejected socket is closed.
                            for (peerCursor = 0; peerCursor < peerSlots; peerCursor++)
                            {
                                log(1, "peer[" + peerCursor + "]");
                                log(1,
                                        "peer[" + peerCursor + "].mNum " + peers[peerCursor].peerNumber);
                                log(1,
                                        "peer[" + peerCursor + "].mIsUse " + peers[peerCursor].inUse);
                                log(1,
                                        "peer[" + peerCursor + "].mIsConnecting " + peers[peerCursor].connecting);

                                BluetoothDevice device = peers[peerCursor].device;
                                if (device == null)
                                {
                                    log(1, "peer[" + peerCursor + "].mDevice none");
                                }
                                else
                                {
                                    log(1, "peer[" + peerCursor + "].mDevice "
                                            + device.getAddress());
                                }
                            }

                            try
                            {
                                socket.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                        // No slot was allocated when every slot is already in use
                        if (accept >= 0)
                        {
                            clearConnectWork(accept);
                        }
                        // A rejected connection sends no event, and the listener keeps accepting.
                        continue;
                    }
                    else
                    {
                        // The slot must hold the socket before execute_P2PThread, because
                        // P2PThread reads it from the slot.
                        setPeerSocket(accept, socket);

                        log(1, "new peer work : " + accept);
                        for (peerCursor = 0; peerCursor < peerSlots; peerCursor++)
                        {
                            log(1, "peer[" + peerCursor + "]");
                            log(1, "peer[" + peerCursor + "].mNum " + peers[peerCursor].peerNumber);
                            log(1, "peer[" + peerCursor + "].mIsUse " + peers[peerCursor].inUse);
                            log(1,
                                    "peer[" + peerCursor + "].mIsConnecting " + peers[peerCursor].connecting);

                            BluetoothDevice device = peers[peerCursor].device;
                            if (device == null)
                            {
                                log(1, "peer[" + peerCursor + "].mDevice none");
                            }
                            else
                            {
                                log(1, "peer[" + peerCursor + "].mDevice "
                                        + device.getAddress());
                            }
                        }
                        execute_P2PThread(accept);

                    }


                }
                // Event 4 carries the new slot index after a successful accept, or -1 after an
                // accept error, just before the loop ends.
                notifyStateValueEvent(4, accept);
                // A failed accept means the server socket is gone, so the listener ends
                if (accept < 0)
                {
                    break;
                }
            }

            log(1, "Listen thread end");
            // Cleared by the thread itself on exit, so listen() can start a new listener only
            // after this point.
            listenThread = null;
        }
    }

    /**
     * Asks the listener to stop and returns without waiting for it; the listenThread field is
     * cleared later by the thread itself.
     */
    public void listen_close()
    {
        if (listenThread == null)
        {
            return;
        }
        listenThread.shutdown();
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string, in which case the
     * old UUID stays in place.
     */
    public void setLocalSessionId(String sessionId)
    {
        sessionUuid = UUID.fromString(sessionId);
        log(1, "UUID : " + sessionUuid.toString());
    }

    /**
     * Opens the server socket first, then starts a listener only if none exists; otherwise the new
     * socket is closed. Returns 1 when a listener has started and -1 otherwise, including while a
     * listener that was shut down has not yet exited.
     */
    public int listen()
    {
        BluetoothServerSocket tmpSocket = null;
        try
        {
            tmpSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(
                    "BluetoothMTFP", sessionUuid);
        }
        catch (IOException e)
        {
            log(1, "listenUsingInsecureRfcommWithServiceRecord fail");
            return -1;
        }

        if (listenThread == null)
        {
            listenThread = new ListenThread(tmpSocket);
            listenThread.start();
        }
        else
        {
            try
            {
                tmpSocket.close();
            }
            catch (IOException e)
            {
            }
            return -1;
        }
        return 1;
    }

    /**
     * Stops the listener and every reader but keeps the slot array and the broadcast receiver, so
     * a new session can be started on the same instance.
     */
    public void releaseSession()
    {
        shuttingDown = true;
        listen_close();
        for (int i = 0; i < peerSlots; i++)
        {
            close(i);
        }
    }

    /**
     * Per-peer link: run() reads on its own thread, while write() runs on the caller's thread.
     */
    private class P2PThread extends Thread
    {
        private BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;
        private final int peerIndex;

        /**
         * Fetches the slot's socket and its two streams once; the streams are final for the
         * thread's lifetime.
         */
        public P2PThread(int n)
        {
            peerIndex = n;
            socket = getPeerSocket(n);
            InputStream tmpInput = null;
            OutputStream tmpOutput = null;

            try
            {
                tmpInput = socket.getInputStream();
                tmpOutput = socket.getOutputStream();
            }
            catch (IOException e)
            {
                DebugLog.logError("MTFPBluetooth", "temp sockets not created" + e.getMessage());
            }
            ready = false;

            input = tmpInput;
            output = tmpOutput;
        }

        /**
         * Appends the chunk to the slot's buffer under lock and sends event 7 with the peer index
         * and this chunk's byte count, not the buffered total.
         */
        private void handleRead(int source, byte[] readArray, int readCount)
        {
            synchronized (lock)
            {
                // After CleanUp the slot array is gone and the bytes are dropped.
                if (peers == null) return;
                peers[source].received.write(readArray, 0, readCount);

                MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 3);
                event.setParameter (0, event.new IntegerParameter (7));
                event.setParameter (1, event.new IntegerParameter (peerIndex));
                event.setParameter (2, event.new IntegerParameter (readCount));
                MTFPJNI.notifyEvent(event);
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, so the reader's error path
         * also reports the disconnect; this method frees the slot and detaches the thread.
         */
        public void shutdown()
        {
            DebugLog.logError("MTFPBluetooth", "shutdown");
            try
            {
                if (socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }
            catch (IOException e)
            {
            }

            clearConnectWork(peerIndex);
            peers[peerIndex].thread = null;
        }

        /**
         * Writes synchronously on the caller's thread; I/O errors are only logged, so callers get
         * no failure signal.
         */
        public void write(byte[] buffer)
        {
            try
            {
                if (socket == null) return;
                output.write(buffer);
            }
            catch (IOException e)
            {
                DebugLog.logError("MTFPBluetooth", "Exception during write" + e.getMessage());
            }
        }

        /**
         * Loops until a read throws, then reports the loss, frees the slot and ends.
         */
        public void run()
        {
            byte[] buffer = new byte[smallBufferSize];
            int bytes;

            while (true)
            {

                try
                {
                    // Reading is skipped while the signal is disabled
                    if (signalEnabled)
                    {
                        // A negative count (end of stream) and a count of zero produce no event.
                        if ((bytes = input.read(buffer)) >= 0)
                        {
                            if (bytes > 0)
                            {
                                handleRead(peerIndex, buffer, bytes);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    DebugLog.logError("MTFPBluetooth", "P2P exception");
                    synchronized (lock)
                    {
                        // After CleanUp the slots are gone and nothing is told
                        if (peers == null) break;
                        // state is shared across peers. Example: with two peers and the adapter
                        // on, the first reader to fail sends 6 and resets state, and the second
                        // one then sends 8.
                        if (state == STATE_CONNECTED)
                        {
                            // Event 10 instead of 6 tells the other side that the link dropped
                            // because the adapter was turned off.
                            if (!adapter.isEnabled())
                            {
                                state = STATE_NONE;
                                notifyStateValueEvent(10, peerIndex);
                            }
                            else
                            {
                                state = STATE_NONE;
                                notifyStateValueEvent(6, peerIndex);
                            }
                        }
                        else
                        {
                            notifyStateValueEvent(8, peerIndex);
                        }

                        // Frees the slot so allocatePeer can give it to a new peer.
                        clearConnectWork(peerIndex);
                    }

                    DebugLog.logError("MTFPBluetooth", "P2P end");
                    synchronized (lock)
                    {
                        // Detaching the thread lets execute_P2PThread start a fresh reader when
                        // the slot is used again.
                        if (peers != null) peers[peerIndex].thread = null;
                        socket = null;
                    }
                    break;
                }
            }
        }

    }

    /**
     * Starts a reader only if the slot has none, so calling it again for a live slot does nothing;
     * every start marks the shared state as connected.
     */
    public void execute_P2PThread(int peerIndex)
    {
        if (peers[peerIndex].thread == null)
        {
            peers[peerIndex].thread = new P2PThread(peerIndex);
            peers[peerIndex].thread.start();
            state = STATE_CONNECTED;
        }
    }

    /**
     * Returns false when the slot has no reader and true after asking the reader to shut down; the
     * thread is read again under lock because the reader can clear it concurrently.
     */
    public boolean close(int peerIndex)
    {
        DebugLog.logError("MTFPBluetooth", "P2P close");
        if (peers[peerIndex].thread == null)
        {
            return false;
        }
        P2PThread thread;

        synchronized (lock)
        {
            thread = peers[peerIndex].thread;
        }

        if (thread == null)
        {
            return true;
        }

        thread.shutdown();
        return true;
    }

    /**
     * Returns the slot's device address while the slot is in use, otherwise null.
     */
    public String getConnectAddress(int peerIndex)
    {
        synchronized (this)
        {
            if (peers[peerIndex].inUse)
                return peers[peerIndex].device.getAddress();
            else
                return null;
        }
    }

    /**
     * State of one peer link; inUse marks a claimed slot, and received collects bytes until
     * JAVA_Recieve drains them.
     */
    private class PeerSlot
    {
        int             peerNumber           = 0;
        boolean         inUse              = false;
        boolean         connecting         = false;
        BluetoothDevice device             = null;
        BluetoothSocket socket             = null;
        InputStream     input            = null;
        OutputStream    output           = null;
        P2PThread       thread;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /**
     * Synchronized on the instance, like setPeerSocket, so the background threads see the socket
     * the caller stored.
     */
    private synchronized BluetoothSocket getPeerSocket(int index)
    {
        return peers[index].socket;
    }

    private synchronized void setPeerSocket(int index, BluetoothSocket socket)
    {
        peers[index].socket = socket;
    }

    /**
     * Levels 0 to 3 map to verbose, info, warning and error; any other level is dropped.
     */
    private void log(int level, String aMessage)
    {
        if (!loggingEnabled)
        {
            return;
        }
        switch (level)
        {
        case 0:
            DebugLog.logVerbose("MTFPBluetooth", aMessage);
            break;
        case 1:
            DebugLog.logInfo("MTFPBluetooth", aMessage);
            break;
        case 2:
            DebugLog.logWarning("MTFPBluetooth", aMessage);
            break;
        case 3:
            DebugLog.logError("MTFPBluetooth", aMessage);
            break;
        default:
            break;
        }
    }

    /**
     * Counts claimed slots, including ones that are claimed but not yet connected.
     */
    private synchronized int countUsedPeers()
    {
        int count = 0;
        for (int i = 0; i < peerSlots; i++)
        {
            if (peers[i].inUse)
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Claims the lowest free slot and records the device; with slots 0 and 2 in use it returns 1,
     * and when all four are used it returns -1.
     */
    private synchronized int allocatePeer(BluetoothDevice device)
    {
        int i;
        for (i = 0; i < peerSlots; i++)
        {
            if (!peers[i].inUse)
            {
                peers[i].inUse = true;
                peers[i].device = device;
                break;
            }
        }

        if (i >= peerSlots)
            return -1;
        else
            return i;

    }

    /**
     * Frees one slot but leaves its thread reference and its received bytes in place.
     */
    public synchronized void clearConnectWork(int peerIndex)
    {
        peers[peerIndex].inUse = false;
        peers[peerIndex].connecting = false;
        peers[peerIndex].socket = null;
        peers[peerIndex].device = null;
    }

    /**
     * Frees every slot at once with the same per-slot rules as the single-slot version.
     */
    public synchronized void clearConnectWork()
    {
        for (int i = 0; i < peerSlots; i++)
        {
            peers[i].inUse = false;
            peers[i].connecting = false;
            peers[i].socket = null;
            peers[i].device = null;
        }
    }

    /**
     * Returns -1 when the slot has no reader; otherwise it writes on the caller's thread and
     * returns 0 once the write has been attempted.
     */
    public int sendSessionData(int peerIndex, byte[] sendData)
    {
        if (peers[peerIndex].thread == null)
        {
            return -1;
        }
        P2PThread thread;
        synchronized (this)
        {
            thread = peers[peerIndex].thread;
        }
        thread.write(sendData);
        return 0;
    }

    /**
     * Copies every buffered byte for the slot into buf at its current position, clears the slot
     * buffer and returns the count. Example: reads of 300 and 200 bytes give 500 bytes put and a
     * return of 500, and the next call returns 0.
     */
    public int JAVA_Recieve(int peerIndex, Object buffer)
    {
        // Holding lock keeps a reader from appending between the copy and the reset, which would
        // otherwise lose those bytes.
        synchronized (lock)
        {
            ByteBuffer buf = (ByteBuffer) buffer;

            buf.order(ByteOrder.nativeOrder());

            byte[] receivedData = peers[peerIndex].received.toByteArray();

            // ByteBuffer.put throws BufferOverflowException without copying when buf has too
            // little room; the reset is then skipped, so the bytes stay buffered.
            buf.put(receivedData);


            int len = peers[peerIndex].received.size();

            peers[peerIndex].received.reset();

            return len;
        }
    }

}
