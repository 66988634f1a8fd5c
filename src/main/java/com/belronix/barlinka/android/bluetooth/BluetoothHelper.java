package com.belronix.barlinka.android.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.service.DeviceInfo;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages the Bluetooth adapter and the connectors to Bluetooth devices.
 */
public class BluetoothHelper {

    public static BluetoothAdapter adapter;
    /**
     * Holds one connector per connection index. Vector.add(index, ...) shifts later entries, and
     * it needs index to be at most the current size.
     */
    private static Vector<DeviceConnector> observers = new Vector();
    private static boolean enableRequested = false;

    /**
     * Connect to the specified Bluetooth device.
     */
    public static String connect(int index, String mac) {
        // Returns "" on success, or an error message otherwise.
        String err = checkAdapterState(false);
        if (!ApiUtil.isEmpty(err)) return err;
        if (ApiUtil.isEmpty(mac)) {
            return "mac address empty.";
        }
        DeviceConnector c = index < observers.size() ? observers.get(index) : null;
        if (c == null) {
            return "obs init failed.";
        }
        // Android accepts only uppercase, colon-separated addresses such as "00:11:22:AA:BB:CC".
        if (!adapter.checkBluetoothAddress(mac)) {
            return "mac address(" + mac + ") invalid.";
        }
        try {
            c.connect(adapter.getRemoteDevice(mac));
        } catch (Exception e) {
            return "connection failed:" + e.getLocalizedMessage();
        }
        return "";
    }

    /**
     * Checks the state of Bluetooth adapter.
     * Ensures the adapter is available and is enabled and
     * that the application has required permissions.
     *
     * @return an error message, or null if everything is fine
     */
    public static String checkAdapterState(boolean request) {
        // With request true, only the first call runs the checks. Later such calls return null
        // without checking, so the enable prompt appears once.
        if (request) {
            if (enableRequested) {
                return null;
            }
            enableRequested = true;
        }
        if (adapter == null) {
            return "Bluetooth is not supported";
        }
        if (!adapter.isEnabled()) {
            // Asks the user to turn Bluetooth on but still reports the error now. The caller has
            // to retry afterwards.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            MainActivity.instance.startActivity(enableBtIntent);
            return "Bluetooth is off";
        }
        if (!DeviceInfo.checkPermission(Manifest.permission.BLUETOOTH, true)) {
            return "Bluetooth permission is not granted";
        }
        return null;
    }

    public static void initAdapter() {
        // Stays null on devices without Bluetooth. Most methods here read adapter, so this must
        // run first.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Disconnect from the currently connected Bluetooth device.
     */
    public static void disconnect(int index) {
        DeviceConnector c = index < observers.size() ? observers.get(index) : null;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Registers and sets up connector associated with the specified Bluetooth connection.
     *
     * @param callback A {@link BluetoothCallback} object that receives the connection's events.
     */
    public static void registerConnector(int index, BluetoothCallback callback) {
        ConnectionService service = new ConnectionService(callback);
        observers.add(index, new DeviceConnector(service, callback));
    }

    /**
     * Find paired Bluetooth devices.
     *
     * @return array of [address, name] pairs of paired Bluetooth devices, or null without an adapter
     */
    public static JSONArray getBondedDevices() throws JSONException {
        if (adapter == null) return null;
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        BluetoothDevice device;
        JSONArray pairedDevices = new JSONArray();
        JSONArray arr;
        String address, name;
        if (bondedDevices.size() > 0) {
            for (Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext(); ) {
                arr = new JSONArray();
                device = it.next();
                address = ApiUtil.normalize(device.getAddress());
                name = device.getName();
                // Uppercased so that checkBluetoothAddress can accept it. Addresses that still
                // fail get " (Invalid)" added to the name.
                if (!ApiUtil.isEmpty(address)) address = address.toUpperCase();
                if (!adapter.checkBluetoothAddress(address)) {
                    name += " (Invalid)";
                }
                // Each entry is [address, name].
                arr.put(0, address);
                arr.put(1, name);
                pairedDevices.put(arr);
            }
        }
        return pairedDevices;
    }

}
