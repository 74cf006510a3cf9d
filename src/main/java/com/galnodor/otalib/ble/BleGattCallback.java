/*
 * Drives a session from the gatt's events. A connection requests a 247-byte MTU, the MTU answer
 * starts service discovery, and discovery picks the device type and enables notifications on its
 * command characteristic, whose descriptor write reports readiness. After that, each accepted
 * notification sends the next header or block, and each completed data write reports progress and
 * sends the following block, so one data write is outstanding at a time. setFirmWareFile must load
 * the partitions before the device answers a start command; for SLB, the version answer loads
 * mBinData as the only partition.
 */
package com.galnodor.otalib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.utils.EasySP;
import com.galnodor.otalib.utils.HexString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns the gatt's events into BleGattCallbackImpl calls, and carries the transfers that
 * BleHelper defines: the partitions of a firmware file, the SLB image and the secure check.
 */
@SuppressLint("MissingPermission")
public class BleGattCallback extends BluetoothGattCallback {
    private static final int MTU = 247;

    private BleGattCallbackImpl mCallback;
    private DeviceType mDeviceType;

    /**
     * The SLB image, set before sendGetDeviceVersionCmd; the version answer sends it as one
     * partition at address 0.
     */
    private byte[] mBinData;
    /**
     * mPassword and mRandomStr give the answer expected to a security command. With a null random
     * string the expected answer is null, so no answer matches.
     */
    private String mPassword;
    private String mRandomStr;

    private List<FirmWareFile.Partition> mPartitions;
    // Partition being sent, and how much of it
    private int mIndex;
    private int mOffset;
    /**
     * Bytes sent over all partitions and their total, which give the progress percentage.
     */
    private int mSent;
    private int mTotal;

    public BleGattCallback(Context context) {
        EasySP.init(context);
    }

    public void setBleGattCallback(BleGattCallbackImpl callback) {
        mCallback = callback;
    }

    public void setBinData(byte[] binData) {
        mBinData = binData;
    }

    public void setFirmWareFile(FirmWareFile file, FileType fileType) {
        setPartitions(file.getList());
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setRandomStr(String randomStr) {
        mRandomStr = randomStr;
    }

    // The SLB device's answer starts the image
    public void sendGetDeviceVersionCmd(BluetoothGatt gatt) {
        BleHelper.sendCmd(gatt, HexString.int2ByteString(BleHelper.CMD_VERSION), mDeviceType);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        boolean isConnected = newState == BluetoothProfile.STATE_CONNECTED;
        mCallback.onConnectionStateChange(isConnected, status, newState);
        if (isConnected) {
            // The MTU is requested only on connect; its callback leads to service discovery, so
            // the whole setup chain starts here.
            gatt.requestMtu(MTU);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        mCallback.onMtuChanged(mtu);
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mDeviceType = BleHelper.getDeviceType(gatt);
        mCallback.onDeviceType(mDeviceType);
        // Ready once the device may answer on its command characteristic
        BluetoothGattCharacteristic cmd = BleHelper.getCharacteristic(gatt, mDeviceType, BleHelper.UUID_CMD);
        BluetoothGattDescriptor descriptor = cmd == null ? null : cmd.getDescriptor(BleHelper.UUID_CCCD);
        if (descriptor == null || !gatt.setCharacteristicNotification(cmd, true)) {
            mCallback.onDeviceReady(false);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            mCallback.onDeviceReady(false);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The command characteristic's CCCD is the only descriptor written in this class, so its
        // status is the readiness result.
        mCallback.onDeviceReady(status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Command writes end here. Only data writes pace the transfer, each completion sending the
        // next block.
        if (!BleHelper.UUID_DATA.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onFailed(gatt, "数据发送失败 status：" + status);
            return;
        }
        // With partitions of 80 and 32 bytes mTotal is 112, so this reports about 71.4 once the
        // first is sent. If every partition is empty, no data write happens and this line is not
        // reached.
        mCallback.onProgress(mSent * 100f / mTotal);
        sendBlock(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] answer = characteristic.getValue();
        // An answer shorter than two bytes, or one with a nonzero status byte, fails the upgrade
        // and quotes the bytes in hex.
        if (answer.length < 2 || answer[1] != 0) {
            onFailed(gatt, "设备拒绝: " + HexString.bytesToHex(answer));
            return;
        }
        // Answer codes are the command plus 0x80, so 0x83 is CMD_CHECKED; codes with no case are
        // ignored.
        switch ((answer[0] & 0xFF) - BleHelper.ANSWER) {
            case BleHelper.CMD_START:
                sendHeader(gatt);
                break;
            case BleHelper.CMD_PARTITION:
                sendBlock(gatt);
                break;
            case BleHelper.CMD_CHECKED:
                // The index moves before the check, so after the last partition's check it equals
                // the size and the session ends instead of sending another header.
                if (++mIndex < mPartitions.size()) {
                    sendHeader(gatt);
                } else if (mDeviceType == DeviceType.DEV_SLB) {
                    mCallback.onSlbUpgradeSuccess();
                } else {
                    mCallback.onFinish(gatt);
                }
                break;
            case BleHelper.CMD_REBOOT:
                mCallback.onReboot(gatt);
                break;
            case BleHelper.CMD_SECURITY:
                // The payload after the status byte, as hex, must equal the random string reversed
                // and encrypted with the password.
                if (HexString.bytesToHex(Arrays.copyOfRange(answer, 2, answer.length)).equals(BleHelper.getSecurityAnswer(mRandomStr, mPassword))) {
                    mCallback.onStartSecurityData();
                } else {
                    onFailed(gatt, "密钥校验失败");
                }
                break;
            case BleHelper.CMD_VERSION:
                // Replaces any file partitions and resets the counters, so SLB progress counts
                // only the image.
                setPartitions(Collections.singletonList(new FirmWareFile.Partition(0, mBinData)));
                sendHeader(gatt);
                break;
        }
    }

    private void setPartitions(List<FirmWareFile.Partition> partitions) {
        mPartitions = partitions;
        mIndex = 0;
        mSent = 0;
        mTotal = 0;
        for (FirmWareFile.Partition partition : partitions) {
            mTotal += partition.getData().length;
        }
    }

    private void sendHeader(BluetoothGatt gatt) {
        FirmWareFile.Partition partition = mPartitions.get(mIndex);
        mOffset = 0;
        BleHelper.sendCmd(gatt, BleHelper.partitionHeader(partition.getAddress(), partition.getData()), mDeviceType);
    }

    // The next block that fits the MTU; after the last one the device checks the partition
    private void sendBlock(BluetoothGatt gatt) {
        byte[] data = mPartitions.get(mIndex).getData();
        // After the last block nothing is written, so the transfer waits for the device's check
        // answer rather than a write callback.
        if (mOffset >= data.length) {
            return;
        }
        // Three bytes of each ATT write go to its header, so a block is MTU_SIZE less 3, or
        // whatever remains of the partition if that is less.
        int length = Math.min(PhyCore.MTU_SIZE - 3, data.length - mOffset);
        BleHelper.write(gatt, BleHelper.getCharacteristic(gatt, mDeviceType, BleHelper.UUID_DATA),
                Arrays.copyOfRange(data, mOffset, mOffset + length), true);
        mOffset += length;
        mSent += length;
    }

    private void onFailed(BluetoothGatt gatt, String message) {
        mCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), message));
    }
}
