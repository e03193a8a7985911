/*
 * Injects the BackgroundExecutor field of OverlayActionTasks.ParallelActionTask through a Dagger
 * linker. attach resolves the executor binding by its class-name key, getDependencies reports it
 * as a members-injection dependency, and injectMembers stores the binding's instance in the task.
 * attach has to run first.
 */
package com.elvifen.library.content.overlays.binding;

import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class for dependency injection
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask>
    implements MembersInjector<OverlayActionTasks.ParallelActionTask> {

  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The null provide key means this adapter only injects members and never constructs tasks.
    super(null, "members/com.elvifen.library.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // The task's constructor calls this through the application graph before run can use the
    // executor.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
