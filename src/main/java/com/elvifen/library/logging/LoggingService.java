package com.elvifen.library.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NameValuePair;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * LoggingService defines the core functionality for logging error events to the configured logging endpoint.
 * You can use this service to log error events, including parsing errors, update errors, entitlement errors and download errors.
 * <p/>
 * Events are sent over http in the background.
 */
@Singleton
public class LoggingService
{
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject BackgroundExecutor _backgroundExecutor;

	/**
	 * Fields are set by the injection adapter after this runs, so they are still null inside the
	 * constructor.
	 */
	@Inject
	public LoggingService()
	{
	}

	/**
	 * toString gives the string that is sent as the errorType value.
	 */
	public enum ClientEventErrorType
	{
		xmlParse("xmlParse"),
		jsonParse("jsonParse"),
		entitlement("entitlement"),
		unexpectedResponse("unexpectedResponse"),
		failureResponse("failureResponse"),
		missingData("missingData"),
		extraction("extraction");

		private String _type;

		ClientEventErrorType(String type)
		{
			_type = type;
		}

		@Override public String toString()
		{
			return _type;
		}
	}

	/**
	 * toString gives the string sent under the underlayingReason key inside data.
	 */
	public enum ClientEventUnderlyingReason
	{
		CannotParseResponse("CannotParseResponse"),
		RequestFailed("RequestFailed"),
		MD5Mismatch("MD5Mismatch"),
		ArticleSizeMismatch("ArticleSizeMismatch"),
		ArticleDownloadFailed("ArticleDownloadFailed"),
		CannotAddReceipt("CannotAddReceipt"),
		PurchaseFailed("PurchaseFailed"),
		CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
		MissingPurchaseInfo("MissingPurchaseInfo"),
		WrongUserSignedIn("WrongUserSignedIn"),
		UserNotSignedIn("UserNotSignedIn"),
		PublisherQuotaExceeded("PublisherQuotaExceeded"),
		CannotContactStore("CannotContactStore"),
		CannotLoadArticle("CannotLoadArticle");

		private String _reason;

		ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}

