package com.ea.games.dragonage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device's launcher does, on a device that has the Play services app and a
 * Google account: the application, then DragonAgeActivity created, started and resumed; then it
 * goes to the background and back. Run it with the README's start command: the log shows each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test public void start()
	{
		Host.installPlayServices();
		Host.addGoogleAccount();
		Host.launch()
				.pause().stop()
				.restart().resume();
	}
}
