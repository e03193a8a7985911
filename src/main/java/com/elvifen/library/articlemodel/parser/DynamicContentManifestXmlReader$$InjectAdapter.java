/*
 * Dagger binding that supplies DynamicContentManifestXmlReader through its no-argument
 * constructor, because the reader has no injected members.
 */
package com.elvifen.library.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/** Dagger-generated binding adapter for {@code DynamicContentManifestXmlReader}. */
public final class DynamicContentManifestXmlReader$$InjectAdapter extends Binding<DynamicContentManifestXmlReader> implements Provider<DynamicContentManifestXmlReader> {

  /** Constructor */
  public DynamicContentManifestXmlReader$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, true for singleton to match
    // @Singleton, and the class as the requiring object.
    super("com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader", "members/com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader", true, DynamicContentManifestXmlReader.class);
  }

  /* Dagger interface implementation. */
  @Override
  public DynamicContentManifestXmlReader get() {
    final DynamicContentManifestXmlReader result = new DynamicContentManifestXmlReader();
    return result;
  }
}
