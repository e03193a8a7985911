/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public final class AdobeCSDKFoundation
{
	private AdobeCSDKFoundation()
	{
	}

	/** Keeps the app's context: the sign-in reads the app's settings through it. */
	public static void initializeCSDKFoundation(Context context)
	{
		AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(context);
	}
}
