/*
 * Stand-in for Google Play services' games service, which no reachable registry serves and whose
 * server can't be had. What a player does is kept in memory for the app's process, under the
 * account that the client signed in.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Games
{
	public static final Object API = "Games.API";

	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	public static final String EXTRA_BEST_SCORE = "best_score";

	private static final Status NOT_SIGNED_IN =
			new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, "The games client is not signed in.");

	private static final class PlayerRecord
	{
		final Map<String, Long> bestScores = new HashMap<>();
		// Steps by achievement id, in the order the player first reached each one.
		final Map<String, Integer> achievementSteps = new LinkedHashMap<>();
		final Set<String> unlockedAchievements = new HashSet<>();
	}

	private static final Map<String, PlayerRecord> PLAYERS = new HashMap<>();

	/** The record of the client's signed-in player; null when the client is not connected. */
	private static synchronized PlayerRecord record(GoogleApiClient client)
	{
		String accountName = client.getAccountName();
		return (accountName == null) ? null : PLAYERS.computeIfAbsent(accountName, name -> new PlayerRecord());
	}

	public static final class GetServerAuthCodeResult
	{
		private final Status mStatus;
		private final String mCode;

		GetServerAuthCodeResult(Status status, String code)
		{
			mStatus = status;
			mCode = code;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public String getCode()
		{
			return mCode;
		}
	}

	/** A new one-time code for the given server client id, when the client is signed in. */
	public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId)
	{
		if (!client.isConnected())
		{
			return new PendingResult<>(new GetServerAuthCodeResult(NOT_SIGNED_IN, null));
		}
		String code = Integer.toHexString(serverClientId.hashCode()) + "-" + UUID.randomUUID();
		return new PendingResult<>(new GetServerAuthCodeResult(new Status(GamesStatusCodes.STATUS_OK, null), code));
	}

	/** Signs the player out: the client is no longer connected. */
	public static void signOut(GoogleApiClient client)
	{
		client.disconnect();
	}

	public static final class Players
	{
		/** The signed-in player, named after the account; null when not connected. */
		public static Player getCurrentPlayer(GoogleApiClient client)
		{
			String accountName = client.getAccountName();
			if (accountName == null)
			{
				return null;
			}
			int at = accountName.indexOf('@');
			return new Player((at > 0) ? accountName.substring(0, at) : accountName);
		}
	}

	public static final class Leaderboards
	{
		/** Keeps the player's best score for the leaderboard; ignored when not connected. */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			PlayerRecord record = record(client);
			if (record != null)
			{
				record.bestScores.merge(leaderboardId, score, Math::max);
			}
		}

		/** The leaderboard screen, with the player's best score on it when there is one. */
		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
			PlayerRecord record = record(client);
			if (record != null && record.bestScores.containsKey(leaderboardId))
			{
				intent.putExtra(EXTRA_BEST_SCORE, record.bestScores.get(leaderboardId).longValue());
			}
			return intent;
		}
	}

	public static final class Achievements
	{
		/** Unlocks the achievement; ignored when not connected. */
		public static void unlock(GoogleApiClient client, String achievementId)
		{
			PlayerRecord record = record(client);
			if (record != null)
			{
				record.achievementSteps.putIfAbsent(achievementId, 0);
				record.unlockedAchievements.add(achievementId);
			}
		}

		/** Adds steps to the achievement, which is then revealed; ignored when not connected. */
		public static void increment(GoogleApiClient client, String achievementId, int numSteps)
		{
			PlayerRecord record = record(client);
			if (record != null)
			{
				record.achievementSteps.merge(achievementId, numSteps, Integer::sum);
			}
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}

		/** Each achievement that the player unlocked or incremented; a failed status when not connected. */
		public static PendingResult<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult> load(
				GoogleApiClient client, boolean forceReload)
		{
			PlayerRecord record = record(client);
			List<Achievement> achievements = new ArrayList<>();
			Status status = NOT_SIGNED_IN;
			if (record != null)
			{
				for (String id : record.achievementSteps.keySet())
				{
					achievements.add(new Achievement(id, record.unlockedAchievements.contains(id) ?
							Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
				}
				status = new Status(GamesStatusCodes.STATUS_OK, null);
			}
			final Status resultStatus = status;
			final AchievementBuffer buffer = new AchievementBuffer(achievements);
			return new PendingResult<>(new com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult()
			{
				@Override public Status getStatus()
				{
					return resultStatus;
				}

				@Override public AchievementBuffer getAchievements()
				{
					return buffer;
				}

				@Override public void release()
				{
					buffer.release();
				}
			});
		}
	}
}
