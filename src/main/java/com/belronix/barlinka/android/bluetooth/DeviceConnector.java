/*
 * Relays one ConnectionService's notifications to a BluetoothCallback and remembers its device.
 * The constructor subscribes as an observer; connect reuses the last device when given null and
 * skips a repeat connection to the connected address.
 */
package com.belronix.barlinka.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Observable;
import java.util.Observer;

class DeviceConnector implements Observer {

    private ConnectionService service;
    private BluetoothCallback callback;
    private BluetoothDevice lastDevice;
    private BluetoothDevice connectedDevice;

    public DeviceConnector(ConnectionService service, BluetoothCallback callback) {
        this.service = service;
        this.service.addObserver(this);
        this.callback = callback;
    }

    public final void connect(BluetoothDevice device) {
        if (device == null) {
            // Null means reconnect to the previously used device; with none, nothing happens.
            device = lastDevice;
        }
        if (device != null) {
            // Devices match by address, so another object for the same device is not reconnected.
            if (isConnected() && connectedDevice.getAddress().equals(device.getAddress())) {
                return;
            }
            // isConnected becomes true only once the service also reports STATE_CONNECTED.
            this.connectedDevice = device;
            this.lastDevice = device;
            service.connect(device, false);
        }
    }

    public final boolean isConnected() {
        return (connectedDevice != null && service.getState() == ConnectionService.STATE_CONNECTED);
    }

    public final void disconnect() {
        this.service.stop();
        // lastDevice is kept, so connect(null) can later reconnect.
        this.connectedDevice = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable.equals(service)) {
            String line = (String) data;
            try {
                callback.onEvent(10, line);
            } catch (Exception e) {
                // A callback failure on type 10 is reported as type 11 with the exception; a
                // failure there propagates.
                callback.onEvent(11, e);
            }
        }
    }

}
