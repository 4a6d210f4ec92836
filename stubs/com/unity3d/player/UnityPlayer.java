// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds only the two
// members the plugins use; whoever plays the game (a test or UnityHostExample) sets
// currentActivity, and messages to the game are written to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
