/*
 * Sends banner click and impression events to the analytics tracker. Each event is built from a
 * fresh BannerMetrics for the banner, plus the current collection state from CollectionEvents and
 * the referral metrics. A click first records the parent collection as the referral with a CLICK
 * gesture, so later events carry that referral too.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.BannerMetrics;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents
{
    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;

    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject
    public BannerEvents() { }

    public void trackClick(CollectionElement bannerElement, CollectionElement parentCollectionElement)
    {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerElement);
        // Updated before trackAction, so this click's own event already names the parent as its
        // referrer.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement bannerElement)
    {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(bannerElement);

        _tracker.trackAction("BannerImpression", _bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

}
