/*
 * Lets a dependency-injection linker fill the eight @Inject fields of an already-built
 * MeteringDwellManager. The linker first calls attach to resolve one binding per field. It then
 * asks getDependencies for them, so they are linked before use. After that, injectMembers copies
 * one value from each binding into the matching field. injectMembers relies on attach having run
 * first, because until then every binding field is null.
 */
package com.elvifen.library.collectionview.paywall;

import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields into an
    // instance that already exists and never constructs one; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names MeteringDwellManager as the requester, which is used in linker error
    // reports, and uses this adapter's class loader to find the bound type.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.elvifen.library.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the member-injection set and none into the get set, because
    // nothing here is passed to a constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public void injectMembers(MeteringDwellManager object) {
    // Each get() is resolved when injection happens, so the values reflect the linked graph at
    // that moment rather than at attach time.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
