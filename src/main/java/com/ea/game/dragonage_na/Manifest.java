package com.ea.game.dragonage_na;

/**
 * Permission names declared in the application's manifest.
 */
public final class Manifest
{

	public static final class permission
	{
		/**
		 * This string must match the permission name declared in the application's manifest
		 * exactly.
		 */
		public static final String C2D_MESSAGE = "com.ea.game.dragonage_na.permission.C2D_MESSAGE";
	}

}
