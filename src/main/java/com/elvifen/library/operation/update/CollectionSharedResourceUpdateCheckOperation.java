/*
 * Looks up the shared resources used by the given collection and requests a shared-resource update
 * check for each one that is not already flagged to try an auto-update. Each check goes to the
 * inherited operation manager, keyed by task type and reference, with a creator that can build it.
 * The last argument passed is false, and nothing here resumes or waits on the requested
 * operations, so doWork returns once every request is made. getThreadDescription reports the
 * collection id.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationTaskType;
import com.elvifen.library.utils.SharedResourceUtils;

import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperation extends Operation {
    private final OperationFactory _operationFactory;
    private final Collection _collection;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(final Collection collection, final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils) {
        super(false);
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable {

        final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils
                .getSharedResourcesInCollection(_collection);
        // An empty set logs a count of 0, and the loop below then requests nothing.
        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,"Checking for shared resource updates. Found %d shared resources in collection %s",sharedResources.size(),_collection.getId());
        
        for (final UnversionedReference<SharedResource> reference : sharedResources) {
            // As the log text states, a reference flagged this way already needs an update, so no
            // separate check is requested for it.
            if (reference.shouldTryAutoUpdate()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE,"Shared resource needs update. Skipping update check. %s",reference.getEntityId());
            }
            else {
                // The creator carries the reference, the collection and the factory, so the
                // manager can build the check operation only if it needs one.
                _operationManager
                        .requestOperation(
                                OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                                reference,
                                new SharedResourceUpdateCheckOperationCreator(reference,_collection,_operationFactory),
                                false);
            }
        }
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
