/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/** What a login is started from: the activity and the request code its result comes back with. */
public class AdobeAuthSessionLauncher
{
	final Activity _activity;
	final int _requestCode;

	AdobeAuthSessionLauncher(Activity activity, int requestCode)
	{
		_activity = activity;
		_requestCode = requestCode;
	}

	public static class Builder
	{
		private Activity _activity = null;
		private int _requestCode = 0;

		public Builder withActivity(Activity activity)
		{
			_activity = activity;
			return this;
		}

		public Builder withRequestCode(int requestCode)
		{
			_requestCode = requestCode;
			return this;
		}

		public AdobeAuthSessionLauncher build()
		{
			return new AdobeAuthSessionLauncher(_activity, _requestCode);
		}
	}
}
