/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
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
}
