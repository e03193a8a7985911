/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService
{
	private static final AdobeAuthIdentityManagementService INSTANCE = new AdobeAuthIdentityManagementService();

	private AdobeAuthIMSEnvironment _environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;

	public static AdobeAuthIdentityManagementService getSharedInstance()
	{
		return INSTANCE;
	}

	public synchronized void setEnvironment(AdobeAuthIMSEnvironment environment)
	{
		_environment = environment;
	}

	/** The signed-in user's access token; null while nobody is signed in. */
	public String getAccessToken()
	{
		return AdobeAuthManager.sharedAuthManager().getAccessToken();
	}
}
