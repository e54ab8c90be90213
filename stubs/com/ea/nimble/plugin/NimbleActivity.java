/*
 * Stand-in for the maker's SDK activity, which can't be had here: an Activity whose onCreate
 * creates the Unity player and makes it the content view.
 */
package com.ea.nimble.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class NimbleActivity extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new UnityPlayer(this));
	}
}
