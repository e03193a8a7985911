/*
 * Sets DistilledCardTemplate's static SignalFactory. attach resolves the binding, then inject
 * stores its instance in the class field.
 */
package com.elvifen.library.model;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Every DistilledCardTemplate constructor calls createSignal on this field, so templates must
    // be built only after inject.
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
