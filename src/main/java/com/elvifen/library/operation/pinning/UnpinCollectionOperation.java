package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

/**
 * Clears the pin state of a Collection and unregisters it as a purge blocker of the elements in
 * its loaded chunks and of itself.
 */
public class UnpinCollectionOperation extends Operation<OperationProgress> {
	@Inject
    PinUtils _pinUtils;

    @Inject
    PurgeManager _purgeManager;

    private final FilteredCollection _collection;

    private final String _collectionId;

    /**
     * The id is read once here, so the log line and the thread description never go back to the
     * Collection for it.
     */
    public UnpinCollectionOperation(FilteredCollection collection) {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // Clear the pin state and persist it.
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The cleared pin state is persisted before any purge blocker is released below.
        _collection.setPinState(_key, UnpinCollectionOperation.this, FilteredCollection.PinState.NONE);
        _collection.persist();

        // This operation stays registered as a purge operation blocker for the whole span of the
        // unregister calls, up to the matching remove after the Collection's own blocker.
        _purgeManager.addPurgeOperationBlocker(this);

        // Unregister this Collection as a purge blocker from each and every element in each and
        // every chunk that we've loaded.
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // Only chunks already loaded are visited, so elements in chunks never loaded are not
        // unregistered here. Elements that are not Purgeable are skipped.
        for(ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElements();
            for(CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                if(contentElement instanceof Purgeable) {
                    _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection,
                            true, false);
                }
            }
        }

        // Remove the Collection as its own purge blocker
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true,  false);

        _purgeManager.removePurgeOperationBlocker(this);

        // Dismiss any notifications associated with this Collection.
        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    @Override
    public String getThreadDescription() {
        // The thread is labelled with the Collection id captured at construction.
        return _collectionId;
    }
}
