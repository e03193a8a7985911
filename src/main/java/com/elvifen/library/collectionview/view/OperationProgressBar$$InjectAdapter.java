/*
 * Supplies Dagger with a members-only binding for OperationProgressBar: attach requests the
 * ThreadUtils binding, getDependencies reports it for graph checks, and injectMembers copies the
 * resolved ThreadUtils into the bar's field. attach must run before injectMembers, since the
 * binding is null until linked.
 */
package com.elvifen.library.collectionview.view;

import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of OperationProgressBar.
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar>
    implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // A null provide key means this binding never constructs the bar and only fills fields; false
    // marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.view.OperationProgressBar", false,
        OperationProgressBar.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
        "com.elvifen.library.utils.concurrent.ThreadUtils", OperationProgressBar.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
