/*
 * Activity that runs a BLE scan while listing the devices found, then passes the tapped device's
 * address to a static listener and finishes. Scan callbacks append to mAddresses and to the
 * adapter together, so a list position indexes the matching address.
 */
package com.beldetia.io.ports;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Device picker: lists the BLE devices that a scan finds and hands the picked address to the
 * listener.
 */
public class DeviceListActivity extends Activity {

    public interface OnSelectDevice {
        void onSelectDevice(String address);
    }

    /**
     * Static, so one listener set before the activity starts serves every instance.
     */
    protected static OnSelectDevice sOnSelectDevice;

    public static void setOnSelectDeviceListener(OnSelectDevice listener) {
        sOnSelectDevice = listener;
    }

    protected BluetoothAdapter mBluetoothAdapter;
    /** Addresses in list order, each once. */
    protected List<String> mAddresses = new ArrayList<>();
    protected ArrayAdapter<String> mDeviceAdapter;

    protected BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices advertise repeatedly; the address check keeps each device to one row.
            if (mAddresses.contains(device.getAddress())) return;
            mAddresses.add(device.getAddress());
            mDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(mDeviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before the address is handed over, so no more rows are added.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // With no listener set the pick is dropped, but the activity still finishes.
                if (sOnSelectDevice != null) sOnSelectDevice.onSelectDevice(mAddresses.get(position));
                finish();
            }
        });
        setContentView(list);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan also when the activity closes without a pick.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        super.onDestroy();
    }
}
