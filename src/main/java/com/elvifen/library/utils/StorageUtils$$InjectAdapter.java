/*
 * Builds and injects StorageUtils for Dagger 1, which gives the container a way to construct it
 * and fill in its fields. The Linker calls attach first, which resolves one binding per dependency
 * by its class-name key. get then builds the object from the four constructor bindings and passes
 * it to injectMembers, which fills the three annotated fields. getDependencies reports the same
 * bindings, split into constructor and field sets, so the dependency graph can be checked.
 */
package com.elvifen.library.utils;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the fields and method parameters that need dependency
 * injection in order to construct instances of this class.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  /**
   * Bindings for the four StorageUtils constructor arguments; they stay null until attach runs.
   */
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<ActivityLifecycleService> parameter_activityLifecycleService;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; the true flag
    // marks the binding as a singleton.
    super("com.elvifen.library.utils.StorageUtils", "members/com.elvifen.library.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses a fully qualified class name as its key, so renaming or moving a
    // dependency class means changing the string here too.
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elvifen.library.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elvifen.library.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.elvifen.library.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the javac
   * plugin.  This method should not be used in any other context.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are reported as get dependencies and annotated fields as
    // members-injection dependencies, the same split that get and injectMembers use.
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  @Override
  public StorageUtils get() {
    // Argument order must match the StorageUtils constructor: preferences factory, executor,
    // signal factory, lifecycle service.
    StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    // The constructor therefore runs with _deviceUtils, _fileUtils and _storageLocationFactory
    // still null, so it must not use them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageUtils object) {
    // Assigns package-private fields directly, which is why this class must share StorageUtils'
    // package.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }
}
