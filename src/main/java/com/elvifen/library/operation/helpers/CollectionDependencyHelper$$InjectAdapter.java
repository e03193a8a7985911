/*
 * Lets the Dagger object graph build and fill a CollectionDependencyHelper. attach looks up one
 * binding per injected field, and getDependencies reports those bindings to the linker. get
 * creates the helper and copies each bound value into its matching field. attach must run before
 * get or injectMembers, since every binding field stays null until then.
 */
package com.elvifen.library.operation.helpers;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements Provider<CollectionDependencyHelper>, MembersInjector<CollectionDependencyHelper> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntitlementHelper> _entitlementHelper;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The first two strings are the provide key and the members-injection key, both built from the
    // helper's fully qualified name; true marks the binding as a singleton, in line with the
    // @Singleton on the helper class.
    super("com.elvifen.library.operation.helpers.CollectionDependencyHelper", "members/com.elvifen.library.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified class name of the field type. The helper
    // class is passed as the type that needs it, and this adapter's class loader is used to load
    // the type.
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members-injection set and none into the get set, because the
    // helper receives them through fields and its constructor takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public CollectionDependencyHelper get() {
    // The helper is built with its no-argument constructor, so its fields stay null until
    // injectMembers fills them.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Each value comes from a binding set in attach; calling this before attach would throw
    // NullPointerException on the first get().
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
