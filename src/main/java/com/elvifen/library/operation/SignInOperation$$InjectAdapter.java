/*
 * Dagger members-injection binding for SignInOperation. attach resolves the AuthenticationProvider
 * binding and the Operation members binding. injectMembers then sets the provider field and
 * delegates the inherited fields to the superclass binding.
 */
package com.elvifen.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.elvifen.library.operation.SignInOperation}'s
 * members.
 */
public final class SignInOperation$$InjectAdapter extends Binding<com.elvifen.library.operation.SignInOperation> implements dagger.MembersInjector<com.elvifen.library.operation.SignInOperation> {
  private Binding<com.elvifen.library.auth.AuthenticationProvider> _authenticationProvider;
  private Binding<com.elvifen.library.operation.Operation> superBinding;

  public SignInOperation$$InjectAdapter() {
    // With no provide key, the graph can't build a SignInOperation here; the caller constructs it
    // with credentials and then asks for injection.
    super(null, "members/com.elvifen.library.operation.SignInOperation", NOT_SINGLETON, com.elvifen.library.operation.SignInOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<com.elvifen.library.auth.AuthenticationProvider>)linker.requestBinding("com.elvifen.library.auth.AuthenticationProvider", com.elvifen.library.operation.SignInOperation.class, getClass().getClassLoader());
    superBinding = (Binding<com.elvifen.library.operation.Operation>)linker.requestBinding("members/com.elvifen.library.operation.Operation", com.elvifen.library.operation.SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public void injectMembers(com.elvifen.library.operation.SignInOperation object) {
    // The provider binding's get is called once per injected operation, so the binding decides
    // whether instances are shared.
    object._authenticationProvider = _authenticationProvider.get();
    superBinding.injectMembers(object);
  }
}
