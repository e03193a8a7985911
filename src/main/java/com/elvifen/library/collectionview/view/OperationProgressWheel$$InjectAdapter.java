/*
 * Supplies Dagger with the members binding for OperationProgressWheel: attach requests the
 * ThreadUtils binding and the members binding of its ProgressWheel superclass, and getDependencies
 * reports both. injectMembers sets _threadUtils and then hands the same object to the
 * ProgressWheel binding so fields declared there are filled too. attach must run first, because
 * both bindings are null until linked.
 */
package com.elvifen.library.collectionview.view;

import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of OperationProgressWheel.
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel>
    implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  /**
   * Members binding of ProgressWheel, used to inject the superclass's fields into the same
   * instance.
   */
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    // A null provide key means this binding only fills fields and never constructs the wheel;
    // false marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.view.OperationProgressWheel", false,
        OperationProgressWheel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
        "com.elvifen.library.utils.concurrent.ThreadUtils", OperationProgressWheel.class,
        getClass().getClassLoader());
    // false lets ProgressWheel have no injectable members without failing the link, and true marks
    // this as a library lookup.
    supertype = (Binding<ProgressWheel>)linker.requestBinding(
        "members/com.elvifen.library.collectionview.view.ProgressWheel", OperationProgressWheel.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }
}
