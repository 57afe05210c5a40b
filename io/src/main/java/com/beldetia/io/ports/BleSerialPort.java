/*
 * Runs a serial-style byte stream over a Bluetooth Low Energy GATT link. The caller gets the
 * adapter (newInstance/initBleSerialPort), then calls open with an address, which connects GATT
 * and reports state 2. The GATT callback reports 3 on connect and starts service discovery. On
 * success it enables notifications on the first matching UUID group's read characteristic and
 * fires the open callback. Incoming values overwrite mBufferRead and wake the read listener,
 * outgoing bytes go to that group's write characteristic, and any close or drop reports -2 and
 * clears the handles.
 */
package com.beldetia.io.ports;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamOpenCallback;
import com.beldetia.io.IStreamReadCallback;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/// Communicate with BLE using UART service.
public class BleSerialPort implements IStreamable {
	public static final String TAG = "BleSerialPort";
	/**
	 * Shared empty array that stands for "nothing buffered", so read() and getReadBuffer never
	 * hand out null before data arrives.
	 */
	protected static final byte[] ZERO = new byte[0];
	/** The request select device. */
	public static final int // Stores the result codes to distinguish callbacks
	REQUEST_SELECT_DEVICE = 1, REQUEST_ENABLE_BT = 2;

	/**
	 * One candidate set of GATT identifiers for a UART-style service; enableTXNotification picks
	 * the group whose read characteristic the connected device exposes.
	 */
	public class UUID_Group {
		/// UUID for the UART BTLE service
		public UUID service;
		/// UUID for the incoming UART service
		public UUID characteristicWrite;
		/// UUID for the outgoing UART service
		public UUID characteristicRead;
		/// UUID for the client characteristic, which is necessary for notifications
		public UUID descriptorNotification;


		/**
		 * Argument order is service, read, write, descriptor, so the second string becomes
		 * characteristicRead even though the write field is assigned first.
		 */
		public UUID_Group(String service, String characteristicRead, String characteristicWrite, String descriptorNotification) {
			this.service = UUID.fromString(service);
			this.characteristicWrite = UUID.fromString(characteristicWrite);
			this.characteristicRead = UUID.fromString(characteristicRead);
			this.descriptorNotification = UUID.fromString(descriptorNotification);
		}


		/**
		 * Yields null when the device lacks this group's service, which is how callers detect a
		 * non-matching group.
		 */
		public BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
			BluetoothGattService srv = gatt.getService(this.service);
			return srv != null ? srv.getCharacteristic(this.characteristicWrite) : null;
		}

