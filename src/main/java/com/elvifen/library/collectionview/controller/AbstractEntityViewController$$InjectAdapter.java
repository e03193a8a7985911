/*
 * Dagger members-injection binding that fills the three injected fields of
 * AbstractEntityViewController. attach asks the Linker for each dependency by its class-name key,
 * getDependencies reports those bindings as member-injection dependencies, and injectMembers
 * copies each binding's current instance into the controller's package-private fields. attach must
 * run before injectMembers, because the binding fields stay null until then.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ChromeCustomization> _chromeCustomization;

  public AbstractEntityViewController$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members of an existing controller and
    // never constructs one; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys under which the providing
    // modules register these types.
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(AbstractEntityViewController object) {
    // get() is called on every injection, so whether controllers share one instance depends on how
    // each dependency is bound.
    object._authenticationModel = _authenticationModel.get();
    object._preferencesService = _preferencesService.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
