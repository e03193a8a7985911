/*
 * Attaches entitlement credentials to delivery HTTP requests and keeps a per-entity edge auth
 * token cached on each entity. The public token fetchers go through fetchEdgeAuthToken, which
 * holds a per-entity lock and returns the entity's cached token if it is still valid. Otherwise it
 * calls refreshEdgeAuthToken, which sends a HEAD metadata request signed by
 * fetchMetadataEdgeAuthToken and stores the token from the response headers on the entity.
 * performHttpRequest and getArticleProductIds invalidate a token that gets 401 or 403 and retry
 * once. The entitlement and project-ticket lookups go through the injected EntitlementService.
 */
package com.elvifen.library.entitlement;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class EntitlementHelper {

    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject PreferencesService _preferencesService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * One lock object per entity, so token refreshes for the same entity run one at a time.
     * WeakHashMap drops an entry once nothing else strongly holds its entity key.
     */
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<>();

    @Inject public EntitlementHelper() {
    }

    /**
     * Fetches EdgeAuthToken used to access thumbnails
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        // A thumbnail request accepts a token of any scope, so articles are not forced to a
        // contents-scoped token.
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    /**
     * Fetches EdgeAuthToken used to access content of entity
     */
    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection parentCollection) {
        // For an article this requires a contents-scoped token. parentCollection is passed through
        // to the refresh so the collection's product ids can be used for entitlement lookup.
        return fetchEdgeAuthToken(entity, parentCollection, false, false);
    }

    /**
     * Fetches EdgeAuthToken used to access thumbnails using glide
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        // Same as the thumbnail fetch, except that when the device is offline it returns null
        // instead of trying a refresh.
        return fetchEdgeAuthToken(entity, null, true, true);
    }

    /**
     * Adds the entitlement signature, signing key id and access ticket headers to the passed in request builder.
     * Falls back to the project access ticket when no entitlement exists for the product ids.
     *
     * @param requestBuilder the request builder that will have headers appended to
     * @param productIds the product id's of the article that we are requesting
     */
    public void addGetEntityHeaders(Request.Builder requestBuilder, List<String> productIds) throws IOException, DistributionException {
        // Projects that require authentication are rejected before any entitlement lookup.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Authentication required project but code path unimplemented", null, null, -1);
        }
        // The cached entitlement is tried first. If it is missing or not a real entitlement, the
        // entitlements are refreshed once and read again.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

        if (entitlement == null || !entitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIds);
            entitlement = _entitlementService.getExistingEntitlement(productIds);
        }

        String signature;
        String signingKeyId;
        String accessTicket;

        if (entitlement != null && entitlement.isEntitlement()) {
            signature = entitlement.getSignature();
            signingKeyId = entitlement.getSigningKeyId();
            accessTicket = entitlement.getAccessTicket();
        } else {
            // This throws if no project ticket can be obtained, so the getProjectAccessTicket
            // result below is non-null.
            ensureProjectAccessTicket();
            ProjectAccessTicket projectAccessTicket = _entitlementService.getProjectAccessTicket();

            signature = projectAccessTicket.signature;
            signingKeyId = projectAccessTicket.signingKeyId;
            accessTicket = projectAccessTicket.ticket;
        }

        requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
        // The ticket is sent as Base64 of its UTF-8 bytes with NO_WRAP, because a line break
        // inside a header value would corrupt the request.
        requestBuilder.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Fetches all productIds for an article
     *
     * @param articleName the id of the article to check within the delivery connection
     * @return a list of (stringified) product id integers
     */
    public List<String> getArticleProductIds(String articleName) throws IOException, DistributionException {
        // The list comes from a metadata request signed with the current publication's
        // credentials, with one retry on an auth failure.
        DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleName);

        String href = _httpUtils.createGetArticleProductIdsHref(articleName);
        // A null href means there is no request to make, so an empty list is returned without any
        // network call.
        if (href == null) {
            return new ArrayList<>();
        }

        String requestUrl = _settingsService.createDeliveryUrl(href);
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(requestUrl);
        _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);

        // The publication's cached edge auth token is used if it is valid; otherwise the project
        // access ticket headers are added.
        Publication publication = (Publication) MainApplication.getPublication().getCurrent();
        EdgeAuthToken edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);
        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();

        // On a 401 or 403 with a valid token, the token is invalidated and the first response body
        // is closed before the retry.
        if (shouldRetryWithNewAuthToken(requestUrl, response, edgeAuthToken, publication)) {
            // A new builder is needed because the old one already carries the first set of auth
            // headers. With the token now invalidated, fetchMetadataEdgeAuthToken falls back to
            // the project ticket headers.
            requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(requestUrl);
            _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
            fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);

            request = requestBuilder.build();
            response = _httpUtils.getHttpClient().newCall(request).execute();
            responseBody = response.body();

            if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                    "Failed getArticleProductIds twice due to authentication. Response code %d. url=\"%s\", publication=\"%s\", scope=%s",
                    response.code(),
                    requestUrl,
                    publication.getId(),
                    edgeAuthToken.scope);
            }
        }

        // The finally block closes whichever body is current, both when the method returns and
        // when it throws.
        try {
            if (!response.isSuccessful()) {
                // A 404 becomes NOT_FOUND and any other failing status becomes BAD_RESPONSE. The
                // response body text is kept as the cause's message.
                if (response.code() == 404) {
                    String url = (request == null) ? null : request.url().toString();
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Article product ids request failed", new IOException(responseBody.string()), url, response.code());
                } else {
                    String url = (request == null) ? null : request.url().toString();
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Article product ids request failed", new IOException(responseBody.string()), url, response.code());
                }
            } else {
                // The body is parsed as a stream inside the try, so it is closed only after
                // parsing ends.
                return _entityParser.parseProductIds(responseBody.byteStream());
            }

        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Performs request with the given URL
     *
     * @return TokenResponse object which is a container for okhttp Response and used authToken.
     */
    public TokenResponse performBasicHttpRequest(String requestUrl, Entity entity, Collection parentCollection) throws IOException, DistributionException {
        // A GET content request with one retry, no metadata signing and no extra headers. The
        // caller owns the returned response and must close its body.
        return performHttpRequest(requestUrl, entity, parentCollection, true, false, false, null, false, null, false);
    }

    /**
     * Same as {@link #performBasicHttpRequest(String, Entity, Collection)}, but also take the optional
     * additionalHeader.
     */
    public TokenResponse performBasicHttpRequest(String requestUrl, Entity entity, Collection parentCollection,
                                                 Map<String, String> additionalHeaders) throws IOException, DistributionException {
        return performHttpRequest(requestUrl, entity, parentCollection, true, false, false, null, false, additionalHeaders, false);
    }

    /**
     * Performs a glide request with the given URL
     *
     * @param requestUrl Url to be requested
     * @return TokenResponse object which is a container for okhttp Response and used authToken.
     */
    public TokenResponse performGlideHttpRequest(String requestUrl, Entity entity, Map<String, String> additionalHeaders) throws IOException, DistributionException {
        // Same as a basic request, but the token comes from the glide thumbnail path, which never
        // refreshes while offline.
        return performHttpRequest(requestUrl, entity, null, true, false, false, null, false, additionalHeaders, true);
    }

    /**
     * Performs metadata request from the given URL and mimeType
     *
     * @param requestUrl Url to be requested
     * @return TokenResponse object which is a container for okhttp Response and used authToken.
     */
    public TokenResponse performMetadataHttpRequest(String requestUrl, Entity entity, String mimeType) throws IOException, DistributionException {
        // A metadata request with one retry. It does not force a contents-scoped token, so for
        // articles the response may be redacted.
        return performHttpRequest(requestUrl, entity, null, true, true, false, mimeType, false, null, false);
    }

    /**
     * This will retrieve an edgeAuthToken, construct a valid http request
     * (including headers from edgeAuthToken), execute the request, and retry if
     * edgeAuthToken fails.
     *
     * @param requestUrl          The url to be requested.
     * @param entity              The entity that is going to be modified on success with a
     *                            new edge auth token if necessary.
     * @param retryOnFailure      Whether this method should retry with a new token on failure.
     * @param isMetadataRequest   Whether this request is for metadata.
     * @param requireContentsScope True if this request requires an edgeAuthToken with a
     *                             contents scope. This becomes irrelevant if a contents scoped
     *                             edgeAuthToken already exists. Otherwise this method will
     *                             generate one with a contents scope. This is useful to set
     *                             because some requests that use non-contents edgeAuthtTokens
     *                             will return a redacted response.
     * @param mimeType            The expected return mimeType, this should only be set if
     *                            isMetadataRequest is true.
     * @return A tokenResponse containing the URL that was requested,
     * the response, and the edgeAuthToken used in that request.
     */
    public TokenResponse performHttpRequest(String requestUrl, Entity entity, Collection parentCollection, boolean retryOnFailure,
                                            boolean isMetadataRequest, boolean requireContentsScope, String mimeType, boolean isHeadRequest,
                                            Map<String, String> additionalHeaders, boolean isGlideRequest) throws IOException, DistributionException {
        Request request;
        Request.Builder requestBuilder;
        EdgeAuthToken edgeAuthToken;
        Response response;

        // A new builder is created on every call, so the recursive retry below does not repeat
        // headers from the first attempt.
        requestBuilder = _httpUtils.createRequestBuilder();
        if (isHeadRequest) {
            requestBuilder.head();
        }

        // For metadata requests, fetchMetadataEdgeAuthToken adds the token or signature headers
        // directly to the builder. For content requests the token's own headers are added only if
        // a token was found; otherwise the request goes out with no auth headers.
        if (isMetadataRequest) {
            edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, parentCollection, requireContentsScope);
            _httpUtils.addMimeType(requestBuilder, mimeType);
        } else {
            if (isGlideRequest) {
                edgeAuthToken = fetchGlideThumbnailEdgeAuthToken(entity);
            } else {
                edgeAuthToken = fetchContentEdgeAuthToken(entity, parentCollection);
            }

            if (edgeAuthToken != null) {
                _httpUtils.setHeaders(requestBuilder, edgeAuthToken.getHeaders());
            }
        }

        // Extra headers are appended with addHeader after the auth headers, so a name that is
        // already present ends up with two values.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        requestBuilder.url(requestUrl);
        request = requestBuilder.build();

        response = _httpUtils.getHttpClient().newCall(request).execute();
        TokenResponse tokenResponse;
        // The recursive retry passes retryOnFailure as false, so at most two requests are sent.
        // shouldRetryWithNewAuthToken invalidates the token first, which makes the second attempt
        // fetch or refresh a new one.
        if (!retryOnFailure || !shouldRetryWithNewAuthToken(requestUrl, response, edgeAuthToken, entity)) {
            tokenResponse = new TokenResponse(request.url().toString(), response, edgeAuthToken);
        } else {
            tokenResponse = performHttpRequest(requestUrl, entity, parentCollection, false, isMetadataRequest, requireContentsScope, mimeType, isHeadRequest, additionalHeaders, isGlideRequest);

            // The second response is returned to the caller even when it also failed
            // authentication; the failure is only logged.
            if (isResponseEdgeAuthTokenFailure(tokenResponse.response, tokenResponse.token)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                    "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s",
                    tokenResponse.response.code(),
                    requestUrl,
                    entity.getId(),
                    tokenResponse.token.scope);
            }
        }

        return tokenResponse;
    }

    /**
     * Determines whether or not we should retry a request due to incorrect edgeAuthToken.
     */
    private boolean shouldRetryWithNewAuthToken(String requestUrl, Response response, EdgeAuthToken edgeAuthToken, Entity entity) {
        // A retry happens only when isResponseEdgeAuthTokenFailure is true. Invalidating the token
        // means a second failure with the same token no longer counts, which prevents endless
        // retries.
        if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
            // invalidate authToken
            edgeAuthToken.invalidate();

            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token and retrying. url=\"%s\" entity=\"%s\", scope=%s", response.code(), requestUrl, entity.getId(), edgeAuthToken.scope);

            // close the unsuccessful response
            ResponseBody body = response.body();
            // The rejected response is closed here because the caller drops it in favour of the
            // retry's response.
            if (body != null) {
                body.close();
            }

            return true;
        }
        return false;
    }

    /**
     * check if the edge authentication token failed
     */
    private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken edgeAuthToken) {
        // Only a 401 or 403 sent with a token still marked valid counts as a token failure. For
        // example, a 403 with a valid token gives true, a 500 gives false, and a 403 with a null
        // or invalidated token gives false.
        return !response.isSuccessful() && edgeAuthToken != null && edgeAuthToken.isValid()
            && (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN);
    }

    /**
     * Chooses edge auth token headers or signature headers depending on the entity type, and falls
     * back to the project access ticket. It returns the token used, or null when signature headers
     * were sent.
     */
    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder, Entity entity, Collection parentCollection, boolean requireContentsScope) throws IOException, DistributionException {
        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;
        EdgeAuthToken edgeAuthToken = null;

        // Projects that require authentication are rejected, just as in addGetEntityHeaders.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Authentication required project but code path unimplemented", null, null, -1);
        } else {
            if (entity instanceof Publication) {
                // A publication's own cached token is used if it is still valid.
                edgeAuthToken = getValidEdgeAuthToken(entity);
            } else if (entity instanceof Collection) {
                Collection collection = (Collection) entity;
                // A collection signs with its own entitlement only when it is entitled.
                if (collection.isEntitled()) {
                    signature = collection.getEntitlement().getSignature();
                    signingKeyId = collection.getEntitlement().getSigningKeyId();
                    accessTicket = collection.getEntitlement().getAccessTicket();
                }
            } else if (entity instanceof Article) {
                Article article = (Article) entity;
                // When contents scope is required, an article token with a different scope counts
                // as absent.
                edgeAuthToken = getValidEdgeAuthToken(article, requireContentsScope);

                if (edgeAuthToken == null && requireContentsScope && parentCollection != null) {
                    // An entitlement lookup is tried only for PROTECTED articles, or for METERED
                    // articles when metering is disabled.
                    if (article.getAccessState() == AccessState.PROTECTED ||
                        (!_entitlementService.isMeteringEnabled() && article.getAccessState() == AccessState.METERED)) {
                        // The collection's product ids come first, followed by the article's. For
                        // example, collection ["1"] and article ["2","3"] give ["1","2","3"].
                        Iterable<String> productIds = Iterables.concat(parentCollection.getProductIds(), article.getProductIds());
                        Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(productIds));
                        if (entitlement != null && entitlement.isEntitlement()) {
                            signature = entitlement.getSignature();
                            signingKeyId = entitlement.getSigningKeyId();
                            accessTicket = entitlement.getAccessTicket();
                        } else {
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
                        }
                    }
                }
            }

            // Entities that set neither a signature nor a token fall back to the project ticket.
            // This covers other entity types and unentitled collections.
            if (signature == null && edgeAuthToken == null) {
                ensureProjectAccessTicket();
                ProjectAccessTicket projectAccessTicket = _entitlementService.getProjectAccessTicket();

                signature = projectAccessTicket.signature;
                signingKeyId = projectAccessTicket.signingKeyId;
                accessTicket = projectAccessTicket.ticket;
            }
        }

        // A token header takes precedence; otherwise all three signature headers are added, with
        // the ticket Base64-encoded without line breaks.
        if (edgeAuthToken != null) {
            requestBuilder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
        } else {
            requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
            requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
            requestBuilder.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        return edgeAuthToken;
    }

    /**
     * Refreshes the project info at most once and throws ENTITLEMENT_ERROR if there is still no
     * ticket, so callers can read the ticket without a null check.
     */
    private void ensureProjectAccessTicket() throws IOException, DistributionException {
        if (_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();
            if (_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    /**
     * Returns null when the entity is null, when the device is offline for a glide request, or
     * when a refresh fails or gives no valid token.
     */
    private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection parentCollection, boolean isForThumbnailRequest, boolean isForGlideRequest) {
        EdgeAuthToken edgeAuthToken = null;
        boolean requireContentsScope = true;

        if (entity != null) {
            Object entityLock = getEntityLock(entity);
            // The lock is held during the network refresh, so concurrent callers for the same
            // entity wait and then find the token just stored.
            synchronized (entityLock) {
                // Article content needs a contents-scoped token; every other case accepts any
                // scope.
                if (entity instanceof Article && !isForThumbnailRequest) {
                    edgeAuthToken = getValidEdgeAuthToken(entity, true);
                } else {
                    edgeAuthToken = getValidEdgeAuthToken(entity);
                }

                if (edgeAuthToken == null) {
                    // These entity types use their current publication's token. The recursion with
                    // a null parent takes the publication's lock while this entity's lock is still
                    // held.
                    if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
                        // These entities use the edgeAuthToken of their current publication.
                        edgeAuthToken = fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, isForThumbnailRequest, isForGlideRequest);

                    } else if (isForGlideRequest && !_networkUtils.isOnline()) {
                        edgeAuthToken = null;

                    } else {
                        try {
                            // requireContentsScope is always set here before use, so its initial
                            // value never reaches the refresh.
                            if (!isForThumbnailRequest && entity instanceof Article) {
                                requireContentsScope = true;
                            } else {
                                requireContentsScope = false;
                            }
                            refreshEdgeAuthToken(entity, parentCollection, requireContentsScope);
                            // The refreshed token is read back with any scope accepted, so for
                            // articles a non-contents token from the server is still returned.
                            edgeAuthToken = getValidEdgeAuthToken(entity);

                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.DELIVERY, e, "Failed to refresh edgeAuthToken");
                            edgeAuthToken = null;
                        }
                    }
                }
            }
        }

        return edgeAuthToken;
    }

    private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
        return getValidEdgeAuthToken(entity, false);
    }

    private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean requireContentsScope) {
        EdgeAuthToken edgeAuthToken = entity.getEdgeAuthToken();
        if (edgeAuthToken == null) {
            return null;

        } else {
            // Token timestamps and durations are in seconds, so the current time is converted from
            // milliseconds.
            long currentTime = System.currentTimeMillis() / 1000;

            // if edgeAuthToken has expired
            if (currentTime >= (edgeAuthToken.timestamp + edgeAuthToken.duration)) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                    "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
                    currentTime,
                    edgeAuthToken.timestamp,
                    edgeAuthToken.duration,
                    entity.getName());
                edgeAuthToken = null;
            } else if (edgeAuthToken.timestamp > currentTime) {
                // if the edgeAuthToken was created some time in the future based on the system time of the device,
                // we cannot know for sure that it is still valid.
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                    "Edge auth token is not valid because the current system time (%d)" +
                        " is less than the system time when the token was generated (%d)." +
                        " \"%s\"",
                    currentTime,
                    edgeAuthToken.timestamp,
                    entity.getName()
                );
                edgeAuthToken = null;
            } else if (requireContentsScope && !"contents".equals(edgeAuthToken.scope)) {
                // if this is an article without a contents scoped edgeAuthToken
                // we may get a redacted content response
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                    "Edge auth token's scope (%s) is not CONTENT. \"%s\"",
                    edgeAuthToken.scope,
                    entity.getName()
                );

                edgeAuthToken = null;
            } else if (!edgeAuthToken.isValid()) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                    "Edge auth token is not valid. We invalidated it somewhere. \"%s\"",
                    entity.getName()
                );
                edgeAuthToken = null;
            }
        }
        return edgeAuthToken;
    }

    private void refreshEdgeAuthToken(Entity entity, Collection parentCollection, boolean requireContentsScope) throws IOException, DistributionException {
        // Sends a HEAD request to the entity's own href with the entity's versioned mime type.
        // retryOnFailure is false, and parentCollection is passed so articles can be signed with
        // their collection's entitlement.
        String urlPath = entity.getSelfHref();
        String requestUrl = _settingsService.createDeliveryUrl(urlPath);

        String mimeType = _versionedMimeTypes.getMimeType(entity);

        TokenResponse tokenResponse = performHttpRequest(requestUrl, entity, parentCollection, false, true, requireContentsScope, mimeType, true, null, false);

        ResponseBody responseBody = tokenResponse.response.body();
        try {
            // A token is accepted only from a successful response whose content type matches the
            // expected mime type.
            if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                String token = tokenResponse.response.header("x-dps-edgeauth-token");
                String expirationString = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                String scope = tokenResponse.response.header("x-dps-edgeauth-scope");
                // If the token or expiry header is missing, the method returns and leaves the
                // entity's existing token unchanged.
                if (token == null || expirationString == null) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                    return;
                }
                // A non-numeric expiry throws NumberFormatException, which the catch block in
                // fetchEdgeAuthToken handles.
                long expiration = Long.parseLong(expirationString);

                long responseDateTime = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
                // A non-positive value means no usable Date header, so no token is stored.
                if (responseDateTime <= 0) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", responseDateTime, entity.getName());
                    return;
                }

                // The lifetime is computed against the server clock but anchored to the device
                // clock. For example, expires-at 5600 with a Date of 5,000,000 ms gives a duration
                // of 600 seconds from local now, whatever the offset between the two clocks.
                EdgeAuthToken newEdgeAuthToken = new EdgeAuthToken(token, System.currentTimeMillis() / 1000, expiration - responseDateTime / 1000, scope);

                // The token is stored on the entity and persisted in the background, so later
                // fetches and other threads waiting on the lock reuse it.
                entity.setEdgeAuthToken(newEdgeAuthToken);
                entity.backgroundPersist();
                DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());

            } else {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d", entity.getName(), tokenResponse.response.code());
            }

        } finally {
            // The HEAD response body is closed on every path, including the early returns.
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private Object getEntityLock(Entity entity) {
        Object lock;

        // Synchronizing on the map makes the check and the insert one atomic step, so two threads
        // asking for the same entity get the same lock object. WeakHashMap itself is not
        // thread-safe.
        synchronized (_entityLocks) {
            if (_entityLocks.containsKey(entity)) {
                lock = _entityLocks.get(entity);
            } else {
                lock = new Object();
                _entityLocks.put(entity, lock);
            }
        }

        return lock;
    }

    /**
     * Container for okhttp response and used edgeAuthToken.
     */
    public static class TokenResponse {
        public final Response response;
        public final EdgeAuthToken token;
        /**
         * The URL string of the request that was built, which may differ in form from the URL
         * string passed in.
         */
        public final String requestUrl;

        public TokenResponse(String requestUrl, Response response, EdgeAuthToken token) {
            this.requestUrl = requestUrl;
            this.response = response;
            this.token = token;
        }
    }
}
