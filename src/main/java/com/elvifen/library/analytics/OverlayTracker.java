/*
 * Sends analytics events for one overlay inside an article: start, stop and URL clicks. Each event
 * combines metrics for the overlay, its article and the enclosing collection element. The three
 * metrics objects are built once in the constructor and reused for every event, and the
 * application graph injects the tracker during construction.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.metrics.ArticleMetrics;
import com.elvifen.library.analytics.metrics.CollectionMetrics;
import com.elvifen.library.analytics.metrics.OverlayMetrics;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker {
    protected Overlay _overlay;
    protected OverlayMetrics _overlayMetrics;
    protected Article _article;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;
    @Inject AnalyticsTracker _tracker;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement colEl) {
        // Injects _tracker first. The instance is made with new rather than by the graph, so
        // without this call every track method would fail on a null tracker.
        MainApplication.getApplication().getApplicationGraph().inject(OverlayTracker.this);
        _overlay = overlay;
        _article = article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(colEl);
    }

    public void trackView() {
        //no-op
    }


    public void trackStart(boolean automatic) {
        if (automatic) {
            // The engagement map records whether playback started automatically or by the user; it
            // is the only difference between the two branches.
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(), _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(), _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }

    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination destination) {
        _tracker.trackURLClick(url, destination, _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }

}
