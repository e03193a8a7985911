/*
 * Dagger binding that builds ConfigurationService and fills its three package-private @Inject
 * fields. attach looks up the parser, preferences-factory and HTTP-helper bindings by key. get
 * calls the no-argument constructor, then injectMembers, which reads each binding's value into the
 * matching field. attach must run first, or injectMembers dereferences null bindings.
 */
package com.elvifen.library.configuration;

import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    super("com.elvifen.library.configuration.ConfigurationService", "members/com.elvifen.library.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override public void attach(Linker linker) {
    // These keys have no members/ prefix, so each binding provides a complete instance rather than
    // only injecting fields.
    _configParser = (Binding<ConfigurationParser>)linker.requestBinding("com.elvifen.library.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.elvifen.library.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies, not constructor arguments, so they belong in the members
    // set.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // Each field takes whatever its binding's get() returns, so a singleton-scoped dependency is
    // shared across services.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
