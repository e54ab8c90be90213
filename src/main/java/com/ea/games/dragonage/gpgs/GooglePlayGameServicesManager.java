/*
 * Wraps one Google Play Games API client for a host activity and reports results to a Unity
 * GameObject through UnitySendMessage. createManager builds an instance only when Play services
 * are available, and the activity forwards onStart, onStop and onActivityResult, which connect and
 * disconnect the client. Each successful connect reaches onConnected, which fetches a server auth
 * code on a background task and sends a login success or failure message. A failed connection
 * opens a sign-in resolution screen only for a login the user started through doGoogleLogin; the
 * userInitiatedLogin and resolvingError flags are shared by onConnectionFailed and
 * onActivityResult to track this. Leaderboard, achievement and player calls all go through the
 * same client.
 */
package com.ea.games.dragonage.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ea.games.dragonage.BuildConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GooglePlayGameServicesManager implements
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks
{
    
	/**
	 * Request codes tell activity results apart; onActivityResult acts only on the sign-in code,
	 * so results for the leaderboard and achievement screens pass through its switch with no
	 * effect.
	 */
	private static final int LEADERBOARD_INTENT_REQUEST_CODE = 424242;
    private static final int ACHIEVEMENTS_INTENT_REQUEST_CODE = 424243;
	private static final int SIGN_IN_RESOLVE_REQUSET_CODE = 424244;

	public static final String LOG_TAG = "GooglePlayGameServicesManager";

	/**
	 * Every Unity message from this class goes to the GameObject with this name, calling one of
	 * the method names declared below.
	 */
	private static final String GPGS_UNITY_GO_NAME = "GooglePlayGameServicesManager";

	private static final String GPGS_LOGIN_SUCCESS_UNITY_METHOD_NAME = "GoogleLoginSucceeded";
	private static final String GPGS_LOGIN_FAILED_UNITY_METHOD_NAME = "GoogleLoginFailed";

	private static final String GPGS_ACHIEVMENT_LOAD_SUCCESS_UNITY_METHOD_NAME = "GoogleAchievementLoadSucceeded";
	private static final String GPGS_ACHIEVMENT_LOAD_FAILED_UNITY_METHOD_NAME = "GoogleAchievementLoadFailed";

	private Activity mainActivity;

	private GoogleApiClient googleApiClient;

	// OAuth web client id used when requesting the games server auth code.
	private String serverClientId;
	
	/**
	 * Starts empty and is only written by requestAuthCode on success, from its background thread.
	 * getLastAuthCode returns "" until the first successful fetch and keeps the previous code
	 * after a failed refresh.
	 */
	private String authCode = "";

	/**
	 * userInitiatedLogin is set by doGoogleLogin when not connected and gates failure resolution;
	 * resolvingError blocks a second resolution while one screen is open. Both are cleared when
	 * the sign-in result arrives.
	 */
	private boolean userInitiatedLogin = false;
	private boolean resolvingError = false;
	

	/**
	 * Reads the server client id from the application's manifest meta-data, then builds the client
	 * with this object as both connection listener, popups shown over the activity's content view,
	 * the Games API and the games scope. No connection is made here; onStart makes it.
	 */
	public GooglePlayGameServicesManager( Activity mainActivity )
	{
		this.mainActivity = mainActivity;
		
		try {
		    ApplicationInfo appInfo = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
		    serverClientId = appInfo.metaData.getString("com.ea.games.dragonage.serverClientId");
		}
		catch(PackageManager.NameNotFoundException e) {
			error("Failed to find server client id value. Falling back to default value", e);
			serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
		}
		
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder( mainActivity )
				.addOnConnectionFailedListener( this )
				.addConnectionCallbacks( this )
				.setViewForPopups( mainActivity.findViewById(android.R.id.content) )
				.addApi( Games.API )
				.addScope( new Scope("https://www.googleapis.com/auth/games") );

		googleApiClient = builder.build();
	}

	/**
	 * Each connect ends in either onConnected or onConnectionFailed, so starting the activity with
	 * a signed-in account also sends a login message to Unity.
	 */
	public void onStart() {
		googleApiClient.connect();
	}

	public void onStop() {
		googleApiClient.disconnect();
	}

	/**
	 * Handles only the sign-in resolution result. RESULT_OK connects unless a connect is already
	 * running or done; RESULT_RECONNECT_REQUIRED connects unconditionally; a cancel or any other
	 * code disconnects and sends a failure message. Because the flags are cleared first, a failure
	 * of the reconnect made here is not resolved again and sends nothing to Unity.
	 */
	public void onActivityResult( int requestCode, int responseCode, Intent intent )
	{
		switch ( requestCode )
		{
            case SIGN_IN_RESOLVE_REQUSET_CODE:
            {
                userInitiatedLogin = false;
                resolvingError = false;
                
                if ( responseCode == Activity.RESULT_OK )
                {
                    if (!googleApiClient.isConnecting() && !googleApiClient.isConnected() )
                    {
                        googleApiClient.connect();
                    }
                }
                else if ( responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED )
                {
                    googleApiClient.connect();
                }
                else if ( responseCode == Activity.RESULT_CANCELED )
                {
	                warn( "User canceled the login process" );
					googleApiClient.disconnect();
	                UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_LOGIN_FAILED_UNITY_METHOD_NAME, "User canceled" );
                }
                
                else
                {
                    error("Failed to resolve sign-in");
	                googleApiClient.disconnect();
	                String errorMessage = "Unable to connect to Google Play services. [code=" + responseCode + "]";
	                UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_LOGIN_FAILED_UNITY_METHOD_NAME, errorMessage );
                }
                break;
            }
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		requestAuthCode();
	}

	@Override
	public void onConnectionFailed( ConnectionResult result )
	{
        // Only resolve failures of a login started by the user, one at a time.
        if ( userInitiatedLogin && !resolvingError)
        {
            // With no resolution available, the failure message goes straight to Unity and
            // userInitiatedLogin stays set, so a later failure can still be resolved.
            if ( result.hasResolution() )
            {
            	try
                {
            		// Set before the screen starts, so further failure callbacks are ignored until
            		// onActivityResult clears it.
            		resolvingError = true;
            		result.startResolutionForResult(mainActivity, SIGN_IN_RESOLVE_REQUSET_CODE);
                }
            	catch (IntentSender.SendIntentException e) {
					error("onConnectionFailed -- attempting to reconnect");
					// No resolution screen opened, so the retry's failure is handled again.
					resolvingError = false;
					googleApiClient.connect();
            	}
            }
            
            else {
            	String errorMessage = result.getErrorMessage();
            	error("onConnectionFailed [ " + errorMessage + "]");
            	UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_LOGIN_FAILED_UNITY_METHOD_NAME, errorMessage );
            }
            
        }
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	// Public interface methods.
	
	public boolean isLoggedIn()
	{
		log( "isLoggedIn" );
		return googleApiClient.isConnected();
	}

	/**
	 * When already connected this only fetches a fresh auth code and resends the login result;
	 * otherwise it marks the login as user-started so a failure opens the resolution screen.
	 */
	public void doGoogleLogin()
	{
		log( "doGoogleLogin" );

		if (googleApiClient.isConnected())
		{
			// Refresh authcode.
			log("currently connected, refreshing auth code");
			requestAuthCode();
		}
		else
		{
			userInitiatedLogin = true;
			googleApiClient.connect();
		}
	}

	

	public String getLastAuthCode()
	{
		return authCode;
	}

	public void postToLeaderboard( String gpgsLeaderboardId, long score )
	{
		log("postToLeaderboard " + gpgsLeaderboardId + " " + score);
		// The pending result is not kept, so Unity learns nothing of whether the score was
		// accepted.
		Games.Leaderboards.submitScore( googleApiClient, gpgsLeaderboardId, score );
	}

	public void showLeaderboard( String gpgsLeaderboardId )
	{
		log("showLeaderboard " + gpgsLeaderboardId);

		if ( googleApiClient.isConnected() )
		{
			Intent intent = Games.Leaderboards.getLeaderboardIntent( googleApiClient, gpgsLeaderboardId );
			mainActivity.startActivityForResult( intent, LEADERBOARD_INTENT_REQUEST_CODE );
		}
		else
		{
			warn("Cannot show leaderboard: games client not connected");
		}
	}

	/**
	 * Returns "" when the API reports no current player.
	 */
	public String getCurrentPlayerName()
	{
		log( "getCurrentPlayerName" );
		String playerName = "";
		Player player = Games.Players.getCurrentPlayer( googleApiClient );
		
		if ( player != null )
		{
			playerName = player.getDisplayName();
		}
		
		else
		{
			log( "getCurrentPlayerName: no current player exists" );
		}
		
		return playerName;
	}

	public void doLogOut()
	{
		log( "doLogOut" );
		if ( googleApiClient.isConnected() && googleApiClient != null && googleApiClient.isConnected() )
		{
			Games.signOut( googleApiClient );
			googleApiClient.disconnect();
		}
	}

	public void unlockAchievement( String achievementId )
	{
		log("unlockAchievement " + achievementId);
		Games.Achievements.unlock( googleApiClient, achievementId );
	}

	public void incrementAchievement( String achievementId, int amount )
	{
		log("incrementAchievement " + achievementId + " " + amount);
		Games.Achievements.increment( googleApiClient, achievementId, amount );
	}

	public void showAchievements()
	{
		log("showAchievements");
		
		if ( googleApiClient.isConnected() )
		{
			Intent intent = Games.Achievements.getAchievementsIntent( googleApiClient );
			// Starts the screen from Unity's current activity rather than mainActivity.
			UnityPlayer.currentActivity.startActivityForResult( intent, ACHIEVEMENTS_INTENT_REQUEST_CODE );
		}
		else
		{
			warn( "Couldn't show achievements because the games client isn't connected." );
		}
	}


	/**
	 * Returns null when Play services are not reported available; the host activity checks for
	 * null before each forwarded call.
	 */
	public static GooglePlayGameServicesManager createManager( Activity mainActivity )
	{
		GooglePlayGameServicesManager gpgsManager;

		if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( mainActivity ) == ConnectionResult.SUCCESS )
		{
			gpgsManager = new GooglePlayGameServicesManager( mainActivity );
		}
		else
		{
			gpgsManager = null;
			warn("Google Play Services are unavailable; unable to create GPGS manager!");
		}

		return gpgsManager;
	}

	/**
	 * Blocks the calling thread for up to 30 seconds. On success it sends the ids of unlocked
	 * achievements only, each followed by a comma: two unlocked ids a and b give "a,b,", and none
	 * gives "". On failure it sends the numeric status code as a string. The result is released in
	 * both branches before the message is sent.
	 */
	public void loadAchievements()
	{
		PendingResult<Achievements.LoadAchievementsResult> pr = Games.Achievements.load( googleApiClient, false );
		Achievements.LoadAchievementsResult result = pr.await(30, TimeUnit.SECONDS);
		int statusCode = result.getStatus().getStatusCode();
		if ( statusCode ==  GamesStatusCodes.STATUS_OK )
		{
			StringBuilder achieveResponse = new StringBuilder();
			AchievementBuffer achieveBuffer= result.getAchievements();
			
			Iterator<Achievement> achievmentIterator = achieveBuffer.iterator();
			while ( achievmentIterator.hasNext() )
			{
				Achievement achieve = achievmentIterator.next();
				
				if ( achieve.getState() == Achievement.STATE_UNLOCKED )
				{
					achieveResponse.append( achieve.getAchievementId() );
					achieveResponse.append( "," );
				}
			}
			
			
			result.release();
			UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_ACHIEVMENT_LOAD_SUCCESS_UNITY_METHOD_NAME, achieveResponse.toString() );
		}
		
		else
		{
			warn("Achievement load failed with error code " + statusCode);
			result.release();
			UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME,
					GPGS_ACHIEVMENT_LOAD_FAILED_UNITY_METHOD_NAME, Integer.toString(statusCode) );
		}

	}

	/**
	 * Waits without a timeout for the auth code, then sends success with the code or failure with
	 * the status message to Unity, both from the background thread.
	 */
	private void requestAuthCode()
	{
		// The blocking await() call is run in an async task, off the UI thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				PendingResult<Games.GetServerAuthCodeResult> pendingResult = Games.getGamesServerAuthCode(googleApiClient, serverClientId);
				Games.GetServerAuthCodeResult result = pendingResult.await();
				if ( result.getStatus().isSuccess() )
				{
					authCode = result.getCode();
					UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_LOGIN_SUCCESS_UNITY_METHOD_NAME, authCode );
				}
				else
				{
					String errorMessage = result.getStatus().getStatusMessage();
					error("onConnected [ " + errorMessage + "]");
					UnityPlayer.UnitySendMessage( GPGS_UNITY_GO_NAME, GPGS_LOGIN_FAILED_UNITY_METHOD_NAME, errorMessage );
				}

				return authCode;
			}
		};
		task.execute();
	}

	/**
	 * These log only when BuildConfig.DEBUG is true.
	 */
	private static void log(String message) { if (BuildConfig.DEBUG) { Log.d(LOG_TAG, message); } }
	private static void warn(String message) { if (BuildConfig.DEBUG) { Log.w(LOG_TAG, message); } }
	private static void error(String message) { if (BuildConfig.DEBUG) { Log.e(LOG_TAG, message); } }
	private static void error(String message, Throwable t) { if (BuildConfig.DEBUG) { Log.e(LOG_TAG, message, t); } }
}
