/*
 * Builds a collection-wide shared-resource update check on demand: it holds the collection and
 * factory so create() can ask OperationFactory for the operation later. getStringForLogging
 * identifies it by the collection's name, not its id.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.model.Collection;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationCreator;
import com.elvifen.library.operation.OperationFactory;

public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {

    private final OperationFactory _operationFactory;
    private final Collection _collection;

    public CollectionSharedResourceUpdateCheckOperationCreator(final Collection collection, final OperationFactory operationFactory) {
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        return _collection.getName();
    }
}
