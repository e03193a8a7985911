/*
 * Dagger binding that supplies SharedPreferencesFactory through its no-argument constructor; the
 * true flag marks it as a singleton, matching the class annotation, so the graph reuses one
 * instance.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.elvifen.library.utils.SharedPreferencesFactory", "members/com.elvifen.library.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
