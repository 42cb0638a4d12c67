package jp.valrotra.octo.lib;

/**
 * ダウンロード結果を受け取るコールバック. メインスレッドで呼ばれる.
 */
public interface IHttpCallback {

    /**
     * 保存に成功した
     *
     * @param filePath 保存先
     */
    void onSuccess(String filePath);

    /**
     * 失敗した
     *
     * @param statusCode HTTPステータス. 入出力エラーでは -1
     * @param message    エラー内容
     */
    void onFailure(int statusCode, String message);
}
