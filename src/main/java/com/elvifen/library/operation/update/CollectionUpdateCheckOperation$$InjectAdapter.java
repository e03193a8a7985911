/*
 * Sets the injected members of CollectionUpdateCheckOperation for Dagger. attach resolves a
 * binding for CollectionDependencyHelper and a members binding for EntityUpdateCheckOperation, and
 * getDependencies reports both as members-injection dependencies. injectMembers fills the
 * package-private _helper field, then delegates to the parent binding for inherited fields. attach
 * must run before injectMembers, because both bindings are null until then.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Inject Adapter that injects the members
 * of CollectionUpdateCheckOperation
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // The null provider key and the "members/" key mean this binding only injects fields into an
    // existing object; it never constructs one.
    super(null, "members/com.elvifen.library.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.elvifen.library.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.elvifen.library.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionUpdateCheckOperation object) {
    // The subclass field is set first, and the parent binding then fills the fields declared on
    // EntityUpdateCheckOperation.
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }
}
