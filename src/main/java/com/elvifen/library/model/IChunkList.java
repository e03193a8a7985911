/*
 * Declares a list of paged chunks. It can load a chunk at a target and return the leading chunk or
 * all chunks. It signals chunks being added, removed and merged, and applies updates described by
 * a PagedChunkUpdater.
 */
package com.elvifen.library.model;

import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList
{
    public ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;

    public ISignalingPagedChunk getLeadingChunk();

    public List<ISignalingPagedChunk> getChunks();

    public Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    public Signal<ISignalingPagedChunk> getChunkAddedSignal();

    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

    public void handleUpdate(PagedChunkUpdater chunkUpdates);

    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdates);
}
