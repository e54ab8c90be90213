/*
 * Exercises GooglePlayGameServicesManager through a launched DragonAgeActivity: sign-in with and
 * without Play services or an account, resolution results, sign-out, player name, leaderboards and
 * achievements. setUp installs Play services but adds no Google account, so each test decides when
 * the account appears. The auth code request runs on an AsyncTask executor that stays paused until
 * runBackground, so tests can check state both before and after a code reaches Unity. Results come
 * from the manager, from the activity's shadow (intent-sender requests and activities started for
 * result), and from the Unity messages that Host collects.
 */
package com.ea.games.dragonage.gpgs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ea.games.dragonage.DragonAgeActivity;
import com.ea.games.dragonage.Host;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServicesManagerTest
{
	/**
	 * Every Unity message the manager sends is this prefix, a method name, and one argument in
	 * parentheses.
	 */
	private static final String GO = "GooglePlayGameServicesManager.";
	/**
	 * The request code that the sign-in resolution starts with. onActivityResult passes results
	 * that carry it to the manager.
	 */
	private static final int SIGN_IN_REQUEST_CODE = 424244;

	// Holds the auth code request, which the manager runs in the background, until runBackground.
	private final PausedExecutorService background = new PausedExecutorService();

	/**
	 * Set by launch(). JUnit makes a new test instance per test, so these fields never carry over
	 * between tests.
	 */
	private ActivityController<DragonAgeActivity> controller;
	private DragonAgeActivity activity;
	private GooglePlayGameServicesManager manager;

	@Before public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.installPlayServices();
	}

	private void launch()
	{
		// setup runs create, start and resume, so the automatic connect from onStart has already
		// happened when this returns.
		controller = Host.launch();
		activity = controller.get();
		manager = activity.getGooglePlayGameServicesManager();
	}

	private void runBackground()
	{
		background.runAll();
		// Runs the queued background work, then idles the main looper so whatever that work posted
		// back to the main thread is delivered.
		shadowOf(getMainLooper()).idle();
	}

	@Test public void loginSendsTheServerAuthCodeToUnity()
	{
		// Without an account, the automatic connect from onStart fails silently.
		launch();
		runBackground();
		assertFalse(manager.isLoggedIn());
		assertEquals(Collections.emptyList(), Host.unityMessages());
		// The failed automatic connect also starts no resolution screen.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		Host.addGoogleAccount();
		// The account now exists, so this connect succeeds. The auth code only arrives after
		// runBackground.
		manager.doGoogleLogin();
		runBackground();
		assertTrue(manager.isLoggedIn());
		String code = manager.getLastAuthCode();
		assertFalse(code.isEmpty());

		// Logging in again while connected only fetches a new code.
		manager.doGoogleLogin();
		runBackground();
		// Each login fetches a fresh code. Both reach Unity, in order, as GoogleLoginSucceeded.
		assertFalse(code.equals(manager.getLastAuthCode()));
		assertEquals(Arrays.asList(GO + "GoogleLoginSucceeded(" + code + ")",
				GO + "GoogleLoginSucceeded(" + manager.getLastAuthCode() + ")"), Host.unityMessages());
	}

	@Test public void loginFailureWithoutResolutionSendsItsMessage()
	{
		launch();
		// Removed after launch, so the next connect fails with SERVICE_MISSING, which has no
		// resolution.
		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		manager.doGoogleLogin();
		// A failure with no resolution is reported at once, without runBackground. The error
		// message is wrapped in GoogleLoginFailed(...).
		assertEquals(Collections.singletonList(GO + "GoogleLoginFailed(Google Play services is missing.)"),
				Host.unityMessages());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test public void loginResolutionReconnectsOnOkAndReportsCancelAndOtherCodes()
	{
		launch();
		// With no account, the failure carries the account picker as its resolution, started with
		// the sign-in request code.
		manager.doGoogleLogin();
		ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(SIGN_IN_REQUEST_CODE, resolution.requestCode);
		// While the resolution screen is open, another failure starts no second one.
		manager.doGoogleLogin();
		// assertSame shows that no new intent-sender request was made.
		assertSame(resolution, shadowOf(activity).getLastIntentSenderRequest());

		activity.onActivityResult(SIGN_IN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		manager.doGoogleLogin();
		// A cancelled result gives "User canceled". Any other non-OK code gives the connect error
		// text with "[code=N]" appended, here 3. Each result ends the pending resolution, so the
		// next login can start a new one.
		activity.onActivityResult(SIGN_IN_REQUEST_CODE, 3, null);
		assertEquals(Arrays.asList(GO + "GoogleLoginFailed(User canceled)",
				GO + "GoogleLoginFailed(Unable to connect to Google Play services. [code=3])"), Host.unityMessages());

		// The user picks an account on the resolution screen.
		manager.doGoogleLogin();
		Host.addGoogleAccount();
		// RESULT_OK makes the manager connect again. The account now exists, so this time the
		// connect succeeds.
		activity.onActivityResult(SIGN_IN_REQUEST_CODE, Activity.RESULT_OK, null);
		runBackground();
		assertTrue(manager.isLoggedIn());
		// Index 2, after the two failure messages above.
		assertEquals(GO + "GoogleLoginSucceeded(" + manager.getLastAuthCode() + ")", Host.unityMessages().get(2));
	}

	@Test public void logOutSignsThePlayerOut()
	{
		// Added before launch, so the automatic connect at start signs in.
		Host.addGoogleAccount();
		launch();
		assertTrue(manager.isLoggedIn());
		manager.doLogOut();
		assertFalse(manager.isLoggedIn());
	}

	@Test public void playerNameIsTheSignedInAccountsAndEmptyWithoutOne()
	{
		Host.addGoogleAccount();
		launch();
		// The name expected for the account Host adds.
		assertEquals("player", manager.getCurrentPlayerName());
		controller.pause().stop();
		// Once the stop has disconnected, the name is the empty string, not null.
		assertEquals("", manager.getCurrentPlayerName());
	}

	@Test public void leaderboardKeepsTheBestScoreAndShowsOnlyWhenConnected()
	{
		Host.addGoogleAccount();
		launch();
		manager.postToLeaderboard("lb_arena", 300);
		// The lower score comes second, yet the screen below still carries 300 as the best score.
		manager.postToLeaderboard("lb_arena", 120);
		manager.showLeaderboard("lb_arena");
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		// The request code the test expects for the leaderboard screen.
		assertEquals(424242, shown.requestCode);
		assertEquals("lb_arena", shown.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
		assertEquals(300, shown.intent.getLongExtra(Games.EXTRA_BEST_SCORE, 0));

		controller.pause().stop();
		manager.showLeaderboard("lb_arena");
		// Once disconnected, showLeaderboard starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test public void achievementsUnlockIncrementShowAndLoad()
	{
		Host.addGoogleAccount();
		launch();
		manager.unlockAchievement("ach_first");
		// Only incremented, never unlocked, so it is absent from the loaded list.
		manager.incrementAchievement("ach_steps", 2);
		manager.unlockAchievement("ach_second");
		manager.showAchievements();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(424243, shown.requestCode);
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());

		// Only unlocked achievements are reported.
		manager.loadAchievements();
		// The first load, while still connected, succeeds. The one after log-out fails, and
		// showAchievements starts nothing.
		manager.doLogOut();
		manager.loadAchievements();
		manager.showAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Unlocked IDs in unlock order, each followed by a comma, including the last one. The
		// failed load carries the value 2.
		assertEquals(Arrays.asList(GO + "GoogleAchievementLoadSucceeded(ach_first,ach_second,)",
				GO + "GoogleAchievementLoadFailed(2)"), Host.unityMessages());
	}
}
