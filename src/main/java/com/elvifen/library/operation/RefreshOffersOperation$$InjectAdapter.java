/*
 * Dagger members-injection binding that fills the inherited fields of an already-constructed
 * RefreshOffersOperation. attach must run first; it resolves the EntitlementService binding and
 * the Operation superclass's members binding. getDependencies reports both so the graph links
 * them, and injectMembers sets the service field and then hands the object to the superclass
 * binding.
 */
package com.elvifen.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.elvifen.library.operation.RefreshOffersOperation}'s
 * members.
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<com.elvifen.library.operation.RefreshOffersOperation> implements dagger.MembersInjector<com.elvifen.library.operation.RefreshOffersOperation> {
  private Binding<com.elvifen.library.entitlement.EntitlementService> _entitlementService;
  private Binding<com.elvifen.library.operation.Operation> superBinding;

  public RefreshOffersOperation$$InjectAdapter() {
    // The null provide key means the graph cannot construct this type through this binding; it
    // only injects a RefreshOffersOperation built elsewhere with its element argument.
    super(null, "members/com.elvifen.library.operation.RefreshOffersOperation", NOT_SINGLETON, com.elvifen.library.operation.RefreshOffersOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<com.elvifen.library.entitlement.EntitlementService>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", com.elvifen.library.operation.RefreshOffersOperation.class, getClass().getClassLoader());
    // The superclass members binding lets the fields Operation declares be filled through this
    // same adapter.
    superBinding = (Binding<com.elvifen.library.operation.Operation>)linker.requestBinding("members/com.elvifen.library.operation.Operation", com.elvifen.library.operation.RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public void injectMembers(com.elvifen.library.operation.RefreshOffersOperation object) {
    // The own field is set first, then the superclass fields, so both levels are populated before
    // the operation is used.
    object._entitlementService = _entitlementService.get();
    superBinding.injectMembers(object);
  }
}
