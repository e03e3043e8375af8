package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, the host of the game's Android code: it holds the
 * current activity and, in place of delivering a message to a game object of the Unity scene,
 * prints and logs (tag "Unity") the object, method and message.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints and logs; Unity delivers it to that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("Unity <- " + line);
        Log.i("Unity", line);
    }
}
