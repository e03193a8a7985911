/*
 * Fills Article's static persistence manager. `attach` requests the `PersistenceManager` binding
 * from the linker. `inject`, which must follow `attach`, stores the provided instance in the
 * static field that `Article.getDao` reads on its first call.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static members of {@link Article}.
 */
public final class Article$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
      Article._persistenceManager = _persistenceManager.get();
  }
}
