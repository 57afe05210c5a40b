/*
 * One shared wrapper around the Android USB service that routes permission, attach and detach
 * broadcasts to UsbStream objects. init builds the shared instance. The constructor registers a
 * receiver for all three actions and builds the permission PendingIntent. A stream calls
 * requestPermission and is opened later from the receiver. Streams add themselves to the attach or
 * detach list so that the receiver can call them back.
 */
package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extended functionality of {@link UsbManager}.<br/>
 */
public class UsbManager2
{
    public UsbManager nativeManager;
    /**
     * Streams that failed to open and are waiting for a matching device to appear.
     */
    public List<UsbStream> onUsbDeviceAttached = new ArrayList<>();
    /**
     * Open streams, each closed when its own device is detached.
     */
    public List<UsbStream> onUsbDeviceDetached = new ArrayList<>();

    ///<summary>Global default USB manager.</summary>
    public static UsbManager2 main;

    ///<summary>Init main USB manager.</summary>
    public static void init(Context context)
    {
        // Only the first call creates the instance, and later calls keep it even when given
        // another context.
        if (main == null) {
            main = new UsbManager2(context);
        }
    }

    protected UsbManager2(Context context)
    {
        // With a null context nothing is set up and the fields stay null, so the other methods
        // need a non-null context here.
        if (context == null) return;

        mContext = context;
        nativeManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        IntentFilter androidFilter = new IntentFilter(ACTION_USB_PERMISSION);
        androidFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        androidFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbPermissionActionReceiver, androidFilter);

        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mPermissionCallback = new HashMap<>();

        mDeviceList = new ArrayList<>();
    }

    public List<UsbDevice> getDeviceList()
    {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes too.
        mDeviceList.clear();

        for (UsbDevice d : nativeManager.getDeviceList().values()) {
            mDeviceList.add(d);
        }

        return mDeviceList;
    }

    public void requestPermission(UsbDevice device, UsbStream stream)
    {
        if (device == null || stream == null) return;

        String deviceKey = device.getDeviceName();

        // Whichever branch runs, the device name ends up mapped to this stream, so a newer request
        // for the same device replaces a waiting one.
        if (mPermissionCallback.containsKey(deviceKey)) {
            if (mPermissionCallback.get(deviceKey) == null) {
                mPermissionCallback.put(deviceKey, stream);
            }
            else {
                mPermissionCallback.put(deviceKey, stream);
            }
        } else {
            mPermissionCallback.put(deviceKey, stream);
        }

        nativeManager.requestPermission(device, mPermissionIntent);
    }

    protected Context mContext;
    protected PendingIntent mPermissionIntent;
    protected Map<String, UsbStream> mPermissionCallback;
    protected List<UsbDevice> mDeviceList;

    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    protected BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // On refusal the map entry stays and no stream is told.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        String deviceKey = usbDevice.getDeviceName();
                        if (mPermissionCallback.containsKey(deviceKey)) {
                            mPermissionCallback.get(deviceKey).openDevice(usbDevice);
                            // The entry is dropped after opening, so a later grant for the same
                            // device opens nothing until requestPermission is called again.
                            mPermissionCallback.remove(deviceKey);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // The outer loop runs at most once because of its break, and it only skips an
                // empty list. Listeners are called on a copied array because onUsbDeviceAttached
                // removes the stream from this list during the call.
                for (int i = 0, count = onUsbDeviceAttached.size(); i < count; i++) {
                    UsbStream[] arr = new UsbStream[count];
                    onUsbDeviceAttached.toArray(arr);
                    for (i = 0; i < count; i++)
                        arr[i].onUsbDeviceAttached(device);
                    break;
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Same copy pattern, because the detach handler removes the stream from this list
                // while it is being walked.
                for (int i = 0, count = onUsbDeviceDetached.size(); i < count; i++) {
                    UsbStream[] arr = new UsbStream[count];
                    onUsbDeviceDetached.toArray(arr);
                    for (i = 0; i < count; i++)
                        arr[i].onUsbDeviceDetached(device);
                    break;
                }
            }
        }
    };
}
