/*
 * Drives UsbStream against PlayedXHawk devices: lookup by vendor and product id or by device name,
 * permission requests, waiting for attach, the HID interface filter, interrupt reads and feature
 * reports. listen attaches listeners that append each callback to events in the order it fires and
 * copy each read into reads, so assertions compare whole sequences. setUp builds a fresh
 * UsbManager2 and resets the shadows' static state, which would otherwise carry transfers and a
 * refused claim into the next test.
 */
package com.beldetia.io.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamOpenCallback;
import com.beldetia.io.IStreamable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlayedXHawk.RecordingConnection.class, PlayedXHawk.ReportRequest.class })
public class UsbStreamTest
{
    final List<String> events = new ArrayList<>();
    // Bounded at eight; add throws once eight unread reports pile up.
    final BlockingQueue<byte[]> reads = new ArrayBlockingQueue<>(8);

    @Before
    public void setUp()
    {
        UsbManager2.main = null;
        UsbManager2.init(RuntimeEnvironment.getApplication());
        PlayedXHawk.RecordingConnection.transfers.clear();
        PlayedXHawk.RecordingConnection.claimable = true;
    }

    @After
    public void tearDown()
    {
        UsbManager2.main = null;
    }

    UsbStream listen(UsbStream stream)
    {
        // Class 3, subclass 0, protocol 1 matches only the HID interface, so the vendor interface
        // at index 0 is passed over.
        stream.setInterfaceFilterIn(3, 0, 1);
        stream.setOnStreamOpenListener(new IStreamOpenCallback() {
            @Override public void onStreamOpenSuccess(IStreamable s) { events.add("opened"); }
            @Override public void onStreamOpenFailure(IStreamable s) { events.add("failed"); }
        });
        stream.setOnStreamStateChangedListener((s, state) -> events.add("state " + state));
        stream.setOnStreamReadListener(s -> {
            BufferPointer p = new BufferPointer();
            s.getReadBuffer(p);
            // Copies just the span the pointer names, so a short report keeps its length.
            reads.add(java.util.Arrays.copyOfRange(p.buffer, p.offset, p.offset + p.count));
        });
        return stream;
    }

    static byte[] report(int first)
    {
        byte[] r = new byte[64];
        // Each byte is first plus its index, so byte 0 tells which report is in a buffer.
        for (int i = 0; i < r.length; i++) r[i] = (byte) (first + i);
        return r;
    }

