/*
 * Stand-in for Google Play services, which no reachable registry serves: the result of a call,
 * computed when the call is made, so await returns it at once.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}

	public R await(long time, TimeUnit unit)
	{
		return mResult;
	}
}
