/*
 * Tests PLabUtil's device queries against values planted in Robolectric: sticky battery
 * broadcasts, ActivityManager memory info, per-process memory from a custom shadow, and Build
 * fields set by reflection. Before each test the cached static fields are cleared and a
 * UnityPlayerActivity is built, so PLabUtil starts from that activity. The figures are chosen so
 * the derived results can be checked exactly, such as used memory as total minus available and
 * process memory converted from kilobytes.
 */
package valrotra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PLabUtilTest.DeviceActivityManager.class)
public class PLabUtilTest {

    /** Plays the device's answer to getProcessMemoryInfo, which Robolectric leaves null. */
    @Implements(ActivityManager.class)
    public static class DeviceActivityManager extends ShadowActivityManager {
        /**
         * Static, so each test sets the array its call should see; null elements and an empty
         * array are both answers to test.
         */
        static Debug.MemoryInfo[] processMemory;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return processMemory;
        }
    }

    private Application app;

    @Before
    public void startGame() {
        // Each test is a fresh process: PLabUtil caches the first activity it sees.
        for (String cached : new String[]{"activity", "appContext", "activityManager"}) {
            // Without clearing these, a test would see the activity cached by an earlier test
            // instead of the one built below.
            ReflectionHelpers.setStaticField(PLabUtil.class, cached, null);
        }
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    private void battery(int level, int status) {
        // Sticky, so the last broadcast is what PLabUtil reads; each call replaces the previous
        // level and status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void readsDeviceInfo() throws Exception {
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(42, PLabUtil.GetBatteryLevelNative());
        // CHARGING maps to state 1; mapsEachBatteryStatus covers the other statuses.
        assertEquals(1, PLabUtil.GetBatteryStateNative());

        assertEquals(Build.MODEL, new JSONObject(PLabUtil.GetBuildInfoJsonNative()).getString("MODEL"));

        long[] cpu = PLabUtil.GetCpuTimeNative();
        assertTrue(cpu[1] > 0);
        // Both are positive and the first exceeds the second.
        assertTrue(cpu[0] > cpu[1]);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_000_000L;
        memory.totalMem = 4_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(1_000_000L, PLabUtil.GetFreeMemorySizeNative());
        assertEquals(4_000_000L, PLabUtil.GetTotalMemorySizeNative());
        // Used memory is total minus available: 4,000,000 minus 1,000,000 gives 3,000,000.
        assertEquals(3_000_000L, PLabUtil.GetUsedSystemMemorySizeNative());

        Debug.MemoryInfo own = new Debug.MemoryInfo();
        own.otherPss = 3000;
        DeviceActivityManager.processMemory = new Debug.MemoryInfo[]{own};
        // The 3000 KB of PSS times 1024 gives 3,072,000 bytes.
        assertEquals(3_072_000L, PLabUtil.GetUsedTaskMemorySizeNative());

        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        // "release-keys" alone is not red.
        assertFalse(PLabUtil.IsRed());
    }

    @Test
    public void mapsEachBatteryStatus() {
        // Each row is a battery status and the state expected back: FULL is 2, DISCHARGING and
        // NOT_CHARGING are 0, UNKNOWN and any unlisted value such as 99 are -1.
        int[][] statusToState = {
            {BatteryManager.BATTERY_STATUS_FULL, 2},
            {BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
            {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0},
            {BatteryManager.BATTERY_STATUS_UNKNOWN, -1},
            {99, -1},
        };
        for (int[] pair : statusToState) {
            battery(50, pair[0]);
            assertEquals(pair[1], PLabUtil.GetBatteryStateNative());
        }
    }

    @Test
    public void processMemoryIsMinusOneWhenNoneIsReported() {
        DeviceActivityManager.processMemory = new Debug.MemoryInfo[]{null};
        // A null entry and an empty array both give -1.
        assertEquals(-1, PLabUtil.GetUsedTaskMemorySizeNative());
        DeviceActivityManager.processMemory = new Debug.MemoryInfo[0];
        assertEquals(-1, PLabUtil.GetUsedTaskMemorySizeNative());
    }

    @Test
    public void testKeysBuildIsRed() {
        // A tag list holding "test-keys" is red even when "release-keys" is also present.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertTrue(PLabUtil.IsRed());
    }
}
