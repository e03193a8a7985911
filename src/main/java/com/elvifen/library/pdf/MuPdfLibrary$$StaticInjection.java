/*
 * Fills MuPdfLibrary's static BitmapPool field: attach looks up the pool binding from the linker,
 * then inject stores the resolved pool into the static field.
 */
package com.elvifen.library.pdf;

import com.elvifen.library.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injection helper class for {@link MuPdfLibrary}.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    // Must run before inject, which reads the binding looked up here.
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elvifen.library.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
