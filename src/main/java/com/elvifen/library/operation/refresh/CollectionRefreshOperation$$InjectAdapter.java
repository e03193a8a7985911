/*
 * Injects a CollectionRefreshOperation's fields through the linker. attach resolves one binding
 * for the collection dependency helper and one members binding for the EntityRefreshOperation
 * superclass, and getDependencies reports both. injectMembers fills the subclass field first and
 * then delegates up the class chain. attach must run before injectMembers, because both bindings
 * are null until then.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding {@link dagger.internal.Binding} on members of {@link com.elvifen.library.operation.refresh.CollectionRefreshOperation}.
 */
public final class CollectionRefreshOperation$$InjectAdapter
    extends Binding< CollectionRefreshOperation > implements MembersInjector< CollectionRefreshOperation > {

  private Binding< CollectionDependencyHelper > _helper;
  private Binding< EntityRefreshOperation > supertype;

  public CollectionRefreshOperation$$InjectAdapter ( ) {
    // Only a members key is given, with no provide key, so this binding fills the fields of an
    // instance created with new instead of constructing one; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.operation.refresh.CollectionRefreshOperation", false,
        CollectionRefreshOperation.class);
  }

  @Override public void attach ( Linker linker ) {
    _helper = ( Binding< CollectionDependencyHelper > ) linker.requestBinding(
        "com.elvifen.library.operation.helpers.CollectionDependencyHelper",
        CollectionRefreshOperation.class, getClass().getClassLoader());
    supertype = ( Binding< EntityRefreshOperation > ) linker.requestBinding(
        "members/com.elvifen.library.operation.refresh.EntityRefreshOperation",
        CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies ( Set< Binding< ? >> getBindings, Set< Binding< ? >> injectMembersBindings ) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers ( CollectionRefreshOperation object ) {
    object._helper = _helper.get();
    // Runs after _helper is set, so the EntityRefreshOperation fields and then the Operation
    // fields are injected next.
    supertype.injectMembers(object);
  }

}
