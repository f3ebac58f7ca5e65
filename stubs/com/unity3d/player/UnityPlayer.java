// Stand-in for the Unity engine's player class, which only the game's host can supply. It holds
// just what FeedbackPicker calls: the game's activity, and a message log in place of the engine's
// delivery to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public final class UnityPlayer {
    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
