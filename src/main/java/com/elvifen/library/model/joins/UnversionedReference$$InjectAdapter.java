/*
 * Supplies Dagger with a binding for UnversionedReference. attach looks up bindings for its three
 * injected dependencies through the linker, and getDependencies reports them as members-injection
 * dependencies. get builds an instance with the no-argument constructor, then injectMembers fills
 * its fields from those bindings. attach has to run before get or injectMembers, because both read
 * the bindings it stores.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code UnversionedReference}'s injected fields and a provider of new instances.
 */
@SuppressWarnings("rawtypes")
public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference>
implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  /**
   * Bindings resolved in attach; each stays null until attach runs.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // Passes the provide key, the members key and the class that requires the binding; the false
    // flag marks the binding as not a singleton, and get builds a new instance on every call.
    super("com.elvifen.library.model.joins.UnversionedReference<T>", "members/com.elvifen.library.model.joins.UnversionedReference", false, UnversionedReference.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and this adapter's class loader is
    // used to find its binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set, because the constructor used by get takes no arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }
  @Override
  public UnversionedReference get() {
    // The no-argument constructor marks the object as already persisted, so an instance from here
    // is not written until a setter dirties it.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }
  @Override
  @SuppressWarnings("unchecked")
  public void injectMembers(UnversionedReference object) {
    // The target fields have no access modifier and are package-private, which is why this adapter
    // sits in the same package.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