    @Test
    public void opensByVidPidWithPermissionAndHandsReadsToTheListener() throws Exception
    {
        // A device with other ids is plugged first, so the match must go by ids and not by
        // position.
        new PlayedXHawk("/dev/bus/usb/001/005", 1, 2).plug(true, false);
        PlayedXHawk xhawk = new PlayedXHawk("/dev/bus/usb/001/007").plug(true, false);
        UsbStream stream = listen(new UsbStream(7995, 4351, 0));

        stream.open();

        // A device that is present with permission opens inside open: state 3, then the success
        // callback.
        assertEquals(List.of("state 3", "opened"), events);
        assertTrue(stream.isOpen() && stream.isEnabled());
        assertSame(xhawk.hid, stream.mInterfaceIn);
        assertEquals(0x81, stream.mInterfaceIn2.intIn.getAddress());
        assertEquals(0x02, stream.mInterfaceIn2.intOut.getAddress());
        assertSame(RuntimeEnvironment.getApplication(), stream.getContext());

        PlayedXHawk.report(stream, report(1));
        assertArrayEquals(report(1), reads.poll(5, TimeUnit.SECONDS));

        // With reading stopped, reads no longer reach the listener.
        stream.setEnabled(false);
        assertFalse(stream.isEnabled());
        PlayedXHawk.report(stream, report(2));
        BufferPointer read = new BufferPointer();
        stream.getReadBuffer(read);
        // While disabled, reads still fill the read buffer; byte 0 turning 2 shows report 2
        // arrived without the listener running.
        for (long end = System.currentTimeMillis() + 5000; read.buffer[0] != 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertEquals(2, read.buffer[0]);
        assertTrue(reads.isEmpty());
        stream.setEnabled(true);
        PlayedXHawk.report(stream, report(3));
        // Re-enabling resumes delivery with the next report.
        assertArrayEquals(report(3), reads.poll(5, TimeUnit.SECONDS));

        // A short report is handed on at the length that was transferred.
        byte[] shortReport = java.util.Arrays.copyOf(report(4), 44);
        PlayedXHawk.report(stream, shortReport);
        assertArrayEquals(shortReport, reads.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void opensByNameOnceThePermissionIsGranted()
    {
        // Neither device has permission, so open must ask and stays closed until the answer
        // arrives.
        new PlayedXHawk("/dev/bus/usb/001/002").plug(false, false);
        PlayedXHawk second = new PlayedXHawk("/dev/bus/usb/001/003").plug(false, false);
        UsbStream stream = listen(new UsbStream("/dev/bus/usb/001/003"));

        stream.open();
        assertFalse(stream.isOpen());

        // A denial leaves the stream closed; only the grant opens the named device.
        second.answerPermission(false);
        assertFalse(stream.isOpen());

        second.answerPermission(true);
        assertTrue(stream.isOpen());
        assertSame(second.device, stream.mDevice);
        assertSame(second.hid, stream.mInterfaceIn);
        // Both devices stay listed; open picked by name, not by order.
        assertEquals(2, UsbManager2.main.getDeviceList().size());
    }

    @Test
    public void waitsForAttachAndClosesOnDetach()
    {
        UsbStream stream = listen(new UsbStream(7995, 4351, 0));
        stream.open();
        // With no matching device the stream reports state 1, fails, and waits on the attach list.
        assertEquals(List.of("state 1", "failed"), events);
        assertTrue(UsbManager2.main.onUsbDeviceAttached.contains(stream));

        // Another product attached is not taken.
        new PlayedXHawk("/dev/bus/usb/001/004", 7995, 1).plug(true, true);
        assertFalse(stream.isOpen());

        PlayedXHawk xhawk = new PlayedXHawk("/dev/bus/usb/001/009").plug(true, true);
        assertTrue(stream.isOpen());
        // Once open, the stream leaves the attach list, so later attaches do not reopen it.
        assertFalse(UsbManager2.main.onUsbDeviceAttached.contains(stream));

        xhawk.unplug();
        assertFalse(stream.isOpen());
        // Unplugging ends in state -2 and removes the stream's detach registration.
        assertEquals(List.of("state 1", "failed", "state 3", "opened", "state -2"), events);
        assertTrue(UsbManager2.main.onUsbDeviceDetached.isEmpty());
    }

    @Test
    public void failsWhenNoInterfaceMatchesTheFilterOrItCannotBeClaimed()
    {
        new PlayedXHawk("/dev/bus/usb/001/002").plug(true, false);
        UsbStream stream = listen(new UsbStream(7995, 4351, 0));
        // Subclass 1 matches neither interface, so open fails before any claim.
        stream.setInterfaceFilterIn(3, 1, 1);

        stream.open();

        assertFalse(stream.isOpen());
        assertEquals(List.of("state 1", "failed"), events);

        // Now the filter matches but claimInterface refuses, and the stream reports failure the
        // same way.
        PlayedXHawk.RecordingConnection.claimable = false;
        stream.setInterfaceFilterIn(3, 0, 1);
        stream.open();
        assertFalse(stream.isOpen());
        assertEquals(List.of("state 1", "failed", "state 1", "failed"), events);
    }

    @Test
    public void featureReportsAreClassRequestsToTheInterface()
    {
        UsbStream stream = listen(new UsbStream(7995, 4351, 0));
        byte[] out = { 5, 1, 2, 3 };
        // Before open there is no connection, so both report calls return -1 and nothing reaches
        // the wire.
        assertEquals(-1, stream.writeFeatureReport(out, 0, 4));
        assertEquals(-1, stream.readFeatureReport(new byte[4], 0, 4));
        assertTrue(PlayedXHawk.RecordingConnection.transfers.isEmpty());

        // The open listener may send a report at once.
        List<Integer> written = new ArrayList<>();
        stream.setOnStreamOpenListener(new IStreamOpenCallback() {
            // Writing from inside onStreamOpenSuccess shows the connection and interface are ready
            // before the callback.
            @Override public void onStreamOpenSuccess(IStreamable s) { written.add(stream.writeFeatureReport(out, 0, 4)); }
            @Override public void onStreamOpenFailure(IStreamable s) { }
        });
        new PlayedXHawk("/dev/bus/usb/001/002").plug(true, false);
        stream.open();

        assertEquals(List.of(4), written);
        PlayedXHawk.Transfer set = PlayedXHawk.RecordingConnection.transfers.get(0);
        // 0x21 is host-to-device, class, interface; request 9 is SET_REPORT; 0x0305 is feature
        // type 3 in the high byte and report ID 5, taken from out[0].
        assertEquals(0x21, set.requestType);
        assertEquals(9, set.request);
        assertEquals(0x0305, set.value);
        // The HID interface is number 1.
        assertEquals(1, set.index);
        assertArrayEquals(out, set.data);

        PlayedXHawk.RecordingConnection.featureReport = new byte[] { 6, 40, 41 };
        byte[] in = { 6, 0, 0 };
        // GET_REPORT (0xA1, request 1) takes report ID 6 from in[0], and the shadow fills in from
        // featureReport.
        assertEquals(3, stream.readFeatureReport(in, 0, 3));
        PlayedXHawk.Transfer get = PlayedXHawk.RecordingConnection.transfers.get(1);
        assertEquals(0xA1, get.requestType);
        assertEquals(1, get.request);
        assertEquals(0x0306, get.value);
        assertEquals(1, get.index);
        assertArrayEquals(new byte[] { 6, 40, 41 }, in);

        stream.close();
        // After close the connection is gone and writing fails again.
        assertEquals(-1, stream.writeFeatureReport(out, 0, 4));
    }
}
