/*
 * Fills Collection's static PersistenceManager field. attach looks up the binding and inject
 * stores its value. Collection.getDao calls createDao on that field, so this must run before any
 * DAO access.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", com.elvifen.library.model.Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.elvifen.library.model.Collection._persistenceManager = _persistenceManager.get();
  }
}
