/*
 * Presents a paged chunk with some of its elements removed, while paging, identity, operations and
 * key checks go straight to the wrapped chunk. The kept elements live in two lists: every kept
 * element, and the viewable subset. Elements the wrapped chunk adds later are filtered when its
 * signal fires and are announced again on this chunk's own signal. Where both lists are locked,
 * the full list is locked before the viewable one.
 */
package com.elvifen.library.model;

import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Wraps a paged chunk and hides the elements whose entity id is marked invisible in the visibility map.
 * Filtering of the existing elements is deferred until they are first requested.
 */
public class FilteredPagedChunk implements ISignalingPagedChunk
{
    public final ISignalingPagedChunk _unfilteredChunk;

    /**
     * Maps an entity id to its visibility. A null map keeps everything, and an id with no entry is
     * kept as well; only an entry of false hides an element.
     */
    private final Map<String, Boolean> _visibilityMap;

    private boolean _hasFiltered = false;
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
    /**
     * Holds the kept elements whose isViewable() was true when they were added, in the same
     * relative order as _filteredElements. getViewableElement indexes into this list.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
    /**
     * Filters each batch the wrapped chunk adds and dispatches the result, holding both locks in
     * the same order as filterChunk so the two paths cannot deadlock each other. A batch whose
     * elements are all hidden is still dispatched, with an empty list.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
    {
        @Override
        public void onDispatch(ChunkElementsAddedData data)
        {
            synchronized (_filteredElements)
            {
                synchronized (_filteredViewableElements)
                {
                    _elementsAddedSignal.dispatch(addElements(data));
                }
            }
        }
    };

    /**
     * The signal is created before the handler is registered, so a dispatch that arrives at once
     * never sees a null signal.
     */
    public FilteredPagedChunk(ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
    {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();

        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    /**
     * Runs the one-time copy: it clears both lists, then feeds the wrapped chunk's current
     * elements through addElementsToBack. Anything the handler added before this first call is
     * discarded by the clear and then rebuilt by the copy.
     */
    private void filterChunk()
    {
        synchronized (_filteredElements)
        {
            synchronized (_filteredViewableElements)
            {
                if (!_hasFiltered)
                {
                    _hasFiltered = true;
                    _filteredElements.clear();
                    _filteredViewableElements.clear();
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * FRONT goes to addElementsToFront and every other location to the back. The returned data
     * keeps the location but lists only the kept elements and names this chunk as its source.
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData)
    {
        List<CollectionElement> filteredElements;

        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT)
        {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        }
        else
        {
            filteredElements = addElementsToBack(addedData.elementsAdded);
        }

        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    /**
     * Walks the input from last to first and inserts each kept element at index 0, which keeps the
     * input order. For example, with [a, b, c] and b hidden, c is inserted and then a ahead of it,
     * giving [a, c] in front of the earlier elements.
     */
    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (int i = elements.size() - 1; i >= 0; --i)
        {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId))
            {
                filteredElements.add(0, element);
                _filteredElements.add(0, element);

                if (element.isViewable())
                {
                    _filteredViewableElements.add(0, element);
                }
            }
        }

        return filteredElements;
    }

    /**
     * Uses the same keep rule as the front case but appends in input order. It serves both back
     * additions and the initial copy.
     */
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (CollectionElement element : elements)
        {
            String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId))
            {
                filteredElements.add(element);
                _filteredElements.add(element);

                if (element.isViewable())
                {
                    _filteredViewableElements.add(element);
                }
            }
        }

        return filteredElements;
    }

    @Override
    public boolean isEmpty()
    {
        // Answers from the wrapped chunk, so a chunk whose elements are all hidden still reports
        // whatever the wrapped chunk reports.
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete()
    {
        return _unfilteredChunk.isComplete();
    }

    /**
     * Once the wrapped chunk is complete, the exact filtered count is returned; before that, the
     * wrapped total is returned without the filter applied. For example, a complete chunk of 10
     * elements with 3 hidden gives 7.
     */
    @Override
    public int totalSize()
    {
        filterChunk();

        if (isComplete())
        {
            synchronized (_filteredElements)
            {
                return _filteredElements.size();
            }
        }

        return _unfilteredChunk.totalSize();
    }

    @Override
    public int pageSize()
    {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize()
    {
        filterChunk();

        synchronized (_filteredElements)
        {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize()
    {
        filterChunk();

        synchronized (_filteredViewableElements)
        {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey key, ISignalingPagedChunk.LoadMoreOption option) throws DistributionException
    {
        _unfilteredChunk.loadMore(key, option);
    }

    @Override
    public int getId()
    {
        return _unfilteredChunk.getId();
    }

    /**
     * The index refers to the filtered viewable list. An index outside 0 to currentViewableSize()
     * - 1 throws IndexOutOfBoundsException from LinkedList.get.
     */
    @Override
    public CollectionElement getViewableElement(int index)
    {
        filterChunk();

        synchronized (_filteredViewableElements)
        {
            return _filteredViewableElements.get(index);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock, and
     * their changes never reach the filtered list.
     */
    @Override
    public LinkedList<CollectionElement> getElements()
    {
        filterChunk();

        synchronized (_filteredElements)
        {
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    /**
     * getElements already returns a fresh copy, so it serves as the clone.
     */
    @Override
    public List<CollectionElement> getElementsClone()
    {
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        filterChunk();

        synchronized (_filteredViewableElements)
        {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage()
    {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage()
    {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString()
    {
        return "[" + this.getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]";
    }
}
