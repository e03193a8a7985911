/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;

/** The sign-in UI's entry point; it reports to the session helpers through AdobeAuthManager. */
public class AdobeUXAuthManager
{
	private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

	public static AdobeUXAuthManager getSharedAuthManager()
	{
		return INSTANCE;
	}

	public boolean isAuthenticated()
	{
		return AdobeAuthManager.sharedAuthManager().isAuthenticated();
	}

	public AdobeAuthUserProfile getUserProfile()
	{
		return AdobeAuthManager.sharedAuthManager().getUserProfile();
	}

	/** Shows the sign-in screen over the launcher's activity, which gets its result with the launcher's request code. */
	public void login(AdobeAuthSessionLauncher launcher)
	{
		launcher._activity.startActivityForResult(new Intent(launcher._activity, AdobeAuthSignInActivity.class), launcher._requestCode);
	}

	public void logout()
	{
		AdobeAuthManager.sharedAuthManager().logout();
	}
}
