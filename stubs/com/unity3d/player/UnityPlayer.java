package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which the engine that loads this plug-in supplies. It holds
 * the activity that Unity runs in and logs what Unity would receive from UnitySendMessage.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.d("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
