package com.elvifen.library.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an injection. This binding calls the injectable's
 * no-arguments constructor to create new instances.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    // The true argument makes this a singleton binding, matching @Singleton on SignalFactory.
    super("com.elvifen.library.signal.SignalFactory", "members/com.elvifen.library.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override 
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }
}
