/*
 * Resets a collection's pin state to NONE and saves it, as an operation that logs the change and
 * reports the collection id as its thread description.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

	private final FilteredCollection _collection;
	private final String _collectionId;

	public ClearPinFlagsOperation(FilteredCollection collection) {
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		// The new pin state is only stored by this call; any exception it throws leaves doWork and
		// is not caught here.
		_collection.persist();
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}
}
