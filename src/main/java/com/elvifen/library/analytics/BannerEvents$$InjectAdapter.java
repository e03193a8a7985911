/*
 * Lets the Dagger object graph build and fill BannerEvents instances. attach looks up the bindings
 * for the three injected field types, getDependencies reports them for graph validation, and get
 * or injectMembers then copies each binding's current instance into the matching package-private
 * field. attach must run before get or injectMembers, because the three binding fields stay null
 * until it does.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BannerEvents>} implementation which injects the declared fields.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents>
    implements MembersInjector<BannerEvents>, Provider<BannerEvents> {

  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;

  public BannerEvents$$InjectAdapter() {
    // Registers under both the provide key and the members key, with the singleton flag set, so
    // the graph hands out one shared BannerEvents.
    super("com.elvifen.library.analytics.BannerEvents", "members/com.elvifen.library.analytics.BannerEvents", true, BannerEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.elvifen.library.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public BannerEvents get() {
    BannerEvents result = new BannerEvents();
    // Field injection runs right after the no-argument constructor; without it the three
    // collaborators stay null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BannerEvents object) {
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
