/*
 * Supplies AuthProgressDialogFactory to the Dagger object graph by calling its no-argument
 * constructor, with nothing to link or inject.
 */
package com.elvifen.library.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the class's @Singleton
    // annotation.
    super("com.elvifen.library.auth.AuthProgressDialogFactory", "members/com.elvifen.library.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }
}
