/*
 * Lets Dagger's object graph supply BindingsFactory by calling its public no-argument constructor,
 * registered under both its provider key and its members key.
 */
package com.elvifen.library.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {
  public BindingsFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the class's @Singleton
    // annotation.
    super("com.elvifen.library.content.overlays.binding.BindingsFactory", "members/com.elvifen.library.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }
  @Override
  public BindingsFactory get() {
    BindingsFactory result = new BindingsFactory();
    return result;
  }
}
