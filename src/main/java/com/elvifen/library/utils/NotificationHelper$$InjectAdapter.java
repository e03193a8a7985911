package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elvifen.library.utils.NotificationHelper} instances.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("com.elvifen.library.utils.NotificationHelper", "members/com.elvifen.library.utils.NotificationHelper", true, NotificationHelper.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked on a newly-created instance, to give the user
   * code a chance to run and to give the injector the chance to inject
   * members. Subsequently, the injected instance will be returned by the
   * injector.
   *
   * @return a fully-injected instance of {@code com.elvifen.library.utils.NotificationHelper}.
   */
  @Override
  public NotificationHelper get() {
    // Built with new only. The constructor takes no arguments and there are no injected fields, so
    // no attach or dependency methods are overridden.
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
