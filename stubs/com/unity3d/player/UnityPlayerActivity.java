/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: a plain activity that,
 * as Unity's does, makes itself UnityPlayer.currentActivity. No engine or game view runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
