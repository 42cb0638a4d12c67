package jp.valrotra.localnotification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * ローカル通知の実態.
 * プラットフォームがAndroid O以上の場合、このローカル通知を使用する.
 */
public class NotificationAlarmBroadcastReceiverForO extends BroadcastReceiver implements NotificationAlarm {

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
     * @param intent アラーム時に実行されるタスク
     */
    private PendingIntent createPendingIntent(Context context, int requestCode, Intent intent) {
        // Matching ignores extras. FLAG_UPDATE_CURRENT therefore makes a later schedule with the
        // same request code overwrite the earlier one's extras.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * ローカル通知をフォアグラウンドへ表示するインテントを作成し、返す.
     * @param context コンテキスト
     * @param notification ローカル通知
     * @return ローカル通知を表示するインテント
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Intent createNotificationIntent(Context context, Notification notification,
        String contentTitle, String contentText, NotificationChannel channel, int requestCode) {
        Intent i = new Intent(context, NotificationAlarmBroadcastReceiverForO.class);
        i.putExtra("extra_notification", notification);
        i.putExtra("extra_content_title", contentTitle);
        i.putExtra("extra_content_text", contentText);
        // NotificationChannel is Parcelable, so it can travel in the extras. It is read back in
        // onReceive and forwarded to the job.
        i.putExtra("extra_notification_channel", channel);
        i.putExtra("extra_request_code", requestCode);
        return i;
    }

    /**
     * {@link NotificationAlarmBroadcastReceiverForO this.receiver}のファクトリメソッド.
     * @return インスタンス
     */
    public static NotificationAlarmBroadcastReceiverForO to() {
        // No state is held, so a fresh instance per call is enough.
        return new NotificationAlarmBroadcastReceiverForO();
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
        // Extras are not part of PendingIntent matching, so this bare intent finds the alarm that
        // setAlarm registered under the same request code.
        return createPendingIntent(context, requestCode, new Intent(context, NotificationAlarmBroadcastReceiverForO.class));
    }

    /**
     * Android 8.0以上のバージョンでローカル通知タスクを予約する.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     * @param notification ローカル通知
     * @param notifyAt 通知する時刻
     * @param contentTitle 通知エリアにタイトルとして表示する文字列
     * @param contentText 通知エリアで表示するメッセージの文字列
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void notifyAt(Context context, int requestCode, Notification notification, long notifyAt,
        String contentTitle, String contentText, NotificationChannel channel) {

        Intent i = createNotificationIntent(context, notification, contentTitle, contentText, channel, requestCode);
        setAlarm(context, requestCode, notifyAt, i);
    }

    /**
     * 受信処理.
     * Android O以上の場合、有効なローカル通知が受信出来る.
     * @param context コンテキスト
     * @param i ローカル通知
     */
    @Override
    public void onReceive(Context context, Intent i) {
        // Below API 26 this receiver drops the broadcast without showing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle extras = i.getExtras();

            int requestCode = extras.getInt("extra_request_code");
            Notification notification = extras.getParcelable("extra_notification");
            String contentTitle = extras.getString("extra_content_title");
            String contentText = extras.getString("extra_content_text");
            NotificationChannel channel = extras.getParcelable("extra_notification_channel");

            Intent serviceIntent = NotificationJobIntentService.createIntent(context,
                notification, contentTitle, contentText, channel, requestCode);
            // JobIntentService expects one fixed job ID for all work of the same service class.
            // Any other caller enqueuing to NotificationJobIntentService must also use 1.
            NotificationJobIntentService.enqueueWork(context, serviceIntent, 1);
        }
    }

    /**
     * アラームの時間確定までの予定を確定するアラームを設定する.
     * 設定が完了すると、スリープ状態であろうともアラームは実行される.
     * @param context コンテキスト
     * @param requestCode Intent.getBroadcastに必要なパラメータの一つで、この値も一つのパラメータとなる
     * @param notifyAt 開始時間
     * @param intent アラーム時間に実行されるタスク
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void setAlarm(Context context, int requestCode, long notifyAt, Intent intent) {
        // Fires at exactly notifyAt, even while the device is idle in Doze. The system rate-limits
        // how often an app's idle-allowed alarms are delivered.
        getAlarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyAt,
            createPendingIntent(context, requestCode, intent));
    }
}
