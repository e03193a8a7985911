/*
 * Supplies SharedResourceUtils to the Dagger object graph. attach asks the linker for the
 * SettingsService binding, getDependencies reports it as a dependency needed to build the object,
 * and get builds an instance from it. The true passed to super marks the binding as a singleton.
 */
package com.elvifen.library.utils;

import com.elvifen.library.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
  private Binding<SettingsService> settingsService;

  public SharedResourceUtils$$InjectAdapter() {
    super("com.elvifen.library.utils.SharedResourceUtils", "members/com.elvifen.library.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
  }

  @Override
  public SharedResourceUtils get() {
    // settingsService is set only in attach, so the linker must attach this binding before get is
    // called.
    SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
    return result;
  }
}
