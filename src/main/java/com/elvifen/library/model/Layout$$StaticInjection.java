/*
 * attach resolves the PersistenceManager binding, and inject stores that instance in Layout's
 * static field. Layout.getDao depends on this field before it creates its first DAO.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} of {@code Layout}.
 */
public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
    Layout._persistenceManager = _persistenceManager.get();
  }
}
