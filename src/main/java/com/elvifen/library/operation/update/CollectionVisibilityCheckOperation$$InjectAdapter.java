/*
 * Sets the injected members of CollectionVisibilityCheckOperation for Dagger. attach resolves the
 * EntitlementService binding and the members binding for EntityUpdateCheckOperation, and
 * getDependencies lists both as members-injection dependencies. injectMembers sets
 * _entitlementService, then lets the parent binding fill the inherited fields. Both bindings stay
 * null until attach has run, so the Linker must attach this adapter before any injection.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Inject Adapter that injects the members
 * of CollectionVisibilityCheckOperation
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionVisibilityCheckOperation$$InjectAdapter() {
    // The null provider key means this binding only injects fields into an existing object; it
    // never constructs one.
    super(null, "members/com.elvifen.library.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.elvifen.library.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionVisibilityCheckOperation object) {
    // The subclass field is set first, then the parent binding injects the fields declared on
    // EntityUpdateCheckOperation.
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
