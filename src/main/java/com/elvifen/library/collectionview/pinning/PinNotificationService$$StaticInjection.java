/*
 * Dagger static injection that sets the static PinNotificationService._pinUtils field. attach
 * resolves the PinUtils binding through the linker and must come before inject, which reads that
 * binding.
 */
package com.elvifen.library.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection adapter.
 */
public final class PinNotificationService$$StaticInjection extends StaticInjection {
  private Binding<PinUtils> _pinUtils;

  @Override
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
    }

  @Override
  public void inject() {
    PinNotificationService._pinUtils = _pinUtils.get();
    }

}
