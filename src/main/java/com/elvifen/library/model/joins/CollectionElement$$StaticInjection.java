/*
 * Fills CollectionElement's static _persistenceManager from the object graph, which getDao needs
 * the first time it creates the DAO. attach must run before inject.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // The field is static, so one assignment serves every CollectionElement.
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
