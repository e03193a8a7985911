/*
 * Tracks search executions and results views. The current term is kept in SearchMetrics and the
 * last reported term in _cachedSearchTerm. When a search follows an earlier one, the earlier term
 * is sent as the refining value, and the executed term is also passed to the referral metrics.
 * CollectionEvents calls clearSearchMetrics when a different collection opens, which breaks that
 * chain.
 */
package com.elvifen.library.analytics;

import com.google.common.base.Strings;
import com.elvifen.library.analytics.metrics.CollectionMetrics;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.analytics.metrics.SearchMetrics;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents
{
    @Inject AnalyticsTracker _tracker;
    @Inject ReferralMetrics _referralMetrics;

    private String _cachedSearchTerm = null;
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    public SearchEvents() { }


    public void trackSearchExecution(CollectionElement collectionElement)
    {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics(collectionElement);
        // A prior term marks this search as a refinement. For example, executing "cat" and then
        // "cats" sends refining "cat" with the second execution.
        if(!Strings.isNullOrEmpty(_cachedSearchTerm))
        {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining",_cachedSearchTerm);
        }

        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());

        _tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject());
    }

    /**
     * Reports a view at most once per element object, compared by identity, and only for search
     * collections. resetCachedContentElement lets the same element report again. The element and
     * its collection must be non-null.
     */
    public void trackSearchViewResults(CollectionElement collectionElement, int count)
    {
        //suppresses firing duplicate view events
        if(collectionElement.getCollection().isSearch() && _cachedContentElement != collectionElement)
        {
            // If the term changed since it was last reported, the old term is sent as refining and
            // the new term becomes the baseline.
            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm()))
            {
                _searchMetrics.setData("refining",_cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }

            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount(count);
            _searchMetrics.resetSearchPosition();
            _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
        }

    }

    public void trackEmptySearchViewResults()
    {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String queryText) {
        // Null or empty text is ignored, so the previous term stays in place.
        if(!Strings.isNullOrEmpty(queryText))
            _searchMetrics.setSearchTerm(queryText);
    }

    public String getSearchTerm() { return _searchMetrics.getSearchTerm(); }

    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    /**
     * Dropping the cached term means the next execution is not treated as a refinement.
     */
    public void clearSearchMetrics()
    {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
