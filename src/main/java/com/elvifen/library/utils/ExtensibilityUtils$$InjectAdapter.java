/*
 * Lets Dagger both construct and member-inject ExtensibilityUtils: attach looks up the
 * PreferencesService binding, get calls the no-argument constructor and then injectMembers, and
 * injectMembers fills the _preferencesService field. The true flag makes this a singleton binding.
 */
package com.elvifen.library.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    super("com.elvifen.library.utils.ExtensibilityUtils", "members/com.elvifen.library.utils.ExtensibilityUtils", true, com.elvifen.library.utils.ExtensibilityUtils.class);
  }

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", com.elvifen.library.utils.ExtensibilityUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so the only dependency is the injected field, reported
    // under injectMembersBindings.
    injectMembersBindings.add(_preferencesService);
  }

  @Override public ExtensibilityUtils get() {
    ExtensibilityUtils result = new ExtensibilityUtils();
    // The field stays null until this call, so the instance is usable only after injectMembers
    // returns.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }

}
