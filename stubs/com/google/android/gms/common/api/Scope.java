/*
 * Stand-in for Google Play services, which no reachable registry serves: an OAuth scope that a
 * client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope
{
	private final String mScopeUri;

	public Scope(String scopeUri)
	{
		mScopeUri = scopeUri;
	}
}
