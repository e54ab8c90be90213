/*
 * Checks DragonAgeActivity on a simulated device that has the Play services app and a Google
 * account. It covers the overlay image laid over the Unity player, immersive and keyguard window
 * flags, key handling, the music-at-start flag, free-space figures, locale codes, and what a stop
 * sends to Unity and Play Games. Each test gets the activity from Host, drives its lifecycle with
 * an ActivityController, and reads the result from the view tree, the window, Robolectric shadows
 * or the Unity messages that Host collects.
 */
package com.ea.games.dragonage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DragonAgeActivityTest
{
	/**
	 * The system UI bits the activity must hold. At launch the test masks the decor's visibility
	 * with them; after it resets the visibility to 0, it expects exactly these bits and nothing
	 * else.
	 */
	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	/**
	 * Added to the window between build and setup, so the test can show that creating the activity
	 * clears them.
	 */
	private static final int KEYGUARD_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

	@Before public void setUp()
	{
		// The sign-in's auth code request waits here; these tests don't need it.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// With both the package and the account present, the automatic sign-in at start succeeds,
		// so isGpgsManagerAvailable and isLoggedIn hold after launch.
		Host.installPlayServices();
		Host.addGoogleAccount();
	}

	private static ImageView overlayOf(Activity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Depends on the view layout: the content's first child must be the UnityPlayer, and the
		// player's first child the overlay. If the activity adds views in another order, these
		// casts throw ClassCastException.
		return (ImageView) ((UnityPlayer) content.getChildAt(0)).getChildAt(0);
	}

	@Test public void launchLaysTheOverlayOnThePlayerAndKeepsTheGameImmersive()
	{
		ActivityController<DragonAgeActivity> controller = Host.build();
		DragonAgeActivity activity = controller.get();
		// The flags must be set after build but before setup, or creating the activity would have
		// nothing to clear.
		activity.getWindow().addFlags(KEYGUARD_FLAGS);
		controller.setup();

		ImageView overlay = overlayOf(activity);
		// Before setOverlay is called, the overlay exists but hides nothing of the game.
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & KEYGUARD_FLAGS);
		View decor = activity.getWindow().getDecorView();
		assertEquals(IMMERSIVE_FLAGS, decor.getSystemUiVisibility() & IMMERSIVE_FLAGS);
		assertTrue(activity.isGpgsManagerAvailable());

		// The system shows its bars: a visibility change, and focus regained, put the flags back.
		decor.setSystemUiVisibility(0);
		// Only the dispatched change, with visibility 0, triggers the listener. The exact
		// comparison below shows that it restores all six flags.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE_FLAGS, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		// The second path back to immersive mode: the window regains focus with no visibility
		// event.
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE_FLAGS, decor.getSystemUiVisibility());
	}

	@Test public void launchRunsOnWithoutPlayServices()
	{
		// Removes the package that setUp installed, so the manager is never made and the getter
		// returns null.
		shadowOf(Host.app().getPackageManager()).removePackage("com.google.android.gms");
		ActivityController<DragonAgeActivity> controller = Host.launch();
		assertFalse(controller.get().isGpgsManagerAvailable());
		assertNull(controller.get().getGooglePlayGameServicesManager());
		// A full background-and-back cycle must not fail with no manager present.
		controller.pause().stop().restart().resume();
	}

	@Test public void overlayShowsOnRestartAndIsClearedAndRecycledOnResume()
	{
		ActivityController<DragonAgeActivity> controller = Host.launch();
		DragonAgeActivity activity = controller.get();
		ImageView overlay = overlayOf(activity);

		Bitmap first = shownBitmap(activity, overlay);
		Bitmap second = shownBitmap(activity, overlay);
		// Setting a second overlay recycles the bitmap it replaces, while the newer one stays
		// live.
		assertTrue(first.isRecycled());
		assertFalse(second.isRecycled());

		// The overlay is shown on restart, not on stop. It must show the same Bitmap object, not a
		// decoded copy.
		controller.pause().stop().restart();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertSame(second, ((BitmapDrawable) overlay.getDrawable()).getBitmap());

		controller.resume();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		// Resuming hides the overlay, drops the drawable's bitmap to null and recycles the old
		// bitmap.
		assertNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
		assertTrue(second.isRecycled());
	}

	/** Sets an encoded image as the overlay and returns the bitmap that the overlay then shows. */
	private static Bitmap shownBitmap(DragonAgeActivity activity, ImageView overlay)
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 image is encoded to PNG because setOverlay takes encoded bytes. The overlay
		// decodes them, so each call yields a new Bitmap.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		activity.setOverlay(png.toByteArray());
		Bitmap shown = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
		assertFalse(shown.isRecycled());
		return shown;
	}

	@Test public void volumeKeysGoToTheSystemAndTheCameraKeyOpensTheCamera()
	{
		DragonAgeActivity activity = Host.launch().get();
		// false means the key is not consumed, so the system still changes the volume.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// The camera key is handled on key up, not key down, and it starts the image-capture
		// intent.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test public void musicAtStartIsForcedOffWhenTheGameComesBackWithinASecond() throws InterruptedException
	{
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// The shadow reports music as playing when the activity reads the flag at launch.
		shadowOf(audio).setIsMusicActive(true);
		ActivityController<DragonAgeActivity> controller = Host.launch();
		assertTrue(controller.get().isMusicActiveAtStart());

		// Coming back right after the stop, well within a second, the flag is expected to be
		// forced to false.
		controller.pause().stop().restart().resume();
		assertFalse(controller.get().isMusicActiveAtStart());

		// The activity reads the wall clock, so this waits for real.
		controller.pause().stop();
		// 1100 ms passes the one-second window with 100 ms to spare. After it, the flag is read
		// afresh and is true again.
		Thread.sleep(1100);
		controller.restart().resume();
		assertTrue(controller.get().isMusicActiveAtStart());
	}

	@Test public void freeSpaceIsMeasuredOnExternalStorageWithInternalAsFallback()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DragonAgeActivity activity = Host.launch().get();
		File external = activity.getApplicationContext().getExternalFilesDir(null);
		File internal = activity.getApplicationContext().getFilesDir();
		// Available blocks (the third count) of 4096 bytes count, not free ones.
		ShadowStatFs.registerStats(external, 100, 50, 10);
		// Worked numbers: external has 10 available blocks, so 10 × 4096 = 40960 bytes; internal
		// has 20, so 81920 bytes.
		ShadowStatFs.registerStats(internal, 100, 50, 20);

		assertEquals(10 * 4096L, activity.getAvailableFreeSpaceBytes());
		// The expected string is built with the same Formatter call and context, so it matches
		// whatever locale the run uses.
		assertEquals(Formatter.formatFileSize(activity, 10 * 4096L), activity.getAvailableFreeSpaceString());
		assertEquals(20 * 4096L, activity.getAvailableInternalStorageBytes());

		// With external storage unmounted, the free space falls back to internal: 81920 bytes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(20 * 4096L, activity.getAvailableFreeSpaceBytes());
	}

	@Test public void localeCodesComeFromTheDeviceLocale()
	{
		Locale saved = Locale.getDefault();
		try
		{
			// For pt-BR, the static getters are expected to read the default locale at call time,
			// giving "BR" and "pt".
			Locale.setDefault(new Locale("pt", "BR"));
			assertEquals("BR", DragonAgeActivity.getCountryCode());
			assertEquals("pt", DragonAgeActivity.getLanguageCode());
		}
		finally
		{
			// Locale.setDefault is global to the JVM, so restoring it keeps later tests from
			// seeing pt-BR.
			Locale.setDefault(saved);
		}
	}

	@Test public void stopReachesUnityAndPlayGamesFollowsTheLifecycle()
	{
		ActivityController<DragonAgeActivity> controller = Host.launch();
		DragonAgeActivity activity = controller.get();
		// Signed in, because setUp gave the device an account and launch ran the automatic
		// connect.
		assertTrue(activity.getGooglePlayGameServicesManager().isLoggedIn());

		controller.pause().stop();
		assertFalse(activity.getGooglePlayGameServicesManager().isLoggedIn());
		// The last Unity message after a stop is the lifecycle event for the Facebook game
		// service.
		assertEquals("_IFacebookGameService.OnLifecycleEvent(onStop)", last(Host.unityMessages()));

		// A sign-in result goes on to Play Games.
		activity.onActivityResult(424244, Activity.RESULT_CANCELED, null);
		// 424244 is the sign-in request code. A cancelled result with null data reaches the
		// manager and is reported as "User canceled".
		assertEquals("GooglePlayGameServicesManager.GoogleLoginFailed(User canceled)", last(Host.unityMessages()));
	}

	private static String last(java.util.List<String> messages)
	{
		// Assumes at least one message; on an empty list, get(-1) throws
		// IndexOutOfBoundsException.
		return messages.get(messages.size() - 1);
	}
}
