package com.belronix.barlinka.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.UUID;

/**
 * One RFCOMM connection to a device. Each line the device sends is passed to the observers as a
 * String; state changes (event 12) and errors (event 11) go to the callback.
 */
public class ConnectionService extends Observable {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** The serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothCallback callback;
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;
    private Thread reader;

    public ConnectionService(BluetoothCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
        callback.onEvent(12, state);
    }

    /** Opens a secure or an insecure socket to the device and reads its lines on a thread of its own. */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        stop();
        setState(STATE_CONNECTING);
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket = s;
                    s.connect();
                    setState(STATE_CONNECTED);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String line; (line = in.readLine()) != null && socket == s; ) {
                        setChanged();
                        notifyObservers(line);
                    }
                } catch (IOException e) {
                    if (socket == s) {
                        callback.onEvent(11, e);
                    }
                }
                if (socket == s) {
                    close(s);
                    socket = null;
                    setState(STATE_NONE);
                }
            }
        }, "Bluetooth " + device.getAddress());
        reader.start();
    }

    /** Closes the socket, which ends the reading thread. */
    public synchronized void stop() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            close(s);
        }
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
