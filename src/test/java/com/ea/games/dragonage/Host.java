package com.ea.games.dragonage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the host device has, the game's launch as its launcher does it, and what reaches Unity. */
public final class Host
{
	public static final String GOOGLE_ACCOUNT = "player@example.com";

	private Host() {}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Installs the Play services app. */
	public static void installPlayServices()
	{
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(playServices);
	}

	public static void addGoogleAccount()
	{
		shadowOf(AccountManager.get(app())).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
	}

	/** The game's activity from the launcher's intent, not created yet. */
	public static ActivityController<DragonAgeActivity> build()
	{
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(DragonAgeActivity.class, launch);
	}

	/** The game as the launcher starts it: created, started, resumed and visible. */
	public static ActivityController<DragonAgeActivity> launch()
	{
		return build().setup();
	}

	/** The messages that the game's scripts received, as the Unity stand-in logs them. */
	public static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}
}
