/*
 * Sets DynamicBanner's static persistence manager: attach requests the binding from the linker,
 * and inject must run after it to copy the provided instance into the static field.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of DynamicBanner.
 */
public final class DynamicBanner$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", DynamicBanner.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Must run before DynamicBanner.getDao, which dereferences this field.
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
