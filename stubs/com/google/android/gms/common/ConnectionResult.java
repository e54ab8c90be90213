/*
 * Stand-in for Google Play services (sign-in and the games server), which no reachable registry
 * serves: the outcome of a connection attempt, with an optional resolution to start.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final PendingIntent mResolution;
	private final String mMessage;

	public ConnectionResult(int statusCode, PendingIntent resolution, String message)
	{
		mStatusCode = statusCode;
		mResolution = resolution;
		mMessage = message;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	/** Starts the resolution screen; its result reaches the activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (hasResolution())
		{
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	public String getErrorMessage()
	{
		return mMessage;
	}
}
