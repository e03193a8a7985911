/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials
{
	String getClientID();

	String getClientSecret();
}
