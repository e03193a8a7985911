/*
 * Lets the Dagger object graph build the SearchEvents singleton and inject its tracker and
 * referral metrics fields. attach requests both bindings, and getDependencies reports them as
 * members-injection dependencies. get calls the no-argument constructor, then injectMembers fills
 * the fields from the bindings. Calling get or injectMembers before attach fails, because the
 * binding fields are still null.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SearchEvents>} implementation which injects the declared fields.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents>
    implements MembersInjector<SearchEvents>, Provider<SearchEvents> {

  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public SearchEvents$$InjectAdapter() {
    // The singleton flag is true, so CollectionEvents and any other consumer share one
    // SearchEvents and its cached search term.
    super("com.elvifen.library.analytics.SearchEvents", "members/com.elvifen.library.analytics.SearchEvents", true, SearchEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.elvifen.library.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public SearchEvents get() {
    SearchEvents result = new SearchEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SearchEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
