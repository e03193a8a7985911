/*
 * Supplies CQMContext instances to the Dagger 1 object graph and fills their injected fields. The
 * Linker first calls attach, which looks up one binding per injected field by its fully qualified
 * type key, plus one members-injection binding for the CQMCordovaPlugin superclass.
 * getDependencies then reports all of them as members-injection dependencies. get builds a new
 * CQMContext and hands it to injectMembers, which copies each dependency's value into the matching
 * package-private field and finally lets the superclass binding inject its own members. attach
 * must run before get or injectMembers, since every binding field is null until then.
 */
package com.elvifen.library.extensibility.context;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection point for members of type: com.elvifen.library.extensibility.context.CQMContext
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
    implements Provider<CQMContext>, MembersInjector<CQMContext> {
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<PinManager> _pinManager;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMContext$$InjectAdapter() {
    // The provide key is the plain class name, and the members key carries the members/ prefix.
    // false marks the binding as not a singleton, which matches get creating a new instance on
    // every call.
    super("com.elvifen.library.extensibility.context.CQMContext", "members/com.elvifen.library.extensibility.context.CQMContext", false, CQMContext.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CQMContext.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", CQMContext.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field-injection binding rather than a provider,
    // so no CQMCordovaPlugin is built here; the binding only injects the superclass fields of an
    // object that already exists.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elvifen.library.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collect other bindings required for this binding. Called by the container between calls to {@link #attach}
   * and {@link #get} or {@link #injectMembers}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into the get set, because
    // construction uses the no-argument constructor and all values arrive through field
    // assignment.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override public CQMContext get() {
    CQMContext result = new CQMContext();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CQMContext object) {
    // Subclass fields are assigned first and the superclass binding runs last. Each dependency's
    // get supplies whatever instance that binding provides at the moment of the call.
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._pinManager = _pinManager.get();
    supertype.injectMembers(object);
  }
}
