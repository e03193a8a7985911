/*
 * Refreshes only the restricted-content visibility of a collection, without asking for a new
 * version. It builds a minimal CollectionDescriptor from the current entity's id and self href,
 * and asks the entitlement service for visibility over the current restricted content metadata.
 * The FilteredCollection built from that descriptor is then stored as the reference's latest. The
 * expiry timestamp is moved forward only when a response comes back.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<FilteredCollection> _collection;

    @Inject
    EntitlementService _entitlementService;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable {
        FilteredCollection currentEntity = _collection.getCurrent();

        // Only the entity id, self href, sideloaded flag and visibility are set; every other
        // descriptor field keeps its default.
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent()
                .getRestrictedContentMetadataMap());
        if (desc.contentVisibilityResponse != null) {
            // The expiry is timestamp + duration, the same rule CollectionUpdateCheckOperation
            // uses, and a null response leaves the old expiry in place.
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp
                    + desc.contentVisibilityResponse.duration);
        }

        // Sets latest
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        // The latest entity is persisted before the reference is pointed at it and persisted in
        // turn.
        latestEntity.persist();
        _collection.setLatest(latestEntity);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
