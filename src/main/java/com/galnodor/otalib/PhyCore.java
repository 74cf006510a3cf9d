/*
 * Runs a Bluetooth LE firmware upgrade for one device and reports status, progress and outcome
 * through an UpgradeCallback. connect opens a GATT link whose events arrive from BleGattCallback
 * through the callback methods here (device type, MTU, readiness, progress, finish, reboot).
 * startUpgrade then takes one of three paths chosen by the reported device type. The shared
 * mUpgradeState decides what each disconnect means: rescan for an OTA address, success, code 2000
 * or failure. setUpgradeCallback must be called before connect, and the context must be an
 * Activity, because the timers are built on its UI thread.
 */
package com.galnodor.otalib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.BinFile;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.OtaType;
import com.galnodor.otalib.bean.UpgradeState;
import com.galnodor.otalib.ble.BleGattCallback;
import com.galnodor.otalib.ble.BleGattCallbackImpl;
import com.galnodor.otalib.ble.BleHelper;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.EasySP;
import com.galnodor.otalib.utils.HexString;

public class PhyCore implements BleGattCallbackImpl {
    public static final String TAG = "PhyCore";

    @SuppressLint("StaticFieldLeak")
    private volatile static PhyCore mInstance;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    private BleGattCallback mGattCallback;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;

    private String mFilePath;

    private boolean isConnected;
    private boolean isReady;
    private boolean isUpgrade;

    private FileType mFileType;
    private OtaType mOtaType;
    private DeviceType mDeviceType;
    /**
     * Phase that decides how a disconnect is handled: SCAN_DEVICE leads to a scan for the OTA
     * address, IN_UPGRADE to code 2000, REBOOT to success, and anything else to failure.
     */
    private UpgradeState mUpgradeState;
    /**
     * Static and set only by onMtuChanged, so it stays 0 until the first MTU report.
     */
    public static int MTU_SIZE;

    private static UpgradeCallback mUpgradeCallback;

    /**
     * With the 1000 ms tick this gives a countdown shown from about 19 down to 0 seconds.
     */
    private final long SCAN_TIME = 20000L;

    private final long CONNECT_TIME = 15000L;

    private final long INTERVAL_TIME = 1000L;

    private CountDownTimer scanCountDownTimer;
    private CountDownTimer connectCountDownTimer;

    /**
     * Connect attempts left before code 2002; the value 3 also tells the connect timer's onTick
     * that this is the first attempt rather than a reconnect.
     */
    private int mCountNum = 3;

    private MyScanCallBack myScanCallBack;

