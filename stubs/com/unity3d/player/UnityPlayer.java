/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine (the host) provides on a device. Only
 * the member that this plug-in reads is here: the activity that runs the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
