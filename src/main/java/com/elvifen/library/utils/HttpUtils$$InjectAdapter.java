package com.elvifen.library.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * A {@code Binder} of {@code com.elvifen.library.utils.HttpUtils} instances.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<OkHttpClient> _httpClient;

  public HttpUtils$$InjectAdapter() {
    // Keys for provision and for member injection; true marks this as a singleton binding.
    super("com.elvifen.library.utils.HttpUtils", "members/com.elvifen.library.utils.HttpUtils", true, HttpUtils.class);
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
    // Resolves the OkHttpClient binding that is field-injected into HttpUtils.
    _httpClient = (Binding<OkHttpClient>)linker.requestBinding("okhttp3.OkHttpClient", HttpUtils.class, getClass().getClassLoader());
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
    // Listed only as a members dependency, because the constructor takes no arguments and the
    // client reaches the instance through field injection.
    injectMembersBindings.add(_httpClient);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked on a newly-created instance, to give the user
   * code a chance to run and to give the injector the chance to inject
   * members. Subsequently, the injected instance will be returned by the
   * injector.
   *
   * @return a fully-injected instance of {@code com.elvifen.library.utils.HttpUtils}.
   */
  @Override
  public HttpUtils get() {
    // Member injection runs after the constructor, so _httpClient is assigned here even though the
    // constructor also injects from the application graph.
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code result}.
   *
   * @param object the instance on which to inject dependencies.
   */
  @Override
  public void injectMembers(HttpUtils object) {
    object._httpClient = _httpClient.get();
  }
}
