/*
 * Fills the three injected utility fields of OverlayActionTasks.OpenLinkActionTask through a
 * Dagger linker. attach looks up a binding for each field type by its class-name key.
 * getDependencies reports those bindings as members-injection dependencies, and injectMembers
 * copies each binding's instance into the task. attach has to run before the other two methods,
 * because until then the binding fields are null.
 */
package com.elvifen.library.content.overlays.binding;

import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class for dependency injection
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask>
    implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {

  private Binding<FileUtils> _fileUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // No provide key is passed and the singleton flag is false, so this adapter only injects
    // members into instances created elsewhere; it never constructs tasks itself.
    super(null, "members/com.elvifen.library.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the field type, and this adapter's class loader is
    // used to find that type's binding.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because the task takes nothing through a
    // constructor.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
