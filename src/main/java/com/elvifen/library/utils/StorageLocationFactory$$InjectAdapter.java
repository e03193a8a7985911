package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting StorageLocationFactory instances
 * </ul>
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // Singleton binding with no dependencies, so it needs no attach or getDependencies override.
    super("com.elvifen.library.utils.StorageLocationFactory", "members/com.elvifen.library.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
