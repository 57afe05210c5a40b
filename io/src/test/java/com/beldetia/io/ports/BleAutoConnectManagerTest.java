/*
 * Exercises the two BLE auto-connect managers with played COBRA devices. A request puts a port
 * into state 1 and starts a scan, and each scan result is checked against the requested slots and
 * an RSSI floor. A match connects the port and drops its request, and the scan stops when none
 * remain. Scan results are fed by calling the managers' static LE scan callbacks directly. port
 * collects each state change using the listener's codes: 1 waiting, 2 connecting, 3 connected, -2
 * closed.
 */
package com.beldetia.io.ports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BleAutoConnectManagerTest
{
    final Application app = RuntimeEnvironment.getApplication();
    final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp()
    {
        PlayedCobra.reset();
    }

    BleSerialPort port()
    {
        BleSerialPort port = BleSerialPort.newInstance(app);
        port.setOnStreamStateChangedListener((s, state) -> states.add(state));
        return port;
    }

    static Set<BluetoothAdapter.LeScanCallback> scans()
    {
        // The shadow adapter's set of live LE scan callbacks shows whether a manager's scan is
        // running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    static BluetoothDevice device(String address, String name)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set on the shadow, so scan callbacks see it through getName.
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanResultsConnectTheRequestedOrderAboveTheRssiFloor()
    {
        BleAutoConnectManager.setContext(app);
        BleSerialPort left = port();

        BleAutoConnectManager.addRequest(left, BleAutoConnectManager.BLE_DEVICE_COBRA_L);
        // State 1: the port waits for a device while the scan runs.
        assertEquals(List.of(1), states);
        assertTrue(scans().contains(BleAutoConnectManager.sOnLeScanCallback));

        // "..:3B" guesses COBRA_L; "..:A4" guesses COBRA_R, which nobody asked for.
        BleAutoConnectManager.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:3B", "cobra"), -61, null);
        BleAutoConnectManager.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "cobra"), -50, null);
        assertEquals(List.of(1), states);

        // -60 meets the floor: the port goes to state 2 and takes the address, and with no request
        // left the scan stops.
        BleAutoConnectManager.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:3B", "cobra"), -60, null);
        assertEquals(List.of(1, 2), states);
        assertEquals("C4:7F:51:00:00:3B", left.getAddress());
        assertTrue(BleAutoConnectManager.sRequestOrders.isEmpty());
        assertTrue(scans().isEmpty());

        // Slot 0 counts as connected only after PlayedCobra.accept completes the connection; slot
        // 1 was never requested.
        assertFalse(BleAutoConnectManager.checkStreamConnected(0));
        PlayedCobra.accept(left, 0);
        assertTrue(BleAutoConnectManager.checkStreamConnected(0));
        assertFalse(BleAutoConnectManager.checkStreamConnected(1));
    }

    @Test
    public void aPortWithAStoredAddressTakesItsDeviceAndRemovingTheLastRequestStopsTheScan()
    {
        BleSerialPort right = port();
        // A stored address wins over the address guess: ..:3B would guess COBRA_L, yet it connects
        // this COBRA_R port even with a null name.
        right.setAddress("C4:7F:51:00:00:3B");
        BleSerialPort other = port();
        BleAutoConnectManager.addRequest(right, BleAutoConnectManager.BLE_DEVICE_COBRA_R);
        BleAutoConnectManager.addRequest(other, BleAutoConnectManager.BLE_DEVICE_XHWAK);

        BleAutoConnectManager.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:3B", null), -50, null);
        // Two state 1 entries from the two requests, then 2 for the right port; the XHWAK request
        // keeps the scan alive.
        assertEquals(List.of(1, 1, 2), states);
        assertEquals(List.of(BleAutoConnectManager.BLE_DEVICE_XHWAK), BleAutoConnectManager.sRequestOrders);
        assertFalse(scans().isEmpty());

        BleAutoConnectManager.removeRequest(other, BleAutoConnectManager.BLE_DEVICE_XHWAK);
        // Removing the last request stops the scan.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void bluetoothOffIsAskedForInANewTaskFromTheApplication()
    {
        // With Bluetooth off, creating a port and setting each manager's context each start one
        // enable request, three in all.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleSerialPort.newInstance(app);
        BleAutoConnectManager.setContext(app);
        BleAutoConnectManager2.setContext(app);
        for (int i = 0; i < 3; i++) {
            Intent enable = shadowOf(app).getNextStartedActivity();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
            // They are started from the application rather than an activity, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, enable.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Test
    public void connectOrdersComeFromTheAddressOrThePortName()
    {
        // The address ending is read without regard to case: 3b and 3B give the same order.
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_L, BleAutoConnectManager.getConnectOrder("C4:7F:51:00:00:3b"));
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_L, BleAutoConnectManager.getConnectOrder("C4:7F:51:00:00:31"));
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_R, BleAutoConnectManager.getConnectOrder("C4:7F:51:00:00:A4"));
        // An address too short to hold that ending gives BLE_DEVICE_UNKNOW.
        assertEquals(BleAutoConnectManager.BLE_DEVICE_UNKNOW, BleAutoConnectManager.getConnectOrder("C4:7F:51"));
        BleAutoConnectManager.setDeviceMax(1);
        // With deviceMax 1, an address that guesses COBRA_R falls back to COBRA_L.
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_L, BleAutoConnectManager.getConnectOrder("C4:7F:51:00:00:A4"));
        BleAutoConnectManager.setDeviceMax(9);
        // Values above 4 are capped at 4.
        assertEquals(4, BleAutoConnectManager.deviceMax);

        // Port names match regardless of case; index 2 has no order.
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_L, BleAutoConnectManager.parseConnectOrder("XCobra-0"));
        assertEquals(BleAutoConnectManager.BLE_DEVICE_COBRA_R, BleAutoConnectManager.parseConnectOrder("xcobra-1"));
        assertEquals(BleAutoConnectManager.BLE_DEVICE_UNKNOW, BleAutoConnectManager.parseConnectOrder("xcobra-2"));
    }

    @Test
    public void manager2ConnectsOnlyCobraNamedDevicesToTheirSlot()
    {
        BleSerialPort right = port();
        BleAutoConnectManager2.addRequest(right, BleAutoConnectManager2.BLE_DEVICE_COBRA_R);
        // addRequest starts manager2's own scan callback.
        assertTrue(scans().contains(BleAutoConnectManager2.sOnLeScanCallback));

        // Names null, Speaker and XCobra are rejected, and cobra R at -61 is under the floor, so
        // no state changes.
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", null), -40, null);
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "Speaker"), -40, null);
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "XCobra"), -40, null);
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "cobra R"), -61, null);
        assertTrue(states.isEmpty());

        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "cobra R"), -60, null);
        assertEquals(List.of(2), states);
        assertEquals("C4:7F:51:00:00:A4", right.getAddress());

        // Advertisements while the port connects leave the connection alone.
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "cobra R"), -40, null);
        assertEquals(List.of(2), states);

        // A known address connects below the floor too.
        right.close();
        // TestGamepad at -90 connects because the port now knows the address; the -2 from close
        // comes before the new 2.
        BleAutoConnectManager2.sOnLeScanCallback.onLeScan(device("C4:7F:51:00:00:A4", "TestGamepad"), -90, null);
        assertEquals(List.of(2, -2, 2), states);

        BleAutoConnectManager2.removeRequest(right, BleAutoConnectManager2.BLE_DEVICE_COBRA_R);
        // removeRequest empties the slot the port held.
        assertNull(BleAutoConnectManager2.sStreams[BleAutoConnectManager2.BLE_DEVICE_COBRA_R]);
    }
}
