/*
 * Dagger binding that creates AnalyticsAppEvents and fills its three injected fields. attach looks
 * up the bindings for ActivityLifecycleService, AnalyticsTracker and SettingsService by key.
 * getDependencies reports those bindings to the graph. get builds the object with the no-argument
 * constructor and then calls injectMembers, which copies each binding's current value into the
 * matching package-private field. attach has to run before get or injectMembers, because the three
 * binding fields stay null until it does.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsTracker> _tracker;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the @Singleton annotation
    // on AnalyticsAppEvents.
    super("com.elvifen.library.analytics.AnalyticsAppEvents", "members/com.elvifen.library.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elvifen.library.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into getBindings, because the
    // constructor takes no arguments and the dependencies are needed only for field injection.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    // The AnalyticsAppEvents constructor already injects itself through the application graph, so
    // these fields are assigned once there and again here.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }

}
