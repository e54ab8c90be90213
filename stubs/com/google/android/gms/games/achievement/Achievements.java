/*
 * Stand-in for Google Play services, which no reachable registry serves: the result type of an
 * achievements load (Games.Achievements makes the calls).
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Status;

public interface Achievements
{
	interface LoadAchievementsResult
	{
		Status getStatus();

		AchievementBuffer getAchievements();

		void release();
	}
}
