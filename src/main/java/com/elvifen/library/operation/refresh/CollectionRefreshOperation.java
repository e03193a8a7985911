/*
 * Refreshes a collection the same way as EntityRefreshOperation, then hands the parsed collection
 * descriptor to the injected dependency helper before the base class applies it.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation {

    private final Collection _collection;

    @Inject
    CollectionDependencyHelper _helper;

    public CollectionRefreshOperation(Collection collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;

        // The last argument is true when the descriptor has no content visibility response or that
        // response has no visibility map; a non-collection descriptor fails the cast with
        // ClassCastException.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _collection, false, (cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null) ? true : false);
    }
}
