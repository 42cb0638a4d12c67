package jp.valrotra.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * ローカル通知の実態.
 * プラットフォームがAndroid O未満の場合、このローカル通知を使用する.
 */
public class NotificationAlarmBroadcastReceiver extends WakefulBroadcastReceiver implements NotificationAlarm {

    /**
     * アラームを擁するシステムサービス <code>AlarmManager</code> を返す.
     * @param context コンテキスト
     * @return AlarmManager
     */
    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Android OS内のアラーム時に実行されるべきタスクを作成し、返す.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     * @param i アラーム時に実行されるタスク
     * @return PendingIntent
     */
    private PendingIntent createPendingIntent(Context context, int requestCode, Intent i) {
        // PendingIntents match on request code and intent target, not on extras. With
        // FLAG_UPDATE_CURRENT, a second schedule under the same request code reuses the
        // PendingIntent and replaces its extras, so only the latest notification stays pending.
        return PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * ローカル通知をフォアグラウンドへ表示するインテントを作成し、返す.
     * @param context コンテキスト
     * @param notification ローカル通知
     * @return ローカル通知を表示するインテント
     */
    private Intent createNotificationIntent(Context context, Notification notification,
        String contentTitle, String contentText, int requestCode) {
        // Extra keys here must match the ones read back in onReceive.
        Intent i = new Intent(context, NotificationAlarmBroadcastReceiver.class);
        i.putExtra("extra_notification", notification);
        i.putExtra("extra_content_title", contentTitle);
        i.putExtra("extra_content_text", contentText);
        i.putExtra("extra_request_code", requestCode);
        return i;
    }

    /**
     * {@link NotificationAlarmBroadcastReceiver this.receiver}のファクトリメソッド.
     * @return インスタンス
     */
    public static NotificationAlarmBroadcastReceiver to() {
        // The receiver holds no state, so every new instance behaves the same.
        return new NotificationAlarmBroadcastReceiver();
    }

    /**
     * ローカル通知の予約を実行しているアラームを破棄する.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     */
    @Override
    public void cancelAlarm(Context context, int requestCode) {
        getAlarmManager(context).cancel(getOperation(context, requestCode));
    }

    /**
     * 指定したリクエストコードと一致するアラーム時のタスクを返す.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     * @return アラーム時のタスク
     */
    public PendingIntent getOperation(Context context, int requestCode) {
        // An intent with no extras still matches the PendingIntent registered by setAlarm for this
        // request code, because extras are ignored in the match. This is what lets cancelAlarm
        // find it.
        return createPendingIntent(context, requestCode, new Intent(context, NotificationAlarmBroadcastReceiver.class));
    }

    /**
     * Android 8.0未満のバージョンでローカル通知タスクを予約する.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     * @param notification ローカル通知
     * @param notifyAt 通知する時刻
     * @param contentTitle 通知エリアにタイトルとして表示する文字列
     * @param contentText 通知エリアで表示するメッセージの文字列
     */
    public void notifyAt(Context context, int requestCode, Notification notification, long notifyAt,
        String contentTitle, String contentText) {

        Intent i = createNotificationIntent(context, notification, contentTitle, contentText, requestCode);
        setAlarm(context, requestCode, notifyAt, i);
    }

    /**
     * 受信処理.
     * Android O未満の場合、有効なローカル通知が受信出来る.
     * @param context コンテキスト
     * @param i ローカル通知
     */
    @Override
    public void onReceive(Context context, Intent i) {
        // From API 26 on, broadcasts reaching this receiver are ignored and nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Bundle extras = i.getExtras();

            Notification notification = extras.getParcelable("extra_notification");
            String contentTitle = extras.getString("extra_content_title");
            String contentText = extras.getString("extra_content_text");
            int requestCode = extras.getInt("extra_request_code");

            Intent serviceIntent = NotificationIntentService.createIntent(context,
                notification, contentTitle, contentText, requestCode);

            // A wake lock is held from here until NotificationIntentService calls
            // completeWakefulIntent with the same intent.
            startWakefulService(context, serviceIntent);
        }
    }

    /**
     * アラームの時間確定までの予定を確定するアラームを設定する.
     * 設定が完了すると、スリープ状態であろうともアラームは実行される.
     * @param context コンテキスト
     * @param requestCode Intent.getBroadcastに必要なパラメータの一つで、この値も一つのパラメータとなる
     * @param notifyAt 開始時間
     * @param i アラーム時間に実行されるタスク
     */
    public void setAlarm(Context context, int requestCode, long notifyAt, Intent i) {
        // notifyAt is wall-clock milliseconds since the epoch. An RTC_WAKEUP alarm wakes the
        // device to deliver it.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, notifyAt, createPendingIntent(context, requestCode, i));
    }
}
