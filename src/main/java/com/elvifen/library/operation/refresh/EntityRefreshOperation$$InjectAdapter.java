/*
 * Injects the seven service fields of an EntityRefreshOperation, then delegates to the members
 * binding for Operation. This gives an instance created with new its HTTP helpers, settings,
 * entity factory, logging, MIME types, entitlement helper and parser before doWork reads them.
 * attach resolves each binding by its fully qualified key, and getDependencies reports them to the
 * linker. injectMembers copies the current value of each binding. Subclass adapters reach this
 * class through their own supertype binding, so it runs after their own fields are set.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding {@link dagger.internal.Binding} on members of {@link com.elvifen.library.operation.refresh.EntityRefreshOperation}.
 */
public final class EntityRefreshOperation$$InjectAdapter
    extends Binding< EntityRefreshOperation > implements MembersInjector< EntityRefreshOperation > {

  /**
   * Each binding stays null until attach runs, and injectMembers dereferences all of them, so
   * calling it earlier throws NullPointerException.
   */
  private Binding< HttpUtils > _httpUtils;
  private Binding< SettingsService > _settingsService;
  private Binding< EntityFactory > _entityFactory;
  private Binding< LoggingService > _loggingService;
  private Binding< VersionedEntityMimeTypes > _versionedMimeTypes;
  private Binding< EntitlementHelper > _entitlementHelper;
  private Binding< EntityDeliveryServiceParser > _entityParser;
  /**
   * Members-only binding for Operation, used to inject any fields that the base class declares,
   * after this class's own fields.
   */
  private Binding< Operation > supertype;

  public EntityRefreshOperation$$InjectAdapter ( ) {
    // A null provide key together with a members key means this binding only fills the fields of
    // an existing instance; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.operation.refresh.EntityRefreshOperation", false,
        EntityRefreshOperation.class);
  }

  @Override public void attach ( Linker linker ) {
    _httpUtils = ( Binding< HttpUtils > ) linker.requestBinding("com.elvifen.library.utils.HttpUtils",
        EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = ( Binding< SettingsService > ) linker.requestBinding(
        "com.elvifen.library.configuration.SettingsService", EntityRefreshOperation.class,
        getClass().getClassLoader());
    _entityFactory = ( Binding< EntityFactory > ) linker.requestBinding(
        "com.elvifen.library.model.factory.EntityFactory", EntityRefreshOperation.class,
        getClass().getClassLoader());
    _loggingService = ( Binding< LoggingService > ) linker.requestBinding(
        "com.elvifen.library.logging.LoggingService", EntityRefreshOperation.class,
        getClass().getClassLoader());
    _versionedMimeTypes = ( Binding< VersionedEntityMimeTypes > ) linker.requestBinding(
        "com.elvifen.library.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class,
        getClass().getClassLoader());
    _entitlementHelper = ( Binding< EntitlementHelper > ) linker.requestBinding(
        "com.elvifen.library.entitlement.EntitlementHelper", EntityRefreshOperation.class,
        getClass().getClassLoader());
    _entityParser = ( Binding< EntityDeliveryServiceParser > ) linker.requestBinding(
        "com.elvifen.library.utils.EntityDeliveryServiceParser", EntityRefreshOperation.class,
        getClass().getClassLoader());
    // The false flag lets the Operation members binding resolve even if Operation declares no
    // injected fields of its own.
    supertype = ( Binding< Operation > ) linker.requestBinding(
        "members/com.elvifen.library.operation.Operation", EntityRefreshOperation.class, getClass()
            .getClassLoader(), false, true);
  }

  /**
   * All eight bindings go into the members set and none into the provision set, which matches a
   * binding that never constructs instances; the linker uses the sets to check that the graph is
   * complete.
   */
  @Override public void getDependencies ( Set< Binding< ? >> getBindings, Set< Binding< ? >> injectMembersBindings ) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  /**
   * Each service comes from its binding's get(), in field order; the superclass injection runs
   * last.
   */
  @Override public void injectMembers ( EntityRefreshOperation object ) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._entitlementHelper = _entitlementHelper.get();
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
