package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing the fields and method parameters that need dependency
 * injection in order to construct instances of this class.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    // The true flag matches @Singleton. No members binding is needed because TimeUtils has no
    // injected fields.
    super("com.elvifen.library.utils.TimeUtils", "members/com.elvifen.library.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }
}
