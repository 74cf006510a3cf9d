/*
 * Declares what BleGattCallback reports, from link setup (connection, MTU, device type, readiness)
 * to the end of each transfer. BleGattCallback calls every method here except onStatus and
 * onSpecialExceptionHandling.
 */
package com.galnodor.otalib.ble;

import android.bluetooth.BluetoothGatt;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;

/**
 * What BleGattCallback reports of the link and the transfers; PhyCore implements it.
 */
public interface BleGattCallbackImpl {
    void onConnectionStateChange(boolean isConnected, int code, int stateCode);

    void onDeviceType(DeviceType deviceType);

    void onMtuChanged(int mtu);

    void onDeviceReady(boolean isDeviceReady);

    void onStartSecurityData();

    /**
     * A percentage of all partition bytes sent so far, from 0 to 100.
     */
    void onProgress(float progress);

    void onFailed(BasePhyDevice phyDevice);

    void onFinish(BluetoothGatt gatt);

    void onReboot(BluetoothGatt gatt);

    void onStatus(String status);

    void onSpecialExceptionHandling(int code);

    void onSlbUpgradeSuccess();
}
