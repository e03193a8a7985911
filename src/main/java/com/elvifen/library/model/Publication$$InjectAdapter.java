/*
 * Lets the injection framework build and fill a Publication. attach asks the Linker for three
 * bindings: the parser, the factory, and the members-only binding for Entity. getDependencies
 * reports all three as member-injection dependencies. get creates a Publication with its
 * no-argument constructor and hands it to injectMembers. attach must run before get or
 * injectMembers, because both read the binding fields that attach sets, and those fields stay null
 * until then.
 */
package com.elvifen.library.model;

import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class Publication$$InjectAdapter extends Binding<Publication>
    implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  public Publication$$InjectAdapter() {
    super("com.elvifen.library.model.Publication", "members/com.elvifen.library.model.Publication", false, Publication.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", Publication.class, getClass().getClassLoader());
    // The members/ key asks for a members-only binding of Entity, which injectMembers uses to fill
    // the fields declared on the superclass.
    supertype = (Binding<Entity>) linker.requestBinding(
        "members/com.elvifen.library.model.Entity", Publication.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Publication get() {
    // get yields a new Publication on each call, built through the package-private constructor, so
    // it starts with top-level content not yet loaded.
    Publication result = new Publication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    // Runs after the two direct assignments, so the Entity-level fields are filled last.
    supertype.injectMembers(object);
  }

}
