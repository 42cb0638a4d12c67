package jp.valrotra.seed;

/**
 * {@link IntentInterceptActivity} が受け取った URI を渡すコールバック.
 */
public interface IOnIntentReceive {

    /**
     * @param uri 受け取った URI. URI の無いインテントでは前回の URI
     */
    void onIntentReceive(String uri);
}
