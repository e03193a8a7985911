/*
 * Fills the static PersistenceManager field of Entitlement. attach resolves the manager's binding
 * from the linker, and inject writes the provided instance into the static field. inject must run
 * after attach, and Entitlement.getDao needs this field set before its first call.
 */
package com.elvifen.library.entitlement;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Entitlement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    com.elvifen.library.entitlement.Entitlement._persistenceManager = _persistenceManager.get();
  }
}
