/*
 * Fills the static PersistenceManager field of UnversionedReference. attach obtains its binding
 * from the linker, and inject then stores the value. getDao needs that value before it can create
 * the shared DAO, so inject must run before the first getDao call.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
