/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile
{
	private final String _adobeId;
	private final String _displayName;
	private final String _email;

	public AdobeAuthUserProfile(String adobeId, String displayName, String email)
	{
		_adobeId = adobeId;
		_displayName = displayName;
		_email = email;
	}

	public String getAdobeID()
	{
		return _adobeId;
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public String getEmail()
	{
		return _email;
	}
}
