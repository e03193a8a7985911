/*
 * Supplies PurgeManager instances to a Dagger 1 object graph through constructor injection. The
 * linker first calls attach to resolve the five dependency bindings by key. getDependencies then
 * reports them to the graph, and get builds a PurgeManager from their current values, so attach
 * must run before get.
 */
package com.elvifen.library.operation.purge;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // Keys are the class name and its members-prefixed form, and the true flag marks the binding
    // as a singleton.
    super("com.elvifen.library.operation.purge.PurgeManager", "members/com.elvifen.library.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, with PurgeManager.class recorded as the
    // requesting class.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // PurgeManager has only constructor dependencies, so injectMembersBindings is left untouched.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
    // Argument order must match the PurgeManager constructor: settings, executor, operation
    // factory, file utils, database utils.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }
}
