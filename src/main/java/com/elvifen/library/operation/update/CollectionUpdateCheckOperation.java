/*
 * Checks a non-search collection for a newer version and records it as the reference's latest
 * FilteredCollection. Along the way it reuses or refreshes restricted-content visibility and
 * stores the new edge auth token on the current EDS collection. getLatestVersion supplies the
 * descriptor. Visibility comes either from the previous latest entity's data or from a fresh call
 * through the injected _helper, so _helper must be injected before doWork runs. Dependencies are
 * processed only for descriptors the entity factory has not seen. The run ends by marking the
 * update completed and persisting the reference.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.ContentVisibilityResponse;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {

    /**
     * _collection is read for the current entity, compared against the latest entity, and updated
     * with the new latest, the visibility expiry and the completion flag.
     */
    private UnversionedReference<FilteredCollection> _collection;
    private boolean _isTopLevelCollection;
    /**
     * When true, cached visibility is never reused, even if it has not expired.
     */
    private boolean _forceVisibilityCheck;

    @Inject
    CollectionDependencyHelper _helper;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection,
            boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable {
        // The current entity is read once; its EDS collection later receives the new edge auth
        // token, even though the new version becomes only the latest.
        FilteredCollection currentCollection = _collection.getCurrent();
        // Search collections are not update-checked
        if (!currentCollection.isSearch()) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));
            // The cast expects the inherited lookup to return a CollectionDescriptor; any other
            // subtype throws ClassCastException.
            CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));
            // A null descriptor aborts the operation before any visibility, token or entity state
            // is written.
            if (desc == null) {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }
            // Get/Set Visibility
            if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc)
                    && _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis()
                    && !_collection.shouldForceAutoUpdate() && !_collection.shouldTryAutoUpdate()) {
                // Reached only when no check is forced, the latest EDS collection is the same as
                // the descriptor, the expiry is still in the future, and neither auto-update flag
                // is set. For example, an expiry of now+60000 keeps the cache, while an expiry
                // equal to now forces a fresh lookup, because the test is a strict greater-than.
                FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                // With no previous data, the descriptor's visibility is left untouched; if it is
                // null, processDependencies treats visibility as missing.
                if (previousData != null) {
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            } else {
                // The new expiry is timestamp + duration, for example 1000 + 500 = 1500, and it is
                // later compared directly with System.currentTimeMillis(). A null response leaves
                // the old expiry in place.
                desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
                if (desc.contentVisibilityResponse != null) {
                    _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp
                            + desc.contentVisibilityResponse.duration);
                }
            }

            // Update our EdsCollection with the edgeAuthToken
            Collection edsCollection = currentCollection.getEdsCollection();
            // The token is built from four descriptor fields, and backgroundPersist saves the
            // updated EDS collection.
            edsCollection.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp,
                    desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
            edsCollection.backgroundPersist();

            // process dependencies if this is a new version of collection
            if (!_entityFactory.hasFilteredCollection(desc)) {
                // This test must come before getOrCreateFilteredCollection, because after that
                // call the factory would already hold an entity for this descriptor.
                processDependencies(desc);
            }

            // Sets latest
            FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
            // The latest entity is persisted before the reference points at it, so the persisted
            // reference always names a stored entity.
            latestEntity.persist();
            _collection.setLatest(latestEntity);

            // The completion flag and the new latest are saved by the single persist call that
            // follows.
            _collection.setUpdateCompleted();
            _collection.persist();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));
        }

    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The last argument is true when visibility is unavailable, meaning the response is null
        // or its map is null.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _collection.getCurrent(),
                _isTopLevelCollection,
                cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription() {
        // The thread is labelled with the reference's toString output.
        return _collection.toString();
    }
}
