/*
 * Keeps four BleSerialPort slots indexed by connect order, plus a list of orders still waiting for
 * a device, and runs one shared LE scan for them. addRequest fills a slot, queues its order and
 * starts the scan. The scan callback filters results by RSSI and passes each device to
 * tryConnectBluetoothDevice. A successful connectBluetoothDevice removes the order from the list
 * and stops the scan once nothing is left waiting. All state is static, so every caller shares the
 * same slots and scan.
 */
package com.beldetia.io.ports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Support auto connect Bluetooth Low Energy devices.
 */
public class BleAutoConnectManager {

    protected static final String TAG = BleAutoConnectManager.class.getSimpleName();
    protected static Context sContext;
    protected static BluetoothAdapter sBluetoothAdapter;
    protected static int sMinRssi = -60;
    protected static boolean sIsScanning = false;
    /**
     * Capped at 4 to match the slot array; any value below 2 makes getConnectOrder send every
     * device to the left slot.
     */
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
            // Results can still arrive after the last request is served, so the scan is stopped
            // here instead of connecting.
            if(sRequestOrders.size()<=0){
                Log.d(TAG,"Stop scan because of sRequestOrders.size()<=0");
                stopScan();
                return;
            }
            Log.d(TAG, "Scan Result : {Name=\"" + device.getName() + "\", Address=" + device.getAddress() + ", Rssi=" + rssi + "}");
            if(rssi<sMinRssi) return; // 不再连接信号强度太弱的设备。
            tryConnectBluetoothDevice(device);
        }
    };

    protected static BleSerialPort[] sStreams = new BleSerialPort[4];
    /**
     * Orders awaiting a connection, each held at most once; the scan can only be stopped while
     * this list is empty.
     */
    protected static List<Integer> sRequestOrders = new ArrayList<Integer>();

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
            // The enable prompt is an activity started from a non-activity context, which needs
            // FLAG_ACTIVITY_NEW_TASK; the method returns true on every path.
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
        // A different port already in the slot is replaced; the clash is only logged.
        if(sStreams[order]!=null&&sStreams[order]!=stream)
            Log.d(TAG,"sStreams[order]!=null@addRequest");
        sStreams[order] = stream;
        // Queues the order only once, and only for a non-null port that is not yet open, then
        // passes state 1 to that port's dispatchStateChangedEvent; startScan runs either way.
        if(sRequestOrders.indexOf(order) == -1 && null != stream && false == stream.isOpen()){
            sRequestOrders.add(order);
            stream.dispatchStateChangedEvent(1);
        }
        startScan();
    }

    /** Withdraw the request for the control of a BluetoothDevice.*/
    public static void removeRequest ( BleSerialPort stream, int order) {
        // Does nothing if another port now owns the slot; stopScan still keeps scanning while
        // other orders wait.
        if(sStreams[order]==stream){
            // Boxing makes List.remove(Object) drop the value rather than the element at that
            // index.
            sRequestOrders.remove(new Integer(order));
            stopScan();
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
        if(sIsScanning&&sRequestOrders.size()<=0){
            sIsScanning = false;
            sBluetoothAdapter.stopLeScan(sOnLeScanCallback);
        }
    }

    public static void tryConnectBluetoothDevice(BluetoothDevice device){
        // 1. 设备地址和 sStreams[order]的一致
        String address = device.getAddress( );
        // First pass: a waiting slot whose port already carries this device's address gets first
        // claim.
        for(int ii = 0, imax = sRequestOrders.size( ); ii < imax; ii++ ) {
            BleSerialPort s = sStreams[ sRequestOrders.get( ii ) ];
            if(null != s && address.equals( s.getAddress( ) ) ) {
                if(connectBluetoothDevice( sRequestOrders.get( ii ), address )) return;
            }
        }
        // 2. 根据设备地址推断次序
        int order = getConnectOrder(address);
        // Second pass: the order derived from the address is used only if that order is still
        // waiting.
        if(order>=0&&sRequestOrders.indexOf(order)!=-1&&connectBluetoothDevice(order,address)) return;
    }

    /** 使用address连接sStreams[order]。 */
    public static boolean connectBluetoothDevice(int order,String address){
        boolean ret = false;
        BleSerialPort stream = sStreams[order];

        // failOrder is the first slot whose port already has this address, or the requested order
        // if none does. The connection goes ahead only when they match, so a device held by
        // another slot is not given to this one; e.g. order 0 with the address held in slot 1
        // gives failOrder 1 and false.
        int failOrder = -1;
        for(int ii=0,imax=sStreams.length;ii<imax;ii++){
            if(sStreams[ii]==null) continue;
            if(address.equals(sStreams[ii].getAddress())){
                failOrder = ii;
                break;
            }
        } if(failOrder == -1){
            failOrder = order ;
        }

        if(null!=stream&&order == failOrder){
            String streamAddress = stream.getAddress();
            // An open port counts as success even when it is connected to another address, and the
            // order is still dequeued.
            if(stream.isOpen()){
                if(address.equals(streamAddress)){
                    ret = true;
                }else{
                    Log.d(TAG,"Device@(order="+order+") has been connected to "+stream.getAddress()+".");
                    ret = true;
                }
            }else{
                // A closed port takes the new address if it differs and is reopened.
                if(address.equals(streamAddress)){
                    Log.d(TAG,"Device@(order="+order+") trys to connect to "+stream.getAddress()+" again.");
                }else{
                    stream.setAddress(address);
                }
                stream.open();
                ret = true;
            }
        } if(ret){
            Log.d(TAG,"Device@(order="+failOrder+") auto connect to "+address);
            sRequestOrders.remove(new Integer(order));
            stopScan();
        } return ret;
    }

    /** Parse the connect order of the portName. */
    public static int parseConnectOrder(String portName){
        int connectOrder = BLE_DEVICE_UNKNOW;
        // Matching ignores case, so "XCobra-1" gives 1; any other name gives -1.
        switch (portName.toLowerCase() )
        {
            case "xcobra-0":    connectOrder = BLE_DEVICE_COBRA_L; break;
            case "xcobra-1":    connectOrder = BLE_DEVICE_COBRA_R; break;
            default:            break;
        } return connectOrder;
    }

    public static int getConnectOrder(String macAddress){
        // Reads the second character of the last address part as a hex digit: odd gives the left
        // slot, even the right. E.g. a last part of "3B" gives B=11, which is odd, so 0; "34"
        // gives 4, which is even, so 1. That part needs at least two characters, and addresses
        // without six parts give -1.
        String[] parts = macAddress.split(":");
        if(parts.length==6){
            if(deviceMax<2){
                return BLE_DEVICE_COBRA_L;
            }
            byte ch = (byte) parts[5].charAt(1);
            if(ch>='a'){
                ch =(byte) (ch-'a'+10);
            }else if(ch>='A'){
                ch =(byte) (ch-'A'+10);
            }else{
                ch=(byte)(ch-'0');
            }
            return (ch%2==1)?BLE_DEVICE_COBRA_L:BLE_DEVICE_COBRA_R;
        }
        return BLE_DEVICE_UNKNOW;
    }

    /** Is the stream at the order connected? */
    public static boolean checkStreamConnected(int order){
        // order must lie in 0 to 3, or the array access throws.
        if(sStreams[order]!=null){
            return sStreams[order].isOpen();
        }return false;
    }
}
