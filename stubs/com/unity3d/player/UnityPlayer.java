// Stand-in for the Unity host's UnityPlayer, which is not rebuilt here: only the field the plug-ins read.
package com.unity3d.player;

import android.app.Activity;

/**
 * Lacks Unity's static UnitySendMessage method.
 */
public class UnityPlayer {
    /** The activity that runs the game; UnityPlayerActivity sets it. */
    public static Activity currentActivity;
}
