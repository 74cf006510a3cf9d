/*
 * Plays the peripheral in the library's tests. When the library connects to a listened address, it
 * takes over the gatt's callback, builds its mode's service and relays each callback to the
 * library. Writes are acted on after the library's write callback is queued. Data bytes collect
 * until the partition size and are kept in memory only if the checksum matches. A two-byte start
 * command drops the link, and the device reappears in OTA mode at the next address, advertising
 * two seconds later.
 */
package com.galnodor.otalib;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.galnodor.otalib.ble.BleHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.*;

import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.utils.HexString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in BLE device for Robolectric: no real device exists here. Between ShadowBluetoothGatt and
 * the library, it offers its mode's service and plays the device's side of BleHelper's protocol.
 * Callbacks reach the library later, through the main looper, and none after close().
 */
public class StandInDevice extends BluetoothGattCallback {
    private static final int MAX_MTU = 64;

    public final Map<Integer, byte[]> memory = new TreeMap<>(); // by start address
    public String key; // AES key, hex
    public int dropAfter = -1; // the link drops after so many bytes of a partition
    public boolean connectable = true;
    public boolean advertises = true; // in OTA mode, after "0102" / "0103"

    private DeviceType mMode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mCmd;
    private ByteArrayOutputStream mReceived;
    private int mAddress;
    private int mSize;
    private int mChecksum;

    public StandInDevice(String address, DeviceType mode) {
        mMode = mode;
        shadowOf(mAdapter).setEnabled(true);
        listen(address);
    }

    private BluetoothDevice listen(String address) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName("Device " + mMode);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        return device;
    }

    private void onConnect(BluetoothGatt gatt) {
        mGatt = gatt;
        mApp = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        if (!connectable) {
            return;
        }
        UUID uuid = getServiceUuid(mMode);
        BluetoothGattService service = new BluetoothGattService(uuid == null ? UUID.randomUUID() : uuid, 0);
        mCmd = new BluetoothGattCharacteristic(UUID_CMD, PROPERTY_WRITE | PROPERTY_NOTIFY, 0);
        mCmd.addDescriptor(new BluetoothGattDescriptor(UUID_CCCD, 0));
        service.addCharacteristic(mCmd);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID_DATA, PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(mCmd);
        mHandler.post(() -> shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress()));
    }

    private void receive(UUID uuid, byte[] value) throws Exception {
        if (UUID_DATA.equals(uuid)) {
            mReceived.write(value);
            if (dropAfter >= 0 && mReceived.size() >= dropAfter) {
                shadowOf(mGatt).notifyDisconnection(mGatt.getDevice().getAddress());
            } else if (mReceived.size() == mSize) {
                byte[] data = mReceived.toByteArray();
                boolean isGood = checksum(data) == mChecksum;
                if (isGood) {
                    memory.put(mAddress, data);
                }
                answer(CMD_CHECKED, isGood ? 0 : 1);
            }
            return;
        }
        ByteBuffer cmd = ByteBuffer.wrap(value);
        switch (cmd.get()) {
            case CMD_START:
                if (value.length == 2) {
                    rebootToOta();
                    return;
                }
                break;
            case CMD_PARTITION:
                mAddress = cmd.getInt();
                mSize = cmd.getInt();
                mChecksum = cmd.getShort() & 0xFFFF;
                mReceived = new ByteArrayOutputStream();
                break;
            case CMD_SECURITY:
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexString.hexToBytes(key), "AES"));
                String random = HexString.bytesToHex(cipher.doFinal(value, 1, value.length - 1));
                answer(CMD_SECURITY, 0, HexString.hexToBytes(getSecurityAnswer(random, key)));
                return;
        }
        answer(value[0], 0);
    }

    private void answer(int command, int status, byte... payload) {
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic cmd = mCmd;
        byte[] value = ByteBuffer.allocate(payload.length + 2).put((byte) (command + ANSWER))
                .put((byte) status).put(payload).array();
        later(gatt, () -> {
            cmd.setValue(value);
            mApp.onCharacteristicChanged(gatt, cmd, value);
        });
    }

    // Drops the link and comes back in OTA mode, advertising with a name under the OTA address
    private void rebootToOta() {
        shadowOf(mGatt).notifyDisconnection(mGatt.getDevice().getAddress());
        mMode = DeviceType.DEV_SBH_OTA;
        BluetoothDevice ota = listen(getOTAMac(mGatt.getDevice().getAddress()));
        ScanResult result = new ScanResult(ota, ScanRecord.parseFromBytes(new byte[]{4, 0x09, 'O', 'T', 'A'}), -50,
                SystemClock.elapsedRealtimeNanos());
        mHandler.postDelayed(() -> {
            for (ScanCallback callback : new ArrayList<>(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())) {
                if (advertises) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }, 2000);
    }

    private void later(BluetoothGatt gatt, Runnable runnable) {
        mHandler.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                runnable.run();
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        later(gatt, () -> mApp.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        later(gatt, () -> mApp.onMtuChanged(gatt, Math.min(mtu, MAX_MTU), status));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        later(gatt, () -> mApp.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        later(gatt, () -> mApp.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (shadowOf(gatt).isConnected()) {
            later(gatt, () -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            try {
                receive(characteristic.getUuid(), characteristic.getValue().clone());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
