/*
 * Stand-in for Google Play services, which no reachable registry serves: result codes that the
 * games screens give back.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
