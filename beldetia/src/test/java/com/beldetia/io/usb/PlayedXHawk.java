/*
 * Test double for an XHawk on Robolectric's USB host: a mocked UsbDevice whose interface 0 is
 * vendor class 0xFF and interface 1 is HID 3/0/1, each with interrupt endpoints 0x02 OUT and 0x81
 * IN. plug and unplug edit the shadow UsbManager's device list and deliver broadcasts
 * synchronously. The shadows, installed by each test's @Config, log control transfers into a
 * static list and complete interrupt reads from the connection's incoming data. Their static
 * fields persist between tests.
 */
package com.beldetia.io.usb;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Plays an XHawk on Robolectric's USB host: a vendor interface first, then the HID interface 3/0/1. */
public class PlayedXHawk
{
    public final UsbDevice device = mock(UsbDevice.class);
    public final UsbInterface vendor = usbInterface(0, 0xFF, 0, 0);
    public final UsbInterface hid = usbInterface(1, 3, 0, 1);

    public PlayedXHawk(String name, int vid, int pid)
    {
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(vid);
        when(device.getProductId()).thenReturn(pid);
        when(device.getInterfaceCount()).thenReturn(2);
        when(device.getInterface(0)).thenReturn(vendor);
        when(device.getInterface(1)).thenReturn(hid);
    }

    public PlayedXHawk(String name)
    {
        // The ids that the tests' UsbStream(7995, 4351, 0) looks for.
        this(name, 7995, 4351);
    }

    static UsbInterface usbInterface(int id, int cls, int subCls, int protocol)
    {
        // The framework constructors are hidden, so reflection calls them; the 0 after the id is
        // the alternate setting.
        UsbInterface ifc = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "if" + id), ClassParameter.from(int.class, cls),
                ClassParameter.from(int.class, subCls), ClassParameter.from(int.class, protocol));
        ifc.setEndpoints(new Parcelable[] {
                endpoint(0x02 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_INT),
                endpoint(0x01 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_INT) });
        return ifc;
    }

    static UsbEndpoint endpoint(int address, int type)
    {
        return ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, address), ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 1));
    }

    public static UsbManager usbManager()
    {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the device in, with or without permission, and tells the system broadcast if asked. */
    public PlayedXHawk plug(boolean permission, boolean broadcast)
    {
        // Permission is fixed when the device appears, so an opener either proceeds or must
        // request it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        // Without the broadcast, attach listeners are not told; only enumeration sees the device.
        if (broadcast) send(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return this;
    }

    public void unplug()
    {
        shadowOf(usbManager()).removeUsbDevice(device);
        // Detach is always broadcast, so an open stream learns the device is gone.
        send(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** The system's answer to UsbManager2's permission request. */
    public void answerPermission(boolean granted)
    {
        Intent intent = new Intent(UsbManager2.ACTION_USB_PERMISSION);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // Granted before delivery, so a receiver that reopens finds the device permitted.
        if (granted) usbManager().grantPermission(device);
        deliver(intent);
    }

    void send(String action)
    {
        deliver(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static void deliver(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before deliver returns, so callers can assert
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts one input report on the interrupt IN endpoint of the stream's connection. */
    public static void report(UsbStream stream, byte[] report)
    {
        // Needs an open stream; ReportRequest.queue reads these bytes back.
        shadowOf(stream.mConnection).writeIncomingData(report);
    }

    /** One control transfer seen on the wire. */
    public static class Transfer
    {
        /**
         * Fields mirror controlTransfer's arguments; data holds only the span of length bytes from
         * offset.
         */
        public int requestType, request, value, index;
        public byte[] data;
    }

    /** Records control transfers; a GET_REPORT is answered with featureReport. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection
    {
        public static final List<Transfer> transfers = new ArrayList<>();
        /**
         * Returned by every IN transfer; tests set it before a GET_REPORT.
         */
        public static byte[] featureReport = new byte[0];
        /** False while another driver holds the interfaces. */
        public static boolean claimable = true;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force)
        {
            return claimable && super.claimInterface(intf, force);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout)
        {
            if ((requestType & UsbConstants.USB_DIR_IN) != 0) {
                // At most length bytes are copied; a shorter featureReport leaves the rest of the
                // buffer as it was.
                System.arraycopy(featureReport, 0, buffer, offset, Math.min(length, featureReport.length));
            }
            Transfer t = new Transfer();
            t.requestType = requestType;
            t.request = request;
            t.value = value;
            t.index = index;
            // Copied after the fill, so an IN transfer records what the caller received.
            t.data = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
            transfers.add(t);
            // Always claims the full length, even when featureReport was shorter.
            return length;
        }
    }

    /** Ends each interrupt transfer with the report that the device sent, short or not. */
    @Implements(UsbRequest.class)
    public static class ReportRequest extends ShadowUsbRequest
    {
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length)
        {
            byte[] report = new byte[length];
            try {
                // The piped read blocks until data arrives and returns at most length bytes, so a
                // 44-byte report completes the request with 44 bytes, not 64.
                int read = ReflectionHelpers.<PipedInputStream>getField(this, "incomingDataPipedInputStream").read(report, 0, length);
                // End of stream fails the queue instead of completing empty.
                if (read < 0) return false;
                buffer.put(report, 0, read);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
