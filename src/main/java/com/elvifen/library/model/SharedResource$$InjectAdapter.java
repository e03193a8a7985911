/*
 * Provides SharedResource objects through Dagger: attach looks up the members binding for Entity,
 * and getDependencies reports it as a members-injection dependency. get builds an instance with
 * the no-arg constructor and then passes it to injectMembers. SharedResource declares no injected
 * instance members of its own, so injection is handed entirely to the Entity binding.
 */
package com.elvifen.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@code SharedResource} instances and injects the members of its
 * {@code Entity} superclass.
 */
public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    super("com.elvifen.library.model.SharedResource", "members/com.elvifen.library.model.SharedResource", false, SharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elvifen.library.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    SharedResource result = new SharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }
}
