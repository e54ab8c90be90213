package com.ea.games.dragonage;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. It keeps its context for the static parts of the
 * app, such as the notifications, that have no context of their own.
 */
public class DragonAgeApplication extends Application
{
	private static Context sPackageContext = null;

	@Override public void onCreate()
	{
		super.onCreate();
		sPackageContext = getApplicationContext();
	}

	/** Returns the application's context; null before the application is created. */
	public static Context getPackageContext()
	{
		return sPackageContext;
	}
}
