/*
 * Dagger binding that satisfies requests for UriUtils by calling its no-argument constructor
 * directly.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {

  public UriUtils$$InjectAdapter() {
    // The false flag marks this binding as not singleton, so each get() returns a new instance.
    super("com.elvifen.library.utils.UriUtils", "members/com.elvifen.library.utils.UriUtils", false, UriUtils.class);
  }
  
  @Override
  public UriUtils get() {
	UriUtils result = new UriUtils();
    return result;
  }
}
