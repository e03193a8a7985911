/*
 * Lets the dependency graph fill the injected fields of a DrawerView that already exists. attach()
 * must run first to look up one binding per dependency, getDependencies() reports them to the
 * linker as member-injection needs, and injectMembers() reads each binding and writes its value
 * straight into the view's package-private field.
 */
package com.elvifen.library.collectionview.drawer;

import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  /**
   * Each field holds the binding resolved in attach(). All of them stay null until then, so
   * calling injectMembers() before attach() would fail.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<EntitlementHelper> _entitlementHelper;

  public DrawerView$$InjectAdapter() {
    // The null provide key means this binding cannot create DrawerView instances and only injects
    // members into given ones. The false flag marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names. DrawerView.class is passed as the requester of each
    // key, and the adapter's own class loader is used to load the bound types.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", DrawerView.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", DrawerView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the member-injection set rather than the get set, because their
    // values are assigned to fields after construction and are not passed to a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(DrawerView object) {
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
