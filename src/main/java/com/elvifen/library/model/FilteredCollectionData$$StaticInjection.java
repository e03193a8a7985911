/*
 * Sets the static _persistenceManager of FilteredCollectionData, which getDao needs before it can
 * create the DAO. attach resolves the binding and inject writes it, so attach must come first.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.elvifen.library.persistence.PersistenceManager", 
        FilteredCollectionData.class, 
        getClass().getClassLoader());
  }

  @Override public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
