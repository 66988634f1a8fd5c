/*
 * Checks BluetoothBridge end to end: it lists paired devices, connects and receives one line,
 * disconnects, and checks the reasons a connect is refused. Events reach the page as
 * nativeDataReceived with channel 0, where type 12 carries a state and type 10 a received line.
 */
package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.belronix.barlinka.android.bluetooth.BluetoothHelper;
import com.belronix.barlinka.android.js.BluetoothBridge;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The page's Bluetooth interface on Robolectric's Bluetooth shadows. */
public class BluetoothTest extends HostedTest {
    static final String SCALE = "00:11:22:AA:BB:CC";
    BluetoothBridge bluetooth;
    BluetoothAdapter adapter;

    @Before
    public void start() throws Exception {
        bluetooth = host.bluetooth;
        // This is the same adapter that BluetoothHelper uses, so enabling it here is what connect
        // sees.
        adapter = BluetoothHelper.adapter;
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance(SCALE);
        shadowOf(scale).setName("Axle scale");
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("Card reader");
        // A LinkedHashSet keeps insertion order, which the listing test relies on to find the
        // scale at index 0.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(scale);
        paired.add(reader);
        shadowOf(adapter).setBondedDevices(paired);
    }

    @Test
    public void pairedDevicesAreListed() throws Exception {
        JSONArray devices = new JSONArray(bluetooth.getBondedDevices());
        assertEquals(2, devices.length());
        assertEquals(SCALE, devices.getJSONArray(0).getString(0));
        assertEquals("Axle scale", devices.getJSONArray(0).getString(1));
        assertEquals("Card reader", devices.getJSONArray(1).getString(1));
    }

    @Test
    public void connectReceiveAndDisconnect() throws Exception {
        assertEquals("", bluetooth.connect(0, SCALE));
        // State 3 is ConnectionService.STATE_CONNECTED. The socket exists only after the reader
        // thread has created it, so the test waits before fetching it.
        host.waitFor("\"bluetooth\",\"0\",\"12\",\"3\"");
        BluetoothSocket socket = socket();
        socket.getInputStream();
        // The trailing newline ends the line for the reader's readLine, and the event carries the
        // text without it.
        shadowOf(socket).getInputStreamFeeder().write("GROSS 42.5t\n".getBytes());
        assertTrue(host.waitFor("GROSS").contains("nativeDataReceived(\"bluetooth\",\"0\",\"10\",\"GROSS 42.5t\")"));

        // After disconnect the socket is closed and state 0, STATE_NONE, has been reported to the
        // page.
        bluetooth.disconnect(0);
        assertFalse(socket.isConnected());
        assertTrue(host.received().contains("nativeDataReceived(\"bluetooth\",\"0\",\"12\",\"0\")"));
    }

    @Test
    public void connectErrors() {
        assertEquals("mac address empty.", bluetooth.connect(0, ""));
        // An address of the wrong length is refused, and the message echoes the address as given.
        assertEquals("mac address(00:11:22:aa:bb) invalid.", bluetooth.connect(0, "00:11:22:aa:bb"));
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth is off", bluetooth.connect(0, SCALE));
        // With the adapter off, connect also starts the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    /** The connection's socket, as the connector holds it. */
    static BluetoothSocket socket() {
        // Reads BluetoothHelper's static observers list for connector 0, then its
        // ConnectionService, then the socket field. stop sets that field to null, so this must run
        // while connected.
        List<?> connectors = ReflectionHelpers.getStaticField(BluetoothHelper.class, "observers");
        Object service = ReflectionHelpers.getField(connectors.get(0), "service");
        return ReflectionHelpers.getField(service, "socket");
    }
}
