/*
 * Mutable holder for IChunkList.handleUpdate and mergeChunkIfOverlapped. It carries the chunk and
 * load option being handled; the merged neighbour chunks and the added elements start as null.
 */
package com.elvifen.library.model;

import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater
{
    public ISignalingPagedChunk thisChunk;
    public ISignalingPagedChunk.LoadMoreOption loadOption;

    public ISignalingPagedChunk prevChunkMerged;
    public ISignalingPagedChunk nextChunkMerged;
    public List<CollectionElement> elementsAdded;

    public PagedChunkUpdater(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option)
    {
        loadOption = option;
        thisChunk = chunk;

        prevChunkMerged = null;
        nextChunkMerged = null;
        elementsAdded = null;
    }
}
