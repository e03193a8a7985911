/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/** Follows an activity's lifecycle and reports sign-in status changes to its callback while started. */
public class AdobeAuthSessionHelper
{
	public enum AdobeAuthStatus
	{
		AdobeAuthLoggedIn,
		AdobeAuthLoggedOut,
		AdobeAuthLoginAttemptFailed,
		AdobeAuthLogoutAttemptFailed
	}

	public interface IAdobeAuthStatusCallback
	{
		void call(AdobeAuthStatus status, AdobeAuthException error);
	}

	private final IAdobeAuthStatusCallback _callback;

	public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback)
	{
		_callback = callback;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	/** Reports the current status, then every change until onStop. */
	public void onStart()
	{
		AdobeAuthManager.sharedAuthManager().addStatusCallback(_callback);
		_callback.call(AdobeAuthManager.sharedAuthManager().isAuthenticated() ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
		AdobeAuthManager.sharedAuthManager().removeStatusCallback(_callback);
	}

	public void onDestroy()
	{
		AdobeAuthManager.sharedAuthManager().removeStatusCallback(_callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
