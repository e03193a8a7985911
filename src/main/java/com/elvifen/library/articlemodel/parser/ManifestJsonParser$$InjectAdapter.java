/*
 * Dagger binding for ManifestJsonParser: it builds instances with the no-argument constructor,
 * then sets the package-visible _jsonFactory field from the JsonFactory binding the linker
 * supplies. attach must run before get or injectMembers, because until then _jsonFactory is null.
 */
package com.elvifen.library.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements Provider<ManifestJsonParser>, MembersInjector<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on the class.
    super("com.elvifen.library.articlemodel.parser.ManifestJsonParser", "members/com.elvifen.library.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // JsonFactory is listed only as a member-injection dependency, because the constructor takes
    // no arguments.
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
