/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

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

	/** No sign-in service answers: the attempt fails. */
	public void login(AdobeAuthSessionLauncher launcher)
	{
		AdobeAuthManager.sharedAuthManager().loginAttemptFailed(new AdobeAuthException("No sign-in service"));
	}

	public void logout()
	{
		AdobeAuthManager.sharedAuthManager().logout();
	}
}
