/*
 * Dagger binding that both provides new Layout instances and injects fields into existing ones.
 * attach must run first; it resolves the parser, entity factory and signal factory, plus the
 * members binding of the Entity supertype. getDependencies reports these four as members-injection
 * dependencies. get builds a Layout with the no-argument constructor and then injects its members.
 */
package com.elvifen.library.model;

import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code Layout}.
 */
public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The keys are the class name for provision and the members/ prefix for members injection;
    // false marks the binding as not a singleton.
    super("com.elvifen.library.model.Layout", "members/com.elvifen.library.model.Layout", false, Layout.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elvifen.library.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the three Layout fields, then hands the object to the supertype binding so that
   * Entity's injected fields are filled too.
   */
  @Override 
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    supertype.injectMembers(object);
  }

}
