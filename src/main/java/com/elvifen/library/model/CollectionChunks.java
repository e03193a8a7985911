/*
 * Keeps the ordered list of loaded page chunks for one collection. On first use it loads any
 * persisted chunks from the database, and it adds new ones from a delivery-service element lookup,
 * an entity fetch or the local cache. The list is ordered by each chunk's first sort value, and
 * changes to it run under _chunksLock. When a chunk grows, mergeChunkIfOverlapped finds its
 * neighbours and stitches overlapping ones into it, recording each absorbed chunk on the
 * PagedChunkUpdater. handleUpdate then announces the merge, drops the absorbed chunk from the list
 * and deletes its rows. Listeners learn of additions, removals and merges through three signals
 * built from the shared static factory.
 */
package com.elvifen.library.model;

import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.collectionview.controller.LoadAt;
import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.helpers.CollectionDependencyHelper;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.HttpUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @brief Default implementation of {@link com.elvifen.library.model.IChunkList}.
 * 
 */
public class CollectionChunks implements IChunkList, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Set by the members injector after construction. The constructor uses none of them, but the
     * chunk, lookup and persistence methods do, so injection must happen before those are called.
     */
    @Inject EntityFactory _entityFactory;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ExceptionUtils _exceptionUtils;
    @Inject CollectionDependencyHelper _helper;
    @Inject EntitlementHelper _entitlementHelper;
    
    // All instances of CollectionChunks share the same SignalFactory; an instance is injected in CollectionChunks$$StaticInjection.
    @Inject static SignalFactory _signalFactory;
    
    /**
     * Only the id survives serialization; _collection is reloaded from it on demand by
     * getCollection.
     */
    private String _collectionId = null;
    private Collection _collection = null;
    
    /**
     * Ordered by first-element sort value through addChunkSorted and guarded by _chunksLock. It is
     * filled from the database once, through getChunksInternal.
     */
    private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
    private final Object _chunksLock = new Object();
    /**
     * Marks the one-time database load and also serves as the monitor for it. It is only ever set
     * to true.
     */
    private final AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
    
    /**
     * These initializers call the static factory, so static injection must have run before any
     * instance is constructed.
     */
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = CollectionChunks._signalFactory.<PropertyChange<IChunkList>>createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = CollectionChunks._signalFactory.<ISignalingPagedChunk>createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = CollectionChunks._signalFactory.<ISignalingPagedChunk>createSignal();
    
    
    /**
     * Keeps the given collection and its id; a null collection fails here at getId.
     */
    public CollectionChunks(Collection collection)
    {
        _collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * Builds a chunk from a page descriptor and inserts it in sort order. That fires the
     * chunk-added signal unless an equal chunk is already listed.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor desc)
    {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
        
        addChunkSorted(chunk);
        
        return chunk;
    }
    
    public PagedChunk createPagedChunk(List<CollectionElement> elements)
    {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        
        addChunkSorted(chunk);
        
        return chunk;
    }
    
    /**
     * @brief An internal version of {@link #getChunks()} which does not copy the internal list before handing it out. Returned list should not be mutated.
     * 
     * @return The chunk list.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal()
    {
        // Locking on the flag makes concurrent first callers wait until the load finishes rather
        // than see a half-filled list.
        synchronized (_hasLoadedChunks)
        {
            // getAndSet returns the old value, so only the first call sees false and loads. A
            // SQLException is logged, and because the flag is already set, the load is not tried
            // again.
            if (!_hasLoadedChunks.getAndSet(true))
            {
                Collection snapshot = getCollection();
                synchronized (PagedChunk.DATABASE_LOCK)
                {
                    try
                    {
                        // Rows come back in id order, and each is inserted by sort value, firing
                        // chunk-added once per chunk.
                        List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy("id", true).where().eq("collectionId", snapshot).query();
                        if (chunks != null)
                        {
                            for (PagedChunk chunk : chunks)
                            {
                                addChunkSorted(chunk, _chunks);
                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }
        }
        // Handed out without copying or locking; the methods that iterate it take _chunksLock
        // themselves.
        return _chunks;
    }
    
    @Override
    public List<ISignalingPagedChunk> getChunks()
    {
        // Triggers the one-time database load if it has not happened yet.
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        
        // Return a copy to prevent the manipulation of the chunk list outside of this implementation.
        return new ArrayList<ISignalingPagedChunk>(chunks);
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk()
    {
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock)
        {
            for (ISignalingPagedChunk chunk : chunks)
            {
                // A chunk with no previous page starts the collection. The first such chunk in
                // sort order wins, and null means none is loaded.
                if (chunk.getPrevPage() == null)
                {
                    return chunk;
                }
            }
            return null;
        }
    }
    
    public Collection getCollection()
    {
        // Double-checked lazy load under the Collection DAO lock. On a SQLException the field
        // stays null and the next call tries again.
        if (_collection == null)
        {
            synchronized (Collection.DATABASE_LOCK)
            {
                if (_collection == null)
                {
                    try
                    {
                        _collection = Collection.getDao().queryForId(_collectionId);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
                    }
                }
            }
        }
        return _collection;
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable
    {   
        ISignalingPagedChunk chunk = null;
        
        // Any type other than these three falls through and returns null.
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type)
        {
            // First see if the target exists within the current list of chunks.
            chunk = findChunk(loadAtTarget.target);
                
            // The remote path runs only when no loaded chunk holds an element with the target's
            // type and name.
            if (chunk == null)
            {
                EntityType type = EntityType.parse(loadAtTarget.target.type.name);
                
                // If not, ask the delivery service to find the element.
                String findElementPath = _httpUtils.createFindElementHref(getCollection(), type, loadAtTarget.target.name);
    
                ElementsDescriptor elementsDescriptor = findElement(findElementPath, getCollection());
                // A null descriptor leaves the result null.
                if (elementsDescriptor != null)
                {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        }
        else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type)
        {
            EntityType type = EntityType.parse(loadAtTarget.target.type.name);
            // The get-entity href includes the current segment name from settings.
            String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name, _settingsService.getSegmentName());
            
            ContentDescriptor contentDescriptor = getEntity(entityPath, loadAtTarget);
            if (contentDescriptor != null)
            {
                chunk = createPagedChunk(contentDescriptor);
            }
        }
        else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type)
        {
            // Throws NOT_FOUND when nothing by that name is cached.
            chunk = loadFromLocalCache(loadAtTarget);
        }

        return chunk;
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater)
    {
        ISignalingPagedChunk.LoadMoreOption option = chunkUpdater.loadOption;
        ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        
        ISignalingPagedChunk prevChunk = null; // Chunk to compare with.
        ISignalingPagedChunk currChunk = null; // The current chunk to compare. We will iterate until this chunk == chunk.
        ISignalingPagedChunk nextChunk = null; // Chunk to stitch with.
        
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock)
        {
            boolean inList = false;
            
            // The first pass records the chunks just before and after the given chunk when it is
            // listed.
            ListIterator<ISignalingPagedChunk> it = _chunks.listIterator();
            while (it.hasNext())
            {
                prevChunk = currChunk;
                currChunk = it.next();
                if (currChunk == chunk)
                {
                    inList = true;
                    nextChunk = it.hasNext() ? it.next() : null;
                    break;
                }
            }
            
            // In INIT mode, re-sort the chunk if it is already listed; otherwise find the chunk that would follow it.
            if (ISignalingPagedChunk.LoadMoreOption.INIT == option)
            {
                // Removing and reinserting moves the chunk to its place by its current first sort
                // value, which fires chunk-added again. Its neighbours are then found anew at that
                // position.
                if (inList)
                {
                    _chunks.remove(chunk);
                    addChunkSorted(chunk, chunks);
                    
                    // Fetch current/prev/next ref.
                    currChunk = null;
                    for (final ListIterator<ISignalingPagedChunk> i = _chunks.listIterator(); i.hasNext(); /*No-op*/)
                    {
                        prevChunk = currChunk;
                        currChunk = i.next();
                        if (currChunk == chunk)
                        {
                            nextChunk = i.hasNext() ? i.next() : null;
                            break;
                        }
                    }
                }
                else
                {
                    // For an unlisted chunk, the next neighbour is the first listed chunk whose
                    // first sort value is greater. For example, listed first values a, c, f and a
                    // new chunk starting at d give previous c and next f. If no chunk is greater,
                    // the last listed chunk becomes the previous neighbour.
                    String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
                    
                    currChunk = null;
                    for (final ListIterator<ISignalingPagedChunk> i = _chunks.listIterator(); i.hasNext(); /*No-op*/)
                    {
                        prevChunk = currChunk;
                        currChunk = i.next();
                        
                        String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
                        if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0)
                        {
                            // next chunk
                            nextChunk = currChunk;
                            break;
                        }
                    }
                    if (nextChunk == null)
                    {
                        prevChunk = currChunk;
                    }
                }
            }
            
            // Stitch chunks.
            if (prevChunk != null
                && (ISignalingPagedChunk.LoadMoreOption.PREV == option || (ISignalingPagedChunk.LoadMoreOption.INIT == option)))
            {
                // Backward merge happens when the previous chunk's last sort value is at or past
                // this chunk's first, e.g. the previous chunk ends at m and this one starts at k.
                // Only PREV and INIT loads look backward.
                String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
                String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
                
                if ((lastSortValueInPrevChunk != null) && (lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0))
                {
                    mergePreviousChunkIntoNextChunk((PagedChunk) prevChunk, (PagedChunk) chunk, chunkUpdater);
                }
            }
            
            if (nextChunk != null
                && (ISignalingPagedChunk.LoadMoreOption.NEXT == option || (ISignalingPagedChunk.LoadMoreOption.INIT == option)))
            {
                // Forward merge happens when the next chunk's first sort value is at or before
                // this chunk's last, e.g. this chunk ends at q and the next starts at p. Only NEXT
                // and INIT loads look forward.
                String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
                
                if ((firstSortValueInNextChunk != null) && (firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0))
                {
                    mergeNextChunkIntoPreviousChunk((PagedChunk) nextChunk, (PagedChunk) chunk, chunkUpdater);
                }
            }
        }
    }
    
    @Override
    public void handleUpdate(PagedChunkUpdater updater)
    {
        // A chunk loaded in INIT mode is added to the sorted chunk list.
        if (ISignalingPagedChunk.LoadMoreOption.INIT == updater.loadOption)
        {
            // Does nothing if the chunk is already listed.
            addChunkSorted(updater.thisChunk);
        }
        
        if (updater.prevChunkMerged != null)
        {
            // The merge signal, naming the absorbed and the surviving chunk, goes out while the
            // absorbed chunk is still listed. removeChunk then fires the removed signal, and its
            // rows are deleted last; a failure there is only logged.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.prevChunkMerged, updater.thisChunk, this));
            
            removeChunk(updater.prevChunkMerged);
            
            try
            {
                ((PagedChunk) updater.prevChunkMerged).unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.prevChunkMerged.getId());
            }
        }
        
        // A chunk absorbed on the next side goes through the same three steps.
        if (updater.nextChunkMerged != null)
        {
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.nextChunkMerged, updater.thisChunk, this));
            
            removeChunk(updater.nextChunkMerged);
            
            try
            {
                ((PagedChunk) updater.nextChunkMerged).unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.nextChunkMerged.getId());
            }
        }
    }
    
    private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk, PagedChunkUpdater status)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);
        
        synchronized (_chunksLock)
        {
            // Look for a record that is in both collections.
            boolean stitchElementFound = false;
            // Stitching needs an element in the next chunk whose sort value exactly equals the
            // previous chunk's last. Without one nothing changes and no merge is recorded.
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
            
            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
            while (nextElementsIt.hasNext())
            {
                CollectionElement element = nextElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }
            
            if (!stitchElementFound)
            {
                return;
            }
            
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            
            // If found, we iterate backwards to the start of the list to un-persist the elements.
            while (nextElementsIt.hasPrevious())
            {
                // The iterator sits just after the match, so walking back removes the match and
                // everything before it, all of which the previous chunk already holds. For
                // example, with previous a, b, c and next b, c, d, e, c and b are removed, leaving
                // d, e.
                CollectionElement element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }
            
            // Remove the overlapped elements from the database.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
            
            // We then merge the previous chunk's elements in front of the next chunk's elements.
            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
            // Prepending in reverse keeps the original order: c, b and a go to the front in turn,
            // giving a, b, c, d, e.
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
            
            while (prevElementsIt.hasNext())
            {
                CollectionElement element = prevElementsIt.next();
                nextElementList.addFirst(element);
            }
               
            // Every element is renumbered from 0 and moved to the surviving chunk's id, so indexes
            // stay contiguous after the splice.
            int index = 0;
            for (CollectionElement element : nextElementList)
            {
                element.setChunkId(nextChunk.getId());
                element.setIndex(index);
                ++index;
            }
            
            // Refresh the viewable elements list of nextChunk.
            nextChunk.updateViewableElementsList();
            
            // previousChunk is now deprecated; all its elements now belong to nextChunk.
            nextChunk.setPrevPage(previousChunk.getPrevPage());
            // These are overwritten only after the survivor has copied the old previous-page link
            // on the line above; swapping the order would copy the marker instead.
            previousChunk.setPrevPage("deprecated");
            previousChunk.setNextPage("deprecated");
            
            // The whole merged list is written back, covering both moved and renumbered elements.
            _databaseUtils.persistCollectionElementsInBatch(nextElementList);
        }
        
        // Record the merged chunk for the updater.
        status.prevChunkMerged = previousChunk;
    }
    
    private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk, PagedChunkUpdater status)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);
        
        synchronized (_chunksLock)
        {
            // Look for a record that is in both collections.
            boolean stitchElementFound = false;
            // Mirror of the backward merge: the next chunk's first sort value must equal some
            // element of the previous chunk, or nothing changes.
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
            
            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
            
            while (prevElementsIt.hasNext())
            {
                CollectionElement element = prevElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }
            
            if (!stitchElementFound)
            {
                return;
            }
            
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            
            // Step back so the common element is included in the removal.
            prevElementsIt.previous();
            
            // Iterate forwards from the common element to the end of the list to un-persist the elements.
            while (prevElementsIt.hasNext())
            {
                // After stepping back, the match and everything after it are removed, since the
                // next chunk holds them too. For example, with previous a, b, c, d and next c, d,
                // e, c and d go, leaving a, b; appending c, d, e then gives a, b, c, d, e.
                CollectionElement element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }
            
            // Remove the overlapped elements from the database.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
            
            // We then append the next chunk's elements to the previous chunk's elements.
            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            
            while (nextElementsIt.hasNext())
            {
                CollectionElement element = nextElementsIt.next();
                prevElementList.addLast(element);
            }
            
            // Renumbered from 0 under the previous chunk's id.
            int index = 0;
            for (CollectionElement element : prevElementList)
            {
                element.setChunkId(previousChunk.getId());
                element.setIndex(index);
                ++index;
            }
            
            // Refresh the viewable elements list of previousChunk.
            previousChunk.updateViewableElementsList();
            
            // nextChunk is now deprecated; all its elements now belong to previousChunk.
            previousChunk.setNextPage(nextChunk.getNextPage());
            // Marked only after the survivor has taken the absorbed chunk's next-page link.
            nextChunk.setPrevPage("deprecated");
            nextChunk.setNextPage("deprecated");
            
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);
        }
        
        // Reached only when a stitch happened; handleUpdate uses this to remove and delete the
        // absorbed chunk.
        status.nextChunkMerged = nextChunk;
    }

    private void removeChunk(ISignalingPagedChunk chunk)
    {
        synchronized (_chunksLock)
        {
            _chunks.remove(chunk);
        }
        // Dispatched after the lock is released, even if the chunk was not listed.
        _chunkRemovedSignal.dispatch(chunk);
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
    {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal()
    {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal()
    {
        return _chunkRemovedSignal;
    }
    
    // Private Java serialization hooks.
    
    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Write out the version number.
        out.writeLong(1);
        
        // And any other fields.
        out.writeObject(_collectionId);
    }
    
    /**
     * The version number is read and ignored; only the collection id is restored, and
     * getCollection reloads the collection from it.
     */
    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Read the version number.
        in.readLong();
        
        // Read input object fields here.
        _collectionId = (String) in.readObject();
    }

    // Adds a chunk to the chunk list, keeping it sorted by the sort value of each chunk's first element.
    private void addChunkSorted(ISignalingPagedChunk newChunk)
    {
        // Targets the lazily loaded list, so the first insertion also triggers the database load.
        addChunkSorted(newChunk, getChunksInternal());
    }
    
    /**
     * @brief Add a chunk into the sorted chunk list, chunks.
     * 
     * @param newChunk The new chunk to be added to the list.
     * @param chunks The list to which the new chunk is to be added.
     */
    private void addChunkSorted(final ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks)
    {
        // A chunk already in the list returns at once with no signal. Otherwise, an empty list or
        // a chunk with no elements or no first sort value puts it at index 0. Example: the list's first values are b, d,
        // f. A new e passes b and d (i becomes 2), then f compares greater, so it is inserted at
        // 2, giving b, d, e, f. A new g never compares greater, so it is added at i = 3, the end.
        synchronized (_chunksLock)
        {
            // If the chunk list already contains the new chunk, return.
            if (chunks.contains(newChunk))
            {
                // Returns without firing the added signal.
                return;
            }
            
            if (chunks.isEmpty())
            {
                // The list is empty, so the chunk becomes its first entry.
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                chunks.add(newChunk);
            }
            else
            {
                // i counts the chunks passed that have a smaller first sort value; chunks skipped
                // for missing values are not counted.
                int i = 0;
                boolean added = false;
                LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
                if (newChunkElements.isEmpty() == false && newChunkElements.getFirst().getSortValue() != null)
                {
                    String newSortValue = newChunkElements.getFirst().getSortValue();
                    for (ISignalingPagedChunk chunk : chunks)
                    {
                        LinkedList<CollectionElement> elements = chunk.getElements();
                        // Chunks without elements or without a first sort value are skipped and not counted in i.
                        if (elements.isEmpty() || elements.getFirst().getSortValue() == null)
                        {
                            continue;
                        }
                        
                        String currentSortValue = elements.getFirst().getSortValue();
                        
                        int val = currentSortValue.compareTo(newSortValue); // Greater than means we add newChunk before.
                        if (val > 0) // Current chunk's first element's sort value is GREATER than the new chunk's; so add the new chunk at this index.
                        {
                            DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                            
                            chunks.add(i, newChunk);
                            added = true;
                            
                            break;
                        }
                        
                        // Current chunk's first element's sort value is LESS than the new chunk's.
                        else if (val < 0)
                        {
                            ++i;
                            continue;
                        }
                        
                        // Current chunk's first element's sort value is EQUAL to the new chunk's.
                        // If their sizes are equal as well, skip adding the new chunk.
                        else
                        {
                            // An equal first value with a different size does not advance i, so
                            // the new chunk lands before the equal one. For example, b, d, f plus
                            // another d gives b, new d, d, f.
                            if (newChunk.getElements().size() == chunk.getElements().size())
                            {
                                DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                                return;
                            }
                        }
                    }
                }
                
                if (added == false)
                {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
                    
                    // Also reached for a new chunk with no first sort value, where i is still 0.
                    chunks.add(i, newChunk);
                }
            }
        }
        
        // Dispatch notification that a new chunk was added to the chunk list.
        _chunkAddedSignal.dispatch(newChunk);
    }
    
    /**
     * Linear scan in list order; the first chunk holding a match is returned, otherwise null.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target)
    {
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock)
        {
            // Sequentially search each chunk for an element whose content matches the target's type and name.
            Iterator<ISignalingPagedChunk> chunkIt = chunks.iterator();
            while (chunkIt.hasNext())
            {
                ISignalingPagedChunk chunk = chunkIt.next();
                LinkedList<CollectionElement> list = chunk.getElements();
                Iterator<CollectionElement> it = list.iterator();
                while (it.hasNext())
                {
                    CollectionElement element = it.next();
                    
                    ContentElement<?> content = element.getContentElement();
                    // Article targets match only Article contents, and view targets only
                    // Collection contents, each by exact name.
                    if (LoadAt.TargetType.ARTICLE == target.type && content instanceof Article
                     || LoadAt.TargetType.VIEW == target.type && content instanceof Collection)
                    {
                        if (content.getName() != null && content.getName().equals(target.name))
                        {
                            return chunk;
                        }
                    }
                }
            }
            return null;
        }
    }
    
    private ContentDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable
    {
        Request request = null;

        try
        {
            // Non-article targets send an empty product id list.
            List<String> productIds = new ArrayList<String>();
            if (entityTarget.target instanceof LoadAt.ArticleTarget)
            {
                productIds = _entitlementHelper.getArticleProductIds(entityTarget.target.name);
            }
            
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);

            // Create and configure the Http request
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(_settingsService.createDeliveryUrl(entityPath));
            _entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);
            // Taken just before the request, so the parsed token expiration can be turned into a
            // timestamp and duration against the response's Date header.
            long requestTimestampMillis = System.currentTimeMillis();
            request = requestBuilder.build();
            
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            final ResponseBody body = response.body();
            try
            {
                // Throws an exception if the response was unsuccessful.
                if (!response.isSuccessful())
                {
                    // A 404 maps to NOT_FOUND and any other failing status to BAD_RESPONSE; both
                    // carry the URL and the status code.
                    if (response.code() == 404)
                    {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request == null ? null : request.url().toString(), response.code());
                    }
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request == null ? null : request.url().toString(), response.code());
                }
    
                ContentDescriptor contentDesc = null;
    
                if (entityTarget.target instanceof LoadAt.CollectionTarget)
                {
                    contentDesc = _entityParser.parseCollection(body.byteStream());
                }
                else if (entityTarget.target instanceof LoadAt.ArticleTarget)
                {
                    contentDesc = _entityParser.parseArticle(body.byteStream());
                    contentDesc.productIds = productIds;
                }
                
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(contentDesc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(response));
                
                return contentDesc;
            }
            finally
            {
                // The body is closed both on success and when an error is thrown.
                if (body != null)
                {
                    body.close();
                }
            }
        }
        catch (IOException e)
        {
            // Network failures are translated by ExceptionUtils; parser failures become
            // PARSE_ERROR with status -1.
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url().toString(), -1);
        }
    }

    private ElementsDescriptor findElement(String elementPath, Collection parentCollection) throws Throwable
    {
        EntitlementHelper.TokenResponse tokenResponse = null;
        try
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
            
            String url = _settingsService.createDeliveryUrl(elementPath);
            
            // The entitlement helper performs the request for the view-elements type and reports
            // the URL it used, which the error paths below quote.
            tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, parentCollection, VersionedEntityMimeTypes.VIEW_ELEMENTS);
            final ResponseBody body = tokenResponse.response.body();

            try
            {
                // Throws an exception if the response was unsuccessful.
                if (!tokenResponse.response.isSuccessful())
                {
                    if (tokenResponse.response.code() == 404)
                    {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                    }
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                }
                
                // Parsed into a page descriptor, which loadAt turns into a chunk.
                return _entityParser.parseElements(body.byteStream());
            }
            finally
            {
                if (body != null)
                {
                    body.close();
                }
            }
        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1);
        }
    }
    
    private ISignalingPagedChunk createPagedChunk(ContentDescriptor desc)
    {
        PagedChunk chunk = null;
        
        ContentElement<?> contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
  
        // A content descriptor becomes a one-element chunk. Collections first refresh their
        // dependencies, with a failure only logged, and then use the filtered collection. Articles
        // are fetched or created. Anything else, including null, is logged and yields null.
        if (desc instanceof CollectionDescriptor)
        {   
            try
            {
                _helper.updateDependencies((CollectionDescriptor) desc, null, false, true);
            }
            catch (Exception e)
            {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            
            // Get the filtered collection, creating it if needed.
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)desc);
        }
        else if (desc instanceof ArticleDescriptor)
        {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) desc);
        }
        else
        {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s", desc == null ? null : desc.getClass().getSimpleName());
            return chunk;
        }
        
        // Wrap the content in a single collection element.
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue, null);
        
        // Content and element share one try, so if the content fails to persist the element is not
        // persisted either.
        try
        {
            contentElement.persist();
            collectionElement.persist();
        }
        catch (Exception e)
        {
            // Persisting is best effort; failures are ignored.
        }
        
        collectionElementsAdded.add(collectionElement);
        
        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // Inserted by the descriptor's sort value before being persisted; if persisting fails,
        // that is logged and the chunk stays listed.
        addChunkSorted(chunk);
        
        try
        {
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        
        return chunk;
    }
    
    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable
    {
        ContentElement<?> contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
        
        if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
        {
            // The latest stored version with that name is used.
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        }
        else if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
        {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        }
        else
        {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }
        
        if (contentElement == null)
        {
            // Also thrown for an unsupported target type, which leaves contentElement null.
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }
        
        // Wrap the cached content in a single collection element.
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
        
        try
        {
            // The element carries no sort value, so addChunkSorted puts this chunk at index 0 of a
            // non-empty list.
            collectionElement.persist();
        }
        catch (Exception e)
        {
            // Persisting is best effort; failures are ignored.
        }
        
        collectionElementsAdded.add(collectionElement);
        
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        addChunkSorted(chunk);
        
        try
        {
            // A failure is logged; the chunk stays listed and is still returned.
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        
        return chunk;
    }
}
