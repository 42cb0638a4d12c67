/*
 * Checks how Vibrator turns a duration into a request on the system vibrator, read back through
 * the shadow's last pattern. At API 28 and up a request under five seconds becomes a five-second
 * waveform, while five seconds, or any duration below API 28, becomes a single one-shot value.
 * SDK_INT is restored after each test because it is a shared static field.
 */
package jp.valrotra.quaunity.base;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VibratorTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built from the application context, the same service the Vibrator under test uses when given
     * that context.
     */
    private final ShadowVibrator device = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void shortVibrationIsAFiveSecondWaveform() {
        new Vibrator(app).vibrate(300);
        // 300 ms becomes a pause of 0, 300 ms on, then 5000 minus 300 = 4700 ms off.
        assertArrayEquals(new long[]{0, 300, 4700}, device.getPattern());
    }

    @Test
    public void oneShotFromFiveSecondsOrBelowApi28() {
        new Vibrator(app).vibrate(5000);
        // At 5000 ms the request is a one-shot, so the pattern holds only that duration.
        assertArrayEquals(new long[]{5000}, device.getPattern());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // At API 27 even 300 ms is a one-shot.
        new Vibrator(app).vibrate(300);
        assertArrayEquals(new long[]{300}, device.getPattern());
    }
}
