/*
 * Loads a collection's elements at the given target synchronously and then persists the
 * collection.
 */
package com.elvifen.library.operation.collection;

import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.model.Collection;
import com.elvifen.library.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
	private final Collection _collection;
  private final LoadAtTarget _loadAtTarget;

  public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
	{
		super(true);
		_collection = collection;
    _loadAtTarget = loadAtTarget;
	}

	@Override
	protected void doWork() throws Throwable
	{
		_collection.loadAtSync(_loadAtTarget);
		// Runs only after loadAtSync returns. If the load throws, nothing is persisted.
		_collection.persist();
	}
}
