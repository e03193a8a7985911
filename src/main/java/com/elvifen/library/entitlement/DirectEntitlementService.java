/*
 * Signs a user in against a direct-entitlement host. It posts escaped XML credentials, with app
 * id, marketing version and device id as query parameters, and parses the XML reply. The HTTP,
 * device, parser and analytics collaborators arrive by field injection. getToken never returns
 * null: blank credentials or a non-2xx status produce a default response, and in the non-2xx case
 * that response carries the HTTP status.
 */
package com.elvifen.library.entitlement;

import com.google.common.base.Strings;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class DirectEntitlementService
{
	@SuppressWarnings("javadoc")
	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	
	@Inject
	HttpUtils _httpUtils;
	
	@Inject
	SettingsService _settingsService;
	
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	DirectEntitlementParser _xmlParser;
	
	@Inject
	AnalyticsTracker _analyticsTracker;
	
	@Inject
	public DirectEntitlementService()
	{
	}
	
	public DirectEntitlementResponse getToken(String authenticateServiceHost, String username, String password, String bundleIdentifier)
		throws IOException
	{
		// Stays null only until one of the branches below assigns a response.
		DirectEntitlementResponse result = null;
		
		// Only contact the server if both username and password are present
		if (Strings.isNullOrEmpty(username) == false && Strings.isNullOrEmpty(password) == false)
		{
			final String xml = _xmlParser.createCredentialsPayload(username, password);
			
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			urlParams.add(new NameValuePair("appId", bundleIdentifier));
			urlParams.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			urlParams.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
			
			// The host is concatenated as given, so it must include the scheme and must not end
			// with a slash, otherwise the path gets a double slash.
			Request request = _httpUtils.createRequestBuilder()
					.url(authenticateServiceHost + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(urlParams))
					.post(RequestBody.create(CONTENT_TYPE_XML, xml))
					.addHeader("Accept", CONTENT_TYPE_XML.toString())
					.build();
			
			// execute runs synchronously; network failures throw IOException, which getToken
			// passes on to its caller.
			Response response = _httpUtils.getHttpClient().newCall(request).execute();
			
			ResponseBody responseBody = response.body();
			// A default response is created first so the error branch can record the status code
			// on it.
			result = new DirectEntitlementResponse();
			try
			{
				// Only parse if response code is in 200 range
				if (response.isSuccessful())
				{
					result = _xmlParser.parseSignInResponse(responseBody.byteStream());
				}
				else
				{
					result.httpResponseCode = response.code();
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
				}
			}
			finally
			{
				// Closing the body in finally releases the connection whether parsing succeeds or
				// throws.
				if (responseBody != null)
				{
					responseBody.close();
				}
			}
			
			// Fall back to the default response
			if (result == null)
			{
				result = new DirectEntitlementResponse();
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			result = new DirectEntitlementResponse();
		}
		
		return result;
	}
}
