// Stand-in for Unity's engine player (com.unity3d.player.UnityPlayer), which is not rebuilt:
// a message for the game's scripts is only logged, under the tag "UnityPlayer".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity would call methodName on the scripts attached to the GameObject named gameObject; this
     * stub calls no script.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
