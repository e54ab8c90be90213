/*
 * Stand-in for Google Play services, which no reachable registry serves: the client that signs
 * the device's Google account in to the games service. connect() reports to the callbacks at once.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mFailedListeners.add(listener);
			return this;
		}

		/** The stand-in shows no popups. */
		public Builder setViewForPopups(View view)
		{
			return this;
		}

		/** The stand-in serves the games API to every client. */
		public Builder addApi(Object api)
		{
			return this;
		}

		/** The stand-in grants every scope. */
		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;

	// The signed-in account; null while not connected.
	private Account mAccount = null;

	private GoogleApiClient(Builder builder)
	{
		mContext = builder.mContext;
		mCallbacks = new ArrayList<>(builder.mCallbacks);
		mFailedListeners = new ArrayList<>(builder.mFailedListeners);
	}

	/**
	 * Signs in the device's Google account. Without the Play services app the connection fails
	 * with no resolution; without an account it fails with SIGN_IN_REQUIRED and the account
	 * picker as its resolution.
	 */
	public void connect()
	{
		if (mAccount != null)
		{
			return;
		}
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS)
		{
			failed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null, "Google Play services is missing."));
			return;
		}
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		if (accounts.length == 0)
		{
			Intent picker = AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE },
					null, null, null, null);
			PendingIntent resolution = PendingIntent.getActivity(mContext, 0, picker, PendingIntent.FLAG_IMMUTABLE);
			failed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution, "Sign-in required."));
			return;
		}
		mAccount = accounts[0];
		for (ConnectionCallbacks callbacks : mCallbacks)
		{
			callbacks.onConnected(null);
		}
	}

	private void failed(ConnectionResult result)
	{
		for (OnConnectionFailedListener listener : mFailedListeners)
		{
			listener.onConnectionFailed(result);
		}
	}

	public void disconnect()
	{
		mAccount = null;
	}

	public boolean isConnected()
	{
		return mAccount != null;
	}

	/** Always false: connect() finishes before it returns. */
	public boolean isConnecting()
	{
		return false;
	}

	/** The signed-in account's name; null while not connected. */
	public String getAccountName()
	{
		return (mAccount != null) ? mAccount.name : null;
	}
}
