/*
 * Runs XHawkApi against a played XHawk on Robolectric's USB host and checks what reaches the wire
 * and the native side. RecordingConnection.transfers collects every control transfer in call
 * order, so index 0 is the open message that init sends. UsbManager2.main, XHawkApi's stream and
 * the recorded transfers are static and outlive a test, which is why setUp and tearDown clear
 * them.
 */
package com.beldetia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beldetia.io.usb.PlayedXHawk;
import com.beldetia.io.usb.PlayedXHawk.RecordingConnection;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingConnection.class)
public class XHawkApiTest
{
    @Before
    public void setUp()
    {
        // Drops a manager left by a previous test so init builds one against this test's devices.
        UsbManager2.main = null;
        RecordingConnection.transfers.clear();
        // Present with permission and without a broadcast, so init opens it at once.
        new PlayedXHawk("/dev/bus/usb/002/003").plug(true, false);
    }

    @After
    public void tearDown()
    {
        XHawkApi.exit();
        UsbManager2.main = null;
    }

    /** The SET_REPORT message the native side serialized: report ID, id, message, wParam, lParam. */
    static byte[] message(int id, int msg, int wParam, int lParam)
    {
        // Bytes past the eleven written stay zero, matching a full-size serialized report.
        byte[] m = new byte[XHawkApi.sWriteSize];
        ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).put((byte) id).put((byte) msg).putInt(wParam).putInt(lParam);
        return m;
    }

    @Test
    public void initOpensTheXHawkStreamOnceAndSendsOpen()
    {
        assertEquals(0, XHawkApi.init(RuntimeEnvironment.getApplication()));
        UsbStream stream = XHawkApi.sUsbStream;
        assertTrue(stream.isOpen());
        assertEquals(1, RecordingConnection.transfers.size());
        // 0x0302 is the HID wValue for a feature report: type 3 in the high byte and, in the low
        // byte, report ID 2, the first byte of message.
        assertEquals(0x0302, RecordingConnection.transfers.get(0).value);
        assertArrayEquals(message(XHawkApi.ID_XHAWK, XHawkApi.MSG_OPEN, 0, 0), RecordingConnection.transfers.get(0).data);

        XHawkApi.init(RuntimeEnvironment.getApplication());
        // A second init reuses the stream that is already open.
        assertSame(stream, XHawkApi.sUsbStream);
    }

    @Test
    public void reportsReachTheNativeSideAndFillTheController() throws Exception
    {
        XHawkApi.init(RuntimeEnvironment.getApplication());
        float s = (float) Math.sqrt(0.5);
        byte[] report = new byte[64];
        // Found mask 3 and buttons 9 sit in the third and fourth bytes, followed by ten
        // little-endian floats.
        ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 1).put((byte) 3).put((byte) 9)
                .putFloat(0.1f).putFloat(0.2f).putFloat(0.3f)
                .putFloat(0).putFloat(0).putFloat(s).putFloat(s)
                .putFloat(-0.5f).putFloat(0.25f).putFloat(0.75f);
        PlayedXHawk.report(XHawkApi.sUsbStream, report);

        XCobraController c = new XCobraController();
        long end = System.currentTimeMillis() + 5000;
        // Reports reach the native side on another thread, so this polls until found_mask is set,
        // five seconds pass or sleep is interrupted.
        do {
            XHawkApi.getJoystick(XHawkApi.ID_XCOBRA_1, c);
        } while (c.found_mask == 0 && System.currentTimeMillis() < end && sleep());

        assertEquals(XHawkApi.ID_XCOBRA_1, c.id);
        assertEquals(3, c.found_mask);
        assertEquals(9, c.buttons);
        assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f }, c.position, 0);
        assertArrayEquals(new float[] { 0, 0, s, s }, c.rotation, 0);
        // The quaternion (0, 0, √½, √½) is a 90 degree turn about z.
        assertArrayEquals(new float[] { 0, 0, 90 }, c.eulerAngles, 1e-3f);
        assertEquals(-0.5f, c.joystick_x, 0);
        assertEquals(0.25f, c.joystick_y, 0);
        assertEquals(0.75f, c.trigger, 0);

        XCobraController other = new XCobraController();
        other.found_mask = 7;
        // Nothing was reported for ID_XCOBRA_0, so the lookup answers -1 and clears the pre-set
        // mask.
        assertEquals(-1, XHawkApi.internalGetJoystick(XHawkApi.ID_XCOBRA_0, other));
        assertEquals(0, other.found_mask);
    }

    static boolean sleep()
    {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    @Test
    public void messagesGoOutAsFeatureReports()
    {
        XHawkApi.init(RuntimeEnvironment.getApplication());

        // 11 is three single bytes plus two four-byte ints.
        assertEquals(11, XHawkApi.sendMessage(XHawkApi.ID_XCOBRA_0, XHawkApi.MSG_TRIGGER, 10, -1));
        assertEquals(11, XHawkApi.close());

        assertArrayEquals(message(XHawkApi.ID_XCOBRA_0, XHawkApi.MSG_TRIGGER, 10, -1), RecordingConnection.transfers.get(1).data);
        // Request 9 is HID SET_REPORT.
        assertEquals(9, RecordingConnection.transfers.get(1).request);
        assertArrayEquals(message(XHawkApi.ID_XHAWK, XHawkApi.MSG_CLOSE, 0, 0), RecordingConnection.transfers.get(2).data);
        // Ten bytes are one short of eleven, so serialization refuses.
        assertEquals(-1, XHawkApi.internalSerializeMessage(new byte[10], 0, 10, 0, 0, 0, 0));
    }

    @Test
    public void exitClosesAndClearsTheStream()
    {
        XHawkApi.init(RuntimeEnvironment.getApplication());
        UsbStream stream = XHawkApi.sUsbStream;

        assertEquals(0, XHawkApi.exit());

        assertFalse(stream.isOpen());
        assertNull(XHawkApi.sUsbStream);
        // With the stream gone, sending and reopening both fail.
        assertEquals(-1, XHawkApi.sendMessage(XHawkApi.ID_XCOBRA_0, XHawkApi.MSG_TRIGGER, 10, 0));
        assertEquals(-1, XHawkApi.open());
    }
}
