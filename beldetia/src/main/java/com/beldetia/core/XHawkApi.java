package com.beldetia.core;

import android.content.Context;
import android.hardware.usb.UsbConstants;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadCallback;
import com.beldetia.io.IStreamable;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;

///<summary><c>XHawk</c> native api binding.</summary>
public class XHawkApi
{
    ///<summary>Library name.</summary>
    public static final String LIB_XHAWK = "xhawk";

    static {
        // Runs on first use of the class; every native method below depends on this library.
        System.loadLibrary(LIB_XHAWK);
    }

    ///<summary>Cobra with id  0.</summary>
    public static final int ID_XCOBRA_0 = 0;
    ///<summary>Cobra with id  1.</summary>
    public static final int ID_XCOBRA_1 = 1;
    ///<summary>XHawk device.</summary>
    public static final int ID_XHAWK    = 16;

    public static final int MSG_OPEN     = 0;
    public static final int MSG_CLOSE    = 1;
    public static final int MSG_TRIGGER  = 2;


    ///<summary>Initialize the <c>XHawk</c> binding.<br/>
    public static int init(Context context)
    {
        // Native init runs first, and its result only decides whether open() is sent. The USB
        // stream is set up regardless.
        int ret = internalInit();

        // Must come before sUsbStream.open(), which reads UsbManager2.main.
        UsbManager2.init(context);

        // Keeps a repeated init from opening a second stream.
        if (sUsbStream == null) {
            // Open stream.
            sUsbStream = new UsbStream(7995, 4351, 0);
            sUsbStream.setReadBufferSize(64);
            sUsbStream.setInterfaceFilterIn(UsbConstants.USB_CLASS_HID, 0, 1);
            // Set before open() so the first read delivered on the stream's read thread already
            // reaches the native side.
            sUsbStream.setOnStreamReadListener(sUsbProxy);
            sUsbStream.open();
        }

        // open() is sent only when native init returned 0.
        if (0 == ret) {
            // Open (reset).
            open();
        }

        return ret;
    }

    /// <summary>Exit the <c>XHawk</c> binding.</summary>
    public static int exit()
    {
        // Native exit runs before the stream is closed.
        int ret = internalExit();

        if (sUsbStream != null) {
            // Close stream.
            sUsbStream.close();
            // Clearing the stream lets a later init open a fresh one, and makes sendMessage return
            // -1.
            sUsbStream = null;
        }

        return ret;
    }


    ///<summary>Open <c>XHawk</c> cobra controller.</summary>
    public static int open()
    {
        return sendMessage(ID_XHAWK, MSG_OPEN, 0, 0);
    }

    ///<summary>Close <c>XHawk</c> cobra controller.</summary>
    public static int close()
    {
        return sendMessage(ID_XHAWK, MSG_CLOSE, 0, 0);
    }

    ///<summmary>Send message to <c>XHawk</c> device. <br/>
    ///Example: <br/>
    /// <code>XHawkApi.sendMessage(XHawkApi.ID_XCOBRA_0, XHawkApi.MSG_TRIGGER, 10, 0);</code>
    public static int sendMessage(int id, int id_msg, int wParam, int lParam)
    {
        // Returns -1 without a stream. Otherwise it returns the serialized length, not the result
        // of the USB write.
        if (sUsbStream == null) return -1;

        // The native call fills the shared sWriteBuffer. The full sWriteSize bytes are sent
        // whatever len is, and writeFeatureReport takes the report ID from sWriteBuffer[0].
        int len = internalSerializeMessage(sWriteBuffer, 0, sWriteSize, id, id_msg, wParam, lParam);
        if (len > 0) {
            sUsbStream.writeFeatureReport(sWriteBuffer, 0, sWriteSize);
        }

        return len;
    }

    ///<summary>Get the current joystick data.</summary>
    public static void getJoystick(int id, XCobraController controller)
    {
        internalGetJoystick(id, controller);
    }

    /// <summary>Native internal init.</summary>
    public static native int internalInit();

    /// <summary>Native internal exit.</summary>
    public static native int internalExit();

    /// <summary>Native set read buffer.</summary>
    public static native int internalSetReadBuffer(byte[] buffer, int offset, int count);

    /// <summary>Native internal get joystick.</summary>
    public static native int internalGetJoystick(int id, XCobraController controller);

    /// <summary>Native serialize message to usb buffer.</summary>
    public static native int internalSerializeMessage(byte[] buffer, int position, int count, int id, int id_msg, int wParam, int lParam);

    /// <summary>The usb stream.</summary>
    public static UsbStream sUsbStream;
    public static int sWriteSize = 64;
    /**
     * Allocated once from the initial size, so changing sWriteSize later does not resize the
     * buffer.
     */
    public static byte[] sWriteBuffer = new byte[sWriteSize];

    public static IStreamReadCallback sUsbProxy = new IStreamReadCallback() {
        // One pointer is reused for every read callback.
        public BufferPointer pointer = new BufferPointer();
        @Override
        public void onStreamRead(IStreamable stream)
        {
            // Runs on the stream's read thread. The pointer refers to the stream's own buffer,
            // which the next read overwrites.
            stream.getReadBuffer(pointer);

            internalSetReadBuffer(pointer.buffer, pointer.offset, pointer.count);
        }
    };
}
