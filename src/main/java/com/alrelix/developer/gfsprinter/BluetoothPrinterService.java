package com.alrelix.developer.gfsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.alrelix.developer.gfsprinter.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps two Bluetooth serial (SPP) links: slot 0 holds the weighing scale and slot 1 the printer.
 * Each slot has its own socket and threads, so closing one slot never touches the other.
 *
 * Everything is reported to the handler given to the constructor:
 * what 1 = state change (arg1: 0 none, 1 listening, 2 connecting, 3 connected; obj the
 * BluetoothDevice concerned, or null), what 2 = bytes read from the scale (arg1 count, obj a
 * byte[] of its own), what 4 = a device connected, what 5 = a link failed or was lost (for 4 and
 * 5, arg1 is the slot and obj the BluetoothDevice).
 */
@SuppressWarnings("deprecation")
public class BluetoothPrinterService {

    private static final String TAG = "BluetoothPrinterService";

    // Serial Port Profile, spoken by the scale and the printer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private int state;

    // One entry per slot: 0 scale, 1 printer.
    private final ConnectThread[] connectThreads = new ConnectThread[2];
    private final Link[] links = new Link[2];

    public BluetoothPrinterService(Context context, Handler handler) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        this.state = 0;
    }

    private synchronized void setState(int state, BluetoothDevice device) {
        Logger.logDebug(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(1, state, -1, device).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * The app only connects out, so there is nothing to listen for: the service just becomes
     * ready (state 1).
     */
    public synchronized void start() {
        Logger.logDebug(TAG, "start");
        setState(1, null);
    }

    /**
     * Connects the device on the given slot in the background. A slot already connected or
     * connecting to the same device is left as it is; any other link or attempt on that slot is
     * dropped first.
     */
    public synchronized void connect(BluetoothDevice device, int slot) {
        Logger.logDebug(TAG, "connect to: " + device + " on slot " + slot);

        ConnectThread pending = connectThreads[slot];
        if (pending != null) {
            if (pending.device.getAddress().equals(device.getAddress())) {
                return;
            }
            pending.cancel();
            connectThreads[slot] = null;
        }

        if (links[slot] != null) {
            if (links[slot].device.getAddress().equals(device.getAddress())) {
                return;
            }
            links[slot].close();
            links[slot] = null;
        }

        ConnectThread thread = new ConnectThread(device, slot);
        connectThreads[slot] = thread;
        setState(2, device);
        thread.start();
    }

    private synchronized void connected(ConnectThread thread, BluetoothSocket socket) {
        int slot = thread.slot;
        BluetoothDevice device = thread.device;

        // stop(), a drop of this slot or a newer connect cancelled this attempt meanwhile.
        if (connectThreads[slot] != thread) {
            closeSocket(socket);
            return;
        }
        connectThreads[slot] = null;

        Link link;
        try {
            link = new Link(slot, device, socket);
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket(socket);
            handler.obtainMessage(5, slot, -1, device).sendToTarget();
            setState(1, device);
            return;
        }
        links[slot] = link;

        // Only the scale sends data worth reading: its weight readings.
        if (slot == 0) {
            link.startReading();
        }

        setState(3, device);
        handler.obtainMessage(4, slot, -1, device).sendToTarget();
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (connectThreads[thread.slot] != thread) {
            return;
        }
        connectThreads[thread.slot] = null;

        handler.obtainMessage(5, thread.slot, -1, thread.device).sendToTarget();
        setState(1, thread.device);
    }

    private synchronized void connectionLost(Link link) {
        if (links[link.slot] != link) {
            return;
        }
        links[link.slot] = null;
        link.close();

        handler.obtainMessage(5, link.slot, -1, link.device).sendToTarget();
        setState(1, link.device);
    }

    public synchronized boolean isConnected(int slot) {
        return links[slot] != null;
    }

    /**
     * Sends the bytes on the given slot. Nothing is sent if the slot is not connected; a failed
     * write counts as a lost link.
     */
    public void write(byte[] bytes, int slot) {
        Link link;
        synchronized (this) {
            link = links[slot];
        }
        if (link == null) {
            return;
        }

        try {
            link.outputStream.write(bytes);
            link.outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            connectionLost(link);
        }
    }

    /** The names of the devices connected on slots 0 and 1, null for a free slot. */
    public synchronized String[] getDeviceNames() {
        String[] names = new String[links.length];
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                names[i] = links[i].name;
            }
        }
        return names;
    }

    /**
     * Drops the link (or connection attempt) on the given slot, the one the chosen connection
     * mode no longer uses: "scale only" drops slot 1, "printer only" slot 0.
     */
    public synchronized void setConnectionMode(int slot) {
        Logger.logDebug(TAG, "setConnectionMode: dropping slot " + slot);
        BluetoothDevice device = drop(slot);
        if (state != 0) {
            setState(1, device);
        }
    }

    /** Drops both links, for the connection mode "none". */
    public synchronized void resetConnection() {
        Logger.logDebug(TAG, "resetConnection");
        drop(0);
        drop(1);
        if (state != 0) {
            setState(1, null);
        }
    }

    /** Closes every link and attempt, and puts the service back to state 0. */
    public synchronized void stop() {
        Logger.logDebug(TAG, "stop");
        drop(0);
        drop(1);
        setState(0, null);
    }

    // Cancels the attempt and closes the link on one slot, without any report. Returns the device
    // concerned, if any.
    private BluetoothDevice drop(int slot) {
        BluetoothDevice device = null;
        if (connectThreads[slot] != null) {
            device = connectThreads[slot].device;
            connectThreads[slot].cancel();
            connectThreads[slot] = null;
        }
        if (links[slot] != null) {
            device = links[slot].device;
            links[slot].close();
            links[slot] = null;
        }
        return device;
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Opens the RFCOMM socket to one device for one slot. */
    private class ConnectThread extends Thread {
        final BluetoothDevice device;
        final int slot;
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled = false;

        ConnectThread(BluetoothDevice device, int slot) {
            super("ConnectThread-" + slot);
            this.device = device;
            this.slot = slot;
            setDaemon(true);
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e) {
                e.printStackTrace();
                connectionFailed(this);
                return;
            }
            this.socket = socket;

            if (cancelled) {
                closeSocket(socket);
                return;
            }

            // Discovery slows a connection down, so it is always cancelled first.
            try {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Blocks until it succeeds or throws.
                socket.connect();
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket(socket);
                connectionFailed(this);
                return;
            }

            connected(this, socket);
        }

        void cancel() {
            cancelled = true;
            BluetoothSocket socket = this.socket;
            if (socket != null) {
                closeSocket(socket);
            }
        }
    }

    /** An open link on one slot: its socket, streams and, for the scale, the reader thread. */
    private class Link {
        final int slot;
        final BluetoothDevice device;
        final String name;
        final BluetoothSocket socket;
        final InputStream inputStream;
        final OutputStream outputStream;
        private Thread reader;
        private volatile boolean closed = false;

        Link(int slot, BluetoothDevice device, BluetoothSocket socket) throws IOException {
            this.slot = slot;
            this.device = device;
            this.socket = socket;
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();

            // A device without a known name is shown by its address.
            String name = null;
            try {
                name = device.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.name = name != null ? name : device.getAddress();
        }

        void startReading() {
            reader = new Thread("ScaleReader") {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];

                    while (true) {
                        try {
                            int bytes = inputStream.read(buffer);
                            if (bytes < 0) {
                                throw new IOException("end of stream");
                            }
                            if (bytes > 0) {
                                // Each message gets its own copy, because the handler reads it
                                // later while this buffer is filled again.
                                byte[] data = new byte[bytes];
                                System.arraycopy(buffer, 0, data, 0, bytes);
                                handler.obtainMessage(2, bytes, -1, data).sendToTarget();
                            }
                        } catch (IOException e) {
                            if (!closed) {
                                e.printStackTrace();
                                connectionLost(Link.this);
                            }
                            break;
                        }
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        void close() {
            closed = true;
            closeSocket(socket);
            // Wakes a reader that closing the socket alone does not wake.
            if (reader != null) {
                reader.interrupt();
            }
        }
    }
}
