/*
 * Stand-in for Google Play services, which no reachable registry serves: the status that a
 * result carries.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public final class Status
{
	private final int mStatusCode;
	private final String mStatusMessage;

	public Status(int statusCode, String statusMessage)
	{
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public String getStatusMessage()
	{
		return mStatusMessage;
	}

	public boolean isSuccess()
	{
		return mStatusCode == ConnectionResult.SUCCESS;
	}
}
