/*
 * Dagger static injection that fills the static PdfUtils._preferencesService field. attach must
 * run first to resolve the PreferencesService binding; inject then reads that binding, and calling
 * it before attach would dereference a null binding.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
