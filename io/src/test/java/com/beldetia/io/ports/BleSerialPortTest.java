/*
 * Tests a BLE serial port under Robolectric by driving its GATT callbacks through PlayedCobra and
 * recording every state change, open result and read into shared lists. Each test starts from
 * PlayedCobra.reset, attaches the recorders with listen, then opens the port, lets the simulated
 * controller accept, drop or fail discovery, and compares the whole recorded sequence. Across
 * these traces the port reports state 2 when it starts connecting, 3 once discovery succeeds, and
 * -2 on close or link loss. The last two tests cover the device picker that an unusable address
 * leads to.
 */
package com.beldetia.io.ports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.ListView;

import com.beldetia.io.IStreamOpenCallback;
import com.beldetia.io.IStreamable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSerialPortTest
{
    /**
     * Well-formed address, so open connects directly instead of starting the picker.
     */
    static final String ADDRESS = "C4:7F:51:00:00:3B";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Compared as whole lists, so any extra or reordered callback fails a test.
     */
    final List<String> events = new ArrayList<>();
    final List<byte[]> reads = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The managers keep static fields that survive between tests in one JVM, so they are
        // cleared first.
        PlayedCobra.reset();
    }

    BleSerialPort listen(BleSerialPort port)
    {
        port.setOnStreamStateChangedListener((s, state) -> events.add("state " + state));
        port.setOnStreamOpenListener(new IStreamOpenCallback() {
            @Override public void onStreamOpenSuccess(IStreamable s) { events.add("opened"); }
            @Override public void onStreamOpenFailure(IStreamable s) { events.add("failed"); }
        });
        // The listener drains the port itself, so data is consumed at notification time.
        port.setOnStreamReadListener(s -> reads.add(((BleSerialPort) s).read()));
        return port;
    }

    @Test
    public void opensOnGroupOneReadsWritesAndCloses()
    {
        BleSerialPort port = listen(BleSerialPort.newInstance(app));
        port.open(ADDRESS);
        assertEquals(List.of("state 2"), events);
        // Kept to check later that changing the address closes this exact connection.
        BluetoothGatt gatt = port.mBluetoothGatt;

        PlayedCobra.accept(port, 1);

        assertEquals(List.of("state 2", "state 3", "opened"), events);
        assertTrue(port.isOpen() && port.isEnabled());
        assertEquals(1, port.getUUIDsId());
        // Opening on group 1 subscribed by writing the enable value to the notification
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, PlayedCobra.gatt(port).getLatestWrittenBytes());

        PlayedCobra.notify(port, new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, reads.get(0));
        // Empty because the read listener already took the three bytes.
        assertArrayEquals(new byte[0], port.read());

        // Offset 1, length 2 of {9,8,7,6} sends {8,7}.
        port.write(new byte[] { 9, 8, 7, 6 }, 1, 2);
        assertArrayEquals(new byte[] { 8, 7 }, PlayedCobra.gatt(port).getLatestWrittenBytes());
        port.write(new byte[] { 9, 8, 7, 6 }, 0, 2);
        assertArrayEquals(new byte[] { 9, 8 }, PlayedCobra.gatt(port).getLatestWrittenBytes());
        port.writeString("ok");
        assertArrayEquals("ok".getBytes(), PlayedCobra.gatt(port).getLatestWrittenBytes());

        // Disabling only rewrites the descriptor; the link stays up.
        port.setEnabled(false);
        assertFalse(port.isEnabled());
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, PlayedCobra.gatt(port).getLatestWrittenBytes());

        port.setAddress("C4:7F:51:00:00:4C");
        // The address change closes the old link (-2) and starts a new one (2); no "opened"
        // follows because nothing accepted the second connect.
        assertEquals(List.of("state 2", "state 3", "opened", "state -2", "state 2"), events);
        assertTrue(shadowOf(gatt).isClosed());
        assertNotSame(gatt, port.mBluetoothGatt);
        assertEquals("C4:7F:51:00:00:4C", port.mBluetoothGatt.getDevice().getAddress());

        port.close();
        assertFalse(port.isOpen());
        assertEquals("state -2", events.get(events.size() - 1));
    }

    @Test
    public void linkDropAndFailedDiscoveryLeaveThePortClosed()
    {
        // Recorders are attached after connect, so the list starts empty.
        BleSerialPort port = listen(PlayedCobra.connect(app, ADDRESS, 0));
        assertEquals(0, port.getUUIDsId());
        BluetoothGatt dropped = port.mBluetoothGatt;
        PlayedCobra.gatt(port).notifyDisconnection(ADDRESS);
        assertFalse(port.isOpen());
        assertTrue(shadowOf(dropped).isClosed());
        assertEquals(List.of("state -2"), events);

        port.open(ADDRESS);
        // Discovery fails after a fresh open: "failed" follows state 2 with no state 3, and the
        // port stays closed.
        PlayedCobra.gatt(port).getGattCallback().onServicesDiscovered(port.mBluetoothGatt, BluetoothGatt.GATT_FAILURE);
        assertFalse(port.isOpen());
        assertEquals(List.of("state -2", "state 2", "failed"), events);
    }

    @Test
    public void anInvalidAddressLetsTheUserPickADevice()
    {
        BleSerialPort port = listen(new BleSerialPort(app));
        // An unparseable address starts DeviceListActivity instead of connecting.
        port.open("no address");

        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());

        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, picker).setup();
        DeviceListActivity activity = controller.get();
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:00:01");
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:00:02");
        shadowOf(second).setName("cobra R");
        scan.onLeScan(first, -40, new byte[0]);
        scan.onLeScan(second, -40, new byte[0]);
        // The first device is reported twice with different signal strength, yet the list keeps
        // two rows, so repeats of one device are merged.
        scan.onLeScan(first, -42, new byte[0]);

        ListView devices = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("cobra R\nC4:7F:51:00:00:02", devices.getAdapter().getItem(1));

        // A pick finishes the activity, stops scanning and hands the address to the port, which
        // starts connecting (state 2).
        shadowOf(devices).performItemClick(1);

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("C4:7F:51:00:00:02", port.getAddress());
        assertEquals(List.of("state 2"), events);
    }

    @Test
    public void aSilentPortOpensNoPicker()
    {
        // Unlike the constructor-built port above, this newInstance port starts no activity for
        // this address.
        BleSerialPort.newInstance(app).open("");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
