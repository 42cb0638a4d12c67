/*
 * Wraps the system vibration service: vibrate uses the legacy millisecond call below API 26 and a
 * VibrationEffect built in vibrateApi26 from API 26 on.
 */
package jp.valrotra.quaunity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

/**
 * Vibratorクラス
 */
public final class Vibrator {

    private android.os.Vibrator vibrator;

    /**
     * インスタンスを生成します。
     *
     * @param context Context
     */
    public Vibrator(Context context) {
        this.vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 指定したミリ秒、振動させます。
     *
     * @param milliSeconds 振動時間
     */
    public void vibrate(long milliSeconds) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            vibrator.vibrate(milliSeconds);
        else
            vibrateApi26(milliSeconds);
    }

    /**
     * APIレベル26以上の振動コントロール
     *
     * @param milliSeconds ミリ秒
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void vibrateApi26(long milliSeconds) {
        VibrationEffect vibrationEffect;
        // Below API 28, or for 5000 ms and over, a plain one-shot is used. Otherwise it builds a
        // waveform of no delay, the vibration, then silence padding to 5000 ms; for example, 300
        // gives {0, 300, 4700}.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || milliSeconds >= 5000) {
            vibrationEffect = VibrationEffect.createOneShot(milliSeconds, VibrationEffect.DEFAULT_AMPLITUDE);
        } else {
            long[] timing = {0L, milliSeconds, 5000 - milliSeconds};
            // 繰り返しなし
            vibrationEffect = VibrationEffect.createWaveform(timing, -1);
        }
        vibrator.vibrate(vibrationEffect);
    }
}
