// Stand-in for the Unity engine, which is not here: it holds the activity that Unity sets and
// logs each message sent to Unity as "<object>.<method>: <message>" under the Log tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; Unity would deliver it to the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
