/*
 * Tests IntentInterceptActivity, which receives VIEW intents, passes their URI to a static
 * callback, remembers the last URI and relaunches UnityPlayerActivity. open resolves an intent
 * through the package manager first, so the manifest filter is tested too, then start brings the
 * activity to resumed. The callback and remembered URI are static, so the second test shows how
 * they carry over between activities: one callback delivery per registration, and an intent
 * without a URI keeps the earlier one.
 */
package jp.valrotra.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntentInterceptActivityTest {

    /**
     * Collects every URI the callback receives, in order.
     */
    private final List<String> received = new ArrayList<>();

    /** Opens the intent as Android does: resolves it through the manifest, then starts that activity. */
    private IntentInterceptActivity open(Intent intent) {
        String target = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent, 0).activityInfo.name;
        // Fails if the manifest resolves the intent to any other activity.
        assertEquals(IntentInterceptActivity.class.getName(), target);
        return start(intent);
    }

    private IntentInterceptActivity start(Intent intent) {
        // Resumed and not yet drawn: the restart is posted 10 ms on, and drawing moves the clock.
        ActivityController<IntentInterceptActivity> controller =
            Robolectric.buildActivity(IntentInterceptActivity.class, intent).create().start().resume();
        return controller.get();
    }

    private static Intent view(String uri) {
        // BROWSABLE is added so resolution matches as for a link opened from a browser.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void openedUriReachesCallbackAndTheGameIsStartedAgain() {
        IntentInterceptActivity.setCallback(received::add);
        IntentInterceptActivity activity = open(view("kotobuki://gift/1"));
        assertEquals("kotobuki://gift/1", IntentInterceptActivity.getIntentUri());
        assertEquals(List.of("kotobuki://gift/1"), received);

        activity.onBackPressed();
        // Back does not finish the activity; finishing happens only when the posted restart runs.
        assertFalse(activity.isFinishing());
        // Advancing the clock 10 ms runs the posted restart, which starts UnityPlayerActivity and
        // finishes this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callbackFiresOncePerRegistrationAndNoUriKeepsTheLastOne() {
        IntentInterceptActivity.setCallback(received::add);
        open(view("kotobuki://gift/2"));
        open(view("kotobuki://event/3"));
        // The second URI is not delivered because the callback fires only once after setCallback,
        // yet getIntentUri already holds it.
        assertEquals(List.of("kotobuki://gift/2"), received);
        assertEquals("kotobuki://event/3", IntentInterceptActivity.getIntentUri());

        IntentInterceptActivity.setCallback(received::add);
        start(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("kotobuki://gift/2", "kotobuki://event/3"), received);
        assertEquals("kotobuki://event/3", IntentInterceptActivity.getIntentUri());
    }
}
