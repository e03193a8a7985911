/*
 * Dagger binding that satisfies requests for ViewUtils by calling its no-argument constructor.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {

  public ViewUtils$$InjectAdapter() {
    // The true flag marks the binding as singleton, which matches ViewUtils's @Singleton
    // annotation.
    super("com.elvifen.library.utils.ViewUtils", "members/com.elvifen.library.utils.ViewUtils", true, ViewUtils.class);
  }
  
  @Override
  public ViewUtils get() {
	ViewUtils result = new ViewUtils();
    return result;
  }
}
