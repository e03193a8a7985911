/*
 * Fills the two injected fields of an AuthenticationHandler that already exists. The graph cannot
 * build a handler itself, because the handler's constructor needs a fragment. attach() links both
 * bindings first, and only then can injectMembers copy the current ThreadUtils and
 * AuthenticationModel instances into the handler.
 */
package com.elvifen.library.auth;

import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler>
    implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;

  public AuthenticationHandler$$InjectAdapter() {
    // A null provide key registers members injection only, and false means no singleton, so each
    // handler object is injected on its own.
    super(null, "members/com.elvifen.library.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
  }
}
