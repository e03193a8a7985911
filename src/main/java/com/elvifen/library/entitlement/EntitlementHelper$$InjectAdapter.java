/*
 * Dagger binding that builds EntitlementHelper instances and fills their seven injected fields.
 * The Linker calls attach first to resolve one binding per dependency; until then those fields are
 * null and get or injectMembers would throw. get calls the no-arg constructor and then
 * injectMembers, which copies each dependency into the matching field. getDependencies reports all
 * seven as members-injection dependencies, which the graph uses to check for cycles.
 */
package com.elvifen.library.entitlement;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<InjectedClass>} implementation which satisfies
 * dependencies of instances of that class, and invokes its no-arg constructor to provide instances
 * when values are requested.
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper> implements Provider<EntitlementHelper>, MembersInjector<EntitlementHelper> {
  /**
   * Dependency bindings filled in by attach. Each field matches one injected field of
   * EntitlementHelper that injectMembers assigns.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PreferencesService> _preferencesService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

  public EntitlementHelper$$InjectAdapter() {
    // The two keys are for providing instances and for injecting members. The true flag marks the
    // binding as a singleton, matching the @Singleton on EntitlementHelper.
    super("com.elvifen.library.entitlement.EntitlementHelper", "members/com.elvifen.library.entitlement.EntitlementHelper", true, EntitlementHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each binding is requested by fully qualified type name, with EntitlementHelper given as the
    // requiring class for error reporting.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", EntitlementHelper.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", EntitlementHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", EntitlementHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", EntitlementHelper.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", EntitlementHelper.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", EntitlementHelper.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.elvifen.library.operation.VersionedEntityMimeTypes", EntitlementHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies go into the members-injection set and none into the get set, because they
    // are assigned to fields after construction rather than passed to the constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_versionedMimeTypes);
  }

  @Override public EntitlementHelper get() {
    // The constructor takes no arguments, so every dependency arrives only through injectMembers.
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(EntitlementHelper object) {
    // Each get() may return a shared or a new instance, depending on the scope of that
    // dependency's own binding.
    object._entitlementService = _entitlementService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._preferencesService = _preferencesService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
  }
}
