/*
 * Checks the delivery service for a newer version of a stored entity and records it on the
 * reference. doWork asks getLatestVersion for a descriptor, then compares it with the current
 * entity. If the version is the same, only the edge-auth token is refreshed. If the descriptor is
 * not similar, the processDependencies hook runs and the new entity is created, persisted and set
 * as latest. In any path that does not throw, the reference is marked update-completed and
 * persisted; the injected fields must be set before doWork runs.
 */
package com.elvifen.library.operation.update;

import com.google.common.base.Strings;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {
    private UnversionedReference<T> _reference;
    @Inject SettingsService _settingsService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject HttpUtils _httpUtils;

    public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
        super(true);
        _reference = entity;
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
    }

    @Override protected void doWork() throws Throwable {
        // Captured once so the log lines name the version that was current before any setLatest
        // call.
        T current = _reference.getCurrent();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));
        EntityDescriptor desc = getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));
        // A null descriptor leaves the entity untouched, but the reference is still marked
        // completed below.
        if (desc != null) {
            // Same version: only the token fields and the timing that getLatestVersion derived are
            // copied onto the existing entity and saved in the background.
            if (current.isSame(desc)) {
                current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
                current.backgroundPersist();
            } else if (!current.isSimilar(desc)) {
                // Dependencies are processed only when the factory does not yet hold this
                // descriptor's entity, so a repeated check for one version skips them.
                if (!_entityFactory.hasEntity(desc)) {
                    processDependencies(desc);
                }
                // The unchecked cast relies on the factory returning an entity of the reference's
                // type for this descriptor.
                T entity = (T) _entityFactory.getOrCreateEntity(desc);
                // The new entity is persisted before the reference points to it as latest.
                entity.persist();
                _reference.setLatest(entity);
            }
        }
        // Reached on the no-change paths too; an exception anywhere above skips both the completed
        // flag and the persist.
        _reference.setUpdateCompleted();
        _reference.persist();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
    }

    /**
     * Uses the entity's own latest-version link, or when that is null or empty builds one from
     * entity type, name and segment; throws instead of returning on a failed request.
     */
    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
        if (Strings.isNullOrEmpty(latestVersionHref)) {
            latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()),
                    _reference.getCurrent().getName(),
                    _settingsService.getSegmentName());
        }
        // Taken before the request, so that the expiration conversion below measures from the
        // moment of asking.
        long requestTimestampMillis = System.currentTimeMillis();
        String url = _settingsService.createDeliveryUrl(latestVersionHref);
        String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mimeType);
        // The body is fetched before the try so the finally block closes it on success and on
        // every throw.
        ResponseBody body = tokenResponse.response.body();
        try {
            // A non-success status, or a content type that does not match the expected versioned
            // MIME type, becomes a BAD_RESPONSE with the request URL and status code.
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, tokenResponse.requestUrl,
                        tokenResponse.response.code());
            } else {
                EntityDescriptor desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());
                desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
                String expiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                // The expiration header is optional; a non-numeric value makes Long.valueOf throw
                // NumberFormatException, and the body is still closed.
                if (expiresAt != null) {
                    desc.edgeAuthTokenExpiration = Long.valueOf(expiresAt);
                }
                desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
                // Turns the absolute expiration into the timestamp and duration fields that doWork
                // copies into the token, using the request time and the server Date header in
                // milliseconds.
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(
                        tokenResponse.response));
                return desc;
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Called only from doWork when the factory lacks the new entity; the default does nothing.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        //extending classes should override this as needed
    }

    @Override public String getThreadDescription() {
        return _reference.toString();
    }
}
