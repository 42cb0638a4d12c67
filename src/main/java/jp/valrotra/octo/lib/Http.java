package jp.valrotra.octo.lib;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

public class Http {
    private Http() {
    }

    /**
     * ファイルのダウンロード
     *
     * @param urlString url
     * @param filePath  保存先
     * @param callback  callback
     * @return インスタンス
     */
    public static HttpAsyncTask downloadFile(String urlString, String filePath, IHttpCallback callback) {
        // Defaults to keeping an existing file.
        return Http.downloadFile(urlString, filePath, false, callback);
    }

    /**
     * ファイルのダウンロード
     *
     * @param urlString 　url
     * @param filePath  保存先
     * @param overWrite 上書きするかどうか
     * @param callback  コールバック
     * @return インスタンス。URLが不正な場合は null
     */
    public static HttpAsyncTask downloadFile(String urlString, String filePath, boolean overWrite, IHttpCallback
            callback) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // A malformed URL returns null without calling the callback, so callers must check the
            // result.
            return null;
        }
        HttpAsyncTask task = new HttpAsyncTask(url, filePath, overWrite, callback);
        // The pool executor lets several downloads run at once instead of queuing on the serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }
}
