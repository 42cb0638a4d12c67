/*
 * Runs the game's side of every plug-in once inside a single Robolectric test and prints each
 * answer to standard output. It first shapes the fake device (WAKE_LOCK grant, memory figures, a
 * sticky battery broadcast), then launches UnityPlayerActivity, whose instance ScreenUtil,
 * Vibrator and Notifier take as their argument. The download is the only blocking step: the test
 * waits on the background task, then drains the main looper so its callback runs. The deep-link
 * part registers the callback before the intercepting activity is built, so the URI reaches it.
 */
package com.galnetra.kotobuki.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.valrotra.localnotification.Notifier;
import jp.valrotra.octo.lib.Http;
import jp.valrotra.octo.lib.HttpAsyncTask;
import jp.valrotra.octo.lib.IHttpCallback;
import jp.valrotra.quaunity.base.ScreenUtil;
import jp.valrotra.quaunity.base.Vibrator;
import jp.valrotra.seed.IntentInterceptActivity;
import valrotra.lib.PLabUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the game's part: starts the Unity launcher activity under Robolectric and calls each plug-in once.
 * The download reads -Ddownload.url and -Ddownload.path.
 */
@RunWith(RobolectricTestRunner.class)
public class KotobukiExample {

    /**
     * Shared by the anonymous callback and the deep-link lambda, so every result prints in the
     * same "label: value" form.
     */
    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: the WAKE_LOCK grant, its memory and its battery broadcast.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // totalMem and availMem come from this JVM, so "used memory" below prints their difference
        // (maxMemory minus freeMemory), the same subtraction PLabUtilTest checks with 4,000,000
        // minus 1,000,000 giving 3,000,000.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = Runtime.getRuntime().maxMemory();
        memory.availMem = Runtime.getRuntime().freeMemory();
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Sticky, so the battery readers get this intent later without a live receiver; level 80
        // with CHARGING prints 80 and state 1.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // setup() runs the activity through create, start and resume, so it has a window and
        // content view before ScreenUtil looks at them.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        print("battery level", PLabUtil.GetBatteryLevelNative());
        print("battery state", PLabUtil.GetBatteryStateNative());
        print("build info", PLabUtil.GetBuildInfoJsonNative());
        // Two values whose order the label gives; PLabUtilTest requires the first to exceed the
        // second and the second to be above zero.
        print("cpu time [total, busy]", Arrays.toString(PLabUtil.GetCpuTimeNative()));
        print("free memory", PLabUtil.GetFreeMemorySizeNative());
        print("total memory", PLabUtil.GetTotalMemorySizeNative());
        print("used memory", PLabUtil.GetUsedSystemMemorySizeNative());
        // PLabUtilTest shows IsRed true when Build.TAGS holds "test-keys" and false for
        // "release-keys" alone.
        print("rooted (IsRed)", PLabUtil.IsRed());

        ScreenUtil.setSecure(game, true);
        // Masks the window flags with FLAG_SECURE, so this prints true only after setSecure(game,
        // true) above.
        print("window secure", (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        print("unity surface", ScreenUtil.getUnitySurfaceView(game));
        ScreenUtil.setUnitySurfaceViewSecure(game, true);

        new Vibrator(game).vibrate(300);
        // The shadow records the last request; for 300 ms at API 28 and up VibratorTest expects
        // the waveform [0, 300, 4700].
        print("vibration pattern", Arrays.toString(shadowOf(game.getSystemService(android.os.Vibrator.class)).getPattern()));

        Notifier notifier = Notifier.create(game);
        // Group id and name are both null, so the channel joins no group; the returned id ("news")
        // is what sendNotification needs later.
        String channelId = notifier.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT,
            false, "Game news", null, null, Notification.VISIBILITY_PUBLIC, true, false, false);
        print("notification channel", channelId);
        int icon = notifier.getDrawableIdentifier("notify_icon");
        print("notify_icon id", "0x" + Integer.toHexString(icon));
        // Request code 1 is both the value printed back and the key that later cancel calls use;
        // the alarm is set one minute ahead.
        print("scheduled request code", notifier.sendNotification(1, System.currentTimeMillis() + 60_000,
            "Kotobuki", "Your stamina is full", icon, game, channelId));
        // Counts alarms the shadow holds, so this is 1 as long as nothing else scheduled one.
        print("alarms set", shadowOf(game.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // Either property may be null; downloadFile answers an unusable URL with null instead of a
        // task, as the branch below handles.
        HttpAsyncTask task = Http.downloadFile(System.getProperty("download.url"), System.getProperty("download.path"),
            true, new IHttpCallback() {
                @Override
                public void onSuccess(String filePath) {
                    print("downloaded", filePath);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    print("download failed", statusCode + " " + message);
                }
            });
        if (task == null) {
            print("download", "null (no valid -Ddownload.url)");
        } else {
            // get() only waits for doInBackground; the callback runs in onPostExecute on the main
            // looper, which the idle() call drains. A TimeoutException after 30 seconds ends the
            // run.
            task.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }

        IntentInterceptActivity.setCallback(uri -> print("deep link callback", uri));
        Robolectric.buildActivity(IntentInterceptActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("kotobuki://gift/example"))).setup();
        print("deep link kept", IntentInterceptActivity.getIntentUri());
    }
}
