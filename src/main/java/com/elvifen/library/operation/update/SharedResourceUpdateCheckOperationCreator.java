/*
 * Holds the arguments for a shared-resource update check and builds the operation only when create
 * is called. The operation itself is built by the operation factory. The resource's entity id is
 * read once at construction and returned for logging.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationCreator;
import com.elvifen.library.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator {
    private final UnversionedReference<SharedResource> _reference;
    private final Collection _parentCollection;
    private final String _sharedResourceId;
    private final OperationFactory _operationFactory;

    public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, Collection parentCollection,
            OperationFactory operationFactory) {
        _reference = reference;
        _parentCollection = parentCollection;
        // Read here so getStringForLogging never has to go back to the reference.
        _sharedResourceId = _reference.getEntityId();
        _operationFactory = operationFactory;
    }

    @Override public Operation create() {
        // Passes the stored reference and parent collection to the factory on each call.
        return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
    }

    @Override public String getStringForLogging() {
        return _sharedResourceId;
    }
}
