package jp.valrotra.localnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * アラームを受けて表示する通知 <code>Notification</code> をフォアグラウンド表示するサービス.
 * Android 8 あるいはそれ以降のバージョンを除き、究極的に何をするかと言うと
 * {@link #showNotification(Bundle) Notification を表示する} .
 * 
 * {@link NotificationAlarmBroadcastReceiver}
 */
public class NotificationIntentService extends IntentService {

    /**
     * Notification を操る {@link NotificationManager NotificationManager} .
     * 表示だけのサービスならば、この表示スレッド 1 箇所のみに触れる IntentService 内に置いておく。
     */
    private NotificationManager notificationManager = null;

    /**
     * クラス内部のスレッドの名称.
     */
    public NotificationIntentService() {
        // This name is used for the worker thread that runs onHandleIntent.
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * サービスを開始するインテントを作成し、返す.
     * @param context コンテキスト
     * @param notification 表示する通知
     * @param contentTitle 通知エリアにタイトルとして表示する文字列
     * @param contentText 通知エリアで表示するメッセージの文字列
     * @param requestCode リクエストコード
     * @return インテント
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, int requestCode) {
        // Extra keys must stay identical to the ones showNotification and the receivers read.
        Intent i = new Intent(context, NotificationIntentService.class);
        i.putExtra("extra_notification", notification);
        i.putExtra("extra_content_title", contentTitle);
        i.putExtra("extra_content_text", contentText);
        i.putExtra("extra_request_code", requestCode);
        return i;
    }

    /**
     * フォアグラウンドに Notification を表示する.
     * @param bundle Notification の Extra データが格納された {@link Bundle Bundle}
     */
    private void showNotification(Bundle bundle) {
        // With no extras or no notification, nothing is shown. The finally block in onHandleIntent
        // still releases the wake lock.
        if (null == bundle) {
            return;
        }
        Notification notification = bundle.getParcelable("extra_notification");
        if (null == notification) {
            return;
        }
        // The request code doubles as the notification ID. A later notification with the same code
        // replaces the shown one, and cancelShownNotification(requestCode) removes it. A missing
        // key yields 0.
        int requestCode = bundle.getInt("extra_request_code");
        notificationManager.notify(requestCode, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here, before any onHandleIntent call, so showNotification can use it without a
        // null check.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * IntentServiceの要点.
     * @param intent インテント
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // finally releases the wake lock even when showNotification throws. Without it, the device
        // would stay awake.
        try {
            showNotification(intent.getExtras());
        } finally {
            // WakefulBroadcastReceiver から startWakefulService() で転送された処理。
            // WakefulBroadcastReceiver での WakeLock を解除する。
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
