/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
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
