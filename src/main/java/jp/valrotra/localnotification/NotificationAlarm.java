package jp.valrotra.localnotification;

import android.content.Context;

/**
 * ローカル通知を予約するアラーム.
 * Android OS のバージョンごとの受信クラスが実装する.
 */
public interface NotificationAlarm {

    /**
     * ローカル通知の予約を実行しているアラームを破棄する.
     * @param context コンテキスト
     * @param requestCode リクエストコード
     */
    void cancelAlarm(Context context, int requestCode);
}
