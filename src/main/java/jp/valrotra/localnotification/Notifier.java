/*
 * Builds a local notification and schedules it for a given time, choosing the Android 8.0+ path or
 * the older path by SDK level. The constructor keeps the context and sets only the manager that
 * matches the running version, so every method that touches a manager repeats the same version
 * test. sendNotification builds the Notification through configureBuilder and hands it, with its
 * request code, to the matching alarm receiver. On 8.0+ the channel must already exist, so
 * createNotificationChannel has to run first. The request code is both the alarm key and the
 * posted notification id, which the cancel methods rely on.
 */
package jp.valrotra.localnotification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.List;

/**
 * ローカル通知を生成するクラス.
 */
public class Notifier {

    /**
     * コンテキスト.
     */
    private Context context;

    /**
     * Android Oではこのインスタンスに対して通知を行う.
     */
    private NotificationManager notificationManager;

    /**
     * Android O未満ではこのインスタンスに対して通知を行う.
     */
    private NotificationManagerCompat notificationManagerCompat;

    /**
     *
     * @param context コンテキスト
     */
    private Notifier(Context context) {
        this.context = context;
        // Only one of the two manager fields is set and the other stays null, so each caller must
        // branch on this same SDK test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            notificationManagerCompat = NotificationManagerCompat.from(context);
        }
    }

    /**
     * {@link #sendNotification(int, long, String, String, int, Activity, boolean, boolean, boolean, String)}
     * の Android OS のバージョンに合う {@link NotificationAlarm NotificationAlarm}
     * を作成し、返す.
     * @return NotificationAlarm
     */
    private NotificationAlarm createAlarmReceiver() {
        // Uses the same SDK test as the constructor, so a cancel reaches the receiver class that
        // scheduled the alarm under that request code.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? NotificationAlarmBroadcastReceiverForO.to()
            : NotificationAlarmBroadcastReceiver.to();
    }

    /**
     * ローカル通知に使用する<code>Notification</code>を設定する.
     * @param builder ビルダー
     * @param iconId アイコンID
     * @param notifyAt 通知時刻
     * @param soundEnabled サウンドを使用するか
     * @param ledEnabled LEDを使用するか
     * @param contentTitle 通知エリアにタイトルとして表示する文字列
     * @param contentText 通知エリアで表示するメッセージの文字列
     */
    private void configureBuilder(@NonNull NotificationCompat.Builder builder, @DrawableRes int iconId, long notifyAt,
            boolean soundEnabled, boolean ledEnabled, boolean headsUp, int requestCode, @NonNull Activity activity,
            @NonNull String contentTitle, @NonNull String contentText) {

        // The package name fills the ticker, title and text first, so none of them is blank when
        // the caller passes empty strings; the checks below overwrite them.
        builder.setTicker(context.getPackageName())
            .setContentTitle(context.getPackageName())
            .setContentText(context.getPackageName())
            .setWhen(notifyAt)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOngoing(false)
            .setSmallIcon(iconId);

        if (soundEnabled) {
            // Uses the system's default notification sound.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (ledEnabled) {
            // The LED is blue, blinking on 1000 ms and off 1000 ms. On API 26+ the channel settings
            // govern lights instead.
            builder.setDefaults(Notification.DEFAULT_LIGHTS).setLights(Color.BLUE, 1000, 1000);
        }

        // TextUtils.isEmpty treats null and "" alike, so either keeps the package-name
        // placeholder; a non-empty title also replaces the ticker.
        if (false == TextUtils.isEmpty(contentTitle)) {
            builder.setTicker(contentTitle)
                .setContentTitle(contentTitle);
        }

        if (false == TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }

        // Opens the caller's activity class again; SINGLE_TOP and REORDER_TO_FRONT bring an
        // existing instance forward instead of stacking a new one, and NEW_TASK lets it start from
        // outside an activity.
        Intent intent = new Intent(context, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Keyed by requestCode with FLAG_CANCEL_CURRENT, so building again with the same code
        // discards the earlier tap intent, while different codes keep separate intents.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
            requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
        if (headsUp) {
            // Heads-up reuses the tap intent as the full-screen intent, so both open the same
            // activity.
            builder.setFullScreenIntent(contentIntent, true);
        }
    }

    /**
     * {@link jp.valrotra.localnotification.Notifier Notifier}のファクトリメソッド.
     * @param context コンテキスト
     * @return {@link jp.valrotra.localnotification.Notifier Notifier}
     */
    @NonNull
    public static Notifier create(Context context) {
        return new Notifier(context);
    }


    /**
     * ステータスバーに表示中の通知を削除する.
     */
    public void cancelAllShownNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clears only notifications already posted; pending alarms are left alone, so a
            // scheduled one still appears later.
            notificationManager.cancelAll();
        } else {
            notificationManagerCompat.cancelAll();
        }
    }

    /**
     * 送信処理中の通知を削除する.
     * @param requestCode リクエストコード
     */
    public void cancelSendingNotification(int requestCode) {
        // A fresh receiver instance is enough, because the alarm is found by request code and
        // receiver class, and intent matching ignores extras.
        createAlarmReceiver().cancelAlarm(context, requestCode);
    }

    /**
     * 送信処理中の通知を削除する.
     * @param requestCodes リクエストコード集合
     */
    public void cancelSendingNotifications(int[] requestCodes) {
        NotificationAlarm receiver = createAlarmReceiver();
        // An empty array cancels nothing; a null array throws NullPointerException.
        for (int i : requestCodes) {
            receiver.cancelAlarm(context, i);
        }
    }

    /**
     * ステータスバーに表示中の通知を削除する.
     * @param requestCode リクエストコード
     */
    public void cancelShownNotification(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the posted notification whose id equals requestCode; any pending alarm with
            // that code is untouched.
            notificationManager.cancel(requestCode);
        }else {
            notificationManagerCompat.cancel(requestCode);
        }
    }

    /**
     * Android 8.0以上のバージョンでこのメソッドを呼び出すと、通知チャンネルが作成される.
     *
     * 8.0未満の場合、通知チャンネルを利用せず、直ちに空文字列を返す.
     */
    public String createNotificationChannel(@NonNull String id, @NonNull String name, int importance, boolean canBypassDnd,
        String description, String groupId, String groupName, int visibility, boolean showBadge,
        boolean enableVibration, boolean enableLights) {
        // Below 8.0 there are no channels, so nothing is created and the empty string comes back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return ""; }
        if (null == notificationManager) { return ""; }

        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        NotificationChannel channel = null;
        if (channels.size() > 0) {
            for (NotificationChannel c : channels) {
                // The match ignores case, and a channel found this way keeps its stored id, which
                // is what the method returns: an existing "News" matched by id "news" returns
                // "News".
                if (c.getId().equalsIgnoreCase(id)) {
                    channel = c;
                    // An existing channel gets its name and importance here; the settings below
                    // are applied to it as well before it is registered again.
                    channel.setName(name);
                    channel.setImportance(importance);
                    break;
                }
            }
        }

        if (null == channel) {
            channel = new NotificationChannel(id, name, importance);
        }

        channel.setBypassDnd(canBypassDnd);
        if (null != description) {
            channel.setDescription(description);
        }
        // A group is created and assigned only when both its id and its name are non-null.
        if (null != groupId && null != groupName) {
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
            channel.setGroup(groupId);
        }
        channel.setLockscreenVisibility(visibility);
        channel.setShowBadge(showBadge);
        channel.enableVibration(enableVibration);
        if (enableVibration) {
            // The pattern is off 0 ms, on 1000 ms, off 0 ms, which gives a single one-second buzz.
            channel.setVibrationPattern(new long[]{0, 1000, 0});
        }
        // Lights are only switched on here, never off, so passing false leaves the channel's
        // lights setting as it is.
        if (enableLights) {
            channel.enableLights(true);
        }
        // Registering an id that already exists does not add a second channel.
        notificationManager.createNotificationChannel(channel);

        return channel.getId();
    }

    /**
     * 指定したリソースIDの、<code>drawable</code>クラスに含まれるリソースIDを返す.
     * @param name リソースを特定するための文字列
     * @return リソースID
     */
    public int getDrawableIdentifier(String name) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when this package has no drawable with that name, so check for 0
        // before using the result as an icon.
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public int sendNotification(int requestCode, long notifyAt, String contentTitle,
            String contentText, @DrawableRes int iconId, Activity activity, String channelId) {
        // Sound, LED and heads-up all default to false.
        return sendNotification(requestCode, notifyAt, contentTitle, contentText, iconId, activity, false, false, false, channelId);
    }

    /**
     * ローカル通知を作成する.
     * @param requestCode リクエストコード
     * @param notifyAt 通知時刻
     * @param contentTitle 通知エリアにタイトルとして表示する文字列
     * @param contentText 通知エリアで表示するメッセージの文字列
     * @param iconId アイコンID
     * @param soundEnabled サウンド有効化
     * @param ledEnabled LED有効化
     * @param headsUp ヘッドアップ有効化
     * @param channelId チャンネル名
     * @return リクエストコード
     * @throws SecurityException パーミッションが許可されない場合
     */
    public int sendNotification(int requestCode, long notifyAt, String contentTitle, String contentText,
                                @DrawableRes int iconId, Activity activity, boolean soundEnabled, boolean ledEnabled,
                                boolean headsUp, String channelId) {
        // The check runs before anything is built, so without WAKE_LOCK permission nothing is
        // scheduled.
        if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)) {
            throw new SecurityException("Don't have WAKE_LOCK permission");
        }

        // The channel id is set on the builder for every version, but only the 8.0+ branch below
        // requires it.
        NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context, channelId);

        configureBuilder(builderCompat, iconId, notifyAt, soundEnabled, ledEnabled, headsUp, requestCode, activity, contentTitle, contentText);
        Notification notification = builderCompat.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0+ a null or empty id is rejected before the lookup.
            if (TextUtils.isEmpty(channelId)) {
                throw new IllegalArgumentException("Channel ID is null nor empty");
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            NotificationChannel notificationChannel = null;
            if (!TextUtils.isEmpty(channelId) && null != channels && channels.size() > 0) {
                for (int i = 0; i < channels.size(); ++i) {
                    NotificationChannel channel = channels.get(i);
                    // The match is exact: the notification carries channelId as given.
                    if (channel.getId().equals(channelId)) {
                        notificationChannel = channel;
                        break;
                    }
                }
            }
            // The channel must be registered beforehand under this exact id, for example by
            // createNotificationChannel; otherwise this throws and nothing is scheduled.
            if (null == notificationChannel) {
                throw new IllegalStateException("Can not find a specified notification channel");
            }
            // The found channel travels with the alarm's extras to the receiver.
            NotificationAlarmBroadcastReceiverForO
                .to()
                .notifyAt(context, requestCode, notification, notifyAt,
                    contentTitle, contentText, notificationChannel);
        } else {
            NotificationAlarmBroadcastReceiver
                .to()
                .notifyAt(context, requestCode, notification, notifyAt,
                    contentTitle, contentText);
        }
        // Returns the caller's request code unchanged, ready for the cancel methods.
        return requestCode;
    }
}
