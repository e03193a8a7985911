/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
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
