/*
 * Turns article gestures into analytics events. Each public method picks an event name, updates
 * the shared referral metrics where the gesture calls for it, and builds metric maps that go to
 * AnalyticsTracker as an action or, for views, as a state. trackArticleEvent does the shared work
 * for scroll, click, view and impression: it chooses ad or article metrics by the content element
 * and adds search metrics only when the collection is a search. Referral metrics have to be set
 * before an event is built, since each event reads them back through getMapForObject.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.AdMetrics;
import com.elvifen.library.analytics.metrics.AppMetrics;
import com.elvifen.library.analytics.metrics.ArticleMetrics;
import com.elvifen.library.analytics.metrics.ContentMetrics;
import com.elvifen.library.analytics.metrics.MeteredMetrics;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.analytics.metrics.SearchMetrics;
import com.elvifen.library.analytics.metrics.ShareMetrics;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents
{
  @Inject
  public ArticleEvents() {}

  @Inject
  SettingsService _settingsService;
  @Inject
  ReferralMetrics _referralMetrics;
  @Inject
  AnalyticsTracker _tracker;
  @Inject
  CollectionEvents _collectionEvents;
  @Inject
  SearchEvents _searchEvents;


  /**
   * To track article scroll.
   * @param articleCollectionElement
   */
  public void trackScroll(final CollectionElement articleCollectionElement) {
    // The scrolled element itself is the referral source here, while trackClick uses the parent
    // element.
    _referralMetrics.setMetrics(articleCollectionElement, ReferralMetrics.GestureType.SCROLL);
    trackArticleEvent("ArticleScroll", articleCollectionElement, false);
  }
  /**
   * To track article click.
   * @param articleCollectionElement
   */
  public void trackClick(final CollectionElement articleCollectionElement, final CollectionElement parentCollectionElement) {
    // Referral data comes from the parent collection the click happened in, and it is set before
    // tracking so that the click event already carries it.
    _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
    trackArticleEvent("ArticleClick", articleCollectionElement, false);
  }
  /**
   * To track article view.
   * @param articleCollectionElement
   */
  public void trackView(final CollectionElement articleCollectionElement) {
    // Only views go out as a state, which also carries a page name.
    trackArticleEvent("ArticleView", articleCollectionElement, true);
  }
  /**
   * To track article preview.
   * @param data
   * @param dwellTime
   */
  public void trackPreview(final ContentElement data, final double dwellTime) {
    // Non-articles, including null, are only logged. An ad article gets AdMetrics and any other
    // article gets ArticleMetrics, and both carry the dwell time in the metered map.
    if (data instanceof Article) {
      final ContentMetrics contentMetrics = new ContentMetrics();
      contentMetrics.setMetrics(data);
      final MeteredMetrics meteredMetrics = new MeteredMetrics();
      meteredMetrics.setDwellTime(dwellTime);
      if (data.isAd()) {
        final AdMetrics adMetrics = new AdMetrics();
        adMetrics.setMetrics(data);
        // Goes to trackAction directly rather than through trackArticleEvent, so previews never
        // carry search metrics.
        _tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
      } else {
        final ArticleMetrics articleMetrics = new ArticleMetrics();
        articleMetrics.setMetrics(data);
        _tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
      }
    } else {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
    }
  }
  /**
   * To track social shares
   * @param collectionElement Article collection element
   * @param shareType e.g., Facebook, Twitter etc.
   */
  public void trackSocialShare(final CollectionElement collectionElement, final String shareType) {
    final ContentElement contentElement = collectionElement != null ? (ContentElement) collectionElement.getContentElement() : null;
    // Anything that is not an article, including a null element, is dropped without a log entry.
    if(contentElement instanceof Article) {
      final ShareMetrics shareMetrics = new ShareMetrics();
      shareMetrics.setMetrics(shareType);
      final ArticleMetrics articleMetrics = new ArticleMetrics();
      articleMetrics.setMetrics(contentElement);
      // App metrics are built from the project id in the settings service.
      final AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
      _tracker.trackAction("SocialShare", shareMetrics.getMapForObject(), articleMetrics.getMapForObject(),
              _referralMetrics.getMapForObject(), appMetrics.getMapForObject());
    }
  }
  /**
   * To track article impression.
   * @param articleCollectionElement
   */
  public void trackImpression(final CollectionElement articleCollectionElement) {
    trackArticleEvent("ArticleImpression", articleCollectionElement, false);
  }
  /**
   * Tracks an article event as a state or an action.
   * @param eventName
   * @param articleCollectionElement
   */
  private void trackArticleEvent(final String eventName, final CollectionElement articleCollectionElement, final boolean isState) {
    final ContentMetrics contentMetrics = new ContentMetrics();
    contentMetrics.setMetrics(articleCollectionElement);
    final SearchMetrics searchMetrics = new SearchMetrics();
    // The search term is read on every event, but the search map only reaches the payload when the
    // collection is a search.
    searchMetrics.setData("term", _searchEvents.getSearchTerm());
    if (articleCollectionElement != null) {
      // The position is one more than the element's index, so an element at index 0 is reported at
      // position 1. With no element, the position stays unset.
      searchMetrics.setSearchPosition(articleCollectionElement.getIndex() + 1);
    }
    final ContentElement articleContentElement = articleCollectionElement != null ?
                                                            (ContentElement) articleCollectionElement.getContentElement() : null;
    // Passing this check also means articleCollectionElement is non-null, so the getCollection
    // calls below are made on a real element.
    if (articleContentElement instanceof Article) {
      Map<String, Object> data;
      String pageName;
      if (articleContentElement.isAd()) {
        final AdMetrics adMetrics = new AdMetrics();
        adMetrics.setMetrics((ContentElement<?>) articleContentElement);
        pageName = adMetrics.getPageName();
        // A search hit clears the cached element in the search events and pushes the term into the
        // collection events before getStateData is read for the same payload.
        if (articleCollectionElement.getCollection().isSearch()) {
          // To reset the cached articleContentElement when a search article was tracked
          _searchEvents.resetCachedContentElement();
          _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
          // combineMetrics lets later maps win, so referral and search values override ad or
          // content values on any shared key.
          data = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                  _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
        } else {
          data = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                  _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
        }
      } else {
        final ArticleMetrics articleMetrics = new ArticleMetrics();
        articleMetrics.setMetrics(articleContentElement);
        pageName = articleMetrics.getPageName();
        if (articleCollectionElement.getCollection().isSearch()) {
          // To reset the cached articleContentElement when a search article was tracked
          _searchEvents.resetCachedContentElement();
          _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
          data = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                  _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
        } else {
          // Non-ad events outside a search carry referral metrics but no search metrics, like ad
          // events.
          data = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                  _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
        }
      }
      // The state form also sends the page name taken from the ad or article metrics.
      if (isState) {
        _tracker.trackState(eventName, pageName, data);
      } else {
        _tracker.trackAction(eventName, data);
      }
    } else {
      // Null elements and non-articles end here, after content and search metrics were built but
      // never sent.
      DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
    }
  }
}
