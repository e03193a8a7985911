/*
 * Writes the pin-in-progress flag on a filtered collection and persists it, unless the collection
 * is already pinned. The silent variant of the flag is chosen when the operation is created with
 * isSilent set.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollection.PinState;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final boolean _isSilent;

    /**
     * Constructor
     */
    public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
        _isSilent = isSilent;
    }

    @Override
    protected void doWork() throws Throwable {
        // A collection that is already pinned is left untouched, so a finished pin is not moved
        // back to in-progress.
        if (!_collection.isPinStateSet(PinState.PINNED)) {
            // isSilent=true writes PIN_IN_PROGRESS_SILENT and false writes PIN_IN_PROGRESS. Both
            // values pass the download and set-pinned gates in PinCollectionOperationList.
            PinState pinState = _isSilent ? PinState.PIN_IN_PROGRESS_SILENT : PinState.PIN_IN_PROGRESS;
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", pinState, _collectionId);
            _collection.setPinState(_key, this, pinState);
            // Persisting after the state change stores the new flag and not the earlier one.
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
