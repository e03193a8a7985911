/*
 * Dagger binding that creates LocalSettingsReader through its Context constructor. attach resolves
 * the Context binding, and get passes that binding's current value straight to the constructor.
 * There is no member injection step.
 */
package com.elvifen.library.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.elvifen.library.configuration.LocalSettingsReader", "members/com.elvifen.library.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it is listed under get-bindings rather than member
    // bindings.
    getBindings.add(context);
  }

  @Override public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }

}
