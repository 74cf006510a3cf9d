/*
 * Runs one upgrade as an app would, under Robolectric. run() creates a StandInDevice at MAC in the
 * mode named by the "mode" system property, starts ExampleActivity, then advances the main looper
 * 30 seconds so the queued Bluetooth events play out. The activity registers itself with PhyCore,
 * starts an upgrade by address with the "file" property's path, and prints each callback it
 * receives.
 */
package com.galnodor.otalib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.*;

import com.galnodor.otalib.bean.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

// An app's part, against a stand-in device; not one of the tests. README tells how to run it.
@RunWith(RobolectricTestRunner.class)
public class OtaExample {
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void run() {
        String mode = System.getProperty("mode");
        // SLB maps to DEV_SLB and any other mode is prefixed with DEV_SBH_, so OTA gives
        // DEV_SBH_OTA. An unset property throws on equals, and an unmatched one throws from
        // valueOf.
        new StandInDevice(MAC, DeviceType.valueOf(mode.equals("SLB") ? "DEV_SLB" : "DEV_SBH_" + mode));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    public static class ExampleActivity extends Activity implements UpgradeCallback {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PhyCore phyCore = new PhyCore(this);
            phyCore.setUpgradeCallback(this);
            phyCore.startUpgradeMulti(MAC, System.getProperty("file"));
        }

        public void onProgress(double progress) { System.out.printf("progress %.0f%%%n", progress); }
        public void onSuccess() { System.out.println("success"); }
        public void onStatus(String status) { System.out.println(status); }
        public void onFailed(BasePhyDevice err) { System.out.println("failed: " + err.getMessage()); }
        public void onSpecialExceptionHandling(int errCode) { System.out.println("code " + errCode); }
    }
}
