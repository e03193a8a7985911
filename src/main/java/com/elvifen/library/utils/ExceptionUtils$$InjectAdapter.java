/*
 * Lets Dagger construct ExceptionUtils: attach looks up the NetworkUtils and FileUtils bindings
 * through the linker, getDependencies declares both, and get passes their current instances to the
 * constructor. attach must run before get, or both binding fields are still null.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // The true flag marks this as a singleton binding, matching @Singleton on ExceptionUtils, so
    // the graph reuses one instance.
    super("com.elvifen.library.utils.ExceptionUtils", "members/com.elvifen.library.utils.ExceptionUtils", true, com.elvifen.library.utils.ExceptionUtils.class);
  }

  @Override public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", com.elvifen.library.utils.ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", com.elvifen.library.utils.ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings rather than injectMembersBindings because they are constructor
    // arguments, not injected fields.
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override public ExceptionUtils get() {
    com.elvifen.library.utils.ExceptionUtils result = new com.elvifen.library.utils.ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }

}