		@Override public String toString()
		{
			return _reason;
		}
	}

	/**
	 * toString gives the string sent as the code query parameter.
	 */
	public enum ClientEvent
	{
		ArticleDownloadStarted("ArticleDownloadStarted"),
		ArticleDownloadCompleted("ArticleDownloadCompleted"),
		ArticleDownloadError("ArticleDownloadError"),
		ArticleManifestError("ArticleManifestError"),
		ArticleParseError("ArticleParseError"),
		ArticleUpdateError("ArticleUpdateError"),
		DynamicBannerDownloadCompleted("DynamicBannerDownloadCompleted"),
		DynamicBannerDownloadStarted("DynamicBannerDownloadStarted"),
		DynamicBannerDownloadError("DynamicBannerDownloadError"),
		DynamicBannerManifestError("DynamicBannerManifestError"),
		DynamicBannerParseError("DynamicBannerParseError"),
		DownloadError("DownloadError"),
		EntitlementError("EntitlementError"),
		EntitlementUpdateError("EntitlementUpdateError"),
		UpdateError("UpdateError");
		private String _event;

		ClientEvent(String event)
		{
			_event = event;
		}

		@Override public String toString()
		{
			return _event;
		}
	}

	/**
	 * This is a helper function that does most of the work around creating log events. It is recommended
	 * that you prefer to use the Builder chain (using {@link com.elvifen.library.logging.LoggingService#createLogBuilder()}) instead.
	 *
	 * @param entityId A unique string value that will identify this issue (common examples are mediaTitleId or bundleId).
	 * @param event    One of the pre-defined event types
	 * @param type     One of the pre-defined error types
	 * @param data     A free form string that you would like to attach to the error report
	 */
	public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType type, String data)
	{
		// A null event or type is passed on as null. A null errorType is skipped by
		// getKeyValuePairsString, so description comes out empty and is not sent.
		String events = (event == null) ? null : event.toString();
		String reason = (type == null) ? null : type.toString();

		Map<String, String> dict = new HashMap<String, String>();
		// For example, jsonParse gives a description of "errorType=jsonParse".
		dict.put("errorType", reason);

		String description = getKeyValuePairsString(dict);
		sendClientEventInBackground(entityId, events, description, data);
	}

	/**
	 * Extended variant that combines the given details into the data string and passes it on to
	 * {@link LoggingService#logClientEvent(String, com.elvifen.library.logging.LoggingService.ClientEvent, com.elvifen.library.logging.LoggingService.ClientEventErrorType, String)} .
	 *
	 * @param entityId               A unique string value that will identify this issue (common examples are mediaTitleId or bundleId).
	 * @param event                  One of the pre-defined event types
	 * @param type                   One of the pre-defined error types
	 * @param articleId              The article id associated with the log event.
	 * @param responseSizeExpected   The expected response size.
	 * @param responseSizeActual     The actual received response size.
	 * @param underlyingReason       The probable reason for the failure.
	 */
	public void logClientEvent(
			String entityId,
			ClientEvent event,
			ClientEventErrorType type,
			String integratorId,
			String articleId,
			String responseSizeExpected,
			String responseSizeActual,
			String message,
			ClientEventUnderlyingReason underlyingReason,
			ClientEventPayload payload)
	{
		// A HashMap has no fixed iteration order, so the order of pairs in data can vary.
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("articleId", articleId);
		dict.put("integratorId", integratorId);
		dict.put("responseSizeActual", responseSizeActual);
		dict.put("responseSizeExpected", responseSizeExpected);
		dict.put("message", message);
		// The server receives the key exactly as spelled here.
		dict.put("underlayingReason", (underlyingReason == null) ? null : underlyingReason.toString());
		String data = getKeyValuePairsString(dict);

		// Payload pairs are appended after one space. An empty data gives " httpStatusCode=404".
		if (payload != null)
		{
			String requestDetails = getKeyValuePairsString(payload.getPropertiesMap());
			data += " " + requestDetails;
		}
		logClientEvent(entityId, event, type, data);
	}

	/**
	 * Call this method to begin defining the data that you wish to send with the LoggingService
	 *
	 * @return A LoggingServiceParameterBuilder which will be used to build the request.
	 */
	public LoggingServiceParameterBuilder createLogBuilder()
	{
		return new LoggingServiceParameterBuilder(this);
	}

	// ************** Supporting Methods *********************

	protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data)
	{
		// Sending happens on the executor, so the caller never waits on the network and never sees
		// a send failure.
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				sendClientEvent(entityId, code, description, data);
			}
		};

		_backgroundExecutor.execute(runner);
	}

	protected void sendClientEvent(String entityId, String code, String description, String data)
	{
		try
		{
			String endPoint = _settingsService.getLoggingEndpoint();
			// When no endpoint is configured, nothing is sent and nothing is logged.
			if (!Strings.isNullOrEmpty(endPoint))
			{
				List<NameValuePair> nameValuePairs = getDefaultQueryParams();

				if (!Strings.isNullOrEmpty(entityId))
				{
					nameValuePairs.add(new NameValuePair("entityId", entityId));
				}
				if (!Strings.isNullOrEmpty(code))
				{
					nameValuePairs.add(new NameValuePair("code", code));
				}
				if (!Strings.isNullOrEmpty(description))
				{
					nameValuePairs.add(new NameValuePair("description", description));
				}
				if (!Strings.isNullOrEmpty(data))
				{
					nameValuePairs.add(new NameValuePair("data", data));
				}

				// The path ends in "?", so the encoded parameters appended next form the query
				// string.
				String endPointReference = UriUtils.combinePathParts(endPoint, "/logClientEvent?");
				Request request = _httpUtils.createRequestBuilder().url(endPointReference + _httpUtils.encodeUrlParameters(nameValuePairs)).build();
				// This is a blocking call, which is acceptable only because it runs on the
				// background executor.
				Response response = _httpUtils.getHttpClient().newCall(request).execute();
				ResponseBody body = response.body();
				try
				{
					if (!response.isSuccessful())
					{
						DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
					}
				}
				finally
				{
					// The body is closed in finally so the connection is released even on an error
					// code. Its content is never read.
					if (body != null)
					{
						body.close();
					}
				}
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here, and any runtime exception reaches the executor.
			DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
		}

	}

	/**
	 * Returns a new mutable list on each call because sendClientEvent appends to it.
	 */
	protected List<NameValuePair> getDefaultQueryParams()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
		nameValuePairs.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
		nameValuePairs.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
		nameValuePairs.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
		nameValuePairs.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
		nameValuePairs.add(new NameValuePair("accountId", _settingsService.getProjectId()));

		return nameValuePairs;
	}

	/**
	 * Helper method to combine a collection of key-value pairs into a single string with the format of
	 * key1=value1 key2=value2 ... keyN=valueN
	 *
	 * @param dict A Map<String, String> of keys and values. null values will be skipped
	 */
	protected String getKeyValuePairsString(Map<String, String> dict)
	{
		String kvPairs = "";
		String delimiter = " ";

		// For example, {a=1, b=null, c=2} becomes "a=1 c=2", in map order.
		for (Map.Entry<String, String> p : dict.entrySet())
		{
			if (p.getValue() != null)
			{
				kvPairs += String.format("%s=%s", p.getKey(), p.getValue()) + delimiter;
			}
		}
		if (!Strings.isNullOrEmpty(kvPairs))
		{
			// This cuts exactly one character, the trailing delimiter, so the delimiter must stay
			// one character long.
			kvPairs = kvPairs.substring(0, kvPairs.length() - 1);
		}
		return kvPairs;
	}

	/**
	 * Helper struct that consolidates all the data values that are used for error handling
	 */
	public static class ClientEventPayload
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		/**
		 * Null fields still go into the map and are dropped later by getKeyValuePairsString.
		 */
		public Map<String, String> getPropertiesMap()
		{
			Map<String, String> prop = new HashMap<String, String>();
			prop.put("httpStatusCode", httpStatusCode);
			prop.put("httpStatusString", httpStatusString);
			prop.put("message", message);
			prop.put("requestUrl", requestUrl);
			prop.put("entitlementTicket", entitlementTicket);

			return prop;
		}
	}
}
