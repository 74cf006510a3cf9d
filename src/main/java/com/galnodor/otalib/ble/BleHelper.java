package com.galnodor.otalib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.HexString;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The OTA protocol. Each device type has its own service with a command characteristic (write,
 * notify) and a data characteristic (write). Commands: "0102" / "0103" switch APP mode to OTA
 * mode; "01" + count + "00" starts the partitions; "02" + address(4) + size(4) + checksum(2)
 * heads a partition (or the SLB image, at 0), whose data follows in blocks; "04" reboots; "05" +
 * challenge tests the key; "10" asks an SLB device for its version. The device answers each with
 * the code + 0x80, a status (0 accepts) and any payload, and a partition with "83".
 */
@SuppressLint("MissingPermission")
public class BleHelper {
    public static final UUID UUID_CMD = uuid(0xFF11);
    public static final UUID UUID_DATA = uuid(0xFF12);
    /**
     * 0x2902 is the standard descriptor that switches notifications on.
     */
    public static final UUID UUID_CCCD = uuid(0x2902);

    public static final int CMD_START = 0x01;
    public static final int CMD_PARTITION = 0x02;
    public static final int CMD_CHECKED = 0x03;
    public static final int CMD_REBOOT = 0x04;
    public static final int CMD_SECURITY = 0x05;
    public static final int CMD_VERSION = 0x10;
    public static final int ANSWER = 0x80;

    public static UUID getServiceUuid(DeviceType deviceType) {
        // DEV_SBH_OTA is FF01, DEV_SLB FF02, DEV_SBH_APP FF03.
        return deviceType == DeviceType.UNKNOWN ? null : uuid(0xFF01 + deviceType.ordinal());
    }

    public static DeviceType getDeviceType(BluetoothGatt gatt) {
        // If several services exist, the first type in enum order wins.
        for (DeviceType type : DeviceType.values()) {
            if (type != DeviceType.UNKNOWN && gatt.getService(getServiceUuid(type)) != null) {
                return type;
            }
        }
        return DeviceType.UNKNOWN;
    }

    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, DeviceType deviceType, UUID uuid) {
        BluetoothGattService service = deviceType == DeviceType.UNKNOWN ? null : gatt.getService(getServiceUuid(deviceType));
        return service == null ? null : service.getCharacteristic(uuid);
    }

    // False when the write didn't start
    public static boolean sendCmd(BluetoothGatt gatt, String hexCmd, DeviceType deviceType, boolean isResponse) {
        return write(gatt, getCharacteristic(gatt, deviceType, UUID_CMD), HexString.hexToBytes(hexCmd), isResponse);
    }

    public static boolean sendCmd(BluetoothGatt gatt, String hexCmd, DeviceType deviceType) {
        return sendCmd(gatt, hexCmd, deviceType, true);
    }

    /**
     * False when the characteristic is missing, for example on UNKNOWN, or the hex didn't parse.
     */
    static boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean isResponse) {
        if (characteristic == null || data == null) {
            return false;
        }
        // The write type is set again on each write, since the characteristic object is shared.
        characteristic.setWriteType(isResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    public static String partitionHeader(int address, byte[] data) {
        // For 80 bytes at 0x11000000 this gives "02" "11000000" "00000050" plus a 4-digit
        // checksum, 11 bytes in all.
        return String.format("%02X%08X%08X%04X", CMD_PARTITION, address, data.length, checksum(data));
    }

    // The sum of the bytes, kept to 16 bits
    public static int checksum(byte[] data) {
        // Bytes count unsigned: {0xFF, 0x02} gives 0x0101.
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    // The secure challenge before encryption
    public static String getRandomStr() {
        // 16 bytes are one AES block, as NoPadding needs, and become 32 hex digits.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexString.bytesToHex(bytes);
    }

    // What a device holding the key answers: the random string reversed, encrypted with the key
    public static String getSecurityAnswer(String randomStr, String key) {
        // This reverses hex digits, not bytes: "0A1B" becomes "B1A0". The length stays one block.
        return randomStr == null ? null : AESTool.encrypt(new StringBuilder(randomStr).reverse().toString(), key);
    }

    // The same device's address in OTA mode: the last byte plus one, FF wrapping to 00
    public static String getOTAMac(String address) {
        // This expects "XX:XX:XX:XX:XX:XX": the first 15 characters keep five bytes and their
        // colons. The +1 never carries into the fifth byte.
        return address.substring(0, 15) + HexString.int2ByteString(Integer.parseInt(address.substring(15), 16) + 1);
    }

    private static UUID uuid(int shortUuid) {
        // Short UUIDs expand on the Bluetooth base UUID.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
