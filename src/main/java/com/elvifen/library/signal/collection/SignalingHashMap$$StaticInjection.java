/*
 * Fills the static SignalFactory field of SignalingHashMap from the dependency graph. attach asks
 * the linker for the factory binding, and inject, which needs attach to have run first, stores
 * that binding's instance.
 */
package com.elvifen.library.signal.collection;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override 
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
