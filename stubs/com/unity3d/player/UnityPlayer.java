/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: Unity is not part of this
 * build. It holds the game's activity and logs each message that the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs the call (tag "Unity") where Unity would hand the message to the game object. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
