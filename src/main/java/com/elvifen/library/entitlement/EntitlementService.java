package com.elvifen.library.entitlement;

import android.content.Context;

import com.google.common.base.Strings;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.auth.AuthenticationProvider;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.purchasing.Receipt;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NameValuePair;
import com.elvifen.library.utils.PreferencesService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the entitlement server, and the app's AuthenticationProvider (ApplicationModule binds
 * one to the other).
 *
 * <p>Requests (E = SettingsService.getEntitlementEndpoint(), the configuration's "entitlement"
 * endpoint; P = the project id, URL-encoded). Every request carries the common headers of
 * HttpUtils.createRequestBuilder, {@code Accept: application/json}, {@value #DEVICE_ID_HEADER}:
 * &lt;device id&gt; (D: the uuid the web sign-in page is also given; a receipt added from a device
 * entitles that device) and, while a user is signed in, {@value #AUTH_TOKEN_HEADER}: &lt;token&gt;.
 * Bodies are JSON ({@code application/json}).
 * <ul>
 * <li>GET E/projects/P?bundleId=B &rarr; {"accessTicket": {"ticket", "signature", "signingKeyId"},
 *     "authentication": {"enabled", "required", "usesWebView", "signInUrl", "webSignInUrl"},
 *     "authToken": the token of a web sign-in made on device D (WebViewAuthenticationFragment
 *     passes the same uuid to the sign-in page), or null}</li>
 * <li>GET E/projects/P/entitlements?productId=A&amp;productId=B &rarr; {"entitlements": [{"productId",
 *     "sources": [..], "subscriberId", "subscriberType", "duration" (ms), "timeStamp" (ms),
 *     "accessTicket", "signature", "signingKeyId"}]}; a product id that is not listed is not entitled</li>
 * <li>GET E/projects/P/offers?productId=A&amp;... &rarr; {"offers": [{"id", "label", "description",
 *     "price", "type", "isFree"}]}</li>
 * <li>GET E/projects/P/subscriptions &rarr; {"subscriptionState": {..} or null}</li>
 * <li>POST E/projects/P/receipts {"store", "productId", "purchaseData", "signature"} &rarr; 200 with
 *     the entitlements answer above; 400/403 = the store receipt is not valid; 412 = the project has
 *     no store key configured</li>
 * <li>POST E/projects/P/visibility {"&lt;collection name&gt;": "&lt;restricted metadata&gt;", ..}
 *     &rarr; {"timestamp", "duration", "hash", "contentVisibilityMap": {"name": true|false}}</li>
 * <li>GET E/projects/P/previews &rarr; {"enabled", "period", "threshold", "nextPeriodStart",
 *     "remainingPreviews", "consumedPreviews": [article names]};
 *     POST E/projects/P/previews {"articleName"} answers the same after counting the view</li>
 * <li>GET E/projects/P/user (with the token header) &rarr; 200 {"authToken": current or renewed token};
 *     401/403 when the token is not (or no longer) valid. DELETE E/projects/P/user (with the token
 *     header) ends the sign-in, the device's web sign-in too; its answer is not checked</li>
 * <li>Sign-in with credentials: DirectEntitlementService's POST
 *     &lt;authentication.signInUrl&gt;/SignInWithCredentials (XML, see PROTOCOL.md)</li>
 * </ul>
 * Any other status is an error. Nothing is granted without the server's answer.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
	/** Delivery request headers carrying an entitlement's (or the project's) signed ticket. */
	public static final String SIGNATURE_HEADER = "x-dps-signature";
	public static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
	public static final String TICKET_HEADER = "x-dps-ticket";

	/** Header carrying the signed-in user's token to the entitlement server. */
	public static final String AUTH_TOKEN_HEADER = "x-dps-auth-token";
	/** Header carrying the device id to the entitlement server. */
	public static final String DEVICE_ID_HEADER = "x-dps-device-id";

	static final String AUTH_TOKEN_PREFERENCE = "EntitlementAuthToken";
	private static final MediaType JSON = MediaType.parse("application/json");

	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject EntitlementParser _parser;
	@Inject DirectEntitlementService _directEntitlementService;
	@Inject PreferencesService _preferencesService;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject Context _context;

	/** Static, as ApplicationModule lists this class among its static injections (as Entitlement). */
	@Inject static PersistenceManager _persistenceManager;

	private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
	private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
	private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

	// State, guarded by this.
	private String _projectId = null;
	private EntitlementParser.ProjectInfo _projectInfo = null;
	private String _authToken = null;
	private boolean _authTokenRead = false;
	private final Map<String, Entitlement> _entitlements = new HashMap<String, Entitlement>();
	private boolean _entitlementsRead = false;
	private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();
	private ArticlePreviewResponse _previews = null;
	private boolean _meteringToastShown = false;

	@Inject
	public EntitlementService(SignalFactory signalFactory)
	{
		_changedSignal = signalFactory.createSignal();
		_entitlementsChangedSignal = signalFactory.createSignal();
		_previewsDepletedSignal = signalFactory.createSignal();
	}

	// ****************************************
	// *  Signals                             *
	// ****************************************

	/** "isAuthenticated" and "isAuthenticationEnabled" (Boolean values), "authTokenChanged" (the token). */
	@Override
	public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
	{
		return _changedSignal;
	}

	/** The product ids whose entitlement was granted, changed or withdrawn. */
	public Signal<List<String>> getEntitlementsChangedSignal()
	{
		return _entitlementsChangedSignal;
	}

	/** Dispatches true when the last metered preview has been used. */
	public Signal<Boolean> getPreviewsDepletedSignal()
	{
		return _previewsDepletedSignal;
	}

	// ****************************************
	// *  Project                             *
	// ****************************************

	/** Preflight: the project the user opened replaces the configured one. */
	public void setProjectId(String projectId)
	{
		synchronized (this)
		{
			if (projectId == null ? _projectId == null : projectId.equals(_projectId))
			{
				return;
			}
			_projectId = projectId;
			_projectInfo = null;
			_entitlements.clear();
			_offers.clear();
			_previews = null;
		}
	}

	public String getBundleId()
	{
		return _context.getPackageName();
	}

	/**
	 * Reads the project's access ticket and sign-in settings (and the token of a web sign-in made on
	 * this device), then its metering state.
	 */
	public void refreshProjectInfo() throws IOException
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("bundleId", getBundleId()));
		Answer answer = send(createRequest("", params).get());
		answer.requireSuccess();
		EntitlementParser.ProjectInfo info = _parser.parseProjectInfo(answer.stream());

		boolean wasEnabled;
		synchronized (this)
		{
			wasEnabled = isAuthenticationEnabled();
			_projectInfo = info;
		}
		if (wasEnabled != info.authentication.enabled)
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", wasEnabled, info.authentication.enabled, null));
		}
		if (info.authToken != null && !info.authToken.equals(getAssociatedToken()))
		{
			setAuthToken(info.authToken);
		}

		try
		{
			ArticlePreviewResponse previews = readPreviews(send(createRequest("/previews", null).get()));
			synchronized (this)
			{
				_previews = previews;
			}
		}
		catch (IOException e)
		{
			DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to read the metering state");
		}
	}

	public synchronized ProjectAccessTicket getProjectAccessTicket()
	{
		return _projectInfo == null ? null : _projectInfo.accessTicket;
	}

	public synchronized boolean isAuthenticationRequired()
	{
		return _projectInfo != null && _projectInfo.authentication.required;
	}

	@Override
	public synchronized boolean isAuthenticationEnabled()
	{
		return _projectInfo != null && _projectInfo.authentication.enabled;
	}

	@Override
	public synchronized boolean isAuthenticationUsingWebView()
	{
		return _projectInfo != null && _projectInfo.authentication.usesWebView;
	}

	public synchronized String getWebAuthenticationBaseURL()
	{
		return _projectInfo == null ? null : _projectInfo.authentication.webSignInUrl;
	}

	// ****************************************
	// *  Authentication                      *
	// ****************************************

	@Override
	public synchronized boolean isAuthenticated()
	{
		return getAuthToken() != null;
	}

	public synchronized String getAssociatedToken()
	{
		return getAuthToken();
	}

	/**
	 * Signs in with credentials at the project's sign-in service (or at authenticationUrl when one
	 * is given), then checks the token with the entitlement server. Refused credentials throw an
	 * INVALID_CREDENTIALS EntitlementException; network failures a temporary one.
	 */
	@Override
	public boolean authenticate(String username, String password, String authenticationUrl) throws Exception
	{
		try
		{
			String signInUrl = authenticationUrl;
			if (signInUrl == null)
			{
				if (getProjectAccessTicket() == null)
				{
					refreshProjectInfo();
				}
				synchronized (this)
				{
					signInUrl = _projectInfo == null ? null : _projectInfo.authentication.signInUrl;
				}
			}
			if (Strings.isNullOrEmpty(signInUrl))
			{
				throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "The project has no sign-in service");
			}

			DirectEntitlementResponse response = _directEntitlementService.getToken(signInUrl, username, password, getBundleId());
			if (response.token == null)
			{
				// No answer, or a server error, may pass; a refusal does not.
				boolean temporary = response.httpResponseCode == -1 || response.httpResponseCode >= 500;
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
						"Sign-in refused (" + response.httpResponseCode + ", " + response.errorCode + ")", temporary);
			}

			authenticateWithToken(response.token);
			return true;
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Sign-in failed");
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, String.valueOf(e.getMessage()), true);
		}
	}

	/**
	 * Accepts a token (from the sign-in service or handed in by the web code) once the entitlement
	 * server confirms it.
	 */
	public void authenticateWithToken(String token) throws IOException, EntitlementException
	{
		Answer answer = send(createRequest("/user", null, token).get());
		if (answer.code == 401 || answer.code == 403)
		{
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "The entitlement server refused the token");
		}
		if (!answer.isSuccessful())
		{
			throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Unexpected answer " + answer.code + " to the token check");
		}
		String confirmed = _parser.parseAuthToken(answer.stream());
		setAuthToken(confirmed != null ? confirmed : token);
	}

	/**
	 * Asks the entitlement server to renew the token; a token it no longer accepts signs the user
	 * out.
	 */
	public void refreshAuthToken() throws IOException
	{
		String token = getAssociatedToken();
		if (token == null)
		{
			return;
		}
		Answer answer = send(createRequest("/user", null, token).get());
		if (answer.code == 401 || answer.code == 403)
		{
			logout();
			return;
		}
		answer.requireSuccess();
		String renewed = _parser.parseAuthToken(answer.stream());
		if (renewed != null)
		{
			setAuthToken(renewed);
		}
	}

	/**
	 * Forgets the token and every entitlement the user had (they are read again for the next
	 * user).
	 */
	@Override
	public void logout()
	{
		String signedInToken = getAssociatedToken();
		if (signedInToken != null)
		{
			try
			{
				send(createRequest("/user", null, signedInToken).delete());
			}
			catch (IOException e)
			{
				DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to end the sign-in at the entitlement server");
			}
		}

		String oldToken;
		List<String> withdrawn = new ArrayList<String>();
		synchronized (this)
		{
			oldToken = getAuthToken();
			_authToken = null;
			_preferencesService.setString(AUTH_TOKEN_PREFERENCE, null);
			readStoredEntitlements();
			for (Entitlement entitlement : _entitlements.values())
			{
				if (entitlement.isEntitlement())
				{
					withdrawn.add(entitlement.getProductId());
				}
			}
			_entitlements.clear();
		}
		if (!withdrawn.isEmpty())
		{
			_persistenceManager.clearTable(Entitlement.class);
			_entitlementsChangedSignal.dispatch(withdrawn);
		}
		if (oldToken != null)
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", true, false, null));
		}
	}

	// ****************************************
	// *  Entitlements                        *
	// ****************************************

	public Entitlement getExistingEntitlement(List<String> productIds)
	{
		return getExistingEntitlement(productIds, false);
	}

	/**
	 * Returns a granted entitlement for any of the product ids; else, when every product id is
	 * known not to be entitled, a non-entitlement (isEntitlement() false); else null, meaning the
	 * server has to be asked (refreshEntitlements). Expired entitlements count only when accepted.
	 */
	public synchronized Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpiredEntitlements)
	{
		if (productIds == null || productIds.isEmpty())
		{
			return null;
		}
		readStoredEntitlements();

		Entitlement notEntitled = null;
		boolean allKnown = true;
		for (String productId : productIds)
		{
			Entitlement entitlement = _entitlements.get(productId);
			if (entitlement == null)
			{
				allKnown = false;
			}
			else if (entitlement.isEntitlement())
			{
				if (acceptExpiredEntitlements || !entitlement.isExpired())
				{
					return entitlement;
				}
				allKnown = false;
			}
			else
			{
				notEntitled = entitlement;
			}
		}
		return allKnown ? notEntitled : null;
	}

	public void refreshEntitlements(List<String> productIds) throws IOException
	{
		if (productIds == null || productIds.isEmpty())
		{
			return;
		}
		Answer answer = send(createRequest("/entitlements", productIdParameters(productIds)).get());
		answer.requireSuccess();
		storeEntitlements(productIds, _parser.parseResponse(answer.stream(), EntitlementDetailsResponse.class));
	}

	/** Asks only for the product ids nothing is known about yet. */
	public void prefetchEntitlements(List<String> productIds) throws IOException
	{
		List<String> unknown = new ArrayList<String>();
		synchronized (this)
		{
			readStoredEntitlements();
			for (String productId : productIds)
			{
				if (!_entitlements.containsKey(productId) && !unknown.contains(productId))
				{
					unknown.add(productId);
				}
			}
		}
		refreshEntitlements(unknown);
	}

	/** Forgets what is known to be not entitled, so it is asked again. */
	public synchronized void clearNonEntitlements()
	{
		List<String> notEntitled = new ArrayList<String>();
		for (Map.Entry<String, Entitlement> entry : _entitlements.entrySet())
		{
			if (!entry.getValue().isEntitlement())
			{
				notEntitled.add(entry.getKey());
			}
		}
		for (String productId : notEntitled)
		{
			_entitlements.remove(productId);
		}
	}

	/**
	 * Hands a store receipt to the entitlement server, which checks it with the store and answers
	 * with the entitlements it grants.
	 */
	public void addReceipt(Receipt receipt) throws IOException, EntitlementException
	{
		if (receipt == null || receipt.productId == null)
		{
			throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "No receipt");
		}
		String body = _parser.createReceiptPayload("GooglePlay", receipt);
		Answer answer = send(createRequest("/receipts", null).post(RequestBody.create(JSON, body)));
		if (answer.code == 400 || answer.code == 403)
		{
			throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "The receipt for " + receipt.productId + " was refused");
		}
		if (answer.code == 412)
		{
			throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "The project has no store key");
		}
		answer.requireSuccess();
		List<String> productIds = new ArrayList<String>();
		productIds.add(receipt.productId);
		storeEntitlements(productIds, _parser.parseResponse(answer.stream(), EntitlementDetailsResponse.class));
	}

	public String getSubscriptionInfo() throws IOException, EntitlementException
	{
		Answer answer = send(createRequest("/subscriptions", null).get());
		if (answer.code == 401 || answer.code == 403)
		{
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Subscription info refused");
		}
		answer.requireSuccess();
		return _parser.parseSubscriptions(answer.stream()).subscriptionState;
	}

	public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedContentMetadata) throws IOException
	{
		String body = _parser.createVisibilityPayload(restrictedContentMetadata);
		Answer answer = send(createRequest("/visibility", null).post(RequestBody.create(JSON, body)));
		answer.requireSuccess();
		return _parser.parseResponse(answer.stream(), ContentVisibilityResponse.class);
	}

	// ****************************************
	// *  Offers                              *
	// ****************************************

	/**
	 * The offers last read for the element, or null when none were read yet. Kept by entity id: a
	 * filtered collection refreshes its offers through its unfiltered collection.
	 */
	public synchronized List<Offer> getExistingOffers(ContentElement<?> element)
	{
		return _offers.get(element.getEntityId());
	}

	public void refreshOffers(ContentElement<?> element) throws IOException
	{
		List<String> productIds = element.getProductIds();
		List<Offer> offers;
		if (productIds == null || productIds.isEmpty())
		{
			offers = new ArrayList<Offer>();
		}
		else
		{
			Answer answer = send(createRequest("/offers", productIdParameters(productIds)).get());
			answer.requireSuccess();
			offers = _parser.parseOffers(answer.stream());
		}
		synchronized (this)
		{
			_offers.put(element.getEntityId(), offers);
		}
	}

	// ****************************************
	// *  Metering                            *
	// ****************************************

	public synchronized boolean isMeteringEnabled()
	{
		return _previews != null && _previews.enabled;
	}

	/** A metered article can be previewed while previews are left, or when it was previewed before. */
	public synchronized boolean canPreview(Article article)
	{
		return isMeteringEnabled()
				&& article.getAccessState() == AccessState.METERED
				&& (_previews.remainingPreviews > 0 || _previews.consumedPreviews.contains(article.getName()));
	}

	/** True once per run, while metering is on. */
	public synchronized boolean shouldShowMeteringToast()
	{
		if (isMeteringEnabled() && !_meteringToastShown)
		{
			_meteringToastShown = true;
			return true;
		}
		return false;
	}

	/** Counts a completed preview dwell with the server. */
	public void registerArticleViewed(Article article)
	{
		try
		{
			String body = _parser.createArticleViewedPayload(article.getName());
			ArticlePreviewResponse previews = readPreviews(send(createRequest("/previews", null).post(RequestBody.create(JSON, body))));
			boolean depleted;
			synchronized (this)
			{
				depleted = previews.remainingPreviews <= 0 && (_previews == null || _previews.remainingPreviews > 0);
				_previews = previews;
			}
			if (depleted)
			{
				_previewsDepletedSignal.dispatch(true);
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.METERING, e, "Failed to register the preview of %s", article.getName());
		}
	}

	// ****************************************
	// *  Internals                           *
	// ****************************************

	private ArticlePreviewResponse readPreviews(Answer answer) throws IOException
	{
		answer.requireSuccess();
		ArticlePreviewResponse previews = _parser.parseResponse(answer.stream(), ArticlePreviewResponse.class);
		if (previews.consumedPreviews == null)
		{
			previews.consumedPreviews = new java.util.HashSet<String>();
		}
		return previews;
	}

	private synchronized String getAuthToken()
	{
		if (!_authTokenRead)
		{
			_authTokenRead = true;
			if (_authToken == null)
			{
				_authToken = _preferencesService.getString(AUTH_TOKEN_PREFERENCE);
			}
		}
		return _authToken;
	}

	private void setAuthToken(String token)
	{
		String oldToken;
		synchronized (this)
		{
			oldToken = getAuthToken();
			_authToken = token;
			_preferencesService.setString(AUTH_TOKEN_PREFERENCE, token);
		}
		// What was known not to be entitled may be entitled for this user.
		clearNonEntitlements();
		if (oldToken == null)
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", false, true, null));
		}
		else if (!oldToken.equals(token))
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", oldToken, token, null));
		}
	}

	/** Loads the entitlements kept in the database, once. */
	private void readStoredEntitlements()
	{
		if (_entitlementsRead)
		{
			return;
		}
		_entitlementsRead = true;
		try
		{
			for (Entitlement entitlement : Entitlement.getDao().queryForAll())
			{
				if (!_entitlements.containsKey(entitlement.getProductId()))
				{
					_entitlements.put(entitlement.getProductId(), entitlement);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to read the stored entitlements");
		}
	}

	/**
	 * Keeps the server's answer for the asked product ids: the listed ones as granted, the others as
	 * not entitled. Dispatches the ids whose state changed.
	 */
	private void storeEntitlements(List<String> askedProductIds, EntitlementDetailsResponse response)
	{
		Map<String, Entitlement> answered = new HashMap<String, Entitlement>();
		for (EntitlementDescriptor descriptor : response.entitlements)
		{
			if (descriptor != null && descriptor.productId != null)
			{
				answered.put(descriptor.productId, new Entitlement(descriptor));
			}
		}
		for (String productId : askedProductIds)
		{
			if (!answered.containsKey(productId))
			{
				EntitlementDescriptor none = new EntitlementDescriptor();
				none.productId = productId;
				answered.put(productId, new Entitlement(none));
			}
		}

		List<String> changed = new ArrayList<String>();
		List<Entitlement> toSave = new ArrayList<Entitlement>();
		List<Entitlement> toDelete = new ArrayList<Entitlement>();
		synchronized (this)
		{
			readStoredEntitlements();
			for (Map.Entry<String, Entitlement> entry : answered.entrySet())
			{
				Entitlement entitlement = entry.getValue();
				Entitlement old = _entitlements.put(entry.getKey(), entitlement);
				boolean wasEntitled = old != null && old.isEntitlement();
				if (entitlement.isEntitlement())
				{
					toSave.add(entitlement);
				}
				else if (wasEntitled)
				{
					toDelete.add(old);
				}
				if (wasEntitled != entitlement.isEntitlement() || (wasEntitled && !old.equals(entitlement)))
				{
					changed.add(entry.getKey());
				}
			}
		}
		for (Entitlement entitlement : toDelete)
		{
			entitlement.unpersist();
		}
		for (Entitlement entitlement : toSave)
		{
			entitlement.persist();
		}
		if (!changed.isEmpty())
		{
			_entitlementsChangedSignal.dispatch(changed);
		}
	}

	private static List<NameValuePair> productIdParameters(List<String> productIds)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String productId : productIds)
		{
			params.add(new NameValuePair("productId", productId));
		}
		return params;
	}

	private Request.Builder createRequest(String path, List<NameValuePair> params) throws IOException
	{
		return createRequest(path, params, getAssociatedToken());
	}

	private Request.Builder createRequest(String path, List<NameValuePair> params, String authToken) throws IOException
	{
		String endpoint = _settingsService.getEntitlementEndpoint();
		if (Strings.isNullOrEmpty(endpoint))
		{
			throw new IOException("No entitlement endpoint configured");
		}
		String projectId;
		synchronized (this)
		{
			projectId = _projectId != null ? _projectId : _settingsService.getProjectId();
		}
		if (Strings.isNullOrEmpty(projectId))
		{
			throw new IOException("No project id");
		}

		StringBuilder url = new StringBuilder(endpoint).append("/projects/").append(URLEncoder.encode(projectId, "UTF-8")).append(path);
		if (params != null && !params.isEmpty())
		{
			url.append('?').append(_httpUtils.encodeUrlParameters(params));
		}
		Request.Builder builder = _httpUtils.createRequestBuilder().url(url.toString()).addHeader("Accept", JSON.toString());
		String deviceId = _analyticsTracker.getDeviceId();
		if (deviceId != null)
		{
			builder.addHeader(DEVICE_ID_HEADER, deviceId);
		}
		if (authToken != null)
		{
			builder.addHeader(AUTH_TOKEN_HEADER, authToken);
		}
		return builder;
	}

	private Answer send(Request.Builder builder) throws IOException
	{
		Request request = builder.build();
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();
		try
		{
			if (!response.isSuccessful())
			{
				DpsLog.w(DpsLogCategory.ENTITLEMENT, "Entitlement server answered %d to %s", response.code(), request.url().encodedPath());
			}
			return new Answer(response.code(), body == null ? new byte[0] : body.bytes());
		}
		finally
		{
			if (body != null)
			{
				body.close();
			}
		}
	}

	/** A whole answer of the server: its status and body. */
	private static final class Answer
	{
		final int code;
		final byte[] body;

		Answer(int code, byte[] body)
		{
			this.code = code;
			this.body = body;
		}

		boolean isSuccessful()
		{
			return code >= 200 && code < 300;
		}

		void requireSuccess() throws IOException
		{
			if (!isSuccessful())
			{
				throw new IOException("Entitlement server error " + code);
			}
		}

		InputStream stream()
		{
			return new ByteArrayInputStream(body);
		}
	}
}
