package com.belronix.barlinka.android.js;

import android.webkit.JavascriptInterface;

import com.belronix.barlinka.android.bluetooth.BluetoothHelper;

import org.json.JSONException;

/** The page's Bluetooth interface. */
public class BluetoothBridge {

	/** The paired devices as JSON text of [address, name] pairs; "null" without an adapter. */
	@JavascriptInterface
	public String getBondedDevices() throws JSONException {
		return String.valueOf(BluetoothHelper.getBondedDevices());
	}

	/** "" when the connection is started, otherwise the reason it is not. */
	@JavascriptInterface
	public String connect(int index, String mac) {
		return BluetoothHelper.connect(index, mac);
	}

	@JavascriptInterface
	public void disconnect(int index) {
		BluetoothHelper.disconnect(index);
	}

	@JavascriptInterface
	public String checkAdapterState(boolean request) {
		return BluetoothHelper.checkAdapterState(request);
	}
}
