package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elvifen.library.utils.MediaUtils} instances.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.elvifen.library.utils.MediaUtils", "members/com.elvifen.library.utils.MediaUtils", true, MediaUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked on a newly-created instance, to give the user
   * code a chance to run and to give the injector the chance to inject
   * members. Subsequently, the injected instance will be returned by the
   * injector.
   *
   * @return a fully-injected instance of {@code com.elvifen.library.utils.MediaUtils}.
   */
  @Override
  public MediaUtils get() {
    // No attach or getDependencies overrides are needed, because the constructor takes no
    // arguments and nothing is field-injected.
    MediaUtils result = new MediaUtils();
    return result;
  }
}
