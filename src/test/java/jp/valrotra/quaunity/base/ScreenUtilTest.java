/*
 * Tests ScreenUtil's secure-screen helpers on Robolectric activities. The window check reads
 * FLAG_SECURE from the window attributes; the surface check reads the SurfaceView's private
 * mSurfaceFlags against SurfaceControl.SECURE by reflection. The second test builds view trees by
 * hand to pin down which SurfaceView getUnitySurfaceView finds: only the one reached by always
 * following the first child from the content view.
 */
package jp.valrotra.quaunity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilTest {

    private static int secureFlags(Activity activity) {
        // Returns FLAG_SECURE itself or 0, so tests compare with assertEquals rather than a
        // boolean.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    private static boolean isSecure(SurfaceView view) {
        // Both values are read by reflection because the surface flags field is private on
        // SurfaceView.
        int secure = ReflectionHelpers.getStaticField(SurfaceControl.class, "SECURE");
        return ((int) ReflectionHelpers.getField(view, "mSurfaceFlags") & secure) != 0;
    }

    private static Activity showing(View content) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Replaces the activity's content, so the content view's first child is the view passed
        // in.
        activity.setContentView(content);
        return activity;
    }

    @Test
    public void securesTheWindowAndUnitySurface() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ScreenUtil.setSecure(activity, true);
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlags(activity));
        ScreenUtil.setSecure(activity, false);
        assertEquals(0, secureFlags(activity));

        SurfaceView surface = ScreenUtil.getUnitySurfaceView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // In the Unity activity the surface is the content view's first child.
        assertSame(content.getChildAt(0), surface);
        ScreenUtil.setUnitySurfaceViewSecure(activity, true);
        assertTrue(isSecure(surface));
        ScreenUtil.setUnitySurfaceViewSecure(activity, false);
        assertFalse(isSecure(surface));
    }

    @Test
    public void surfaceIsFoundOnlyAtTheEndOfTheFirstChildChain() {
        FrameLayout outer = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        FrameLayout inner = new FrameLayout(outer.getContext());
        SurfaceView surface = new SurfaceView(outer.getContext());
        inner.addView(surface);
        outer.addView(inner);
        // The TextView is a second child and is never reached; the surface is found through outer,
        // then inner.
        outer.addView(new TextView(outer.getContext()));
        assertSame(surface, ScreenUtil.getUnitySurfaceView(showing(outer)));

        FrameLayout first = new FrameLayout(outer.getContext());
        first.addView(new TextView(outer.getContext()));
        SurfaceView second = new SurfaceView(outer.getContext());
        first.addView(second);
        Activity textFirst = showing(first);
        // The SurfaceView is the second child, behind a TextView, so it is not found and setting
        // secure leaves it untouched.
        assertNull(ScreenUtil.getUnitySurfaceView(textFirst));
        ScreenUtil.setUnitySurfaceViewSecure(textFirst, true);
        assertFalse(isSecure(second));
        // An empty layout has no first child, which also yields null.
        assertNull(ScreenUtil.getUnitySurfaceView(showing(new FrameLayout(outer.getContext()))));
    }
}
