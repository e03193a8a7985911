/*
 * Lets Dagger create and inject ArticleEvents. attach looks up bindings for the tracker,
 * collection events, referral metrics, search events and settings service, and getDependencies
 * reports them to the linker. get builds an instance with the no-argument constructor and then has
 * injectMembers set its fields. The bindings are null until attach runs, so that call must come
 * first.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for the constructor {@link com.elvifen.library.analytics.ArticleEvents#ArticleEvents}.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {

  /**
   * One binding per injected field of ArticleEvents, filled in attach and read in injectMembers.
   */
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    // The true flag makes the binding a singleton, matching @Singleton on ArticleEvents, so every
    // consumer shares one instance.
    super("com.elvifen.library.analytics.ArticleEvents", "members/com.elvifen.library.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.elvifen.library.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.elvifen.library.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the member-injection set is filled, because the constructor has no parameters and so
    // nothing belongs in getBindings.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(ArticleEvents object) {
    // Assigns package-private fields directly, so this adapter has to stay in the same package as
    // ArticleEvents.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }

}
