/*
 * Supplies dependency injection for PreflightDrawerActivity. attach asks the linker for a binding
 * for PreferencesService and for the members binding of DpsActivity, and getDependencies reports
 * both as members-injection dependencies. injectMembers fills the activity's _preferencesService
 * from its binding, then hands the same object to the DpsActivity binding for inherited fields.
 * get builds an activity with the no-arg constructor and injects it. attach must run first, since
 * both bindings stay null until then.
 */
package com.elvifen.library.preflightview;

import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of classes that extend Activity.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity>
  implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The first key names the type for provision and the second, prefixed with members/, names it
    // for field injection; false marks the binding as not a singleton.
    super("com.elvifen.library.preflightview.PreflightDrawerActivity", "members/com.elvifen.library.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    // The superclass is requested by its members/ key, so it fills DpsActivity's injected fields
    // on this object rather than creating a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    supertype.injectMembers(object);
  }

}
