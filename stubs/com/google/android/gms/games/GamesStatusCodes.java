/*
 * Stand-in for Google Play services, which no reachable registry serves: status codes of the
 * games calls.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
}
