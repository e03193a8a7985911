package com.elvifen.library.configuration;

import com.elvifen.library.utils.BackdoorUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a Provider<SettingsService>. This adapter makes it possible
 * to inject Provider<SettingsService> instead of constructions that declare a
 * member field or constructor parameter with type SettingsService.
 *
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * Each field is null until attach runs, and get relies on attach having filled all of them.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag matching
    // @Singleton, and the requiring class.
    super("com.elvifen.library.configuration.SettingsService", "members/com.elvifen.library.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally by the dependency injector to connect this provider to
   * its dependencies. Do not invoke this method directly!
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names and must match the constructor's parameter types
    // exactly. SettingsService is passed as the requester.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.elvifen.library.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.elvifen.library.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.elvifen.library.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * Used internally by the dependency injector to obtain the dependencies of
   * this provider. Do not invoke this method directly!
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven are constructor dependencies, so all go into getBindings and none into
    // injectMembersBindings.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  /**
   * Invoked by the dependency injector to provide the value of this provider.
   * Do not invoke this method directly!
   */
  @Override public SettingsService get() {
    // Argument order must match the SettingsService constructor's parameter order. Each call of
    // this method builds a new instance.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
