package com.elvifen.library.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that only creates Entitlement through its package-private constructor. It injects
 * no members, and the false flag makes it unscoped, so each get returns a new object.
 */
public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    super("com.elvifen.library.entitlement.Entitlement", "members/com.elvifen.library.entitlement.Entitlement", false, Entitlement.class);
  }

  @Override public Entitlement get() {
    Entitlement result = new Entitlement();
    return result;
  }

}
