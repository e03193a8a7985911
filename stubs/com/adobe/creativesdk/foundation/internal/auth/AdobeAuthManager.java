/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** Sign-in state, the sign-in itself and the observers told of its changes. */
public class AdobeAuthManager
{
	private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

	/** The signed-in account (its email is its Adobe ID, name and email) and the token its server issued. */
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

	/**
	 * Signs the account in at {entitlement endpoint}/SignInWithCredentials, the endpoint the app's
	 * configuration service gives, and keeps the token issued. Blocks: call it off the main thread.
	 * The activity that asked reports the new status to its callback when it starts again
	 * (AdobeAuthSessionHelper.onStart).
	 */
	public void signIn(String email, String password) throws AdobeAuthException
	{
		String result;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(entitlementEndpoint() + "/SignInWithCredentials").openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(("<credentials><emailAddress>" + xml(email) + "</emailAddress><password>" + xml(password)
						+ "</password></credentials>").getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new AdobeAuthException("The email address or password is not right.");
			}
			result = tag(connection.getInputStream(), "authToken");
		}
		catch (IOException | RuntimeException e)
		{
			throw new AdobeAuthException("The sign-in service cannot be reached: " + e);
		}
		synchronized (this)
		{
			_profile = new AdobeAuthUserProfile(email, email, email);
			_accessToken = result;
		}
	}

	/** The app's settings name the configuration service; its "entitlement" endpoint signs in. */
	private static String entitlementEndpoint() throws IOException
	{
		Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
		int settings = context.getResources().getIdentifier("application_settings", "raw", context.getPackageName());
		String configuration = tag(context.getResources().openRawResource(settings), "ConfigurationService");
		return tag(new URL(configuration + "/1?role=viewer").openStream(), "entitlement");
	}

	/** The text of the first element with this name in the XML read from in (closed after). */
	private static String tag(InputStream in, String name) throws IOException
	{
		try (InputStream xml = in)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document doc = factory.newDocumentBuilder().parse(xml);
			return doc.getElementsByTagName(name).item(0).getTextContent().trim();
		}
		catch (Exception e)
		{
			throw new IOException("no " + name + " in the answer", e);
		}
	}

	private static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
