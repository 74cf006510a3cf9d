/*
 * Records what PhyCore reports into fields: statuses, error codes, the last progress and the last
 * failure message, with the test itself as the UpgradeCallback. Each test creates a StandInDevice
 * at an address and calls PhyCore. It then advances the main looper a set number of seconds so the
 * queued Bluetooth events run before the assertions read the recorded values and the device's
 * memory.
 */
package com.galnodor.otalib;

import static com.galnodor.otalib.bean.DeviceType.*;
import static com.galnodor.otalib.bean.FileType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galnodor.otalib.bean.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.*;
import java.time.Duration;
import java.util.*;

// Each job through PhyCore's public calls, against the stand-in device
@RunWith(RobolectricTestRunner.class)
public class PhyCoreTest implements UpgradeCallback {
    static final String HEX = "example/fw.hex16";
    static final String BIN = "example/fw.bin";
    private static final String MAC = "00:11:22:33:44:55";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    private final List<String> mStatuses = new ArrayList<>();
    private final List<Integer> mCodes = new ArrayList<>();
    /**
     * Field initialisers run in order, so the activity exists before PhyCore is built on it, and
     * the instance block below can register the callback.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PhyCore mCore = new PhyCore(mActivity);
    private double mProgress;
    private String mFailed;

    {
        mCore.setUpgradeCallback(this);
    }

    public void onProgress(double progress) { mProgress = progress; }
    public void onSuccess() { mStatuses.add("onSuccess"); }
    public void onStatus(String status) { mStatuses.add(status); }
    public void onFailed(BasePhyDevice err) { mFailed = err.getMessage(); }
    public void onSpecialExceptionHandling(int errCode) { mCodes.add(errCode); }

    /**
     * One second of looper time suffices because the device posts its connection, MTU, discovery
     * and descriptor callbacks without delay.
     */
    private void connect(String mac) {
        mCore.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        idle(1);
    }

