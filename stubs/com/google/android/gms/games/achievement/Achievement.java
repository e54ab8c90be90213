/*
 * Stand-in for Google Play services, which no reachable registry serves: one achievement of the
 * signed-in player.
 */
package com.google.android.gms.games.achievement;

public final class Achievement
{
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mAchievementId;
	private final int mState;

	public Achievement(String achievementId, int state)
	{
		mAchievementId = achievementId;
		mState = state;
	}

	public String getAchievementId()
	{
		return mAchievementId;
	}

	public int getState()
	{
		return mState;
	}
}
