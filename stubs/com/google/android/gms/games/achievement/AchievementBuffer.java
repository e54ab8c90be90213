/*
 * Stand-in for Google Play services, which no reachable registry serves: the achievements that a
 * load gives.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement>
{
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<>(achievements);
	}

	@Override public Iterator<Achievement> iterator()
	{
		return mAchievements.iterator();
	}

	/** Frees the buffer's contents. */
	public void release()
	{
		mAchievements.clear();
	}
}
