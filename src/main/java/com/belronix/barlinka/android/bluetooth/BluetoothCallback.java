/*
 * Receives Bluetooth connection events by numeric type and supplies text lines.
 */
package com.belronix.barlinka.android.bluetooth;

public interface BluetoothCallback {
    void onEvent(int type, Object value);

    String readLine();
}
