/*
 * Fills Publication's static _persistenceManager field. attach looks up the PersistenceManager
 * binding through the Linker, and inject copies that binding's value into the static field, so
 * attach must be called before inject.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Publication._persistenceManager = _persistenceManager.get();
  }
}