    /**
     * The context argument is used only when the first instance is built; later calls return that
     * instance and ignore it.
     */
    public static PhyCore getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PhyCore.class) {
                if (mInstance == null) {
                    mInstance = new PhyCore(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers this object as the listener for GATT events and creates both countdown timers.
     */
    public PhyCore(Context context) {
        mContext = context;
        mGattCallback = new BleGattCallback(mContext);
        mGattCallback.setBleGattCallback(this);
        initCountDownTimer();
    }

    public void setUpgradeCallback(UpgradeCallback callback) {
        mUpgradeCallback = callback;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setFileType(FileType fileType) {
        mFileType = fileType;
    }

    /**
     * Gives the status text reported by onDeviceType for the type the device announced.
     */
    private String getDeviceTypeInfo(DeviceType deviceType) {
        String info = null;
        switch (deviceType) {
            case DEV_SBH_OTA:
                info = "Single Bank OTA";
                break;
            case DEV_SLB:
                info = "SLB";
                break;
            case DEV_SBH_APP:
                info = "Single Bank APP";
                break;
            case UNKNOWN:
                info = "Unknown Device";
                break;
        }
        return info;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isUpgrade() {
        return isUpgrade;
    }

    @SuppressLint("NewApi")
    public void connect(BluetoothDevice device) {
        if (device == null) {
            Log.d(TAG, "connect: device is null");
            return;
        }
        mDevice = device;

        mUpgradeCallback.onStatus("连接中...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_2M_MASK);
        } else {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        connectCountDownTimer.start();
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            isConnected = false;
        }
    }

    /**
     * Relies on mDeviceType already being set by onDeviceType. The SLB path hands the whole bin
     * file to BleGattCallback and sends a version request, and the transfer goes on there. The app
     * path sends one command and waits for the device to drop. The OTA path sends the partition
     * command.
     */
    public void startUpgrade(String filePath) {
        mFilePath = filePath;
        isUpgrade = true;

        switch (mDeviceType) {
            case DEV_SLB:
                byte[] slbByte = BinFile.readFileToByteArray(filePath);
                if (slbByte == null) {
                    mUpgradeCallback.onStatus("bin文件解析失败");
                    return;
                }
                mGattCallback.setBinData(slbByte);
                mGattCallback.sendGetDeviceVersionCmd(mGatt);
                break;
            case DEV_SBH_APP:
                BleHelper.sendCmd(mGatt, createAppCmd(), mDeviceType, false);
                // Set so the disconnect expected after this command is routed to a scan for the
                // OTA device instead of being reported as a failure.
                mUpgradeState = UpgradeState.SCAN_DEVICE;
                break;
            case DEV_SBH_OTA:
                sendPartitionCmd();
                break;
        }
    }

    /**
     * Picks the file type from the extension; a path that matches none of them keeps the previous
     * mFileType. The upgrade itself starts later in onDeviceReady, because the state is INIT and
     * the type is MULTIPLE_DEVICES.
     */
    public void startUpgradeMulti(String macAddress, String filePath) {
        mOtaType = OtaType.MULTIPLE_DEVICES;
        mUpgradeState = UpgradeState.INIT;
        mFilePath = filePath;

        // A name ending in ".hexe16" matches none of these three suffixes, so it reaches the
        // security branch below.
        if (filePath.endsWith(".hex16") || filePath.endsWith(".hex") || filePath.endsWith(".hexe")) {
            mFileType = FileType.FILE_HEX;
        } else if (filePath.endsWith(".res")) {
            mFileType = FileType.FILE_RES;
        } else if (filePath.endsWith(".hexe16")) {
            mFileType = FileType.FILE_HEX_SECURITY;
        } else if (filePath.endsWith(".bin")) {
            mFileType = FileType.FILE_SLB;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

        connect(device);
    }

    @SuppressLint("MissingPermission")
    private void sendPartitionCmd() {
        FirmWareFile firmWareFile = new FirmWareFile(mFilePath);
        // Any result code other than 200 is treated as a parse failure and ends the session
        // through onFailed.
        if (firmWareFile.getCode() != 200) {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "文件解析错误"));
            return;
        }
        mGattCallback.setFirmWareFile(firmWareFile, mFileType);
        // The command is "01", then the partition count encoded by int2ByteString, then "00"; a
        // file with three partitions encodes 3 in the middle.
        String partition = "01"
                + HexString.int2ByteString(firmWareFile.getList().size())
                + "00";

        BleHelper.sendCmd(mGatt, partition, mDeviceType, true);

        Log.d(TAG, "Sending partitions");
        mUpgradeCallback.onStatus("发送分区");
    }

    /**
     * For secure hex files it reads the stored AES key, makes a random string and gives both to
     * BleGattCallback. The command is "05" followed by that string encrypted with the key. File
     * types not listed leave the result null.
     */
    private String createAppCmd() {
        String cmd = null;

        switch (mFileType) {
            case FILE_HEX:
                cmd = "0102";
                break;
            case FILE_RES:
                cmd = "0103";
                break;
            case FILE_HEX_SECURITY:
                String password = EasySP.getString("AESKey", null);
                String randomStr = BleHelper.getRandomStr();
                mGattCallback.setPassword(password);
                mGattCallback.setRandomStr(randomStr);
                cmd = "05" + AESTool.encrypt(randomStr, password);
                break;
        }
        return cmd;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(boolean isConnected, int code, int stateCode) {
        // Cancelling here and restoring the counter means a link that succeeds after a retry
        // starts the next session with three attempts again.
        connectCountDownTimer.cancel();
        mCountNum = 3;

        this.isConnected = isConnected;

        mUpgradeCallback.onStatus(isConnected ? "连接成功" : "断开连接");

        Log.e(TAG, "onConnectionState: status：" + code + " newState：" + stateCode);

        if (!this.isConnected) {
            // The GATT is closed before the drop is classified, so any reconnect in the handlers
            // opens a fresh GATT.
            disconnect();
            if (mDeviceType == DeviceType.DEV_SLB) {
                handleSelfBootDisconnect(code);
            } else {
                handleSingleBankDisconnect(code);
            }
        }
    }

    private void handleSelfBootDisconnect(int code) {
        // A drop during transfer is not an ordinary failure; it is reported as code 2000.
        if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("升级中断连");
            specialExceptionHandling(2000);
        } else {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "连接异常 status：" + code));
        }
    }

    private void specialExceptionHandling(int code) {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        mUpgradeCallback.onSpecialExceptionHandling(code);
    }

    private void handleSingleBankDisconnect(int code) {
        // SCAN_DEVICE is set after the app command, so this drop is expected and a scan for the
        // OTA address follows. REBOOT is set in onFinish, so a drop after the reboot command
        // counts as success.
        if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            mUpgradeCallback.onStatus("扫描OTA设备");
            startScan();
        } else if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("升级中断连");
            specialExceptionHandling(2000);
        } else if (mUpgradeState == UpgradeState.REBOOT) {
            onSuccess();
        } else {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "连接异常 status：" + code));
        }
    }

    /**
     * Both timers are built inside runOnUiThread, so their ticks and finishes run on the main
     * thread.
     */
    private void initCountDownTimer() {
        ((Activity) mContext).runOnUiThread(() -> {
            // 扫描OTA设备倒计时
            scanCountDownTimer = new CountDownTimer(SCAN_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remaining time; 14600 ms left shows 14.
                    long times = millisUntilFinished / INTERVAL_TIME;
                    mUpgradeCallback.onStatus("扫描OTA设备 " + times + " s");
                }

                @Override
                public void onFinish() {
                    // When no matching OTA address is found within the scan time, scanning stops
                    // and code 2001 is reported.
                    stopScan();
                    specialExceptionHandling(2001);
                }
            };
            // 连接设备倒计时
            connectCountDownTimer = new CountDownTimer(CONNECT_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long times = millisUntilFinished / INTERVAL_TIME;
                    if (mCountNum == 3) {
                        mUpgradeCallback.onStatus("连接中... " + times + " s");
                    } else {
                        mUpgradeCallback.onStatus("重连中... " + times + " s");
                    }
                }

                @Override
                public void onFinish() {
                    // Three timeouts in total, the first attempt plus two reconnects, lead to
                    // 2002. The counter is then restored for the next session.
                    mCountNum--;
                    if (mCountNum == 0) {
                        disconnect();
                        specialExceptionHandling(2002);
                        mCountNum = 3;
                    } else {
                        disconnect();
                        // Reconnects to the same device; connect restarts this timer for the next
                        // attempt.
                        PhyCore.this.connect(mDevice);
                    }
                }
            };
        });
    }

    @SuppressLint("MissingPermission")
    private void startScan() {
        // 获取蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A new callback is made for each scan, and stopScan stops whichever one was made last.
        myScanCallBack = new MyScanCallBack();
        bluetoothAdapter.getBluetoothLeScanner().startScan(myScanCallBack);

        scanCountDownTimer.start();
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        // 获取蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The stop call is skipped when the adapter is missing or Bluetooth is off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(myScanCallBack);
        }
    }

    @Override
    public void onDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
        Log.d(TAG, "onDeviceType: " + mDeviceType);
        mUpgradeCallback.onStatus(getDeviceTypeInfo(mDeviceType));
    }

    @Override
    public void onMtuChanged(int mtu) {
        MTU_SIZE = mtu;
        mUpgradeCallback.onStatus("Mtu大小: " + MTU_SIZE);
    }

    @Override
    public void onDeviceReady(boolean isDeviceReady) {
        this.isReady = isDeviceReady;
        mUpgradeCallback.onStatus(isDeviceReady ? "设备就绪" : "就绪失败");

        if (mOtaType == OtaType.MULTIPLE_DEVICES && mUpgradeState == UpgradeState.INIT) {
            if (!multipleDevicesCheck()) {
                specialExceptionHandling(2004);
                return;
            }
            startUpgrade(mFilePath);
        } else if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            startUpgrade(mFilePath);
        }
    }

    /**
     * Bin files may go only to SLB devices and all other file types only to single-bank devices;
     * an unknown type fails and leads to code 2004.
     */
    private boolean multipleDevicesCheck() {
        switch (mDeviceType) {
            case DEV_SLB:
                return mFileType == FileType.FILE_SLB;
            case DEV_SBH_APP:
            case DEV_SBH_OTA:
                return mFileType != FileType.FILE_SLB;
            default:
                return false;
        }
    }

    @Override
    public void onStartSecurityData() {
        sendPartitionCmd();
    }

    @Override
    public void onProgress(float progress) {
        mUpgradeCallback.onProgress(progress);
        mUpgradeState = UpgradeState.IN_UPGRADE;
    }

    @Override
    public void onFailed(BasePhyDevice phyDevice) {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        disconnect();
        mUpgradeCallback.onFailed(phyDevice);
    }

    private void onSuccess() {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        disconnect();
        mUpgradeCallback.onStatus("升级成功");
        mUpgradeCallback.onSuccess();
    }

    @Override
    public void onFinish(BluetoothGatt gatt) {
        mUpgradeState = UpgradeState.REBOOT;
        boolean isSuccessReboot = BleHelper.sendCmd(mGatt, "04", mDeviceType);
        Log.d(TAG, "Send reboot command");

        if (isSuccessReboot) {
            mUpgradeCallback.onStatus("重启");
        }
    }

    @Override
    public void onReboot(BluetoothGatt gatt) {
        ((Activity) mContext).runOnUiThread(() -> new Handler().postDelayed(gatt::disconnect, 1000));
    }

    @Override
    public void onStatus(String status) {
        mUpgradeCallback.onStatus(status);
    }

    @Override
    public void onSpecialExceptionHandling(int code) {
        specialExceptionHandling(code);
    }

    @Override
    public void onSlbUpgradeSuccess() {
        onSuccess();
    }

    /**
     * Clears only the state and the flag; it does not disconnect, stop a scan or cancel a timer.
     */
    public void cancelUpgrade() {
        // OTA升级状态
        mUpgradeState = UpgradeState.INIT;
        isUpgrade = false;
    }

    /**
     * Ignores results without an advertised name or a device name. It compares each address with
     * BleHelper.getOTAMac of the original device's address, and on a match stops scanning, cancels
     * the scan timer and connects to the device found.
     */
    class MyScanCallBack extends ScanCallback {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord().getDeviceName() == null)
                return;
            else if (result.getScanRecord().getDeviceName().isEmpty())
                return;
            else if (result.getDevice().getName() == null)
                return;

            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            Log.d(TAG, "address: " + address);
            String otaAddress = BleHelper.getOTAMac(mDevice.getAddress());
            Log.d(TAG, "otaAddress: " + otaAddress);

            if (device.getAddress().equals(otaAddress)) {
                stopScan();
                scanCountDownTimer.cancel();
                PhyCore.this.connect(device);
                mUpgradeCallback.onStatus("连接OTA设备");
            }
        }
    }
}
