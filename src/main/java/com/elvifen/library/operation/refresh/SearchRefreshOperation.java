/*
 * Refreshes a search-result collection. It runs the collection dependency step first, then either
 * rejects an empty result or stamps the descriptor with the collection's search keyword and self
 * href before the base class applies it.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation {

    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents) {
        super(collection);
        _collection = collection;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    /**
     * Held here because the parent's collection field is private.
     */
    private final Collection _collection;
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        super.processDependencies(newDesc);

        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // A total of zero or less records an empty-search event, clears the cached collection
        // metrics and throws SEARCH_COLLECTION_NO_RESULTS, which leaves the collection un-updated.
        // Otherwise the descriptor is marked as a search and takes its keyword and self href from
        // the existing collection, overriding the values from the response.
        if (cd.elements.totalNumberOfItems <= 0) {
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
        }
        ((CollectionDescriptor) newDesc).isSearch = true;
        ((CollectionDescriptor) newDesc).searchKeyword = _collection.getSearchKeyword();
        ((CollectionDescriptor) newDesc).selfHref = _collection.getSelfHref();
    }

}