		public BluetoothGattCharacteristic getReadCharacteristic(BluetoothGatt gatt) {
			BluetoothGattService srv = gatt.getService(this.service);
			return srv != null ? srv.getCharacteristic(this.characteristicRead) : null;
		}
	}

	/**
	 * Candidate groups, probed from the last index down to 0; if a device exposes both, group 1
	 * wins and its index is kept in mUUIDsId.
	 */
	public UUID_Group[] sDefaultUUIDs = new UUID_Group[]{new UUID_Group("0000faea-0000-1000-8000-00805f9b34fb",
			"0000faec-0000-1000-8000-00805f9b34fb",
			"0000faeb-0000-1000-8000-00805f9b34fb",
			"00002902-0000-1000-8000-00805f9b34fb"), new UUID_Group("0000f000-0000-1000-8000-00805f9b34fb",
			"0000f001-0000-1000-8000-00805f9b34fb",
			"0000f002-0000-1000-8000-00805f9b34fb",
			"00002902-0000-1000-8000-00805f9b34fb")};


	/**
	 * In silent mode messages only reach the log; otherwise they are shown as a short toast on
	 * mContext.
	 */
	public void showMessage(String msg) {
		if (slienceMode)
			Log.i(TAG, msg);
		else
			Toast.makeText(this.mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates a port and initializes Bluetooth.
	 * @param context
	 * @return Returns null on failed.
	 */
	public static BleSerialPort newInstance(Context context) {
		BleSerialPort bsp = new BleSerialPort(context);
		// A negative result means no Bluetooth adapter; a 0 result is returned even while the user
		// is still being asked to turn Bluetooth on.
		if (bsp.initBleSerialPort() >= 0) {
			// Silent mode is set only for ports made here, so an invalid address in open() does
			// not launch the device picker.
			bsp.slienceMode = true;
			return bsp;
		} else
			return null;
	}


	protected boolean mIsOpen = false;
	protected String mAddress = "";
	protected IStreamStateChangedListener mStateChangedListener;
	protected IStreamReadCallback mReadListener;
	protected IStreamOpenCallback mOpenCallback;
	protected boolean mIsEnabled = true;


	protected BluetoothAdapter mBluetoothAdapter = null;
	protected BluetoothGatt mBluetoothGatt = null;
	protected BluetoothDevice mDevice = null;


	/**
	 * Index into sDefaultUUIDs of the matched group, -1 until enableTXNotification finds one;
	 * writes are dropped while it is -1.
	 */
	protected int mUUIDsId = -1;

	public int getUUIDsId() {
		return this.mUUIDsId;
	}

	public boolean slienceMode = false;

	protected Context mContext;


	public BleSerialPort(Context context) {
		this.mContext = context;
	}


	/**
	 * The selection listener is registered statically before the activity starts, so picking a
	 * device calls open(address) on this port.
	 */
	public void showDeviceList() {
		Intent newIntent = new Intent(mContext, DeviceListActivity.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		DeviceListActivity.setOnSelectDeviceListener(this.mSelectDeviceListener);
		mContext.startActivity(newIntent);
	}

	public DeviceListActivity.OnSelectDevice mSelectDeviceListener = new DeviceListActivity.OnSelectDevice() {
		@Override
		public void onSelectDevice(String address) {
			open(address);
		}
	};

	//region  ================= opening serial port =================//


	/** {@inheritDoc} */
	@Override
	public void open() {
		open(mAddress);
	}

	public void open(String deviceAddress) {
		// Any earlier connection is released first, so only one GATT client is held at a time.
		close();
		if (mBluetoothAdapter == null) {
			initBleSerialPort();
		}
		// A malformed or empty address connects nothing; outside silent mode it opens the device
		// list instead.
		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			mAddress = deviceAddress;
			mDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
			mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
			// State 2 is sent as soon as the connection is requested; the link is not yet up and
			// isOpen() stays false until services are discovered.
			dispatchStateChangedEvent(2);
		} else if (false == slienceMode) {
			showDeviceList();//goto select device activity.
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Does nothing when no device was opened, so calling close() repeatedly or before open()
		// is harmless.
		if (mDevice != null) {
			mBluetoothGatt.close();
			Log.d(TAG, mAddress + " is Disconnected by user...");
			onClose();
		}
	}

	/**
	 * Shared by user close and system disconnect; it clears the GATT and device handles, marks the
	 * port closed and sends state -2.
	 */
	protected void onClose() {
		mBluetoothGatt = null;
		mDevice = null;
		mIsOpen = false;
		if (mStateChangedListener != null) {
			mStateChangedListener.onStreamStateChanged(this, -2);
		}
	}

	public void dispatchStateChangedEvent(int e) {
		if (mStateChangedListener != null) {
			mStateChangedListener.onStreamStateChanged(this, e);
		}
	}
	//endregion ================= opening serial port =================//


	//region  ================= accessing serial port =================//
	@Override
	public int read(byte[] buffer, int offset, int count) {
		return 0;
	}

	/**
	 * Returns the latest received value and resets the buffer to ZERO, so a second call before new
	 * data arrives returns an empty array.
	 */
	public byte[] read() {
		byte[] ret = mBufferRead;
		mBufferRead = ZERO;
		return ret;
	}


	@Override
	public int write(byte[] value, int offset, int count) {
		// A whole-array write is sent as is; otherwise the slice is copied, e.g. offset 2 and
		// count 4 on a 10-byte array sends bytes 2 to 5 as a 4-byte value.
		if (offset <= 0 && count == value.length) {
			//直接写入
			writeRXCharacteristic(value);
		} else {
			//创建临时缓存
			byte[] tmpBuffer = new byte[count];
			System.arraycopy(value, offset, tmpBuffer, 0, count);
			writeRXCharacteristic(tmpBuffer);
		}
		// Reports count as written even if the port is closed or no write characteristic was
		// found, since writeRXCharacteristic fails silently.
		return count;
	}


	/**
	 * 写入字符串
	 *
	 * @param message 字符串
	 */
	public void writeString(String message) {
		try {
			byte[] value = message.getBytes("UTF-8");
			writeRXCharacteristic(value);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Holds only the most recent characteristic value; each notification replaces it rather than
	 * appending.
	 */
	protected byte[] mBufferRead = ZERO;


	@Override
	public void getReadBuffer(BufferPointer pointer) {
		// Exposes the buffer without clearing it, unlike read(), so repeated calls see the same
		// bytes.
		pointer.buffer = mBufferRead;
		pointer.offset = 0;
		pointer.count = mBufferRead.length;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}
	//endregion ================= accessing serial port =================//
	//region  ================= opening serial port =================//


	public int initBleSerialPort() {
		//1.get Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Returns -1 only when the device has no Bluetooth adapter at all.
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			return -1;
		}
		//2.enable Bluetooth if neccessary.
		if (!mBluetoothAdapter.isEnabled()) {                                                         //判断是否需要 向用户询问打开 蓝牙服务

			Log.i(TAG, "onClick - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// An Activity can receive the result under REQUEST_ENABLE_BT; any other context must
			// add FLAG_ACTIVITY_NEW_TASK to start an activity.
			if (mContext instanceof Activity) {
				((Activity) mContext).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(enableIntent);
			}
		}
		return 0;
	}
	//endregion ================= opening serial port =================//

	//region  ================= _Events listener =================//
	@Override
	public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
		mStateChangedListener = listener;
	}

	@Override
	public void setOnStreamReadListener(IStreamReadCallback listener) {
		mReadListener = listener;
	}

	@Override
	public void setOnStreamOpenListener(IStreamOpenCallback cb) {
		mOpenCallback = cb;
	}

	protected BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// State 3 marks the link as connected; data cannot flow until service discovery
				// finishes and notifications are enabled.
				dispatchStateChangedEvent(3);

				boolean result = mBluetoothGatt.discoverServices();
				Log.i(TAG, "Attempting to start service discovery:" + result);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, mAddress + " is Disconnected by system...");
				// Releases the GATT client, clears the handles and sends state -2 for a link dropped
				// by the remote side or the system.
				gatt.close();
				onClose();
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery marks the port open; on failure the open-failure
			// callback fires and isOpen() stays false.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "mBluetoothGatt = " + mBluetoothGatt);
				// Applies the stored enable preference, so a setEnabled(false) made while closed
				// takes effect here.
				enableTXNotification(mIsEnabled);
				mIsOpen = true;
				if (mOpenCallback != null)
					mOpenCallback.onStreamOpenSuccess(BleSerialPort.this);
			} else {
				Log.d(TAG, "onServicesDiscovered received: " + status);
				if (mOpenCallback != null)
					mOpenCallback.onStreamOpenFailure(BleSerialPort.this);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mBufferRead = characteristic.getValue();
				if (mReadListener != null)
					mReadListener.onStreamRead(BleSerialPort.this);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// Notifications and explicit reads both overwrite mBufferRead, so a listener that does
			// not drain it before the next value loses the older bytes.
			mBufferRead = characteristic.getValue();
			if (mReadListener != null)
				mReadListener.onStreamRead(BleSerialPort.this);
		}
	};

	//endregion ================= _Events listener =================//
	public void enableTXNotification(boolean value) {
		BluetoothGattCharacteristic readChar = null;
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt null" + mBluetoothGatt);
			return;
		}
		if (mUUIDsId == -1) {
			// Leaves mUUIDsId at -1 when no group matches, which later blocks all writes.
			for (int i = sDefaultUUIDs.length - 1; i >= 0; i--) {
				readChar = sDefaultUUIDs[i].getReadCharacteristic(mBluetoothGatt);
				if (readChar != null) {
					mUUIDsId = i;
					break;
				}
			}
		} else {
			readChar = sDefaultUUIDs[mUUIDsId].getReadCharacteristic(mBluetoothGatt);
		}
		if (readChar == null) {
			Log.d(TAG, "Read charateristic not found!");
			return;
		}
		// The preference is stored once a read characteristic exists, even if the descriptor write
		// below is skipped.
		mIsEnabled = value;
		mBluetoothGatt.setCharacteristicNotification(readChar, value);
		BluetoothGattDescriptor descriptor = readChar.getDescriptor(sDefaultUUIDs[mUUIDsId].descriptorNotification);
		if (descriptor == null) {
			Log.d(TAG, "Get Bluetooth descriptor is NULL");
			return;
		}
		descriptor.setValue(value ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);//如果为true开启notification 为false关闭通知
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic writeChar = null;

		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt null" + mBluetoothGatt);
			return;
		}
		// The write characteristic comes from the group matched during notification setup, so
		// writes before services are discovered are dropped.
		if (mUUIDsId != -1) {
			writeChar = sDefaultUUIDs[mUUIDsId].getWriteCharacteristic(mBluetoothGatt);
		}
		if (writeChar == null) {
			Log.d(TAG, "write charateristic not found!");
			return;
		}
		writeChar.setValue(value);
		// The returned flag only tells whether the write was queued; it is logged and not passed
		// to the caller.
		boolean status = mBluetoothGatt.writeCharacteristic(writeChar);
		Log.d(TAG, "write TXchar - status=" + status);
	}


	//region  ================= PROP_ADDRESS =================//
	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public void setAddress(String value) {
		// Changing the address of an open port reconnects to the new one; on a closed port it is
		// only stored for a later open().
		if (isOpen()) {
			close();
			mAddress = value;
			open(value);
		} else
			mAddress = value;
	}
	//endregion ================= PROP_ADDRESS =================//

	//region  ================= PROP_READING_STARTED =================//
	@Override
	public boolean isEnabled() {
		if (isOpen() && mIsEnabled) {
			return true;
		} else
			return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// While closed, only the flag is kept and is applied on the next successful service
		// discovery; while open, it rewrites the notification descriptor at once.
		if (isOpen())
			enableTXNotification(enabled);
		else
			mIsEnabled = enabled;
	}
	//endregion ================= PROP_READING_STARTED =================//

}
