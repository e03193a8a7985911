/*
 * Puts the six collaborators of EntityUpdateCheckOperation into an instance through Dagger's
 * binding mechanism. The linker first calls attach, which resolves each dependency by its key.
 * getDependencies then reports those bindings so the graph can be checked and split. Finally
 * injectMembers copies each binding's value into the operation's package-visible fields and hands
 * off to the Operation members binding. attach must run before getDependencies or injectMembers,
 * because every binding field stays null until then.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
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
 * A {@code Binder} of dependencies.
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  /**
   * Each field holds the resolved binding for one injected field of the operation and is filled
   * only by attach.
   */
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  /**
   * Members binding for the Operation base class, so that fields declared there are injected as
   * well.
   */
  private Binding<Operation> supertype;

  /**
   * Creates an uninitialized binding.
   */
  public EntityUpdateCheckOperation$$InjectAdapter() {
    // The null provide key means this adapter can only inject members and never constructs an
    // instance, because the operation is built through its own constructor with a reference; the
    // "members/" key identifies it, and false marks it as not a singleton.
    super(null, "members/com.elvifen.library.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
  }

  /**
   * Attach to get a handle on  field, method, and constructor bindings.
   * Store object graph bindings for later use.
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names; the operation class is passed as the class requiring
    // the binding, and this adapter's class loader is used to locate it.
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("com.elvifen.library.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // The two extra flags let Operation have no injectable members of its own and mark the request
    // as a library binding.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elvifen.library.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Add this binding's dependencies to the given set.  This
   * will be used to defragment the object graph into its
   * individual bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, matching the
    // members-only role set in the constructor.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  /**
   * Inject the members that were specified as dependencies.
   */
  @Override public void injectMembers(EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._entitlementHelper = _entitlementHelper.get();
    object._entityParser = _entityParser.get();
    // The base class members are injected after the subclass fields above.
    supertype.injectMembers(object);
  }
}
