/*
 * Dagger binding for ManifestJsonReader: it creates the reader with its no-argument constructor,
 * then fills _manifestJsonParser from the ManifestJsonParser binding the linker resolves. attach
 * has to run before get or injectMembers, because the field stays null until then.
 */
package com.elvifen.library.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements Provider<ManifestJsonReader>, MembersInjector<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    // The true argument marks this as a singleton binding, as @Singleton on the class requests.
    super("com.elvifen.library.articlemodel.parser.ManifestJsonReader", "members/com.elvifen.library.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }

  @Override
  public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.elvifen.library.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The parser is a member-injection dependency only, since construction needs no arguments.
    injectMembersBindings.add(_manifestJsonParser);
  }

  @Override
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
