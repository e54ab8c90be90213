/*
 * Stand-in for Google Play services, which no reachable registry serves: the signed-in player.
 */
package com.google.android.gms.games;

public final class Player
{
	private final String mDisplayName;

	public Player(String displayName)
	{
		mDisplayName = displayName;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
}
