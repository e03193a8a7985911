/*
 * Dagger binding that fills the four injected fields of an Operation. attach asks the linker for
 * each dependency's binding by its fully qualified type key. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers then copies each binding's current
 * value into the matching field. attach must run before injectMembers, because the binding fields
 * stay null until then.
 */
package com.elvifen.library.operation;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Injection Adapter
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  
  public Operation$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects into existing
    // instances and never constructs one; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.operation.Operation", false, Operation.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elvifen.library.operation.OperationManager", Operation.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", Operation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", Operation.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
  }
  /**
   * postConstruct reads _signalFactory and _operationManager, so it must run only after this
   * injection.
   */
  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
  }
}
