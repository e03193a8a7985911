/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public class AdobeCommonApplicationContextHolder
{
	private static final AdobeCommonApplicationContextHolder INSTANCE = new AdobeCommonApplicationContextHolder();

	private Context _applicationContext = null;

	public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder()
	{
		return INSTANCE;
	}

	public synchronized void setApplicationContext(Context context)
	{
		_applicationContext = context;
	}

	public synchronized Context getApplicationContext()
	{
		return _applicationContext;
	}
}
