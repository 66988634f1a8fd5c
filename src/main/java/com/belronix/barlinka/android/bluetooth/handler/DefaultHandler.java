/*
 * Turns each event from connector 0 into text for the page. Exceptions become their class and
 * message and are also logged, while other values go through String.valueOf. Only line events
 * (type 10) replace the kept line that readLine returns.
 */
package com.belronix.barlinka.android.bluetooth.handler;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.bluetooth.BluetoothCallback;
import com.belronix.barlinka.android.service.DeviceInfo;
import com.belronix.barlinka.android.util.ApiUtil;

/**
 * Hands connector 0's events to the page as nativeDataReceived("bluetooth", "0", event, data):
 * lines (10), errors (11, also logged) and state changes (12).
 */
public class DefaultHandler implements BluetoothCallback {
    /**
     * Volatile because it can be written and read on different threads; it stays null until the
     * first line arrives.
     */
    private volatile String lastLine;

    @Override
    public void onEvent(int type, Object value) {
        String data;
        if (value instanceof Throwable) {
            data = ApiUtil.exceptionMessage((Throwable) value);
            DeviceInfo.log("Bluetooth", "error:" + data);
        } else {
            data = String.valueOf(value);
            if (type == 10) {
                lastLine = data;
            }
        }
        MainActivity.sendToWeb("bluetooth", "0", ApiUtil.intToString(type), data, false);
    }

    @Override
    public String readLine() {
        return lastLine;
    }
}
