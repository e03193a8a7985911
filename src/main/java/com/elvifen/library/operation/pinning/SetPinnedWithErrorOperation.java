/*
 * Marks a filtered collection as pinned-with-error and persists the change, unless that flag is
 * already set. PinCollectionOperationList starts it when a download step fails with a
 * non-recoverable distribution error.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollection.PinState;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * Constructor
     */
    public SetPinnedWithErrorOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        //we will mark the collection as errored even if it was silently downloading.
        if (!_collection.isPinStateSet(PinState.PINNED_WITH_ERROR)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    PinState.PINNED_WITH_ERROR, _collectionId);
            _collection.setPinState(_key, this, PinState.PINNED_WITH_ERROR);
            // Persists only when the state actually changed, so a repeated failure adds no extra
            // write.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
