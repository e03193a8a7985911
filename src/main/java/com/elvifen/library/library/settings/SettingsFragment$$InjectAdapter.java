package com.elvifen.library.library.settings;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.push.PushService;
import com.elvifen.library.utils.AlertUtils;
import com.elvifen.library.utils.BackdoorUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SettingsFragment}'s fields.
 * Note: Do not edit. This is auto generated.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<FontUtils> _fontUtils;
  private Binding<PushService> _pushService;
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;

  public SettingsFragment$$InjectAdapter() {
    super("com.elvifen.library.library.settings.SettingsFragment", "members/com.elvifen.library.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elvifen.library.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.elvifen.library.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.elvifen.library.push.PushService", SettingsFragment.class, getClass().getClassLoader());
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elvifen.library.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", SettingsFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", SettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override 
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._deviceUtils = _deviceUtils.get();
    object._pushService = _pushService.get();
    object._alertUtils = _alertUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
