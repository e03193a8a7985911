package com.elvifen.library.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an injection. This binding calls the injectable's
 * no-arguments constructor to create new instances.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    // The false argument makes the binding unscoped, so each get builds a new map; the static
    // factory has to be injected first.
    super("com.elvifen.library.signal.collection.SignalingHashMap<K, V>", "members/com.elvifen.library.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override 
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
