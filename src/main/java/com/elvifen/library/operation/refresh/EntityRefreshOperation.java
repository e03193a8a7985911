/*
 * Fetches the latest metadata for one entity from the delivery service and applies it to the local
 * model. doWork builds the URL and requests it through the entitlement helper, using a MIME type
 * chosen for the entity. It rejects unsuccessful or mistyped responses, parses the body into a
 * descriptor, stamps the descriptor with edge-auth header data, and then calls the
 * processDependencies hook. A descriptor for the same version, or any search collection, updates
 * the existing entity in place. Otherwise a new entity is created and the unversioned reference is
 * pointed at it.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.DynamicContentDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class EntityRefreshOperation extends Operation<OperationProgress> {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    LoggingService _loggingService;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    private final Entity _entity;

    public EntityRefreshOperation(Entity entity) {
        super(true);
        _entity = entity;
    }


    @Override
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));

        // The matching endTimeStamp calls after the request build the same category and label from
        // the entity ID and ID, so the logger can pair them; Publications are timed under their
        // own category.
        if (MainApplication.isPerformance()) {
            if (_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        String href = _entity.getSelfHref();

        String latestHref = _entity.getLatestVersionHref();

        // Only collections switch to the latest-version href. Other types always request their
        // self href, and so does a collection that has no latest href.
        if (_entity instanceof Collection && latestHref != null) {
            href = latestHref;
        }

        // Taken before the request so that the edge-auth expiration can later be related to the
        // time the request was sent.
        long requestTimestampMillis = System.currentTimeMillis();

        String url = _settingsService.createDeliveryUrl(href);

        String mimeType = _versionedMimeTypes.getMimeType(_entity);

        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _entity, mimeType);

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));


        if (MainApplication.isPerformance()) {
            if (_entity instanceof Publication) {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        // Fetched before the try so that the finally block closes the body on every path,
        // including the exceptions for a bad response, a parse failure or a dependency failure.
        ResponseBody body = tokenResponse.response.body();
        try {
            // A successful status is not enough, because the Content-Type must also match the
            // requested MIME type; otherwise a DistributionException carrying the response code is
            // thrown before any parsing.
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
            }

            EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));

            // A null descriptor leaves the local entity untouched, and the operation ends
            // normally.
            if (desc != null) {

                desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
                String edgeAuthExpiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                // The expiration header is optional, but when it is present it must parse as a
                // long; a non-numeric value throws NumberFormatException out of doWork.
                if (edgeAuthExpiresAt != null) {
                    desc.edgeAuthTokenExpiration = Long.valueOf(edgeAuthExpiresAt);
                }
                desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
                // Passes the request time and the response Date header in milliseconds, so that
                // the parser can derive the token timestamp and duration on the descriptor.
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));

                // Runs before the same-version check, so subclass changes to the descriptor reach
                // updateWith or the factory, and an exception here prevents any update.
                processDependencies(desc);
                boolean isSearchCollection = (_entity instanceof Collection) && ((Collection) _entity).isSearch();
                // Same version, or a search collection: update the existing entity in place
                if (_entity.isSame(desc) || isSearchCollection) {
                    _entity.updateWith(_key, this, desc, false);
                    _entity.persist();
                } else {
                    // Dynamic content descriptors are not turned into new entities here
                    if (desc instanceof DynamicContentDescriptor) {
                        throw createDistributionException(tokenResponse.requestUrl,
                                tokenResponse.response);
                    }

                    Entity entity = _entityFactory.getOrCreateEntity(desc);
                    entity.persist();

                    // Looks up the unversioned reference by the old entity's entity ID, not by its
                    // ID.
                    UnversionedReference<Entity> reference = (UnversionedReference<Entity>) UnversionedReference.getDao().queryForId(_entity.getEntityId());

                    // A missing reference is created only when the new entity is unversioned; when
                    // a versioned entity has no reference, nothing is repointed.
                    if (reference == null && !entity.isVersioned()) {
                        reference = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);
                    }
                    if (reference != null) {
                        reference.setLatest(entity);
                    }
                }
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));

    }

    /**
     * Sends an UpdateError client event of type unexpectedResponse with the HTTP status and
     * response text, then returns a BAD_RESPONSE DistributionException for the caller to throw.
     */
    private DistributionException createDistributionException(String requestUrl, Response response) {
        String errorMessage = "Invalid EDS response: " + response.toString();
        // Reports the unexpected response as a client event
        LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
        clientEventPayload.httpStatusCode = Integer.toString(response.code());
        clientEventPayload.message = errorMessage;
        _loggingService.createLogBuilder().setEntityId(_entity.getId()).setClientEvent(LoggingService.ClientEvent.UpdateError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse).setPayload(clientEventPayload).send();

        return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, requestUrl, response.code());
    }

    /**
     * Hook called after the descriptor is parsed and stamped and before it is applied; this
     * default does nothing.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        return;
    }

    @Override
    public String getThreadDescription() {
        return _entity.toString();
    }

}
