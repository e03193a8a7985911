/*
 * Loads every remaining page of a collection's leading chunk, one page at a time, and waits for
 * each load to finish before asking for the next. The loop stops when the chunk reports that it is
 * complete. Before each fetch it checks for interruption, so a pause or cancel takes effect
 * between pages. A failed page load ends the work by rethrowing the load's throwable, or a generic
 * exception when there is none.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {

    private final Collection _collection;
    private final String _collectionId;

    /**
     * Constructor
     */
    public PinCollectionPagedChunksOperation(Collection collection) {
        super(false);
        // These flags let the operation be cancelled or paused; the interruption check in doWork
        // is where a cancel or pause can stop it between pages.
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        ISignalingPagedChunk chunk = _collection.getLeadingChunk();
        // If the leading chunk is already complete, no pages are fetched and only the final log
        // line runs.
        while (!chunk.isComplete()) {

            checkForInterruption();

            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
                    chunk.currentSize(), chunk.totalSize(), _collectionId);

            CollectionLoadMoreElementsOperation collectionLoadMoreElementsOperation =
                    _collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            // Waiting here keeps at most one page load in flight, so pages are requested strictly
            // one after another.
            collectionLoadMoreElementsOperation.waitForCompletion();

            if (collectionLoadMoreElementsOperation.getState() == OperationState.FAILED) {
                Throwable throwable = collectionLoadMoreElementsOperation.getThrowable();
                // A failed load that carries no throwable still fails this operation, using a
                // message that names the collection id.
                if (throwable == null) {
                    throw new Exception("Failed to fetch the next page of collection " + _collectionId);
                } else {
                    throw throwable;
                }
            }
            // The leading chunk is read again after each load, so the loop test checks the chunk
            // the collection holds now instead of the one read before the load.
            chunk = _collection.getLeadingChunk();
        }
        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
                chunk.currentSize(), chunk.totalSize(), _collectionId);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
