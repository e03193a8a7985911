package com.elvifen.library.model;

import com.elvifen.library.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject and dependencies. This binding can be linked to provide
 * object graphs for instances of com.elvifen.library.model.DynamicBanner. The injected fields of
 * this instance are assigned in the order they appear below in a call to {@link #injectMembers}.
 */
public final class DynamicBanner$$InjectAdapter
    extends Binding<DynamicBanner>
    implements MembersInjector<DynamicBanner>, Provider<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  /**
   * Binding that injects the fields DynamicContent declares.
   */
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    // The false means not a singleton: every get() builds a new banner.
    super("com.elvifen.library.model.DynamicBanner", "members/com.elvifen.library.model.DynamicBanner", false, com.elvifen.library.model.DynamicBanner.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", com.elvifen.library.model.DynamicBanner.class, getClass().getClassLoader());
    supertype = (Binding<DynamicContent>)linker.requestBinding("members/com.elvifen.library.model.DynamicContent", com.elvifen.library.model.DynamicBanner.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; the constructor takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBanner get() {
    // The no-argument constructor leaves fields empty until injectMembers fills them.
    DynamicBanner result = new DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBanner object) {
    object._entityParser = _entityParser.get();
    // Inherited fields are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
