/*
 * Creates and injects PreflightProjectsFragment instances for Dagger's runtime graph. Unlike the
 * adapter's binding, it passes a provide key as well as a members key, so the graph can both
 * supply new fragments and inject existing ones. attach looks up the ThreadUtils and
 * PreflightModel bindings. getDependencies lists them only under members injection, because
 * construction takes no arguments. get builds a fragment with the no-argument constructor and then
 * injects it, and attach must run before get or injectMembers.
 */
package com.elvifen.library.preflightview;

import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter() {
    super("com.elvifen.library.preflightview.PreflightProjectsFragment", "members/com.elvifen.library.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.elvifen.library.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }
  @Override public PreflightProjectsFragment get() {
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(PreflightProjectsFragment object) {
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
  }
}
