/*
 * Fills SharedResource's static SignalFactory and PersistenceManager fields. attach resolves a
 * binding for each through the Linker, and inject then reads both bindings and writes the results
 * into the static fields, so attach must run before inject. The DAO and every SharedResource
 * instance depend on these fields being set.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SharedResource._signalFactory = _signalFactory.get();
    SharedResource._persistenceManager = _persistenceManager.get();
  }
}
