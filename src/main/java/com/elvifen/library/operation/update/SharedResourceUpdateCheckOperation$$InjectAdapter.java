package com.elvifen.library.operation.update;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of dependencies.
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<Operation> supertype;

  /**
   * Creates an uninitialized binding.
   */
  public SharedResourceUpdateCheckOperation$$InjectAdapter() {
    // This is a members-only binding. The operation is constructed with its own arguments, and its
    // @Inject fields are filled afterwards through injectMembers.
    super(null, "members/com.elvifen.library.operation.update.SharedResourceUpdateCheckOperation", false, SharedResourceUpdateCheckOperation.class);
  }

  /**
   * Attach to get a handle on  field, method, and constructor bindings.
   * Store object graph bindings for later use.
   */
  @Override public void attach(Linker linker) {
    // Keys must match the @Inject fields of SharedResourceUpdateCheckOperation. Those fields are
    // assigned directly, so they must stay non-private.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elvifen.library.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Add this binding's dependencies to the given set.  This
   * will be used to defragment the object graph into its
   * individual bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Inject the members that were specified as dependencies.
   */
  @Override public void injectMembers(SharedResourceUpdateCheckOperation object) {
    object._settingsService = _settingsService.get();
    object._entitlementHelper = _entitlementHelper.get();
    // Operation's own injected fields are filled after this class's.
    supertype.injectMembers(object);
  }
}
