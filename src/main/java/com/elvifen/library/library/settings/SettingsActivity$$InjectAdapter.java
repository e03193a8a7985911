/*
 * Dagger binding for SettingsActivity, shaped like the acknowledgement one. attach resolves
 * bindings for DeviceUtils, ChromeCustomization, FontUtils and the DpsActivity members,
 * getDependencies lists them for linking, and get or injectMembers uses them. attach must run
 * first, because the binding fields start out null.
 */
package com.elvifen.library.library.settings;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity>
    implements Provider<SettingsActivity>, MembersInjector<SettingsActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public SettingsActivity$$InjectAdapter() {
    // Not a singleton, so every get builds a fresh SettingsActivity through its no-argument
    // constructor.
    super("com.elvifen.library.library.settings.SettingsActivity", "members/com.elvifen.library.library.settings.SettingsActivity", false, SettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", SettingsActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", SettingsActivity.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", SettingsActivity.class, getClass().getClassLoader());
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", SettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members dependencies are reported, since constructing the activity needs none.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsActivity get() {
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // Delegates to the superclass members binding after assigning this class's own fields.
    supertype.injectMembers(object);
  }

}
