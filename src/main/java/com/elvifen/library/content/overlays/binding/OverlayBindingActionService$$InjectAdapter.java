/*
 * Dagger adapter that fills OverlayBindingActionService's package-visible BindingsFactory field:
 * attach asks the Linker for the factory binding, and injectMembers copies that binding's value
 * into the object, so attach must run first.
 */
package com.elvifen.library.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    // A null provide key with only a "members/" key registers this binding for members injection
    // alone; false marks it non-singleton.
    super(null, "members/com.elvifen.library.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  @Override
  public void attach(Linker linker) {
    _bindingsFactory = (Binding<BindingsFactory>) linker.requestBinding("com.elvifen.library.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, since the service needs no constructor
    // arguments from here.
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._bindingsFactory = _bindingsFactory.get();
  }
}
