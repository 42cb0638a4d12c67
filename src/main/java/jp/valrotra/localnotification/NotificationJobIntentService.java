package jp.valrotra.localnotification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

/**
 * アラームを受けて表示する通知 <code>Notification</code> を表示するサービス.
 * Android 8 あるいはそれ以降のバージョンのみ、究極的に何をするかと言うと
 * {@link #showNotification(Bundle) Notification を表示する} .
 */
public class NotificationJobIntentService extends JobIntentService {

    /**
     * Notification を操る {@link NotificationManager NotificationManager} .
     * 表示だけのサービスならば、この表示スレッド 1 箇所のみに触れる IntentService 内に置いておく。
     */
    private NotificationManager notificationManager;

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
        // Extra keys must match the ones showNotification reads.
        Intent i = new Intent(context, NotificationJobIntentService.class);
        i.putExtra("extra_notification", notification);
        i.putExtra("extra_content_title", contentTitle);
        i.putExtra("extra_content_text", contentText);
        i.putExtra("extra_request_code", requestCode);
        return i;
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
    @TargetApi(Build.VERSION_CODES.O)
    static Intent createIntent(Context context, Notification notification, String contentTitle,
        String contentText, NotificationChannel channel, int requestCode) {
        Intent i = createIntent(context, notification, contentTitle, contentText, requestCode);
        // The channel is stored only as an extra; showNotification never reads it. The
        // notification already carries its channel ID from the builder.
        i.putExtra("extra_notification_channel", channel);
        return i;
    }

    /**
     * フォアグラウンドに Notification を表示する.
     * @param bundle Notification の Extra データが格納された {@link Bundle Bundle}
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(Bundle bundle) {
        if (null == bundle) {
            return;
        }
        // A bundle without a notification ends the work silently.
        Notification notification = bundle.getParcelable("extra_notification");
        if (null == notification) {
            return;
        }
        // The request code is reused as the notification ID, so the same code replaces a shown
        // notification. A missing key gives 0.
        int requestCode = bundle.getInt("extra_request_code");
        notificationManager.notify(requestCode, notification);
    }

    /**
     * JobIntentServiceの要点.
     * @param context コンテキスト
     * @param intent インテント
     * @param jobId ジョブID
     */
    public static void enqueueWork(Context context, Intent intent, int jobId) {
        // On API 26+ the work runs as a scheduled job, so no wake lock has to be taken or released
        // here. All enqueues for this class must use the same job ID.
        JobIntentService.enqueueWork(context,
            NotificationJobIntentService.class, jobId, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleWork call runs.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * JobIntentServiceの要点.
     * @param intent インテント
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Below API 26 the work is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification(intent.getExtras());
        }
    }
}
