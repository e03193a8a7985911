/*
 * Dagger constructor-injection binding for PinUtils. attach resolves the SettingsService and
 * BitmapFactory bindings. getDependencies lists both as get dependencies because they feed the
 * constructor. get passes their current values into new PinUtils.
 */
package com.elvifen.library.collectionview.pinning;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection.
 */
public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
  private Binding<SettingsService> settingsService;
  private Binding<BitmapFactory> bitmapFactory;

  public PinUtils$$InjectAdapter() {
    // true marks the binding as singleton, matching @Singleton on PinUtils, so the linker keeps
    // one instance for every request.
    super("com.elvifen.library.collectionview.pinning.PinUtils", "members/com.elvifen.library.collectionview.pinning.PinUtils", true, PinUtils.class);
    }

  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elvifen.library.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
    }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
    getBindings.add(bitmapFactory);
    }

  @Override
  public PinUtils get() {
    // Both bindings must be attached before this runs, or get fails on a null binding.
    PinUtils result = new PinUtils(settingsService.get(), bitmapFactory.get());
    return result;
    }

}
