/*
 * Lets the Dagger object graph create and field-inject the CollectionEvents singleton. attach
 * resolves bindings for the tracker, the referral metrics and SearchEvents, and getDependencies
 * lists them as members-injection dependencies. get then builds an instance and fills its fields
 * through injectMembers. Each binding field is null until attach has run.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionEvents>} implementation which injects the declared fields.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents>
    implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {

  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;

  public CollectionEvents$$InjectAdapter() {
    // The true flag marks the binding as singleton, so every consumer of CollectionEvents shares
    // one instance and its cached collection state.
    super("com.elvifen.library.analytics.CollectionEvents", "members/com.elvifen.library.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.elvifen.library.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.elvifen.library.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no parameters, so nothing goes into getBindings; the three field
    // dependencies go only into the members-injection set.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
  }

  @Override
  public CollectionEvents get() {
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
  }

}
