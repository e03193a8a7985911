package com.elvifen.library.operation.pinning;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Creates a list of operations necessary to unpin any and all versions of a Collection.
 */
public class UnpinCollectionOperationList extends OperationList {
    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    PinManager _pinManager;

    private final FilteredCollection _collection;
    private final boolean _isUserInitiated;

    public UnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
        _collection = collection;
        _isUserInitiated = isUserInitiated;
    }

    @Override
    protected OperationListItem[] getItems() {
        // Unpin any and all versions that can be unpinned, not just the current visible one
        Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(
                _collection.getEntityId());

        // Every version returned for the entity id gets its own item, so pinned versions other
        // than the visible one are unpinned too. Versions already at NONE get no item, and an
        // empty set yields an empty array.
        List<OperationListItem> listItems = new ArrayList<OperationListItem>();
        for(final FilteredCollection collection : collections) {
            // Don't submit anything if the Collection doesn't have the pin state set
            if(!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                // A user-initiated unpin of a pin in progress is tracked as a download terminated
                // by the user
                if(_isUserInitiated && (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                        || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))) {
                    // This is tracked while the list is being built, before any unpin runs, and
                    // once for each version whose pin is in progress.
                    _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
                }

                listItems.add(new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Versions were filtered when the list was built, so every item always
                        // runs.
                        return true;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        // The loop variable is final, so each anonymous item keeps its own
                        // version.
                        return _pinManager.unpinCollection(collection);
                    }
                });
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for " +
                "entityId=%s", listItems.size(), _collection.getEntityId());

        return listItems.toArray(new OperationListItem[listItems.size()]);
    }
}
