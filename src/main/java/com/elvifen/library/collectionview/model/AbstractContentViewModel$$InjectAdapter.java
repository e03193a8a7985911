/*
 * Dagger members injector for AbstractContentViewModel that fills its SignalFactory field. attach
 * asks the linker for the SignalFactory binding, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies the bound instance into the object. attach must run first,
 * or injectMembers fails on a null binding. It registers only a members key, with no provide key
 * and no singleton scope.
 */
package com.elvifen.library.collectionview.model;

import com.elvifen.library.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.elvifen.library.collectionview.model.AbstractContentViewModel}
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    super(null, "members/com.elvifen.library.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
