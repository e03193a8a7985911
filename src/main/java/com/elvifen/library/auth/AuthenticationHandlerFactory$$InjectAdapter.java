/*
 * Builds the singleton AuthenticationHandlerFactory for Dagger. get() constructs the factory and
 * then injects its one field, the ObjectGraph itself, which the factory later uses to inject
 * handlers. attach() must link the graph binding before get() or injectMembers() runs.
 */
package com.elvifen.library.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements Provider<AuthenticationHandlerFactory>, MembersInjector<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("com.elvifen.library.auth.AuthenticationHandlerFactory", "members/com.elvifen.library.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph is listed as a field dependency rather than a constructor one, because the
    // constructor takes no arguments.
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // Skipping this would leave _applicationGraph null when handlers are later created.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
