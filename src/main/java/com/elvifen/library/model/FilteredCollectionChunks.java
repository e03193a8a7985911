/*
 * Presents a filtered view of another chunk list by wrapping each of its chunks in a
 * FilteredPagedChunk built with a shared visibility map. The wrappers are kept in a list and in
 * maps keyed by chunk id. The filtered set is built lazily on first use by filterChunks. After
 * that, handlers registered on the wrapped list's added, removed and merged signals keep it in
 * step, turning chunks into their wrappers before dispatching on this object's own signals.
 * Loading and merging are delegated to the wrapped list, and results are mapped back to the
 * wrapper with the same id. Every change to the collections happens while holding the monitor of
 * _filteredChunks.
 */
package com.elvifen.library.model;

import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link IChunkList} interface. {@link FilteredCollectionChunks} wraps an
 * unfiltered chunk list and exposes a {@link FilteredPagedChunk} for each of its chunks.
 */
public class FilteredCollectionChunks implements IChunkList {
    /**
     * The wrapped list, which does all loading and merging and is the source of the chunks that
     * get wrapped.
     */
    private final IChunkList _unfilteredList;
    /**
     * Handed to each FilteredPagedChunk created here to decide what the wrapper shows.
     */
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;

    /**
     * Keys come from the wrapper's id but lookups use the wrapped chunk's id, so the two ids must
     * match for the containsKey checks to find entries.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    /**
     * Holds unfiltered chunks under the same ids, added and removed together with
     * _filteredChunkIdMap.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
    /**
     * Wrappers in the order they were added; this list is also the lock object for all filtering
     * state.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Set once, inside the lock, and never reset, so after the first build changes arrive only
     * through the signal handlers.
     */
    private boolean _hasFiltered = false;

    public FilteredCollectionChunks(IChunkList chunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;

        // The outgoing signals are created before subscribing, so a handler that fires right after
        // registration has somewhere to dispatch.
        _chunkMergedSignal = signalFactory.createSignal();
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();

        // The handler fields are set by their field initializers, which run before this
        // constructor body, so they are non-null here.
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }

    /**
     * The flag is set before the loop because addNewChunk calls back into filterChunks; with the
     * flag already true, that nested call returns at once instead of rebuilding.
     */
    private void filterChunks() {
        synchronized (_filteredChunks) {
            if (!_hasFiltered) {
                _hasFiltered = true;
                List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            // Example: if the first event seen is an add for chunk 7 and the wrapped list already
            // contains it, filterChunks wraps 7 here, and the containsKey check below then returns
            // that wrapper instead of adding it twice.
            filterChunks();

            ISignalingPagedChunk retChunk;
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                final FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                retChunk = newChunk;
                _filteredChunks.add(retChunk);
                _filteredChunkIdMap.put(newChunk.getId(), newChunk);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            }
            else {
                DpsLog.w(
                        DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to re-add a chunk in a FilteredCollection: %d",
                        chunk.getId()
                );
                retChunk = _filteredChunkIdMap.get(chunk.getId());
            }

            return retChunk;
        }
    }

    /**
     * Drops the wrapper from the list and both maps and returns it, or logs an error and returns
     * null for an unknown id.
     */
    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            filterChunks();

            ISignalingPagedChunk retChunk;
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                retChunk = _filteredChunkIdMap.get(chunk.getId());
                _filteredChunks.remove(retChunk);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            }
            else {
                DpsLog.e(
                        DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to remove a non-existent chunk in a FilteredCollection: %d",
                        chunk.getId());
                retChunk = null;
            }
            return retChunk;
        }
    }

    /**
     * Callers must hold the _filteredChunks monitor, because this returns the live list and not a
     * copy.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        synchronized (_filteredChunks) {
            // Copied so callers can iterate without the lock while the handlers add or remove
            // wrappers.
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        synchronized (_filteredChunks) {
            final List<ISignalingPagedChunk> chunks = getChunksInternal();
            ISignalingPagedChunk leadingChunk = null;

            // The leading chunk is the first wrapper with no previous page; the result is null
            // when the list is empty or no wrapper qualifies.
            for (ISignalingPagedChunk chunk : chunks) {
                if (chunk.getPrevPage() == null) {
                    leadingChunk = chunk;
                    break;
                }
            }

            return leadingChunk;
        }
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        // Exceptions from the wrapped list propagate unchanged; the loaded chunk is then looked up
        // by id among the wrappers.
        final ISignalingPagedChunk chunkToLoad = _unfilteredList.loadAt(loadAtTarget);
        // Builds the wrappers first in case loadAt is the first call on this object.
        filterChunks();

        final ISignalingPagedChunk loadedChunk;
        if (_filteredChunkIdMap.containsKey(chunkToLoad.getId())) {
            loadedChunk = _filteredChunkIdMap.get(chunkToLoad.getId());
        }
        else {
            DpsLog.e(
                    DpsLogCategory.FILTERED_COLLECTIONS,
                    "Failed to find a chunk in a FilteredCollection: %d",
                    chunkToLoad.getId());
            loadedChunk = null;
        }

        return loadedChunk;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        final ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        try {
            // Merging works on unfiltered data, so a known chunk is reread by id from the
            // PagedChunk DAO and passed on in a new updater with the same loadOption.
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                DpsLog.e(
                        DpsLogCategory.FILTERED_COLLECTIONS,
                        "Failed to find a chunk in a FilteredCollection: %d",
                        chunk.getId());
            }
            else {
                // The DAO takes a string id, so the numeric id is turned into text, for example 42
                // becomes "42".
                final PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId(chunk.getId() + "");
                final PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(
                        unfilteredChunk, chunkUpdater.loadOption);
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
            }
        }
        catch (SQLException e) {
            // SQL failures are logged and not rethrown, so the merge is skipped for this chunk.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    /**
     * The outgoing signals carry wrappers, or null when a lookup fails, rather than the wrapped
     * list's chunks.
     */
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    @Override
    public void handleUpdate(PagedChunkUpdater updater) {
        //TODO: Implement this
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }

    /**
     * Ids that are already wrapped are ignored, so a repeated add event causes no second dispatch.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            if (!_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkAddedSignal.dispatch(addNewChunk(data));
            }
        }
    };

    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            // Only known ids are removed and dispatched; unknown removals are dropped silently
            // here.
            if (_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkRemovedSignal.dispatch(removeChunk(data));
            }
        }
    };

    /**
     * Both sides of a merge are read as chunks, mapped to wrappers and re-dispatched under the
     * name "chunkMerge" with this object as source. A side with no wrapper becomes null after an
     * error log.
     */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {

            final ISignalingPagedChunk oldChunkToMerge = (ISignalingPagedChunk) data.getOldValue();
            final ISignalingPagedChunk newChunkToReceive = (ISignalingPagedChunk) data.getNewValue();

            final FilteredPagedChunk oldValue = getChunk(oldChunkToMerge);
            final FilteredPagedChunk newValue = getChunk(newChunkToReceive);

            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(
                    FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue, FilteredCollectionChunks.this));
        }
    };

    /**
     * Looks up a wrapper by the chunk's id and returns null with an error log instead of throwing
     * when none exists.
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        final FilteredPagedChunk receiveChunk;
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            receiveChunk = _filteredChunkIdMap.get(chunk.getId());
        }
        else {
            DpsLog.e(
                    DpsLogCategory.FILTERED_COLLECTIONS,
                    "Failed to find a chunk in a FilteredCollection: %d",
                    chunk.getId());
            receiveChunk = null;
        }
        return receiveChunk;
    }
}
