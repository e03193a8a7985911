/*
 * Fills DpsActivity's static SignalFactory field: attach looks up the binding through the linker,
 * and inject then writes its instance into the static field, so attach must come first.
 */
package com.elvifen.library.utils;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DpsActivity$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  public DpsActivity$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", com.elvifen.library.utils.DpsActivity.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Must run before any DpsActivity is constructed, because each instance's field initializer
    // calls this factory.
    com.elvifen.library.utils.DpsActivity._signalFactory = _signalFactory.get();
  }

}