    /**
     * Always connects to MAC, whatever device is passed, and returns that device so a test can
     * build and run it in one line.
     */
    private StandInDevice upgrade(StandInDevice device, FileType fileType, String path, int seconds) {
        connect(MAC);
        mCore.setFileType(fileType);
        mCore.startUpgrade(path);
        idle(seconds);
        return device;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String last() {
        return mStatuses.get(mStatuses.size() - 1);
    }

    private void assertSuccess(StandInDevice device) {
        assertEquals(List.of("升级成功", "onSuccess"), mStatuses.subList(mStatuses.size() - 2, mStatuses.size()));
        assertEquals(100, mProgress, 0.001);
        // Each partition is removed as it is compared, so the final isEmpty check proves the
        // device stored nothing else; a second call on the same device would fail.
        for (FirmWareFile.Partition partition : new FirmWareFile(HEX).getList()) {
            assertArrayEquals(partition.getData(), device.memory.remove(partition.getAddress()));
        }
        assertTrue(device.memory.isEmpty());
    }

    @Test
    public void connectReportsEachDeviceTypeAndReady() {
        for (DeviceType mode : DeviceType.values()) {
            // Ordinals 0 to 3 give addresses ending 00 to 03, so each mode has its own device. The
            // expected type name and ready status are picked by the same ordinal, and UNKNOWN is
            // the only mode not ready. The MTU reads 64 because the device caps it there.
            String mac = "00:11:22:33:44:0" + mode.ordinal();
            new StandInDevice(mac, mode);
            connect(mac);
            assertEquals(mode, mCore.getDeviceType());
            assertEquals(mode != UNKNOWN, mCore.isReady());
            assertEquals(List.of("连接成功", "Mtu大小: 64", new String[]{"Single Bank OTA", "SLB", "Single Bank APP",
                    "Unknown Device"}[mode.ordinal()], mode != UNKNOWN ? "设备就绪" : "就绪失败"),
                    mStatuses.subList(mStatuses.size() - 4, mStatuses.size()));
            mCore.disconnect();
        }
    }

    @Test
    public void connectRetriesThenReports2002() {
        // The device never completes a connection, so PhyCore retries until code 2002 is reported
        // once within 45 seconds.
        new StandInDevice(MAC, DEV_SBH_OTA).connectable = false;
        connect(MAC);
        idle(45);
        assertTrue(mStatuses.contains("重连中... 14 s"));
        assertEquals(List.of(2002), mCodes);
    }

    @Test
    public void upgradesAppDeviceFromResThroughReconnect() {
        StandInDevice device = upgrade(new StandInDevice(MAC, DEV_SBH_APP), FILE_RES, HEX, 10);
        // An APP device given a RES file reboots into OTA mode and is scanned for and reconnected
        // before partitions are sent.
        assertTrue(mStatuses.containsAll(List.of("扫描OTA设备", "连接OTA设备", "Single Bank OTA", "发送分区", "重启")));
        assertSuccess(device);
    }

    @Test
    public void brokenFileFailsAndSendsNothing() {
        StandInDevice device = upgrade(new StandInDevice(MAC, DEV_SBH_OTA), FILE_HEX, "missing.hex", 5);
        assertEquals("文件解析错误", mFailed);
        assertTrue(device.memory.isEmpty());
    }

    @Test
    public void scanTimeoutReports2001() {
        StandInDevice device = new StandInDevice(MAC, DEV_SBH_APP);
        // With advertising off, the rebooted device is never found, and by 21 seconds code 2001 is
        // the only code reported.
        device.advertises = false;
        upgrade(device, FILE_HEX, HEX, 21);
        assertTrue(mStatuses.contains("扫描OTA设备 1 s"));
        assertEquals(List.of(2001), mCodes);
    }

    @Test
    public void dropMidTransferReports2000() {
        for (DeviceType mode : new DeviceType[]{DEV_SBH_OTA, DEV_SLB}) {
            mCodes.clear();
            StandInDevice device = new StandInDevice(MAC, mode);
            // The link drops once 40 bytes of a partition arrive, so progress is above zero but
            // the upgrade ends on the disconnect status with code 2000. Codes are cleared for each
            // mode but statuses are not, so last() reads the newest.
            device.dropAfter = 40;
            upgrade(device, mode == DEV_SLB ? FILE_SLB : FILE_HEX, mode == DEV_SLB ? BIN : HEX, 5);
            assertTrue(mProgress > 0);
            assertEquals("升级中断连", last());
            assertEquals(List.of(2000), mCodes);
        }
    }

    @Test
    public void secureUpgradeChecksTheKey() {
        // EasySP reads the package's _preferences file, which is the default SharedPreferences, so
        // the library picks up this AESKey.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("AESKey", KEY).commit();
        StandInDevice device = new StandInDevice(MAC, DEV_SBH_APP);
        // Every 0 in the key becomes F, so the device's answer cannot match and nothing is stored.
        // With the matching key the same device then upgrades, and neither attempt scans.
        device.key = KEY.replace('0', 'F');
        upgrade(device, FILE_HEX_SECURITY, HEX, 5);
        assertEquals("密钥校验失败", mFailed);
        assertTrue(device.memory.isEmpty());
        device.key = KEY;
        upgrade(device, FILE_HEX_SECURITY, HEX, 5);
        assertFalse(mStatuses.contains("扫描OTA设备"));
        assertSuccess(device);
    }

    @Test
    public void slbUpgradeFromBin() throws Exception {
        StandInDevice device = upgrade(new StandInDevice(MAC, DEV_SLB), FILE_SLB, BIN, 5);
        assertEquals("onSuccess", last());
        // The image lands whole at address 0; a missing .bin afterwards ends with the parse
        // failure status.
        assertArrayEquals(Files.readAllBytes(Paths.get(BIN)), device.memory.get(0));
        upgrade(device, FILE_SLB, "missing.bin", 5);
        assertEquals("bin文件解析失败", last());
    }

    @Test
    public void upgradeByAddressChecksTheFile() {
        StandInDevice device = new StandInDevice(MAC, DEV_SBH_APP);
        // No connect comes first. The upgrade by address reports 2004 when given the .bin, then
        // completes on its own with the HEX file.
        mCore.startUpgradeMulti(MAC, BIN);
        idle(5);
        assertEquals(List.of(2004), mCodes);
        mCore.startUpgradeMulti(MAC, HEX);
        idle(10);
        assertSuccess(device);
    }
}
