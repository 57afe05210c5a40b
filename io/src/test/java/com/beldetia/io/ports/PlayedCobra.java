/*
 * Plays a COBRA controller on Robolectric's shadow Bluetooth stack by building the GATT service a
 * port expects for one UUID group, making it discoverable and then signalling the connection. The
 * helpers reach into the port's package-level fields, so call order matters: open must run first
 * because it creates mBluetoothGatt, and notify needs the group that a successful discovery
 * recorded in getUUIDsId. reset clears the static manager state shared by all ports.
 */
package com.beldetia.io.ports;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

/** Plays a COBRA controller on Robolectric's Bluetooth host, exposing one UUID group of BleSerialPort. */
public class PlayedCobra
{
    /** Bluetooth on, static state of the ports' managers cleared. */
    public static void reset()
    {
        // Bluetooth must be on for open to reach the GATT connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These static fields are written back to fresh values so one test's context, adapter or
        // streams never leak into the next.
        BleAutoConnectManager.sContext = BleAutoConnectManager2.sContext = null;
        BleAutoConnectManager.sBluetoothAdapter = BleAutoConnectManager2.sBluetoothAdapter = null;
        BleAutoConnectManager.sIsScanning = BleAutoConnectManager2.sIsScanning = false;
        BleAutoConnectManager.deviceMax = 2;
        BleAutoConnectManager.sStreams = new BleSerialPort[4];
        BleAutoConnectManager2.sStreams = new BleSerialPort[4];
        BleAutoConnectManager.sRequestOrders.clear();
    }

    public static BluetoothGattService service(BleSerialPort port, int group)
    {
        // The group indexes the port's UUID table; an index past its end throws.
        BleSerialPort.UUID_Group uuids = port.sDefaultUUIDs[group];
        BluetoothGattService service = new BluetoothGattService(uuids.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuids.characteristicRead,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The port writes its enable and disable values to this descriptor, which is what the test
        // reads back.
        read.addDescriptor(new BluetoothGattDescriptor(uuids.descriptorNotification, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuids.characteristicWrite,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    public static ShadowBluetoothGatt gatt(BleSerialPort port)
    {
        return shadowOf(port.mBluetoothGatt);
    }

    /** The controller answers the port's connect: link up, then service discovery of the group. */
    public static void accept(BleSerialPort port, int group)
    {
        // The service is registered before the link comes up, since discovery runs once the
        // connection is signalled.
        gatt(port).addDiscoverableService(service(port, group));
        gatt(port).notifyConnection(port.getAddress());
    }

    public static BleSerialPort connect(Context context, String address, int group)
    {
        BleSerialPort port = BleSerialPort.newInstance(context);
        port.open(address);
        accept(port, group);
        return port;
    }

    /** One notification of the read characteristic. */
    public static void notify(BleSerialPort port, byte[] value)
    {
        // Looks up the group discovery chose, so the change lands on the characteristic the port
        // subscribed to.
        BluetoothGattCharacteristic read = port.sDefaultUUIDs[port.getUUIDsId()].getReadCharacteristic(port.mBluetoothGatt);
        read.setValue(value);
        // Called directly and synchronously, so the read listener has run before this returns.
        gatt(port).getGattCallback().onCharacteristicChanged(port.mBluetoothGatt, read);
    }
}
