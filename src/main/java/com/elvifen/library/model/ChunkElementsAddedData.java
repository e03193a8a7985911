package com.elvifen.library.model;

import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Payload of a chunk's elements-added signal: the chunk, the elements it gained and at which end
 * they were added.
 */
public class ChunkElementsAddedData
{
    /**
     * FRONT for elements loaded before the existing ones (a previous page), BACK for elements
     * appended after them.
     */
    public enum LocationAdded
    {
        FRONT,
        BACK
    }

    public final ISignalingPagedChunk chunk;

    public final List<CollectionElement> elementsAdded;

    public final LocationAdded locationAdded;

    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded)
    {
        this.chunk = chunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }
}
