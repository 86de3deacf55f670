/*
 * Stand-in for Unity's launcher activity, which the Unity engine (the host) provides on a device.
 * It renders nothing; it only makes itself the current activity, as Unity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        UnityPlayer.currentActivity = this;
    }
}
