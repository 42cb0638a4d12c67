/*
 * Static helpers that report battery, build, CPU and memory figures and check for root indicators,
 * returning plain ints, longs, arrays or JSON strings. The activity, application context and
 * ActivityManager are looked up lazily from UnityPlayer.currentActivity on first use and then
 * cached, so the Unity activity must exist before any helper that needs them is called. CPU times
 * come straight from /proc/stat, and root checks combine build tags, known su paths and a which
 * lookup.
 */
package valrotra.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PLabUtil {

    // private
    private static Activity activity = null;
    private static Context appContext = null;

    private static ActivityManager activityManager = null;
    /**
     * Splits on runs of spaces, so the double space after the "cpu" label gives no empty token.
     */
    private static final Pattern spacePattern = Pattern.compile("[ ]+");

    private PLabUtil() {
    }

    // バッテリーレベルを取得する。
    public static int GetBatteryLevelNative() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the sticky battery intent without subscribing;
        // the level is -1 when the extra is missing.
        Intent batteryStatus = getAppContext().registerReceiver(null, ifilter);
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    // バッテリーの状態を取得する。
    public static int GetBatteryStateNative() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getAppContext().registerReceiver(null, ifilter);
        // Maps charging to 1, full to 2, discharging or not charging to 0, and unknown or any
        // other value to -1.
        switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return 1;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return -1;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 0;
            case BatteryManager.BATTERY_STATUS_FULL:
                return 2;
            default:
                return -1;
        }
    }

    public static String GetBuildInfoJsonNative() {
        // An anonymous HashMap subclass fills itself in an instance initializer, then JSONObject
        // turns it into one flat object.
        Map<String,String> info = new HashMap<String,String>() {{
            put("BOARD", Build.BOARD);
            put("BOOTLOADER", Build.BOOTLOADER);
            put("BRAND", Build.BRAND);
            put("DEVICE", Build.DEVICE);
            put("DISPLAY", Build.DISPLAY);
            put("FINGERPRINT", Build.FINGERPRINT);
            put("HARDWARE", Build.HARDWARE);
            put("HOST", Build.HOST);
            put("ID", Build.ID);
            put("MANUFACTURER", Build.MANUFACTURER);
            put("MODEL", Build.MODEL);
            put("PRODUCT", Build.PRODUCT);
            put("RADIO", Build.getRadioVersion());
            put("TAGS", Build.TAGS);
            put("TYPE", Build.TYPE);
            put("USER", Build.USER);
        }};

        return new JSONObject(info).toString();
    }

    // CPU時間を取得する。[0]: 合計時間, [1]: アイドル以外の時間
    public static long[] GetCpuTimeNative() {
        // Both entries stay 0 whenever reading or parsing fails.
        long[] time = new long[2];

        RandomAccessFile reader = null;
        String[] toks;

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            // The first line is the aggregate "cpu" line, whose values are cumulative since boot,
            // so a usage ratio needs two samples.
            String load = reader.readLine();

            toks = spacePattern.split(load);
        } catch (IOException ex) {
            return time;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // A failed close returns zeros even when the read succeeded.
                    return time;
                }
            }
        }

        try {
            // Busy time adds user, nice, system, irq and softirq; the total also adds idle and
            // iowait. For "cpu  100 20 30 400 10 5 5", busy is 160 and the total is 570.
            long busy = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]) + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7]);

            time[0] = busy + Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
            time[1] = busy;
        } catch (NumberFormatException ex) {
        }
        return time;
    }

    // 空きメモリサイズを取得する。
    public static long GetFreeMemorySizeNative() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = getActivityManager();
        am.getMemoryInfo(mi);
        // Available memory in bytes, as reported by the system.
        return mi.availMem;
    }

    // 合計メモリサイズを取得する。
    public static long GetTotalMemorySizeNative() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = getActivityManager();
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    // 使用している合計メモリサイズを取得する。
    public static long GetUsedSystemMemorySizeNative() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = getActivityManager();
        am.getMemoryInfo(mi);
        return mi.totalMem - mi.availMem;
    }

    // 使用しているTaskメモリサイズを取得する。
    public static long GetUsedTaskMemorySizeNative() {
        int pid = android.os.Process.myPid();
        ActivityManager am = getActivityManager();
        int[] pids = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(pids);

        if (mi.length > 0 && mi[0] != null) {
            // PSS is in kilobytes, and multiplying by 1024L gives bytes as a long so it cannot
            // overflow int; -1 means no info.
            return mi[0].getTotalPss() * 1024L;
        } else {
            return -1;
        }
    }

    public static boolean IsRed(){
        // Checks run cheapest first, and because the operator short-circuits, the which process
        // starts only when both earlier checks fail.
        return hasTestKeys() || hasSuBinary() || hasSuViaWhich();
    }

    private static Activity getActivity() {
        if (activity == null) {
            // Cached on first call, so a later change of currentActivity is not seen.
            activity = UnityPlayer.currentActivity;
        }
        return activity;
    }

    private static ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager =
                    (ActivityManager)getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    private static Context getAppContext() {
        if (appContext == null) {
            // The application context is cached because it outlives the activity.
            appContext = getActivity().getApplicationContext();
        }
        return appContext;
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // True for builds signed with test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        // Returns on the first path that exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSuViaWhich() {
        Process process = null;
        BufferedReader in = null;
        try {
            // which prints a path when su is on PATH, so any output line counts as found; any
            // failure, including a missing which binary, yields false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            // The process is destroyed and the reader closed on every path.
            if (process != null) process.destroy();
            if (in != null) try { in.close(); } catch (Throwable t) { }
        }
    }
}
