/*
 * Checks that StreamDecoder.obtain picks a decoder by stream type, the XCobraDecoder output layout
 * for both BLE packet groups, and XHawkDecoder's use of BlobApi. The XCobra decoded buffer is 40
 * bytes, read here as little-endian floats at offsets 0 to 24 and ints at 28, 32 and 36, which
 * carry buttons, sequence and layout. BlobApi.reInit serves as a probe: -1 while the tracker is
 * released, 0 once Init ran.
 */
package com.beldetia.io.decoders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import android.app.Application;
import android.os.Environment;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ports.BleSerialPort;
import com.beldetia.io.ports.PlayedCobra;
import com.beldetia.io.usb.PlayedXHawk;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamDecoderTest
{
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        PlayedCobra.reset();
        UsbManager2.main = null;
        UsbManager2.init(app);
    }

    @After
    public void tearDown()
    {
        // Releasing the tracker after each test keeps the reInit probe at -1 for the next one.
        BlobApi.blobDeInit();
        UsbManager2.main = null;
    }

    @Test
    public void obtainPicksTheDecoderOfTheStreamType()
    {
        assertTrue(StreamDecoder.obtain(BleSerialPort.newInstance(app)) instanceof XCobraDecoder);
        assertTrue(StreamDecoder.obtain(new UsbStream()) instanceof XHawkDecoder);
        // Any other IStreamable has no decoder, and obtain returns null.
        assertNull(StreamDecoder.obtain(mock(IStreamable.class)));
    }

    static float at(BufferPointer p, int offset)
    {
        return ByteBuffer.wrap(p.buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
    }

    static int intAt(BufferPointer p, int offset)
    {
        return ByteBuffer.wrap(p.buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    @Test
    public void cobraPacketsDecodeInTheLayoutOfThePortsGroup()
    {
        IStreamDecoder decoder = new XCobraDecoder();
        BufferPointer out = new BufferPointer();
        decoder.getDecodedBuffer(out);
        // The output size is fixed before any decode.
        assertEquals(40, out.count);

        // Group 0: layout 1, sequence 7, buttons 5, trigger 255, joystick 127/-127, quaternion (0, 0, 0, 1).
        BleSerialPort left = PlayedCobra.connect(app, "C4:7F:51:00:00:3B", 0);
        PlayedCobra.notify(left, new byte[] { 1, 7, 5, (byte) 255, 127, -127, 0, 0, 0, 0, 0, 0, 0, 0x40 });
        assertTrue(decoder.decodeStream(left));
        assertEquals(1f, at(out, 12), 0);
        assertEquals(1f, at(out, 16), 0);
        assertEquals(-1f, at(out, 20), 0);
        assertEquals(1f, at(out, 24), 0);
        // The ints at 28, 32 and 36 echo buttons 5, sequence 7 and layout 1 from the packet.
        assertEquals(5, intAt(out, 28));
        assertEquals(7, intAt(out, 32));
        assertEquals(1, intAt(out, 36));

        // Group 1: layout 2, sequence 8, buttons 0x0102, trigger 0, joystick -32767/0, quaternion (0.5, 0, 0, 0).
        BleSerialPort right = PlayedCobra.connect(app, "C4:7F:51:00:00:A4", 1);
        // Buttons arrive as the little-endian bytes 2, 1, which read back as 0x0102.
        PlayedCobra.notify(right, new byte[] { 2, 8, 2, 1, 0, 0, 1, (byte) 0x80, 0, 0, 0, 0x20, 0, 0, 0, 0, 0, 0 });
        assertTrue(decoder.decodeStream(right));
        assertEquals(0.5f, at(out, 0), 0);
        assertEquals(-1f, at(out, 16), 0);
        assertEquals(0x0102, intAt(out, 28));
        assertEquals(2, intAt(out, 36));

        // Packets too short for their group fail decoding and return false.
        PlayedCobra.notify(right, new byte[] { 2, 9, 0, 0 });
        assertFalse(decoder.decodeStream(right));
        PlayedCobra.notify(left, new byte[] { 1, 7, 5 });
        assertFalse(decoder.decodeStream(left));
    }

    @Test
    public void xhawkDecoderPushesReadsIntoBlobApiWhenTheAssetsExist() throws Exception
    {
        new PlayedXHawk("/dev/bus/usb/001/002").plug(true, false);
        UsbStream stream = new UsbStream(7995, 4351, 0);
        stream.setInterfaceFilterIn(3, 0, 1);
        stream.open();

        StreamDecoder.obtain(stream);
        // Without the asset folder obtain leaves the tracker uninitialized, so reInit answers -1.
        assertEquals(-1, BlobApi.reInit());

        // mkdirs must succeed, so the folder must not already exist.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Beldetia/Common").mkdirs());
        IStreamDecoder decoder = StreamDecoder.obtain(stream);
        // With the folder present, obtain initializes the tracker.
        assertEquals(0, BlobApi.reInit());

        CountDownLatch decoded = new CountDownLatch(1);
        stream.setOnStreamReadListener(s -> {
            // decodeStream runs on the stream's read thread; the latch lets the test wait up to
            // five seconds for it.
            decoder.decodeStream(s);
            decoded.countDown();
        });
        PlayedXHawk.report(stream, new byte[64]);
        assertTrue(decoded.await(5, TimeUnit.SECONDS));

        decoder.recycle();
        // recycle released the tracker, so the probe is back at -1.
        assertEquals(-1, BlobApi.reInit());
    }
}
