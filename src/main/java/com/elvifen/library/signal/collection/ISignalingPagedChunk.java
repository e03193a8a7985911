/*
 * Declares a chunk of CollectionElement items loaded page by page: size queries, previous and next
 * page values as strings, positional access to viewable elements, and loadMore, which takes a
 * ModificationKey and a LoadMoreOption and may throw DistributionException. Additions are
 * announced through a Signal carrying ChunkElementsAddedData.
 */
package com.elvifen.library.signal.collection;

import com.elvifen.library.model.ChunkElementsAddedData;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {

    public static enum LoadMoreOption {
        INIT,
        PREV,
        NEXT;
    }

    public boolean isEmpty();
    public int pageSize();
    public int totalSize();

    public boolean isComplete();

    public String getPrevPage();
    public String getNextPage();

    public int currentViewableSize();
    public CollectionElement getViewableElement(int position);

    public LinkedList<CollectionElement> getViewableElements();
    public LinkedList<CollectionElement> getElements();
    public List<CollectionElement> getElementsClone();

    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException;

    public Signal<ChunkElementsAddedData> getElementsAddedSignal();

    public int getId();
    public int currentSize();
}
