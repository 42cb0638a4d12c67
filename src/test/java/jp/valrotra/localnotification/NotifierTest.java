/*
 * Drives Notifier end to end on a simulated device: channel creation, scheduling a notification as
 * an alarm, firing the alarm, and the service that finally posts the notification. Two delivery
 * paths are covered, API 26 and up through a JobIntentService job and API 25 through an
 * IntentService holding a wake lock, selected by rewriting Build.VERSION.SDK_INT. The alarm and
 * notification shadows plus DeviceJobScheduler's static work list are the state the tests inspect.
 * The SDK value is written back after each test because it is a static field shared across tests.
 */
package jp.valrotra.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifierTest.DeviceJobScheduler.class)
public class NotifierTest {

    /** Plays the system's job scheduler: keeps the work that Robolectric's drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every test, so setUp clears it before each one.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Keeps the intent before delegating, so a test can hand the exact work item to
            // onHandleWork itself.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Application app;
    private Activity activity;
    private NotificationManager notificationManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Needed for scheduling: the last test shows sendNotification throws SecurityException
        // once this permission is denied.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        notificationManager = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        DeviceJobScheduler.work.clear();
    }

    @After
    public void restoreSdk() {
        // Restores the SDK level a test lowered; without it a later test would run the pre-26
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private String createChannel(Notifier notifier, String groupId, String groupName) {
        // The group arguments vary per test; everything else is the same channel, whose id comes
        // back as "news".
        return notifier.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT, false,
            "Game news", groupId, groupName, Notification.VISIBILITY_PUBLIC, true, true, true);
    }

    private ShadowAlarmManager.ScheduledAlarm fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // Firing only dispatches the broadcast; idling the main looper lets the receiver run and
        // enqueue its work or start its service.
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    private void assertShown(int requestCode, String title, String text) {
        // Notifications are looked up by the request code given to sendNotification, which is also
        // their notification id.
        Notification shown = shadowOf(notificationManager).getNotification(requestCode);
        assertNotNull(shown);
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduledNotificationIsShownThroughAlarmReceiverAndJob() {
        Notifier notifier = Notifier.create(activity);
        String channelId = createChannel(notifier, "events", "Events");
        assertEquals("news", channelId);
        assertEquals("events", notificationManager.getNotificationChannel("news").getGroup());
        assertNotNull(shadowOf(notificationManager).getNotificationChannelGroup("events"));
        int icon = notifier.getDrawableIdentifier("notify_icon");
        assertEquals(0x7f060099, icon);

        long at = System.currentTimeMillis() + 60_000;
        // sendNotification returns the request code it was given, here 7.
        assertEquals(7, notifier.sendNotification(7, at, "Stamina", "Full again", icon, activity, channelId));
        ShadowAlarmManager.ScheduledAlarm alarm = fireNextAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Exactly one work item proves the alarm receiver enqueued the job once for one alarm.
        assertEquals(1, DeviceJobScheduler.work.size());
        Intent work = DeviceJobScheduler.work.get(0);
        assertEquals(NotificationJobIntentService.class.getName(), work.getComponent().getClassName());
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        // Called directly because the queued work is not run by the scheduler here; the
        // notification only exists after this.
        service.onHandleWork(work);
        assertShown(7, "Stamina", "Full again");
    }

    @Test
    public void belowApi26TheWakefulServiceShowsItAndReleasesTheWakeLock() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Notifier notifier = Notifier.create(activity);
        // Below API 26 there are no channels, so creating one returns "" and the send below passes
        // null as channel.
        assertEquals("", createChannel(notifier, "events", "Events"));
        notifier.sendNotification(8, System.currentTimeMillis() + 60_000, "Event", "Starts soon",
            notifier.getDrawableIdentifier("notify_icon"), activity, null);
        assertEquals(AlarmManager.RTC_WAKEUP, fireNextAlarm().getType());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is taken when the service starts and must be held until the service has
        // posted the notification.
        assertTrue(wakeLock.isHeld());
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        // Released by onHandleIntent itself, after which the notification is in the manager.
        assertFalse(wakeLock.isHeld());
        assertShown(8, "Event", "Starts soon");
    }

    @Test
    public void channelGroupOnlyWithBothIdAndName() {
        Notifier notifier = Notifier.create(activity);
        // A group id with a null name is not enough: neither the group nor the channel's group
        // link is created.
        createChannel(notifier, "events", null);
        assertNull(shadowOf(notificationManager).getNotificationChannelGroup("events"));
        assertNull(notificationManager.getNotificationChannel("news").getGroup());
    }

    @Test
    public void cancelsScheduledAndShownNotifications() {
        Notifier notifier = Notifier.create(activity);
        String channelId = createChannel(notifier, null, null);
        long at = System.currentTimeMillis() + 60_000;
        for (int requestCode = 1; requestCode <= 3; requestCode++) {
            // Three alarms with request codes 1 to 3 at the same time, so each cancel below can be
            // counted.
            notifier.sendNotification(requestCode, at, "t", "x", 0x7f060099, activity, channelId);
        }
        notifier.cancelSendingNotification(1);
        assertEquals(2, alarms.getScheduledAlarms().size());
        notifier.cancelSendingNotifications(new int[]{2, 3});
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Notifier.create reads the SDK level, so a second notifier is needed to test the pre-26
        // scheduling and cancelling path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Notifier oldNotifier = Notifier.create(activity);
        oldNotifier.sendNotification(4, at, "t", "x", 0x7f060099, activity, null);
        oldNotifier.cancelSendingNotification(4);
        assertEquals(0, alarms.getScheduledAlarms().size());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);

        // Posted straight through NotificationManager, so cancelShownNotification is tested apart
        // from scheduling.
        Notification shown = new Notification.Builder(app, channelId).setSmallIcon(0x7f060099).build();
        notificationManager.notify(1, shown);
        notificationManager.notify(2, shown);
        notificationManager.notify(3, shown);
        notifier.cancelShownNotification(1);
        assertEquals(2, shadowOf(notificationManager).size());
        notifier.cancelAllShownNotification();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void refusesWithoutWakeLockOrKnownChannelAndSchedulesNothing() {
        Notifier notifier = Notifier.create(activity);
        long at = System.currentTimeMillis() + 60_000;
        // An empty channel id is rejected with IllegalArgumentException and an id with no created
        // channel with IllegalStateException, both before anything is scheduled.
        assertThrows(IllegalArgumentException.class,
            () -> notifier.sendNotification(1, at, "t", "x", 0x7f060099, activity, ""));
        assertThrows(IllegalStateException.class,
            () -> notifier.sendNotification(1, at, "t", "x", 0x7f060099, activity, "unknown"));
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK);
        String channelId = createChannel(notifier, null, null);
        assertThrows(SecurityException.class,
            () -> notifier.sendNotification(1, at, "t", "x", 0x7f060099, activity, channelId));
        // Zero alarms proves that none of the three refusals left an alarm behind.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
