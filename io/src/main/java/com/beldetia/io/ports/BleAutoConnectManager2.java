/*
 * Shares four static BleSerialPort slots and one LE scan, but keeps no waiting list. addRequest
 * only fills a slot and starts scanning. The scan callback tries each named result against the
 * slots until deviceMax ports are open. A known address is reconnected to its own slot first;
 * otherwise the order is inferred from the address, used only for a slot whose port has an empty
 * address, and only above the RSSI floor.
 */
package com.beldetia.io.ports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Support auto connect Bluetooth Low Energy devices.
 */
public class BleAutoConnectManager2 {

    protected static final String TAG = BleAutoConnectManager2.class.getSimpleName();
    protected static Context sContext;
    protected static BluetoothAdapter sBluetoothAdapter;
    protected static int sMinRssi = -60;
    protected static boolean sIsScanning = false;
    protected static int deviceMax = 2;
    public static void setDeviceMax(int max){
        if(max>4){
            deviceMax=4;
        }else{
            deviceMax = max;
        }
    }
    protected static BluetoothAdapter.LeScanCallback sOnLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override public void onLeScan (BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Counts open ports in all four slots; reaching deviceMax stops the scan, but the
            // current result is still handled below.
            int count = 0;
            for(BleSerialPort b:sStreams){
                if(b!=null&&b.isOpen())count++;
            } if(count>=deviceMax){
                Log.e(TAG,"Stop scan");
                stopScan();
            } if(null==device.getName()) return;
            // Only names containing one of these substrings, matched case-sensitively, go on;
            // unnamed devices were dropped just above.
            if(device.getName().contains("TestGamepad")||device.getName().contains("cobra")) {} else {
                return;
            }
            Log.d(TAG, "Scan Result : {Name=\"" + device.getName() + "\", Address=" + device.getAddress() + ", Rssi=" + rssi + "}");
            tryConnectBluetoothDevice(device,rssi);
        }
    };

    protected static BleSerialPort[] sStreams = new BleSerialPort[4];

    public static final int BLE_DEVICE_COBRA_L = 0;
    public static final int BLE_DEVICE_COBRA_R = 1;
    public static final int BLE_DEVICE_XHWAK = 2;
    public static final int BLE_DEVICE_IMU = 3;
    public static final int BLE_DEVICE_UNKNOW = -1;

    /** Assign the context of this application. */
    public static void setContext (Context context){
        if(sContext==null){
            sContext = context;
            checkBluetoothAdapter();
        }
    }

    /** Call before using Bluetooth. */
    public static boolean checkBluetoothAdapter(){
        if(sBluetoothAdapter==null)
        {
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter( );
            if(!sBluetoothAdapter.isEnabled()&&sContext!=null){
                Log.i(TAG, "onClick - BT not enabled yet");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sContext.startActivity(enableIntent);
            }
        } return true;
    }

    /** Minimum signal Rssi. */
    public static void setMinRssi(int rssi){
        sMinRssi = rssi;
    }

    /** Request to obtain the control of a BluetoothDevice.*/
    public static void addRequest ( BleSerialPort stream, int order) {
        if(!checkBluetoothAdapter()) return;
        if(order<0) return;
        // Re-adding the same port is ignored; stream must be non-null because equals is called on
        // it.
        if(stream.equals(sStreams[order])) return;
        sStreams[order] = stream;
        startScan();
    }

    /** Withdraw the request for the control of a BluetoothDevice.*/
    public static void removeRequest ( BleSerialPort stream, int order) {
        // Clearing the slot does not stop the scan; only the callback's open-port count or a
        // direct stopScan call does.
        if(sStreams[order]==stream){
            sStreams[order] = null;
            Log.e(TAG,"Device@(order="+order+") remove.addr:"+stream.getAddress());
        }
    }

    /** Start to scan for devices. */
    public static void startScan(){
        if(!checkBluetoothAdapter()) return;
        if(!sIsScanning){
            sIsScanning = true;
            sBluetoothAdapter.startLeScan(sOnLeScanCallback);
        }
    }

    /** Stop to scan for devices. */
    public static void stopScan(){
        if(!checkBluetoothAdapter()) return;
        // Stops whenever a scan is running, with no check for empty slots.
        if(sIsScanning){
            sIsScanning = false;
            sBluetoothAdapter.stopLeScan(sOnLeScanCallback);
        }
    }

    public static void tryConnectBluetoothDevice(BluetoothDevice device,int rssi){
        // 1. 设备地址和 sStreams[order]的一致
        final String address = device.getAddress( );
        // Only the first deviceMax slots are checked, and this runs before the RSSI floor, so a
        // known device reconnects even at weak signal.
        for(int ii = 0; ii <deviceMax; ii++ ) {
            BleSerialPort s = sStreams[ ii ];
            if(null != s && address.equals( s.getAddress( ) ) ) {
                if(connectBluetoothDevice( ii, address )) return;
            }
        }
        // 信号强度太弱的不去主动连接
        if(rssi<sMinRssi) return;
        // 2. 根据设备地址推断次序
        final int order = getConnectOrder(address);
        // getConnectOrder gives 0 or 1 for a six-part address and -1 otherwise.
        if(order<0) return;
        BleSerialPort s = sStreams[order];
        if(null != s){
            // An inferred match does not take over a slot whose port already has some address;
            // only a port whose address equals the empty string is connected.
            if(s.getAddress().equals("")&&connectBluetoothDevice(order,address)) return;
        }
    }

    /** 使用address连接sStreams[order]。 */
    public static boolean connectBluetoothDevice(int order,String address){
        boolean ret = false;
        BleSerialPort stream = sStreams[order];
        // Returns true whenever the slot has a port. An open or connecting port is left as it is;
        // a closed one takes the address and is opened.
        if(null!=stream){
            if(!stream.isOpen()&&stream.mBluetoothGatt==null){
                stream.setAddress(address);
                stream.open();
            } ret = true;
        } return ret;
    }

    /** Parse the connect order of the portName. */
    public static int parseConnectOrder(String portName){
        int connectOrder = BLE_DEVICE_UNKNOW;
        switch (portName.toLowerCase() )
        {
            case "xcobra-0":    connectOrder = BLE_DEVICE_COBRA_L; break;
            case "xcobra-1":    connectOrder = BLE_DEVICE_COBRA_R; break;
            default:            break;
        } return connectOrder;
    }

    /** 获取连接设备的次序.*/
    public static int getConnectOrder(String macAddress){
        String[] parts = macAddress.split(":");
        if(parts.length==6){
            if(deviceMax<2) return BLE_DEVICE_COBRA_L;
            // Same mapping as in BleAutoConnectManager: the second character of the last part is
            // read as a hex digit, odd to 0 and even to 1; for "A7", 7 is odd, so 0.
            byte ch = (byte) parts[5].charAt(1);
            if(ch>='a') ch =(byte) (ch-'a'+10);
            else if(ch>='A') ch =(byte) (ch-'A'+10);
            else ch=(byte)(ch-'0');
            return (ch%2==1)?BLE_DEVICE_COBRA_L:BLE_DEVICE_COBRA_R;
        }
        return BLE_DEVICE_UNKNOW;
    }

    /** Is the stream at the order connected? */
    public static boolean checkStreamConnected(int order){
        // An order outside 0 to 3 throws here.
        if(sStreams[order]!=null)
        {
            return sStreams[order].isOpen();
        }return false;
    }
}
