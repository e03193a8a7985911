package com.elvifen.library.collectionview.controller;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ChunkElementsAddedData;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.IChunkList;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the scroll position of a collection element.
 *
 * <p/>
 *
 * In pinning mode it follows the scroll position changes of the collection element; otherwise it determines the
 * scroll position itself and pushes it to the collection element.
 */
public class CollectionScrollPositionManager {

    /**
     * Shared by every instance. When it is true, the next COLLECTION_FRAGMENT construction that
     * would reset element positions keeps them instead and clears the flag, so it covers one
     * construction only.
     */
    public static boolean IS_ROTATING = false;

    /**
     * COLLECTION_FRAGMENT owns the position and pushes it to the collection element. PINNING only
     * mirrors the element, and every setter throws.
     */
    public static enum ScrollPositionManagerMode {
        COLLECTION_FRAGMENT,
        PINNING
    }

    private final CollectionElement _collectionElement;
    private final ScrollPositionManagerMode _managerMode;
    private CollectionScrollPosition _scrollPosition = null;
    private ISignalingPagedChunk _elementsAddedChunk = null;
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * If no viewable element matches the saved focus name, the position starts at index 0 of the
     * leading chunk. The merge handler is registered first, so merges during setup still move the
     * elements-added listener.
     */
    public CollectionScrollPositionManager(final CollectionElement collectionElement, Collection collection, ScrollPositionManagerMode managerMode, SignalFactory signalFactory, boolean isDirectOpenTo) {
        _collectionElement = collectionElement;
        _managerMode = managerMode;

        _scrollChangedSignal = signalFactory.createSignal();

        IChunkList chunks = collection.getChunks();
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);

        ISignalingPagedChunk startChunk = null;
        ArrayList<CollectionElement> startViewableElements = null;
        String startContentName = null;
        int startPosition = 0;

        // Determine the desired starting scroll position from the collection element.
        {
            // Any other type of saved position leaves the name null, which starts at the
            // beginning.
            if(collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
                startContentName = ((CollectionScrollPosition)collectionElement.getScrollPosition()).getFocusEntityName();
            }

			// The reset only applies in fragment mode, when the reading position is RESET or the
			// element has no collection.
			if(_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT &&
                (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) || collectionElement.getCollection() == null)) {

                //If the fragment is rotating then leave the element positions as they are.
                if (!IS_ROTATING) {
                    // Clear out any saved scroll position. This will force the user back to the beginning of the collection/item
                    // each time.
                    for (ISignalingPagedChunk chunk : chunks.getChunks()) {
                        for (CollectionElement element : chunk.getElementsClone()) {
                            element.resetScrollPosition();
                        }
                    }
                }
                else{
                    // The flag is consumed here, so the next construction resets again unless it
                    // is set anew.
                    IS_ROTATING = false;
                }

                // If the collection has been pushed because we are opening it up to the content view then reset the scroll position.
                if (!collectionElement.isTopLevelCollection() && collection != null && collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW && !isDirectOpenTo) {
                    // A null name skips the search below and falls through to the leading chunk's
                    // first element.
                    startContentName = null;
                }
			}

