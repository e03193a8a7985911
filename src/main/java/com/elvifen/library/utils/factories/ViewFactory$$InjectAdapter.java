/*
 * Creates and fills ViewFactory instances for Dagger's runtime linker. The linker calls attach
 * first, which looks up one binding for each of the ten service fields. getDependencies then
 * reports those bindings, and get builds a ViewFactory and hands it to injectMembers.
 * injectMembers copies each binding's value into the matching field. The binding fields are shared
 * state that attach sets, so get and injectMembers depend on attach having run.
 */
package com.elvifen.library.utils.factories;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Information about how to create instances of {@code ViewFactory}.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory>, MembersInjector<ViewFactory> {
  /**
   * Each field stays null until attach runs and then holds the binding for the service of the same
   * name on ViewFactory.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PinManager> _pinManager;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PurchasingService> _purchasingService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public ViewFactory$$InjectAdapter() {
    // The first key is used when a ViewFactory itself is requested and the second when only its
    // members are injected; true marks the binding as a singleton, matching the @Singleton on
    // ViewFactory.
    super("com.elvifen.library.utils.factories.ViewFactory", "members/com.elvifen.library.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup is keyed by the fully qualified type name; ViewFactory.class is passed as the
    // class that needs the dependency, and the cast is unchecked because the linker returns an
    // untyped binding.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>)linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>)linker.requestBinding("com.elvifen.library.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elvifen.library.utils.DeviceUtils", ViewFactory.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", ViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten go into the members set and none into the get set, because the constructor takes no
    // arguments and every dependency is a field.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public ViewFactory get() {
    // The no-arg constructor leaves every service field null, so the object is usable only after
    // injectMembers below has filled it.
    ViewFactory result = new ViewFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewFactory object) {
    // Fields are package-private, which lets this adapter, in the same package, assign them
    // directly. Each get() returns whatever that binding supplies, shared or new depending on its
    // own scope.
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._pinManager = _pinManager.get();
    object._collectionEvents = _collectionEvents.get();
    object._purchasingService = _purchasingService.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
