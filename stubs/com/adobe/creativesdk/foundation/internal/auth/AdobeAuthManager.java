/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. There is no sign-in service on this machine: nobody is ever signed in, and a login attempt fails. */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

/** Sign-in state (nobody signed in) and the observers told of its changes. */
public class AdobeAuthManager
{
	private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

	/** A session only a test sets (setSession): no sign-in service issues one here. */
	private AdobeAuthUserProfile _profile = null;
	private String _accessToken = null;

	private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<IAdobeAuthLogoutObserver>();
	private final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> _statusCallbacks = new ArrayList<AdobeAuthSessionHelper.IAdobeAuthStatusCallback>();

	public static AdobeAuthManager sharedAuthManager()
	{
		return INSTANCE;
	}

	public synchronized boolean isAuthenticated()
	{
		return _profile != null;
	}

	/** Null while nobody is signed in. */
	public synchronized AdobeAuthUserProfile getUserProfile()
	{
		return _profile;
	}

	synchronized String getAccessToken()
	{
		return _accessToken;
	}

	/** For tests: the signed-in user and the access token a sign-in service would have issued. */
	public synchronized void setSession(AdobeAuthUserProfile profile, String accessToken)
	{
		_profile = profile;
		_accessToken = accessToken;
	}

	public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver client)
	{
		if (client != null && !_logoutClients.contains(client))
		{
			_logoutClients.add(client);
		}
	}

	public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver client)
	{
		_logoutClients.remove(client);
	}

	public synchronized void addStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback)
	{
		if (!_statusCallbacks.contains(callback))
		{
			_statusCallbacks.add(callback);
		}
	}

	public synchronized void removeStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback)
	{
		_statusCallbacks.remove(callback);
	}

	public void loginAttemptFailed(AdobeAuthException error)
	{
		for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : statusCallbacks())
		{
			callback.call(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed, error);
		}
	}

	/** Ends any session: the logout succeeds at once. */
	public void logout()
	{
		List<IAdobeAuthLogoutObserver> clients;
		synchronized (this)
		{
			_profile = null;
			_accessToken = null;
			clients = new ArrayList<IAdobeAuthLogoutObserver>(_logoutClients);
		}
		for (IAdobeAuthLogoutObserver client : clients)
		{
			client.onSuccess();
		}
		for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : statusCallbacks())
		{
			callback.call(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
		}
	}

	private synchronized List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> statusCallbacks()
	{
		return new ArrayList<AdobeAuthSessionHelper.IAdobeAuthStatusCallback>(_statusCallbacks);
	}
}
