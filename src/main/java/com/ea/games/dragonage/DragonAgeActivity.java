package com.ea.games.dragonage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ea.games.dragonage.gpgs.GooglePlayGameServicesManager;
import com.ea.nimble.plugin.NimbleActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Custom Unity activity.
 */
public class DragonAgeActivity extends NimbleActivity
{
	private static final String LOG_TAG = "DragonAgeActivity";

	// Set to true to display system visibility changes in log.
	private static final boolean UI_VISIBILITY_DEBUG_ENABLED = false;

	// The name of the Facebook Unity Game Service generated GameObject and method to provide lifecycle events.
	private static final String FBGS_UNITY_GO_NAME = "_IFacebookGameService";
	private static final String FBGS_LIFECYCLE_UNITY_METHOD_NAME = "OnLifecycleEvent";

	// These are used for diagnostics/debugging.
	@SuppressLint("UseSparseArrays") private static final HashMap<Integer, String> VISIBILITY_FLAGS =
			new HashMap<Integer, String>();
	/**
	 * Used only by getActiveVisibilityFlags to turn flag bits into readable names for logging.
	 */
	static
	{
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LOW_PROFILE, "SYSTEM_UI_FLAG_LOW_PROFILE");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_FULLSCREEN, "SYSTEM_UI_FLAG_FULLSCREEN");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_IMMERSIVE, "SYSTEM_UI_FLAG_IMMERSIVE");
		VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
	}

	// ImageView overlay placed on top of the Unity view; shown on restart and hidden again on resume.
	private ImageView mOverlay = null;

	private AudioManager mAudioManager;
	private GooglePlayGameServicesManager gpgsManager;


	private View contentView;

	// Determines if UI changes need to be made to force the UI into lean back mode. Set once at onCreate().
	private boolean immersiveModeEnabled;

	// The system visibility flags that will be applied to the app's window. Set once at onCreate().
	private int immersiveVisibilityFlags;

	private boolean mIsMusicActiveAtStart;

	/**
	 * Zero means "not recorded". onPause and onRestart set these, and onStart reads them and
	 * resets both to zero.
	 */
	private long pauseTimeStamp = 0;
	private long restartTimeStamp = 0;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		if (gpgsManager != null) {
			gpgsManager.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		log("onCreate()");
		super.onCreate(savedInstanceState);

		mOverlay = new ImageView(this);
		// Starts hidden so it never covers the game until onRestart shows it.
		mOverlay.setVisibility(View.INVISIBLE);
		mOverlay.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The Unity player must be the first child of the content view, or this cast throws.
		ViewGroup vg = findViewById(android.R.id.content);
		UnityPlayer player = (UnityPlayer)vg.getChildAt(0);
		player.addView(mOverlay);
		
		// GPGS setup.
		gpgsManager = GooglePlayGameServicesManager.createManager( this );

		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Clear the keyguard related window flags.
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );

		contentView = getWindow().getDecorView();

		// This must be done before setUiVisibilityFlags() is called.
		immersiveVisibilityFlags = getImmersiveUiVisibilityFlags();

		// Immersive mode is only available on Android 4.4 and above.
		immersiveModeEnabled = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
		// Both immersive fields above must be set before this call, because setUiVisibilityFlags
		// reads them.
		setUiVisibilityFlags();
		setUiVisibilityChangeListener();

	}
	
	/**
	 * Volume keys return false without calling super, so the system handles them.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccessful = false;

		switch (keyCode) {
			// Volume keys are not handled here.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;

			default:
				isSuccessful = super.onKeyDown(keyCode, event);
				break;
		}

		return isSuccessful;
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isSuccessful = false;

		switch (keyCode) {
			// The camera key opens the camera app and is consumed, so super never sees it.
			case KeyEvent.KEYCODE_CAMERA:
				log("onKeyUp() KEYCODE_CAMERA");
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				this.startActivity(intent);
			
				isSuccessful = true;
				break;
			
			default:
				isSuccessful = super.onKeyUp(keyCode, event);
				break;
		}

		return isSuccessful;
	}


	@Override
	protected void onStart()
	{
		log("onStart()");
		super.onStart();

		if (gpgsManager != null) {
			gpgsManager.onStart();
		}

		// Example: a pause at 10000 ms and a restart at 10600 ms differ by 600 ms, which is under
		// 1000, so the flag is forced to false. On a first start both stamps are zero and the
		// check is skipped.
		mIsMusicActiveAtStart = mAudioManager.isMusicActive();

		// A quick over and back workflow does not count as music being active at start.
		if (restartTimeStamp != 0 && pauseTimeStamp != 0 &&
				(restartTimeStamp - pauseTimeStamp < 1000)) // within 1 sec of the pause
		{
			mIsMusicActiveAtStart = false;
		}

		// The reset means the next start only compares a new pause and restart pair.
		pauseTimeStamp = 0;
		restartTimeStamp = 0;

	
		
	}

	@Override
	public void onBackPressed()
	{
		log("onBackPressed()");
		super.onBackPressed();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		log("onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		log("onResume()");
		super.onResume();
		// Hides the overlay and recycles its bitmap on every resume.
		toggleOverlay(false);
	}

	@Override
	protected void onRestart()
	{
		log("onRestart()");
		super.onRestart();
		// Shows the last image set through setOverlay over the game until onResume hides it again.
		toggleOverlay(true);
		restartTimeStamp = System.currentTimeMillis();
	}

	@Override
	protected void onPause()
	{
		log("onPause()");
		super.onPause();
		pauseTimeStamp = System.currentTimeMillis();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Does nothing when all immersive flags are still set.
			setUiVisibilityFlags();
		}
	}

	@Override
	protected void onDestroy()
	{
		log("onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		log("onStop()");
		super.onStop();
		if (gpgsManager != null)
		{
			gpgsManager.onStop();
		}
		// The GameObject and method names must match the ones on the Unity side, or the message is
		// dropped.
		UnityPlayer.UnitySendMessage(FBGS_UNITY_GO_NAME, FBGS_LIFECYCLE_UNITY_METHOD_NAME, "onStop");
	}

	/**
	 * Takes encoded image bytes. A null buffer, or bytes that BitmapFactory cannot decode, clear
	 * the image.
	 */
	public void setOverlay(byte[] buffer)
	{
		Drawable currentDrawable = mOverlay.getDrawable();

		// Bitmap will be null if buffer is null.
		Bitmap bMap = (buffer != null) ? BitmapFactory.decodeByteArray(buffer, 0, buffer.length) : null;

		// The new bitmap is set before the old one is recycled, so the view never draws a recycled
		// bitmap. Nothing else may hold the old bitmap.
		mOverlay.setImageBitmap(bMap);

		// Recycle the previously shown bitmap.
		if (currentDrawable instanceof BitmapDrawable)
		{
			Bitmap existingBitmap = ((BitmapDrawable)currentDrawable).getBitmap();
			if (existingBitmap != null)
			{
				existingBitmap.recycle();
			}
		}
	}

	private void toggleOverlay(boolean active)
	{
		mOverlay.setVisibility((active) ? View.VISIBLE : View.INVISIBLE);

		if (!active)
		{
			// Clear the overlay image and recycle its bitmap.
			setOverlay(null);
		}
	}

	/** Sets the listener, as needed. */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void setUiVisibilityChangeListener()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			contentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						// The system showed its bars: set back to full immersive.
						setUiVisibilityFlags();
					}
				}
			});
		}
	}

	/** Sets the UI visibility flags that make the app lean back full immersive. */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void setUiVisibilityFlags()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && immersiveModeEnabled)
		{
			final int currentFlags = contentView.getSystemUiVisibility();
			// OR only adds bits, so flags that others have set are kept. Below API 19 the
			// immersive flags are 0, so nothing changes.
			final int desiredFlags = currentFlags | immersiveVisibilityFlags;

			// Skips the call when every desired flag is already present.
			if (desiredFlags != currentFlags)
			{
				contentView.setSystemUiVisibility(desiredFlags);
			}
		}
	}

	/** Returns the flags that make the activity lean back full immersive. */
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	private int getImmersiveUiVisibilityFlags()
	{
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) ?
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
				0;
	}

	/** Returns the names of the visibility flags set in the given value. */
	private String getActiveVisibilityFlags(int visibility)
	{
		StringBuilder flags = new StringBuilder();
		// HashMap order is unspecified. The result ends with ", " and is empty when no flag
		// matches.
		for (Map.Entry<Integer, String> entry : VISIBILITY_FLAGS.entrySet())
		{
			if (visibilityFlagsSet(visibility, entry.getKey()))
			{
				flags.append(entry.getValue() + ", ");
			}
		}
		return flags.toString();
	}

	/** Checks whether visibility flags have been set. */
	private boolean visibilityFlagsSet(int visibility, int flags)
	{
		// Every bit of flags must be set, not just any of them.
		return (visibility & flags) == flags;
	}

	public boolean isGpgsManagerAvailable()
	{
		return gpgsManager != null;
	}

	public GooglePlayGameServicesManager getGooglePlayGameServicesManager()
	{
		return gpgsManager;
	}

	public String getAvailableFreeSpaceString()
	{
		// Formats the byte count for display, for example 4096000 as roughly "3.91 MB" or "4.10
		// MB", depending on the platform.
		return Formatter.formatFileSize(this, getAvailableFreeSpaceBytes());
	}

	/** Returns this in bytes. */
	public long getAvailableFreeSpaceBytes()
	{
		File directory = null;

		// getExternalFilesDir can return null even when storage is mounted, so the null check
		// below covers both cases.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			directory = getApplicationContext().getExternalFilesDir(null);
		}

		// If there is no external storage, then use internal storage.
		if (directory == null)
		{
			log("External storage is not available; using internal storage.");

			directory = getApplicationContext().getFilesDir();
		}

		// Stays 0 when neither directory is available.
		long bytesAvailable = 0;

		if (directory != null)
		{
			bytesAvailable = getAvailableStorageForPath(directory.getPath());
		}

		return bytesAvailable;
	}

	/** Returns this in bytes. */
	public long getAvailableInternalStorageBytes()
	{
		long bytesAvailable = 0;

		File directory = getApplicationContext().getFilesDir();

		if (directory != null)
		{
			bytesAvailable = getAvailableStorageForPath(directory.getPath());
		}

		return bytesAvailable;
	}

	/** Returns available storage in bytes for the given path. */
	@SuppressLint("NewApi")
	private long getAvailableStorageForPath(String path)
	{
		long bytesAvailable;

		StatFs stat = new StatFs(path);

		// NOTE: Uses available blocks, instead of free blocks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Counts only blocks the app may use. Example: 1000 blocks of 4096 bytes give 4096000
			// bytes.
			bytesAvailable = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
		}
		else
		{
			// The cast comes before the multiply so the int product cannot overflow. For example,
			// 1000000 blocks of 4096 bytes exceed the int range.
			bytesAvailable = ((long) stat.getAvailableBlocks() * stat.getBlockSize());
		}

		return bytesAvailable;
	}

	/** Returns true, if music was active at activity start. */
	public boolean isMusicActiveAtStart()
	{
		// This is also false when the restart came within one second of the pause.
		return mIsMusicActiveAtStart;
	}
	
	/* Returns the current device default country code in ISO 3166 format. */
	public static String getCountryCode()
	{
		// The value is empty when the locale has no country.
		return Locale.getDefault().getCountry();
	}

	/* Returns the current device default language code in ISO 639 language format. */
	public static String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Logging happens only in DEBUG builds.
	 */
	private static void log(String message) { if (BuildConfig.DEBUG) { Log.d(LOG_TAG, message); } }
	private static void warn(String message) { if (BuildConfig.DEBUG) { Log.w(LOG_TAG, message); } }
	private static void error(String message) { if (BuildConfig.DEBUG) { Log.e(LOG_TAG, message); } }
	private static void error(String message, Throwable t) { if (BuildConfig.DEBUG) { Log.e(LOG_TAG, message, t); } }
}
