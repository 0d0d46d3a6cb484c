/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine provides at run time. It holds only the
 * static currentActivity that Unity sets to the game's activity. It is kept out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
