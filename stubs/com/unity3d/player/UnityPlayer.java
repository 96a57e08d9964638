/*
 * Stand-in for the Unity engine's player (com.unity3d.player), which is not served anywhere.
 * It holds the current activity and, in place of the game's scripts, logs every message sent to
 * a Unity object under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
