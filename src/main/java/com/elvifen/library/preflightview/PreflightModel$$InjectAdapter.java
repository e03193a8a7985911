/*
 * Supplies PreflightModel instances to Dagger's object graph and fills its seven injected instance
 * fields. During linking, attach asks the Linker for one binding per dependency, keyed by fully
 * qualified class name. getDependencies reports those bindings to the graph. get() builds a new
 * instance and hands it to injectMembers, which pulls each value from its binding. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.elvifen.library.preflightview;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.utils.AmasParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreflightModel>} implementation which injects the
 * annotated fields in {@code PreflightModel}.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
  /**
   * One binding per injected field of PreflightModel. Each is null until attach resolves it
   * through the Linker.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PreferencesService> _preferencesService;

  public PreflightModel$$InjectAdapter() {
    super("com.elvifen.library.preflightview.PreflightModel", "members/com.elvifen.library.preflightview.PreflightModel", true, PreflightModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names PreflightModel as the requesting class and uses this adapter's class
    // loader to load the dependency type.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
    _amasParser = (Binding<AmasParser>)linker.requestBinding("com.elvifen.library.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elvifen.library.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the complete set of transitive injectable types.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members-injection set and none into getBindings, since every
    // dependency arrives through a field rather than a constructor argument.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a new instance after injecting all injectable fields.
   */
  @Override
  public PreflightModel get() {
    // Uses the no-argument constructor. That constructor itself reaches into the application graph
    // and reads injected fields, so those bindings must already resolve when this runs.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }

  /**
   * Injects all injectable fields.
   * @param object a previously constructed instance for which to
   * inject members.
   */
  @Override
  public void injectMembers(PreflightModel object) {
    // Assignments follow the field declaration order. Each get() may build its dependency on
    // demand, and the target fields are package-private, so this adapter has to live in the same
    // package as PreflightModel.
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
    object._preferencesService = _preferencesService.get();
  }
}
