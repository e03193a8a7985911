package com.elvifen.library.utils;

import android.app.Application;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elvifen.library.utils.NetworkUtils} instances.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // true marks a singleton binding; the members key is passed even though nothing is
    // field-injected.
    super("com.elvifen.library.utils.NetworkUtils", "members/com.elvifen.library.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the injector, to give the binding a chance
   * to resolve associated bindings. The dependencies are then returned by
   * {@link #getDependencies}.
   *
   * @param linker the linker used to resolve required bindings
   */
  @Override
  public void attach(Linker linker) {
    // Both are constructor arguments and must be resolved here before get can run.
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elvifen.library.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>)linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * @param getBindings a set to populate with dependencies that will be
   *     provided via {@link Injector#get} to inject instances of this type.
   * @param injectMembersBindings a set to populate with dependencies that will
   *     be provided via {@link Injector#injectMembers} on instances of this
   *     type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to getBindings because construction needs them. injectMembersBindings stays empty
    // since there are no injected fields.
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked on a newly-created instance, to give the user
   * code a chance to run and to give the injector the chance to inject
   * members. Subsequently, the injected instance will be returned by the
   * injector.
   *
   * @return a fully-injected instance of {@code com.elvifen.library.utils.NetworkUtils}.
   */
  @Override
  public NetworkUtils get() {
    // All state comes through the constructor, and no member injection follows.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
