// Stand-in for the launcher activity of a Unity build, which is not rebuilt here: it sets
// UnityPlayer.currentActivity and shows a SurfaceView where Unity renders.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // Nothing draws here; Unity's activity shows a UnityPlayer view instead.
        setContentView(new SurfaceView(this));
    }
}
