/*
 * Updates a collection in place from a descriptor, but only when both are shells. Otherwise doWork
 * returns without doing anything, and the operation still completes normally.
 */
package com.elvifen.library.operation.collection;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress>
{
	private final Collection _collection;
	private final CollectionDescriptor _descriptor;
	public CollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor descriptor)
	{
		super(true);
		_collection = collection;
		_descriptor = descriptor;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Only update when both the descriptor and the collection are shells
		if (_descriptor.isShell && _collection.isShell())
		{
			// Passes the inherited operation key, null and false through to updateWith.
			_collection.updateWith(_key, null, _descriptor, false);
		}
	}
}