            // Chunks are searched in getChunks order, and the first name match wins.
            if(startContentName != null) {
                // Attempt to find chunk and position for current position.
                for (ISignalingPagedChunk chunk : chunks.getChunks()) {
                    // This list becomes the position's viewable elements. setScrollPosition
                    // compares these lists by reference, not by content.
                    ArrayList<CollectionElement> viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());
                    for (int index = 0; index < viewableElements.size(); index++) {
                        if (startContentName.equals(viewableElements.get(index).getContentElement().getName())) {
                            startPosition = index;
                            startChunk = chunk;
                            startViewableElements = viewableElements;
                            break;
                        }
                    }

                    // Found viewable element and chunk. Stop looking.
                    if (startChunk != null) break;
                }
            }

            // Still not found at this point. Build new scroll position.
            if (startChunk == null) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", startContentName, collection.getId());
                startChunk = collection.getLeadingChunk();
                startViewableElements = new ArrayList<CollectionElement>(startChunk.getViewableElements());
                // With no viewable elements in the leading chunk, startContentName keeps its
                // earlier value while the index is 0.
                if(startChunk.currentViewableSize() > 0) {
                    startContentName = startChunk.getViewableElement(0).getContentElement().getName();
                }
                startPosition = 0;
            }
        }

        /* Listen to elements being added to the chunk and modify the scroll position in place.
         */
        {
            _elementsAddedChunk = startChunk;
            startChunk.getElementsAddedSignal().add(_elementsAddedHandler);
            // Left, right and focus all equal startPosition, a window of one element.
            _scrollPosition = new CollectionScrollPosition(startPosition, startPosition, startPosition, startContentName, startChunk, startViewableElements);

            /* Chunk elements can be added directly after the scroll position is created, replacing the viewable
             * elements and possibly changing the element index. If the chunk now has more viewable elements than
             * the scroll position, update the scroll position to the current viewable elements.*/
            if (startChunk.getViewableElements().size() > startViewableElements.size()) {
                // This re-finds the focus by name in the larger list and keeps the window's
                // offsets around it.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, startChunk, new ArrayList<CollectionElement>(startChunk.getViewableElements()));
            }
        }

        /* In pinning mode, the scroll position follows the scroll position changes of the collection element.
         */
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            // Pinned managers never write to the element. They only copy its scrollPosition
            // changes.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        }
        else {
            // Otherwise push the determined scroll position to the collection element.
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            // The descriptor names this manager as the source, so listeners can tell the change
            // came from here.
            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Set the scroll position. This pushes the scroll position to the collection element and dispatches a change signal.
     *
     * @param scrollPosition The new scroll position.
     */
    public void setScrollPosition(CollectionScrollPosition scrollPosition, NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch, boolean forceSetToNewScrollPosition) {
        // Four-argument setter. Unless forceSetToNewScrollPosition is set, a position built
        // against another list is rebased onto the current chunk and list by focus name.
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition oldScrollPosition;
        CollectionScrollPosition newScrollPosition;
        boolean dispatchSignal;

        synchronized (this) {
            oldScrollPosition = _scrollPosition;
            newScrollPosition = scrollPosition;

            // This is a reference comparison, so an equal but distinct list also triggers the
            // rebase.
            if (!forceSetToNewScrollPosition && oldScrollPosition.getViewableElements() != newScrollPosition.getViewableElements()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
                newScrollPosition = getUpdatedScrollPositionWithFocusEntityName(newScrollPosition, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            }

            // The signal is dispatched only if the interval window has changed.
            if (!oldScrollPosition.equals(newScrollPosition) || forceSetToNewScrollPosition) {
                dispatchSignal = !oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition);
                _scrollPosition = newScrollPosition;
            } else {
                dispatchSignal = false;
            }
        }

        // The element update and dispatch run outside the lock, so listeners are not called while
        // it is held.
        if (dispatchSignal || forceSignalDispatch || forceSetToNewScrollPosition) {
            // Push the scroll position to the collection element and dispatch the change.
            _collectionElement.setScrollPosition(newScrollPosition, null, forceSignalDispatch);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, newScrollPosition, scrollDescriptor));
        }
    }

    /**
     * Get the scroll position.
     *
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Scrolls by content name. An unknown name logs a warning and leaves the position and signals
     * untouched.
     */
    void setScrollPosition(String contentElementId, NavigationController.ScrollDescriptor scrollDescriptor) {
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition oldScrollPosition;
        CollectionScrollPosition newScrollPosition;
        synchronized (this) {
            oldScrollPosition = _scrollPosition;
            final int viewablePosition = oldScrollPosition.getViewablePosition(contentElementId);
            if (viewablePosition == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", contentElementId);
                return;
            }
            // Create the new scroll position without carrying over any of the previous scroller data. It is now invalid.
            _scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition, viewablePosition, contentElementId, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            newScrollPosition = _scrollPosition;
        }

        // A new object is always created above, so this runs whenever the element was found.
        if(oldScrollPosition != newScrollPosition) {
             _collectionElement.setScrollPosition(newScrollPosition, null, false);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, newScrollPosition, scrollDescriptor));
        }
    }

    /**
     * Named elements are located by name. Unnamed ones fall back to their index.
     */
    public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch) {
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        final String contentId = element.getContentElement().getName();
        // The index position reuses the current viewable list, so the four-argument setter skips
        // its rebase.
        if(null == contentId) {
            // Without a name, scroll to the element's index.
            // Create the new scroll position without carrying over any of the previous scroller data. It is now invalid.
            final int elementIndex = element.getIndex();
            final CollectionScrollPosition scrollPositionClone;
            synchronized (this) {
                CollectionScrollPosition oldScrollPosition = _scrollPosition;
                scrollPositionClone = new CollectionScrollPosition(elementIndex, elementIndex, elementIndex, null, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            }
            setScrollPosition(scrollPositionClone, scrollDescriptor, forceSignalDispatch, false);
        } else {
            // Scroll to the element by its name.
            setScrollPosition(contentId, scrollDescriptor);
        }
    }

    /**
     * Exposed scroll changed signal.
     *
     */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Based on the given viewable elements and the focus element, this generates a scroll position with the same carousel subrange.
     *
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(final CollectionScrollPosition currentScrollPosition, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
        final CollectionScrollPosition result;

        String contentName = currentScrollPosition.getFocusEntityName();

        // The reset position is 0,0,0 with a null name, so later rebases also reset until a name
        // is set.
        if(contentName == null) {
            // Without a focus element the scroll position is reset.
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            result = new CollectionScrollPosition(0, 0, 0, null, chunk, viewableElements);
        } else {

            // Find the new focus item. If it is absent, reset the scroll position.
            final int viewablePosition = getViewablePosition(contentName, viewableElements);
            // getViewablePosition returns -1 when the name is absent, which fails this check.
            if(viewablePosition >= 0 && viewablePosition < viewableElements.size()) {
                // Generate the subrange from the current focus item.
                final int startOffset = currentScrollPosition.getFocusIndex() - currentScrollPosition.getLeftIndex();
                final int endOffset = currentScrollPosition.getRightIndex() - currentScrollPosition.getFocusIndex();
                final int newStartIndex = viewablePosition - startOffset;
                final int newEndIndex = viewablePosition + endOffset;

                // Set the new scroll position based on the subrange.
                result = new CollectionScrollPosition(newStartIndex, newEndIndex, viewablePosition, currentScrollPosition.getFocusEntityName(), chunk, viewableElements);
            } else {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                result = new CollectionScrollPosition(0, 0, 0, null, chunk, viewableElements);
            }
        }

        return result;
    }

    /**
     * Get the position of a content element in the viewable list of elements.
     *
     */
    protected int getViewablePosition(String contentId, List<CollectionElement> viewableElements) {
        // Linear scan that returns the first match, or -1 when nothing matches or the list is
        // empty.
        int pos = 0;
        for(CollectionElement element : viewableElements) {
            if(element.getContentElement().getName() != null && element.getContentElement().getName().equals(contentId)) {
                return pos;
            }
            ++pos;
        }
        return -1;
    }

    /**
     * Moves the elements-added listener to the new chunk when the current chunk is merged.
     *
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> propertyChange) {
            final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) propertyChange.getOldValue();
            final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) propertyChange.getNewValue();

            synchronized (CollectionScrollPositionManager.this) {
                final CollectionScrollPosition scrollPosition = _scrollPosition;
                // Only the listener moves. The scroll position object is not replaced here and
                // still references the old chunk.
                if (_elementsAddedChunk == oldChunk) {
                    oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _elementsAddedChunk = newChunk;
                }
            }
        }
    };

    /**
     * The handler for the chunk's elements-added signal. It updates the scroll position to the new viewable elements.
     *
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            final CollectionScrollPosition oldPosition;
            synchronized (CollectionScrollPositionManager.this) {
                oldPosition = _scrollPosition;
                // The position is rebased onto the chunk's current viewable list, keeping the
                // window around the focus name.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition, data.chunk, new ArrayList<CollectionElement>(data.chunk.getViewableElements()));
            }
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldPosition, _scrollPosition);
            // This dispatches on every addition, even when the rebased position equals the old
            // one.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldPosition, _scrollPosition, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * The signal that handles incoming changes to the collection element and subsequently the collection.
     *
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> propertyChanges) {
            for(PropertyChange<CollectionElement> propertyChange : propertyChanges) {
                // Changes to other properties are ignored.
                if (!"scrollPosition".equals(propertyChange.getPropertyName())) {
                    continue;
                }

                // The new value must be a CollectionScrollPosition, or the cast throws.
                CollectionScrollPosition newScrollPosition = (CollectionScrollPosition)(propertyChange.getNewValue());
                if (newScrollPosition.getViewableElements() == null) {
                    // This is a break, not a continue, so any remaining changes in this batch are
                    // dropped.
                    break;
                }

                // Grab a reference to the old scroll position.
                CollectionScrollPosition oldPosition = null;

                /*
                 * The scroll position needs to be synchronized since there is a use case that this can be retrieved from
                 * a different thread than the one that calls these events.
                 */
                synchronized(CollectionScrollPositionManager.this) {
                    oldPosition = _scrollPosition;
                    // Set the new scroll position. This way calls to set scroll position and get scrollposition will get this variable.
                    _scrollPosition = newScrollPosition;
                }

                // Dispatch the change signal for the new scroll position.
                _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                        CollectionScrollPositionManager.this,
                        "scrollPosition",
                        oldPosition,
                        newScrollPosition,
                        new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
            }
        }
    };

    /**
     * Removes the listeners. The element's content element must be a Collection for the cast to
     * succeed.
     */
    public synchronized void onDestroy() {
        ((Collection) _collectionElement.getContentElement()).getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
        _elementsAddedChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
    }
}
