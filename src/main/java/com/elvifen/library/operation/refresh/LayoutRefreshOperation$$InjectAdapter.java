/*
 * Injects a LayoutRefreshOperation's entity factory and background executor, then delegates to the
 * EntityRefreshOperation members binding, which fills the inherited services and the Operation
 * fields. attach must run before injectMembers.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding {@link dagger.internal.Binding} on members of {@link com.elvifen.library.operation.refresh.LayoutRefreshOperation}.
 */
public final class LayoutRefreshOperation$$InjectAdapter
    extends Binding< LayoutRefreshOperation > implements MembersInjector< LayoutRefreshOperation > {

  /**
   * LayoutRefreshOperation declares its own _entityFactory, which hides the inherited one. This
   * binding sets the subclass field, while the supertype adapter, working on the
   * EntityRefreshOperation type, sets the superclass field, so both fields end up injected.
   */
  private Binding< EntityFactory > _entityFactory;
  private Binding< BackgroundExecutor > _executor;
  private Binding< EntityRefreshOperation > supertype;

  public LayoutRefreshOperation$$InjectAdapter ( ) {
    // Members key only and not a singleton, so it fills the fields of an instance created with
    // new.
    super(null, "members/com.elvifen.library.operation.refresh.LayoutRefreshOperation", false,
        LayoutRefreshOperation.class);
  }

  @Override public void attach ( Linker linker ) {
    _entityFactory = ( Binding< EntityFactory > ) linker.requestBinding(
        "com.elvifen.library.model.factory.EntityFactory", LayoutRefreshOperation.class,
        getClass().getClassLoader());
    _executor = ( Binding< BackgroundExecutor > ) linker.requestBinding(
        "com.elvifen.library.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class,
        getClass().getClassLoader());
    supertype = ( Binding< EntityRefreshOperation > ) linker.requestBinding(
        "members/com.elvifen.library.operation.refresh.EntityRefreshOperation",
        LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Reports all three bindings as members dependencies so that the linker resolves them.
   */
  @Override public void getDependencies ( Set< Binding< ? >> getBindings, Set< Binding< ? >> injectMembersBindings ) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers ( LayoutRefreshOperation object ) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }

}
