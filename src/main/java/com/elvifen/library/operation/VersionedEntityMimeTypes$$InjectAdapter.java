/*
 * Dagger provider binding for VersionedEntityMimeTypes, which has no injected fields or
 * constructor parameters. So there is no attach or dependency reporting, and get simply calls the
 * constructor.
 */
package com.elvifen.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link com.elvifen.library.operation.VersionedEntityMimeTypes}'s
 * constructor, its {@link javax.inject.Inject @Inject} fields, and its {@link
 * javax.inject.Provider}.
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<com.elvifen.library.operation.VersionedEntityMimeTypes> implements Provider<com.elvifen.library.operation.VersionedEntityMimeTypes> {
  public VersionedEntityMimeTypes$$InjectAdapter() {
    // IS_SINGLETON asks the graph to reuse the first instance it obtains from get.
    super("com.elvifen.library.operation.VersionedEntityMimeTypes", "members/com.elvifen.library.operation.VersionedEntityMimeTypes", IS_SINGLETON, com.elvifen.library.operation.VersionedEntityMimeTypes.class);
  }

  @Override
  public com.elvifen.library.operation.VersionedEntityMimeTypes get() {
    com.elvifen.library.operation.VersionedEntityMimeTypes result = new com.elvifen.library.operation.VersionedEntityMimeTypes();
    return result;
  }
}
