/*
 * Dagger binding that builds the singleton PreferencesService. attach resolves the
 * SharedPreferencesFactory binding, getDependencies reports that binding so the graph links it,
 * and get passes the factory instance to the constructor. attach must run before get, which would
 * otherwise dereference a null binding. The true flag marks the binding as a singleton, matching
 * the class's @Singleton annotation.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.elvifen.library.utils.PreferencesService", "members/com.elvifen.library.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elvifen.library.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
