/*
 * Supplies OperationManager instances to a Dagger object graph. attach asks the linker for
 * bindings of the four constructor dependencies by their type keys, getDependencies reports those
 * bindings so the linker can resolve them, and get builds an OperationManager from their values.
 * attach must run before get, because the binding fields stay null until then.
 */
package com.elvifen.library.operation;

import com.elvifen.library.utils.ActivityLifecycleService;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.TimeUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger binding for OperationManager.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<TimeUtils> timeUtils;

  public OperationManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a true singleton flag matching
    // the @Singleton annotation on OperationManager, and the class that requires the binding.
    super("com.elvifen.library.operation.OperationManager", "members/com.elvifen.library.operation.OperationManager", true, OperationManager.class);
  }

  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elvifen.library.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
    timeUtils = (Binding<TimeUtils>) linker.requestBinding("com.elvifen.library.utils.TimeUtils", OperationManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(timeUtils);
  }

  @Override
  public OperationManager get() {
    // Values are passed in the constructor's parameter order (executor, network utils, lifecycle
    // service, time utils), so reordering them here would hand the wrong dependency to each
    // parameter.
    OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
    return result;
  }

}
