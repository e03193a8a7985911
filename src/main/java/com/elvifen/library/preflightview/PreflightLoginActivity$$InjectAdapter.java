/*
 * Supplies dependency injection for PreflightLoginActivity. attach requests bindings for
 * PreferencesService, ExternalIntentHandler, PreflightModel and PinManager, plus the members
 * binding of DpsActivity, and getDependencies reports all five as members-injection dependencies.
 * injectMembers copies one instance from each binding into the matching activity field, then
 * passes the object to the DpsActivity binding for inherited fields. get builds an activity with
 * the no-arg constructor and injects it. Every binding is null until attach has run.
 */
package com.elvifen.library.preflightview;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of classes that extend Activity.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity>
  implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    // The plain key is for provision and the members/ key for field injection; false marks the
    // binding as not a singleton.
    super("com.elvifen.library.preflightview.PreflightLoginActivity", "members/com.elvifen.library.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elvifen.library.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.elvifen.library.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // Requested by the superclass's members/ key, so it fills DpsActivity's injected fields on
    // this same object.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // The activity's @Inject fields are package-private, which lets this class set them directly
    // because it lives in the same package; the names here must match them.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    // Own fields are set first, then the superclass's.
    supertype.injectMembers(object);
  }

}
