/*
 * Dagger binding that creates DirectEntitlementService and fills its five injected fields. attach
 * asks the linker for a binding for each dependency type. getDependencies reports all five as
 * members dependencies. get builds the service with its no-argument constructor and then calls
 * injectMembers, which assigns each field from the get of its binding. attach must run before get
 * or injectMembers, because every binding field stays null until then.
 */
package com.elvifen.library.entitlement;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches @Singleton on the service
    // class.
    super("com.elvifen.library.entitlement.DirectEntitlementService", "members/com.elvifen.library.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }
  @Override public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name, with the service class
    // given as the type that requires it.
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elvifen.library.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.elvifen.library.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", DirectEntitlementService.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  @Override public DirectEntitlementService get() {
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  /**
   * Direct field assignment works because the service's injected fields are package-private and
   * this adapter is in the same package. The order here does not matter, since each value comes
   * from its own binding.
   */
  @Override public void injectMembers(DirectEntitlementService object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }

}
