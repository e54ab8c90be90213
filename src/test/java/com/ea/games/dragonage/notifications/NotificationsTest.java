/*
 * Runs notifications end to end. UserNotificationManager.scheduleNotification puts a job on
 * JobScheduler. runJob then does the scheduler's part: it calls NotificationJob.onStartJob with
 * the job's extras and idles the main looper, so the SHOW broadcast reaches NotificationReceiver.
 * The outcome is read from the shadow NotificationManager. The manager's scheduler, notification
 * cache and ID counter are static, so setUp clears them and the scheduled jobs before each test.
 * Also covers stacking by reason, opening, dismissing, cancelling, reported reasons, sort order,
 * action lookup and parceling.
 */
package com.ea.games.dragonage.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.ea.games.dragonage.DragonAgeActivity;
import com.ea.games.dragonage.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	@Before public void setUp()
	{
		// The game is not running.
		UnityPlayer.currentActivity = null;
		// Clears the cache and restarts the job IDs at 0, as the cancel test shows, so each test's
		// first job is job 0.
		UserNotificationManager.cancelAllNotifications();
		// The scheduler is static and outlives each test's application, so jobs left by an earlier
		// test must be cancelled too.
		jobScheduler().cancelAll();
	}

	/**
	 * The scheduler that UserNotificationManager took on its first use. Its state is static, as in
	 * the app's process, while Robolectric gives each test a new application with a new scheduler.
	 */
	private static JobScheduler jobScheduler()
	{
		// Read by its field name through reflection, so renaming the static field breaks every
		// test.
		return ReflectionHelpers.getStaticField(UserNotificationManager.class, "sJobScheduler");
	}

	/** Runs the scheduled job as JobScheduler would, and delivers the broadcast that it sends. */
	private static void runJob(int id)
	{
		JobInfo job = jobScheduler().getPendingJob(id);
		// Fills in only the job ID and extras. The remaining arguments are null, false or 0.
		JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
				false, false, false, null, null, null);
		// false confirms that the job finishes at once and asks for no reschedule.
		assertFalse(Robolectric.buildService(NotificationJob.class).create().get().onStartJob(params));
		// Delivers the broadcast that onStartJob sent.
		shadowOf(getMainLooper()).idle();
	}

	private static Notification posted(String reason)
	{
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts are tagged with their reason and all use DEFAULT_ID, so each reason has at most
		// one posted notification; null means none.
		return shadowOf(manager).getNotification(reason, StackableNotification.DEFAULT_ID);
	}

	private static void schedule(long delay, String reason, String title, int badge)
	{
		// Builds every text from its arguments. For example, "energy" with "Energy full" gives the
		// message "Energy full message", the stacked title "energy stacked" and the stacked
		// message "energy stacked message".
		UserNotificationManager.scheduleNotification(delay, reason, title, title + " message",
				reason + " stacked", reason + " stacked message", badge);
	}

	@Test public void scheduledNotificationIsPostedWhenItsJobRunsUnlessTheGameHasFocus()
	{
		schedule(60000, "energy", "Energy full", 1);
		JobInfo job = jobScheduler().getPendingJob(0);
		// The delay passed in becomes the job's minimum latency.
		assertEquals(60000, job.getMinLatencyMillis());
		assertEquals(NotificationJob.class.getName(), job.getService().getClassName());

		runJob(0);
		Notification notification = posted("energy");
		assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Energy full message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is the drawable resource named pn_icon in the app's package.
		assertEquals(Host.app().getResources().getIdentifier("pn_icon", "drawable", Host.app().getPackageName()),
				notification.getSmallIcon().getResId());

		// A game activity that has window focus. A notification that comes due now is not posted,
		// but its reason is still recorded below.
		Robolectric.buildActivity(DragonAgeActivity.class).setup().windowFocusChanged(true);
		schedule(1000, "chest", "Chest ready", 1);
		runJob(1);
		assertNull(posted("chest"));
		// Reasons in schedule order, including "chest", which was never posted.
		assertArrayEquals(new String[] { "energy", "chest" }, UserNotificationManager.getReceivedNotificationReasons());
	}

	@Test public void shownNotificationsOfOneReasonPostStacked()
	{
		schedule(2000, "energy", "Later", 1);
		schedule(1000, "energy", "Sooner", 2);
		schedule(1000, "chest", "Chest ready", 5);
		// Job IDs follow schedule order: 0 "Later", 1 "Sooner", 2 "chest". Shown alone, "Later"
		// posts with number 0.
		runJob(0);
		assertEquals(0, posted("energy").number);
		runJob(2);
		runJob(1);

		Notification stacked = posted("energy");
		assertEquals("energy stacked", stacked.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("energy stacked message", stacked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Lines go by fire time, so "Sooner" (1000 ms) comes before "Later" (2000 ms), even though
		// its job ran second.
		CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("Sooner", lines[0].toString());
		assertEquals("Later", lines[1].toString());
		assertEquals(2, lines.length);
		// 3 matches the two energy badges added together, 1 and 2. "chest" is not stacked, so it
		// keeps its own badge, 5.
		assertEquals(3, stacked.number);
		assertEquals(5, posted("chest").number);
	}

	@Test public void openingMarksItOpenedLaunchesTheGameAndClearsItsReason() throws Exception
	{
		schedule(1000, "energy", "First", 1);
		schedule(2000, "energy", "Second", 1);
		runJob(0);
		runJob(1);

		// Tapping sends the OPEN broadcast. Idling the looper delivers it, and the receiver starts
		// the game and removes the posted notification.
		posted("energy").contentIntent.send();
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(DragonAgeActivity.class.getName(), started.getComponent().getClassName());
		assertNull(posted("energy"));
		assertArrayEquals(new String[] { "energy" }, UserNotificationManager.getReceivedNotificationReasons());
		// Only the opened one is left: the next one of its reason posts alone.
		schedule(1000, "energy", "Third", 1);
		// IDs go on from 2, since jobs 0 and 1 were already used.
		runJob(2);
		assertEquals("Third", posted("energy").extras.getString(Notification.EXTRA_TITLE));
	}

	@Test public void dismissingCancelsTheShownOnesOfItsReason() throws Exception
	{
		schedule(1000, "energy", "First", 1);
		schedule(2000, "energy", "Second", 1);
		schedule(3000, "energy", "Not yet shown", 1);
		schedule(1000, "chest", "Chest ready", 1);
		runJob(0);
		runJob(1);
		runJob(3);

		// Dismissing sends DELETE. It cancels the shown energy notifications (jobs 0 and 1) but
		// not job 2, which has not run yet.
		posted("energy").deleteIntent.send();
		shadowOf(getMainLooper()).idle();
		assertNull(posted("energy"));
		// Only "chest" is still reported, so the dismissed energy ones are gone from the cache.
		assertArrayEquals(new String[] { "chest" }, UserNotificationManager.getReceivedNotificationReasons());
		// The one not shown yet is still scheduled, and posts alone.
		runJob(2);
		assertEquals("Not yet shown", posted("energy").extras.getString(Notification.EXTRA_TITLE));
	}

	@Test public void cancelTakesShownOnesOrAllOfAReasonAndCancelAllResetsTheIds()
	{
		schedule(1000, "energy", "Shown", 1);
		schedule(2000, "energy", "Scheduled", 1);
		schedule(1000, "chest", "Chest ready", 1);
		runJob(0);

		// The reason matches in any case. true takes only the shown ones: job 0 and its post go,
		// and job 1 keeps its 2000 ms latency.
		UserNotificationManager.cancelNotification("ENERGY", true);
		assertNull(posted("energy"));
		assertNull(jobScheduler().getPendingJob(0));
		assertEquals(1000 * 2, jobScheduler().getPendingJob(1).getMinLatencyMillis());
		// false also cancels the still-scheduled energy job, which leaves only the chest job.
		UserNotificationManager.cancelNotification("energy", false);
		assertNull(jobScheduler().getPendingJob(1));
		assertEquals(1, jobScheduler().getAllPendingJobs().size());

		UserNotificationManager.cancelAllNotifications();
		assertEquals(0, jobScheduler().getAllPendingJobs().size());
		assertEquals(0, UserNotificationManager.getNotificationCache().size());
		schedule(1000, "chest", "Chest ready", 1);
		// After cancelAllNotifications, IDs start again at 0.
		assertEquals(1000, jobScheduler().getPendingJob(0).getMinLatencyMillis());

		// A new process starts with an empty cache and the IDs at 0, while job 0 is still pending.
		UserNotificationManager.getNotificationCache().clear();
		// With the counter at 0, scheduling must not take over the still-pending job 0: the new
		// job becomes 1, and job 0 keeps its 1000 ms.
		ReflectionHelpers.setStaticField(UserNotificationManager.class, "sNotificationId", 0);
		schedule(3000, "energy", "Energy full", 1);
		assertEquals(1000, jobScheduler().getPendingJob(0).getMinLatencyMillis());
		assertEquals(3000, jobScheduler().getPendingJob(1).getMinLatencyMillis());
	}

	@Test public void receivedReasonsAreTheShownOnesOnceEachInScheduleOrder()
	{
		schedule(1000, "energy", "First", 1);
		schedule(1000, "chest", "Chest ready", 1);
		schedule(1000, "energy", "Second", 1);
		schedule(1000, "quest", "Not yet shown", 1);
		runJob(2);
		runJob(1);
		// The jobs run in reverse. Reasons still come out in schedule order, with "energy" once.
		// "quest" never ran, so it is missing.
		runJob(0);
		assertArrayEquals(new String[] { "energy", "chest" }, UserNotificationManager.getReceivedNotificationReasons());
	}

	@Test public void stackOrderIsFireTimeThenTheDefaultIdThenTheLesserId()
	{
		List<StackableNotification> stack = new ArrayList<>(Arrays.asList(new StackableNotification(7, 100),
				new StackableNotification(3, 100), new StackableNotification(1, 50),
				new StackableNotification(StackableNotification.DEFAULT_ID, 100)));
		Collections.sort(stack);
		int[] ids = new int[stack.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = stack.get(i).getId();
		}
		assertArrayEquals(new int[] { 1, StackableNotification.DEFAULT_ID, 3, 7 }, ids);
	}

	@Test public void actionsAreFoundByTheirManifestNamesInAnyCase()
	{
		assertEquals("com.ea.games.dragonage.notifications.action.OPEN", NotificationReceiver.Action.OPEN.toString());
		// get ignores case. An unknown name or null gives null instead of throwing.
		assertEquals(NotificationReceiver.Action.DELETE,
				NotificationReceiver.Action.get("COM.EA.GAMES.DRAGONAGE.NOTIFICATIONS.ACTION.delete"));
		assertNull(NotificationReceiver.Action.get("com.ea.games.dragonage.notifications.action.HIDE"));
		assertNull(NotificationReceiver.Action.get(null));
	}

	@Test public void notificationKeepsItsFieldsThroughAParcel()
	{
		StackableNotification notification = new StackableNotification(4, 1234).setReason("energy").setIconId(9)
				.setTitle("Title").setMessage("Message").setStackedTitle("Stacked").setStackedMessage("Stacked message")
				.setBadgeNumber(2);
		// Set directly, since these flags have no setters in this chain.
		notification.isShown = true;
		notification.isDismissed = true;
		Parcel parcel = Parcel.obtain();
		notification.writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads what writeToParcel wrote.
		parcel.setDataPosition(0);
		StackableNotification copy = StackableNotification.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// Equal toString output shows that the fields it prints survived. The asserts below cover
		// fields it does not print.
		assertEquals(notification.toString(), copy.toString());
		assertEquals(9, copy.getIconId());
		assertEquals("Stacked", copy.getStackedTitle());
		assertEquals("Stacked message", copy.getStackedMessage());
		// isOpened was never set, so it arrives false, while isDismissed arrives true.
		assertFalse(copy.isOpened);
		assertTrue(copy.isDismissed);
	}
}
