/*
 * Records collection analytics: views, opens, scrolls, clicks, impressions and the download
 * lifecycle of saved collections. One CollectionMetrics object holds the state of the collection
 * on screen. trackView, trackOpen, trackScroll, updateMetrics and the search methods overwrite it,
 * and getStateData exposes it so BannerEvents can attach it to its own events. Impression and
 * download events build fresh metrics objects and leave that shared state untouched. The
 * ignoreNextView flag suppresses the next trackView call, unless a different collection is opened
 * first.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.CollectionMetrics;
import com.elvifen.library.analytics.metrics.NestedMetrics;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents
{
    @Inject AnalyticsTracker _tracker;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SearchEvents _searchEvents;

    private CollectionMetrics _collectionMetrics = new CollectionMetrics();
    /**
     * Set by ignoreNextView. Cleared either by the next trackView, which then sends nothing, or by
     * trackOpen when it opens a different collection.
     */
    private boolean _ignoreNextView = false;

    @Inject
    public CollectionEvents() { }

    public void trackScroll(CollectionElement triggerElement)
    {
        _collectionMetrics.setMetrics(triggerElement);
        // Stores the scrolled collection as the referral with a SCROLL gesture. The scroll event
        // itself sends only the collection map, but later events read this referral.
        _referralMetrics.setMetrics(triggerElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    public void trackClick(CollectionElement triggerElement, CollectionElement parentCollectionElement)
    {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(triggerElement);

        // The referral is updated before sending, so this click event already names the parent
        // collection as its referrer.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void ignoreNextView() { _ignoreNextView = true; }

    public void trackView(CollectionElement collectionElement, CollectionContext context)
    {
        // A pending ignore swallows this view. Otherwise the view is tracked when the element or
        // its collection is null, or when the collection is not a search collection. For search
        // collections, SearchEvents.trackSearchViewResults sends SearchResultsView states instead.
        if(_ignoreNextView)
            _ignoreNextView = false;
        else if(collectionElement == null || collectionElement.getCollection() == null || !collectionElement.getCollection().isSearch())
        {
            _collectionMetrics.setMetrics(collectionElement);
            // HOME overrides the type that setMetrics assigned.
            if(isCollectionHome(collectionElement, context))
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);

            _tracker.trackState("CollectionView", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
        }
    }

    public void trackOpen(CollectionElement openedElement, CollectionContext context)
    {
        // Opening a search collection only switches the shared metrics to the current term from
        // SearchEvents and sends no event.
        if(openedElement != null && openedElement.getCollection() != null && openedElement.getCollection().isSearch())
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        else if(openedElement != null)
        {
            ContentElement<?> openedContent = openedElement.getContentElement();
            //avoids firing open tracker events if the same collection is reopened
            if(!openedContent.getName().equals(_collectionMetrics.getCollectionName()))
            {
                // Opening a different collection cancels any pending view suppression, so the next
                // trackView is reported.
                if(_ignoreNextView)
                    _ignoreNextView = false;

                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(openedElement);
                // The opened content must be a Collection, or the cast throws. The open count is
                // whatever incrementViewCount returns, and it is called once per reported open.
                Collection c = (Collection)openedContent;
                _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());
                if(isCollectionHome(openedElement, context))
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);

                _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
            }

        }
    }

    /**
     * True when the drawer collection has no leading chunk. Otherwise true only when that chunk
     * has at least one viewable element and its first element equals the viewed one; an empty
     * chunk or a null first element gives false. The context and its drawer collection must be
     * non-null.
     */
    private boolean isCollectionHome(CollectionElement viewedElement, CollectionContext context)
    {
        boolean isHome = false;
        Collection topLevelCollection = context.getDrawerCollection();
        if(topLevelCollection.getLeadingChunk() == null)
            isHome = true;
        else
        {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0)
            {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if(firstElementInTopLevelCollection != null)
                {
                    isHome = firstElementInTopLevelCollection.equals(viewedElement);
                }
            }
        }
        return isHome;
    }

    public void trackImpression(CollectionElement collectionElement)
    {
        // Fresh metrics objects mean an impression never overwrites the shared state that
        // getStateData returns.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);
        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(), colMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    /**
     * Every download event labels the collection STATIC and sets the gesture to Save Collection.
     */
    public void trackDownloadStart(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * Shared by the three termination variants, which differ only in the error label. For example,
     * trackDownloadTerminatedByError sends CollectionDownloadTerminated with error "Download
     * Error".
     */
    private void trackDownloadTerminated(Collection collection, String error) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }

    /**
     * BannerEvents attaches this map as collection state to its banner events.
     */
    public Map<String, Object> getStateData() { return _collectionMetrics.getMapForObject(); }

    /**
     * Replaces the shared state without sending any event.
     */
    public void updateMetrics(Collection collection){
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm)
    {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    public void clearCachedCollectionMetrics()
    {
        _collectionMetrics.clearMetrics();
    }
}
