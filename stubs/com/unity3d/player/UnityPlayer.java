// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it holds the running activity and
// logs each message that the plug-ins send to the game's C# code.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * This only logs. Unity's version delivers the message to the named GameObject's C# method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
