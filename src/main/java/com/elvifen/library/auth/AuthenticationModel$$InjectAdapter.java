/*
 * Builds the singleton AuthenticationModel for Dagger in two stages: get() passes the
 * SignalFactory and AuthenticationProvider instances to the constructor, then injectMembers sets
 * five fields. attach() resolves all seven bindings by key and must run before either stage.
 * getDependencies reports which bindings feed the constructor and which feed fields.
 */
package com.elvifen.library.auth;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel>
    implements Provider<AuthenticationModel>, MembersInjector<AuthenticationModel> {
  /**
   * Bindings prefixed parameter_ feed constructor arguments, and bindings prefixed field_ feed the
   * injected fields with the matching name.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<AuthenticationProvider> parameter_authenticationProvider;
  private Binding<OperationFactory> field__operationFactory;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<PinManager> field__pinManager;
  private Binding<DatabaseUtils> field__databaseUtils;
  private Binding<SettingsService> field__settingsService;

  public AuthenticationModel$$InjectAdapter() {
    // The true flag makes the graph keep a single AuthenticationModel, matching @Singleton, so the
    // provider subscription in the constructor happens only once.
    super("com.elvifen.library.auth.AuthenticationModel", "members/com.elvifen.library.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    parameter_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elvifen.library.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    field__operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    field__pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    field__databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field values go into injectMembersBindings, so
    // the graph knows which bindings get() needs before an instance exists.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_authenticationProvider);
    injectMembersBindings.add(field__operationFactory);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__pinManager);
    injectMembersBindings.add(field__databaseUtils);
    injectMembersBindings.add(field__settingsService);
  }

  @Override
  public AuthenticationModel get() {
    // The constructor receives only these two values; the five injected fields stay null until
    // injectMembers runs on the next line.
    AuthenticationModel result = new AuthenticationModel(parameter_signalFactory.get(), parameter_authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // Each field takes whatever its binding's get() returns at this moment. The model's change
    // handler uses _settingsService and _pinManager, so both must be set before the provider
    // reports a change.
    object._operationFactory = field__operationFactory.get();
    object._executor = field__executor.get();
    object._pinManager = field__pinManager.get();
    object._databaseUtils = field__databaseUtils.get();
    object._settingsService = field__settingsService.get();
  }
}
