/*
 * Dagger binding that creates AcknowledgementActivity instances and fills their injected fields.
 * The linker calls attach first to resolve bindings for DeviceUtils, ChromeCustomization,
 * FontUtils and the members of DpsActivity. getDependencies then reports those four for linking,
 * and get or injectMembers uses them afterward. attach must run before get or injectMembers,
 * because until then the binding fields are null.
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

public final class AcknowledgementActivity$$InjectAdapter extends Binding<AcknowledgementActivity>
    implements Provider<AcknowledgementActivity>, MembersInjector<AcknowledgementActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public AcknowledgementActivity$$InjectAdapter() {
    // The first key provides instances and the members/ key injects an existing one; false marks
    // the binding as not a singleton, so every get builds a new activity.
    super("com.elvifen.library.library.settings.AcknowledgementActivity", "members/com.elvifen.library.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    // Requests the members binding of the superclass so that the fields DpsActivity declares are
    // filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into the get set, because the activity is built
    // with its no-argument constructor and needs nothing beyond field injection.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AcknowledgementActivity get() {
    AcknowledgementActivity result = new AcknowledgementActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AcknowledgementActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // Superclass fields are filled after this class's own three.
    supertype.injectMembers(object);
  }

}
