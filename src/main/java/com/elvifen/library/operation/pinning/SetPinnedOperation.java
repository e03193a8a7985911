/*
 * Marks a filtered collection as pinned and persists the change. It does nothing if the collection
 * is already pinned.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollection.PinState;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * Constructor
     */
    public SetPinnedOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // The check skips both the write and the persist when the flag is already PINNED, so
        // running the operation twice changes nothing.
        if (!_collection.isPinStateSet(PinState.PINNED)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    PinState.PINNED, _collectionId);
            // The operation's key and the operation itself are passed along with the new state
            // when the flag is set.
            _collection.setPinState(_key, this, PinState.PINNED);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
