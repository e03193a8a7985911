package com.elvifen.library.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an injection. This binding calls the injectable's
 * no-arguments constructor to create new instances.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    // The false argument makes the binding unscoped, so each get builds a new list; the static
    // factory has to be injected first.
    super("com.elvifen.library.signal.collection.SignalingArrayList<E>", "members/com.elvifen.library.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override 
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
