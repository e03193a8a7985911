/*
 * Provides DistilledCardTemplate instances by calling the no-argument constructor; there are no
 * dependencies to attach and no members to inject.
 */
package com.elvifen.library.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("com.elvifen.library.model.DistilledCardTemplate", "members/com.elvifen.library.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    // The constructor reads the static _signalFactory, so it must already be injected.
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }

}
