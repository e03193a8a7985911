/*
 * Connects AnalyticsTracker to Dagger's object graph. attach looks up one binding per injected
 * dependency, and getDependencies reports those bindings to the linker. get builds a tracker with
 * the no-argument constructor and then fills its fields through injectMembers. attach has to run
 * before get or injectMembers, because until then every binding field is null.
 */
package com.elvifen.library.analytics;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.utils.AlertUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for the constructor {@link com.elvifen.library.analytics.AnalyticsTracker#AnalyticsTracker}.
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {

  /**
   * One binding per injected field of AnalyticsTracker, resolved in attach and read on every
   * injectMembers call.
   */
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The provide key and the members key both name AnalyticsTracker, and the true flag marks the
    // binding as a singleton, matching the class's @Singleton annotation.
    super("com.elvifen.library.analytics.AnalyticsTracker", "members/com.elvifen.library.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elvifen.library.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the member-injection set only, because the tracker's constructor takes no
    // arguments and so nothing belongs in getBindings.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(AnalyticsTracker object) {
    // Writes straight into the tracker's package-private fields, so this adapter has to stay in
    // the same package as AnalyticsTracker.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
