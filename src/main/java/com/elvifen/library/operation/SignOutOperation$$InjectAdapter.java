/*
 * Dagger binding for SignOutOperation that can also construct it. It is a provider as well as a
 * members injector, unlike the members-only adapters beside it. attach resolves the
 * AuthenticationProvider binding and the Operation members binding, and getDependencies reports
 * both. get builds a new instance with the no-argument constructor and injects it, so each request
 * yields a fresh, fully injected operation.
 */
package com.elvifen.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link com.elvifen.library.operation.SignOutOperation}'s
 * constructor, its {@link javax.inject.Inject @Inject} fields, and its {@link
 * javax.inject.Provider}.
 */
public final class SignOutOperation$$InjectAdapter extends Binding<com.elvifen.library.operation.SignOutOperation> implements dagger.MembersInjector<com.elvifen.library.operation.SignOutOperation>, Provider<com.elvifen.library.operation.SignOutOperation> {
  private Binding<com.elvifen.library.auth.AuthenticationProvider> _authenticationProvider;
  private Binding<com.elvifen.library.operation.Operation> superBinding;

  public SignOutOperation$$InjectAdapter() {
    // The non-null provide key registers this binding as a source of SignOutOperation instances.
    // NOT_SINGLETON means the graph doesn't reuse one instance.
    super("com.elvifen.library.operation.SignOutOperation", "members/com.elvifen.library.operation.SignOutOperation", NOT_SINGLETON, com.elvifen.library.operation.SignOutOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<com.elvifen.library.auth.AuthenticationProvider>)linker.requestBinding("com.elvifen.library.auth.AuthenticationProvider", com.elvifen.library.operation.SignOutOperation.class, getClass().getClassLoader());
    superBinding = (Binding<com.elvifen.library.operation.Operation>)linker.requestBinding("members/com.elvifen.library.operation.Operation", com.elvifen.library.operation.SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public com.elvifen.library.operation.SignOutOperation get() {
    // The adapter can reach the protected constructor because it lives in the same package.
    // Injection follows construction, so the provider field is set before the caller gets the
    // object.
    com.elvifen.library.operation.SignOutOperation result = new com.elvifen.library.operation.SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.elvifen.library.operation.SignOutOperation object) {
    // The subclass field is filled before the superclass binding fills the fields Operation
    // declares.
    object._authenticationProvider = _authenticationProvider.get();
    superBinding.injectMembers(object);
  }
}
