/*
 * Keeps a Bluetooth LE scan running from Init, gathers the reported devices by address and opens
 * one GATT link per address on request. A connected link discovers services, switches
 * notifications on for the first notifying characteristic and hands each notified value to the
 * caller's Listener. Scan results are shared with the scan thread under mDeviceLock, while links
 * sit in a map guarded by the synchronized methods. Init must run first, since Connect fails while
 * there is no adapter.
 */
package com.symeren.squatsscales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("MissingPermission")
class BleHelper {
    /// <summary>Client characteristic configuration descriptor, written to switch notifications on.</summary>
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Its methods are called directly from the GATT callback, on the platform's callback thread,
     * not through mHandler.
     */
    interface Listener {
        void OnConnect(BlueInfo info);

        void OnDisconnect(BlueInfo info);

        void OnSerialData(BlueInfo info, byte[] recv);
    }

    /// <summary>State of one connection.</summary>
    static class BlueInfo {
        /**
         * Set on the GATT callback thread and read elsewhere. mInProgress holds from Connect until
         * the first connected or disconnected state, and mConnected holds only between a connected
         * and a disconnected state.
         */
        volatile boolean mConnected;
        volatile boolean mInProgress;
        BluetoothGatt mGatt;
    }

    Activity mActivity;
    Handler mHandler;
    BluetoothAdapter mAdapter;

    // The scan adds to the list on its own thread while the game reads it.
    private final ReentrantLock mDeviceLock = new ReentrantLock();
    /**
     * Keyed by address, so a device reported by many scan results is held once, as its latest
     * object.
     */
    private final HashMap<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
    private final HashMap<String, BlueInfo> mInfos = new HashMap<String, BlueInfo>();

    private final BluetoothAdapter.LeScanCallback mScanCb = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LockDeviceList();
            mDevices.put(device.getAddress(), device);
            UnlockDeviceList();
        }
    };

    void Init(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager != null ? manager.getAdapter() : null;
        if (mAdapter == null) return;
        // The scan runs while the app runs; a refused scan (permission or Bluetooth off) leaves
        // the list empty.
        try {
            mAdapter.startLeScan(mScanCb);
        } catch (Exception e) {
            TLog.logException(e);
        }
    }

    void LockDeviceList() {
        mDeviceLock.lock();
    }

    void UnlockDeviceList() {
        mDeviceLock.unlock();
    }

    /**
     * Returns the live map, not a copy, so callers wrap their reads in LockDeviceList and
     * UnlockDeviceList because the scan callback writes to it.
     */
    HashMap<String, BluetoothDevice> GetDeviceList() {
        return mDevices;
    }

    /**
     * Null for an address never connected or removed by Disconnect or DisconnectAll.
     */
    synchronized BlueInfo GetInfo(String address) {
        return mInfos.get(address);
    }

    /**
     * Returns true once the connection request is issued, and the outcome arrives later through
     * the Listener. The info is stored before connectGatt so a status query sees it in progress at
     * once. For example, "not an address" fails the format check and returns false without
     * touching mInfos.
     */
    synchronized boolean Connect(String address, final Listener listener) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        final BlueInfo info = new BlueInfo();
        info.mInProgress = true;
        mInfos.put(address, info);
        info.mGatt = mAdapter.getRemoteDevice(address).connectGatt(mActivity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only newState is acted on; the status code and the connecting and disconnecting
                // states are ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    info.mConnected = true;
                    info.mInProgress = false;
                    // Notifications are switched on only after discovery finishes, so data can
                    // arrive some time after OnConnect.
                    gatt.discoverServices();
                    listener.OnConnect(info);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    info.mConnected = false;
                    info.mInProgress = false;
                    // The gatt is closed here on link loss, so a dropped link releases its
                    // resources even if Disconnect is never called.
                    gatt.close();
                    listener.OnDisconnect(info);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Notifications are switched on for the characteristic that notifies: the scale's
                // serial output.
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                        gatt.setCharacteristicNotification(ch, true);
                        BluetoothGattDescriptor desc = ch.getDescriptor(CLIENT_CONFIG);
                        if (desc != null) {
                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(desc);
                        }
                        // Only the first notifying characteristic is set up, which keeps a single
                        // descriptor write in flight.
                        return;
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                listener.OnSerialData(info, ch.getValue());
            }
        });
        return true;
    }

    synchronized boolean Disconnect(String address) {
        // The entry is removed before closing, so GetInfo returns null for this address
        // afterwards.
        BlueInfo info = mInfos.remove(address);
        if (info == null) return false;
        Close(info);
        return true;
    }

    synchronized void DisconnectAll() {
        for (BlueInfo info : mInfos.values()) {
            Close(info);
        }
        mInfos.clear();
    }

    private static void Close(BlueInfo info) {
        if (info.mGatt == null) return;
        info.mGatt.disconnect();
        info.mGatt.close();
    }
}
