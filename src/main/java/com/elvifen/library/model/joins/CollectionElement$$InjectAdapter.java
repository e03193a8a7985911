/*
 * Lets the Dagger 1 object graph build CollectionElement instances and fill in their injected
 * fields. attach looks up one binding per dependency by its key, getDependencies reports those
 * bindings to the linker, and get builds an object and then runs injectMembers on it. attach must
 * run before get or injectMembers, because the three binding fields stay null until then.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    // The first key is used when the element itself is provided and the "members/" key when only
    // its fields are injected; false marks the binding as not a singleton.
    super("com.elvifen.library.model.joins.CollectionElement", "members/com.elvifen.library.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members-injection set because they only fill fields, and none of them
    // feeds a constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public CollectionElement get() {
    // The no-argument constructor sets _persisted to true, so an element built here is only
    // written after a setter marks it dirty.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    // postConstruct reads _signalFactory and _entityFactory, so these fields must be set before it
    // runs or it fails on null.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }
}
