/*
 * Opens one USB device, chosen by device name or by vendor id, product id and index. It claims the
 * interface that matches its filter and reads interrupt transfers on a private looper thread,
 * passing each one to the read listener. Feature reports travel through control transfers. open()
 * chooses the device, openDeviceSafely asks permission when needed, and openDevice claims the
 * interface, starts run() and marks the stream open. Success or failure registers the stream with
 * UsbManager2, so a later attach retries the open and a detach closes it.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamOpenCallback;
import com.beldetia.io.IStreamReadCallback;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/// <summary>
/// Android usb stream.<br/>
/// </summary>
public class UsbStream implements IStreamable, Runnable
{
    // Filter class::subclass::protocol
    public static final int kClass      = 0;
    public static final int kSubclass   = 1;
    public static final int kProtocol   = 2;

    /// <summary>USB request recipient: interface.</summary>
    public static final int USB_RECIP_INTERFACE = 0x01;

    public UsbStream()
    {
        // Do nothing.
    }

    public UsbStream(String address)
    {
        mAddress = address;
    }

    /**
     * did is an index among the devices whose vendor and product ids match, counted from 0 in the
     * manager's list order.
     */
    public UsbStream(int vid, int pid, int did)
    {
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    public UsbStream(String address, int vid, int pid, int did)
    {
        mAddress = address;
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    /**
     * Each value stays -1 until set, and findInterface matches by value only when all three are
     * set, otherwise it takes interface 0.
     */
    public void setInterfaceFilterIn(int cls, int subCls, int protocol)
    {
        mFilterIn[kClass]    = cls;
        mFilterIn[kSubclass] = subCls;
        mFilterIn[kProtocol] = protocol;
    }

    public void setInterfaceFilterOut(int cls, int subCls, int protocol)
    {
        mFilterOut[kClass]    = cls;
        mFilterOut[kSubclass] = subCls;
        mFilterOut[kProtocol] = protocol;
    }

    /**
     * Without permission the stream waits: UsbManager2 calls openDevice when the permission
     * broadcast reports a grant.
     */
    public void openDeviceSafely(UsbDevice device)
    {
        if (mManager.hasPermission(device)) {
            openDevice(device);
        }
        else {
            mManager2.requestPermission(device, this);
        }
    }

    public void openDevice(UsbDevice device)
    {
        // Find the in interface.
        mInterfaceIn = findInterface(device, mFilterIn);
        // On failure nothing is claimed and the stream is queued for a later attach through
        // onOpenFailure.
        if (mInterfaceIn == null) {
            Log.e(TAG, new StringBuilder().append("Can't find the UsbInterface").append(device.toString()).append(".").toString());
            onOpenFailure();
            return;
        }

        // Find all the endpoints.
        mInterfaceIn2 = new UsbInterface2(mInterfaceIn);

        // Find the out interface.
        mInterfaceOut = findInterface(device, mFilterOut);

        mDevice     = device;
        mConnection = mManager.openDevice(device);
        // Passing true asks Android to detach a kernel driver bound to the interface; if the claim
        // fails, the connection just opened is closed again.
        if (mConnection == null || !mConnection.claimInterface(mInterfaceIn, true)) {
            Log.e(TAG, new StringBuilder().append("Can't open the UsbDevice").append(device.toString()).append(".").toString());
            if (mConnection != null) mConnection.close();
            onOpenFailure();
            return;
        }

        mRequestIn = new UsbRequest();
        // Reads come from the interrupt IN endpoint that UsbInterface2 found on the in interface.
        mRequestIn.initialize(mConnection, mInterfaceIn2.intIn); // Interrupt

        // I/O.
        if (mSizeRead == -1) {
            // A size of -1 means setReadBufferSize was never called.
            mSizeRead = 64;
            Log.i(TAG, new StringBuilder().append("Use default read buffer size:").append(mSizeRead).toString());
        }
        mBufferIn   = ByteBuffer.allocate(mSizeRead);
        // Each open gets its own looper thread, which run() then occupies with its blocking read
        // loop.
        mReadThread = new HandlerThread("handler thread");
        mReadThread.start();
        mReadHandler = new Handler(mReadThread.getLooper());
        mReadHandler.post(this);

        // Set before the callback, so writeFeatureReport called from inside it reaches the device.
        mIsOpen = true;

        onOpenSuccess();
    }

    public void onOpenSuccess()
    {
        // Joining the detach list lets UsbManager2 close this stream when its device is unplugged.
        UsbManager2.main.onUsbDeviceDetached.add(this);
        dispatchStateChangedEvent(3);

        if (mOpenCallback != null) {
            mOpenCallback.onStreamOpenSuccess(this);
        }
    }

    public void onOpenFailure()
    {
        // Joining the attach list lets a later device with the same vendor and product id retry
        // the open.
        UsbManager2.main.onUsbDeviceAttached.add(this);
        dispatchStateChangedEvent(1);

        if (mOpenCallback != null) {
            mOpenCallback.onStreamOpenFailure(this);
        }
    }

    protected void onUsbDeviceAttached(UsbDevice device)
    {
        // Matches on vendor and product id only, so the address and the index are not checked
        // here.
        if (mVID == device.getVendorId() && mPID == device.getProductId()) {
            openDeviceSafely(device);
            UsbManager2.main.onUsbDeviceAttached.remove(this);
        }
    }

    protected void onUsbDeviceDetached(UsbDevice device)
    {
        // Matches the open device by device name.
        if (mDevice.getDeviceName().equals(device.getDeviceName())) {
            close();
            UsbManager2.main.onUsbDeviceDetached.remove(this);
        }
    }

    public void run()
    {
        // Each run takes a fresh id, and close() increments mReadThreadId to end the loop.
        // Example: the first run sets the id to 0; close then makes the field 1, so 0 != 1 and the
        // loop ends at its next check.
        for (int id = ++mReadThreadId; id == mReadThreadId;) {
            // Queues one read of up to mSizeRead bytes, and requestWait blocks until some request
            // on the connection completes.
            if (mRequestIn.queue(mBufferIn, mSizeRead)) {
                UsbRequest r = mConnection.requestWait();
                // Only completion of this stream's own request counts as data.
                if (r == mRequestIn) {
                    // Hands out the backing array of mBufferIn itself, which the next read
                    // overwrites. The count is the bytes transferred, where the read left the position.
                    mBufferRead = mBufferIn.array();
                    mSizeHasRead = mBufferIn.position();
                    if (mReadCallback != null && mIsEnabled) {
                        mReadCallback.onStreamRead(this);
                    }
                }
            }
            // Clearing resets the position to 0, so the next read fills from the start and its
            // position again gives its length.
            mBufferIn.clear();
        }
    }

    // IStreamable interface.
    //
    public void open()
    {
        // Reopening first ends the current read thread and connection.
        if (mIsOpen) close();

        // Find all usb device(s).
        List<UsbDevice> deviceArray;
        UsbDevice targetDevice = null;

        {
            mManager2 = UsbManager2.main;
            mManager  = mManager2.nativeManager;
            deviceArray = mManager2.getDeviceList();
            // A non-null address picks the device whose name equals it. On a match the list
            // shrinks to that one device, and mDID becomes -1 to skip the vendor and product
            // filter.
            if (mAddress != null && mAddress != "") {
                for (int i = 0, count = deviceArray.size(); i < count; i++) {
                    targetDevice = deviceArray.get(i);
                    if (mAddress.equals(targetDevice.getDeviceName()))
                    {
                        break;
                    }
                    // With no name match the loop ends with null, and the vendor and product
                    // filter below runs over all devices.
                    targetDevice = null;
                }
                if (targetDevice != null) {
                    deviceArray = new ArrayList<>(1);
                    deviceArray.add(targetDevice);
                    mDID = -1;
                }
            }
        }

        // Filter vid/pid
        if (mDID != -1) {
            List<UsbDevice> newDeviceArray = new ArrayList<>();
            for (int i = 0, count = deviceArray.size(); i < count; i++) {
                targetDevice = deviceArray.get(i);
                if (targetDevice.getVendorId() == mVID && targetDevice.getProductId() == mPID)
                    newDeviceArray.add(targetDevice);
                targetDevice = null;
            }
            deviceArray = newDeviceArray;
        }
        else {
            // Use not null default value.
            mDID = 0;
        }

        // To avoid crash.
        int deviceCount = deviceArray.size();
        Log.i(TAG, String.format("Find %d usb device(s)", deviceCount));
        // An index past the end fails. For example, mDID 1 with one matching device gives 1 > 0,
        // so onOpenFailure runs and the stream waits for an attach.
        if (mDID > deviceCount - 1) {
            Log.e(TAG, "Can't find the UsbDevice.");
            onOpenFailure();
            return;
        }

        openDeviceSafely(deviceArray.get(mDID));
    }

    public void close()
    {
        // The read loop stops first: the id bump ends run(), and quitSafely ends the looper once
        // its pending work is done.
        if (mReadThread != null) {
            mReadThreadId++;
            mReadThread.quitSafely();
            mReadThread = null;
            mReadHandler = null;
        }

        // Only an open stream releases its interface, closes the connection and request, leaves
        // both manager lists and reports the state change.
        if (mIsOpen) {
            mConnection.releaseInterface(mInterfaceIn);
            mConnection.close();
            mRequestIn.close();
            UsbManager2.main.onUsbDeviceAttached.remove(this);
            UsbManager2.main.onUsbDeviceDetached.remove(this);
            mIsOpen = false;
            dispatchStateChangedEvent(-2);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // Data arrives only through the read listener, so this returns 0 and copies nothing.
        return 0;
    }

    @Override
    public int write(byte[] b, int off, int len) {
        return 0;
    }

    @Override
    public void getReadBuffer(BufferPointer pointer)
    {
        // Before the first completed read the buffer is null and the count is 0.
        pointer.buffer = mBufferRead;
        pointer.offset = 0;
        pointer.count  = mSizeHasRead;
    }

    public int readFeatureReport(byte[] buffer, int offset, int count)
    {
        if (!mIsOpen) return -1;

        // Class request to the interface, and only the direction bit differs from
        // writeFeatureReport.
        final int kRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE;
        final int kRequest     = 1; // GetReport
        // The report id always comes from buffer[0], whatever the offset. Masking keeps it
        // unsigned, so buffer[0] of (byte)0x85 gives 0x0385 and not a sign-extended value.
        final int kValue       = 0x0300 | (buffer[0] & 0xFF); // ReportType: Feature, ReportID: {buffer[0]}
        // wIndex addresses the claimed in interface, also for writes.
        final int kIndex       = mInterfaceIn.getId();
        final int kTimeout     = 1000;

        int ret = -1;

        if (mConnection != null) {
            ret = mConnection.controlTransfer(kRequestType, kRequest, kValue, kIndex, buffer, offset, count, kTimeout);
        }

        // Any negative transfer result becomes -1, the same value returned while the stream is
        // closed.
        if (ret < 0) ret = -1;

        return ret;
    }

    public int writeFeatureReport(byte[] buffer, int offset, int count)
    {
        // Returns -1 until openDevice has set mIsOpen.
        if (!mIsOpen) return -1;

        final int kRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE;
        final int kRequest     = 9; // SetReport
        final int kValue       = 0x0300 | (buffer[0] & 0xFF); // ReportType: Feature, ReportID: {buffer[0]}
        final int kIndex       = mInterfaceIn.getId();
        final int kTimeout     = 1000;

        int ret = -1;

        if (mConnection != null) {
            ret = mConnection.controlTransfer(kRequestType, kRequest, kValue, kIndex, buffer, offset, count, kTimeout);
        }

        if (ret < 0) ret = -1;

        return ret;
    }

    @Override
    public void setOnStreamOpenListener(IStreamOpenCallback cb) {
        mOpenCallback = cb;
    }

    @Override
    public void setOnStreamReadListener(IStreamReadCallback cb) {
        mReadCallback = cb;
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    protected void dispatchStateChangedEvent(int state) {
        // The listener receives integer state codes from open success, open failure and close.
        if (mStateChangedListener != null) {
            mStateChangedListener.onStreamStateChanged(this, state);
        }
    }

    /// <summary>The context UsbManager2 was initialised with.</summary>
    @Override
    public Context getContext() {
        // Read from the shared manager and not from the stream, so it needs UsbManager2.init
        // first.
        return UsbManager2.main.mContext;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    /// <summary>The device name that open() looks for.</summary>
    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public void setAddress(String value) {
        mAddress = value;
    }

    /// <summary>Whether reading is started: open, and reads go to the read listener.</summary>
    @Override
    public boolean isEnabled() {
        // setEnabled starts nothing by itself; it only gates delivery to the read listener inside
        // run().
        return mIsOpen && mIsEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    // Properties of usb stream.
    public boolean getIsOpen() {
        return mIsOpen;
    }

    public void setReadBufferSize(int value) {
        if (mIsOpen) {
            Log.e(TAG, "Don't resize read buffer when the stream is opened.");
        }
        else {
            // Takes effect at the next openDevice, which allocates the read buffer with this size.
            mSizeRead = value;
        }
    }

    //Inner struct and settings of this steam.
    //
    /// <summary>Default usb stream trace tag (for logcat log).</summary>
    public static final String TAG = "UsbStream";

    /// <summary>Selected usb manager.</summary>
    protected UsbManager mManager;

    /// <summary>Selected usb manager.</summary>
    protected UsbManager2 mManager2;

    /// <summary>Selected usb device.</summary>
    protected UsbDevice mDevice;

    /// <summary>Selected usb interface.</summary>
    protected UsbInterface mInterfaceIn;
    /**
     * Endpoints of mInterfaceIn, whose interrupt IN endpoint feeds mRequestIn.
     */
    protected UsbInterface2 mInterfaceIn2;

    protected UsbInterface mInterfaceOut;

    /// <summary>Opened usb connection.</summary>
    protected UsbDeviceConnection mConnection;


    /// <summary>Flag to indicates whether the device is opened.</summary>
    protected boolean mIsOpen = false;

    /// <summary>The device name which to open.</summary>
    protected String mAddress;

    /// <summary>Vendor id, product id and device id of current system.</summary>
    protected int mDID;
    protected int mVID;
    protected int mPID;

    // Interface filter.
    protected int mClass = -1;
    protected int mSubclass = -1;
    protected int mProtocol = -1;

    /// <summary>Callbacks.</summary>
    protected IStreamOpenCallback mOpenCallback;
    protected IStreamReadCallback mReadCallback;
    protected IStreamStateChangedListener mStateChangedListener;

    /// <summary>Reads reach the read listener only while this is set.</summary>
    protected boolean mIsEnabled = true;

    /// <summary>Fixed capacity read buffer.<br/>
    /// Remark: the read thread sets this buffer directly.</summary>
    protected byte[] mBufferRead;
    /**
     * Bytes moved by the last completed read, and mSizeRead is the requested length, with -1
     * meaning unset.
     */
    protected int mSizeHasRead;
    protected int mSizeRead = -1;

    /// <summary>Read request.
    protected UsbRequest mRequestIn;
    /// Read thread.
    protected HandlerThread mReadThread;
    protected Handler mReadHandler;
    protected ByteBuffer mBufferIn;
    /**
     * Starts at -1, so the first run() uses id 0.
     */
    protected int mReadThreadId = -1;

    /**
     * Ordered class, subclass, protocol by kClass, kSubclass and kProtocol, with -1 meaning unset.
     */
    protected int[] mFilterIn = new int[] { -1, -1, -1 };
    protected  int[] mFilterOut = new int[] { -1, -1, -1 };

    /// <summary> Find the first usb interface which matches the filter data.
    static public UsbInterface findInterface(UsbDevice device, int[] filterData) {
        // If any of the three filter values is -1, interface 0 is returned without checking it.
        UsbInterface usbIntf = null;

        // Find control interface.
        if (filterData[kClass] == -1 || filterData[kSubclass] == -1 || filterData[kProtocol] == -1) {
            // Use the first one as default.
            usbIntf = device.getInterface(0);
        }
        else {
            // Match by value.
            for (int i = 0, count = device.getInterfaceCount(); i < count; i++) {
                usbIntf = device.getInterface(i);
                if (usbIntf.getInterfaceClass() == filterData[kClass] &&
                        usbIntf.getInterfaceSubclass() == filterData[kSubclass] &&
                        usbIntf.getInterfaceProtocol() == filterData[kProtocol]) {
                    return usbIntf;
                }

                // Cleared after each miss, so a full loop without a match returns null.
                usbIntf = null;
            }
        }

        return usbIntf;
    }
}
