/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It is a plain
 * FrameLayout; UnitySendMessage writes each message for the game's scripts to the log (tag
 * "Unity"), so a run shows what the scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private static final String LOG_TAG = "Unity";

	/** The activity that created the player. */
	public static Activity currentActivity;

	public UnityPlayer(Activity activity)
	{
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
	}
}
