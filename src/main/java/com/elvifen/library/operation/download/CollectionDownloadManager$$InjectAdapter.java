/*
 * Injects the three field dependencies of CollectionDownloadManager for Dagger's object graph,
 * then hands the same instance to the superclass's members binding. attach looks up each binding
 * by its key through the Linker, getDependencies reports those bindings to the graph, and
 * injectMembers reads a value from each and assigns it. attach must run before injectMembers,
 * because the binding fields stay null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<AbstractEntityDownloadManager> supertype;

  public CollectionDownloadManager$$InjectAdapter() {
    // Passes a null provide key and only a members key, so this binding fills the fields of an
    // existing instance and never constructs one.
    super(null, "members/com.elvifen.library.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
    // Requests the superclass by its members key, so the inherited fields are filled by that
    // class's own binding.
    supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.elvifen.library.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are members dependencies; none goes into getBindings, since this binding
    // has no get path.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionDownloadManager object) {
    object._operationFactory = _operationFactory.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    // Runs after this class's own fields are set.
    supertype.injectMembers(object);
  }

}
