/*
 * Dagger binding that supplies PdfUtils to the object graph by calling its no-argument
 * constructor, so each get() returns a new instance; the false flag leaves it unscoped.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {
  public PdfUtils$$InjectAdapter() {
    super("com.elvifen.library.utils.PdfUtils", "members/com.elvifen.library.utils.PdfUtils", false, PdfUtils.class);
  }

  @Override
  public PdfUtils get() {
    PdfUtils result = new PdfUtils();
    return result;
  }
}
