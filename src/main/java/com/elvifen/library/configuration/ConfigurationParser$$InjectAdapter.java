/*
 * Dagger binding that supplies ConfigurationParser instances. get() calls the no-argument
 * constructor and then injects members through the BaseXmlParser members binding. That binding is
 * looked up in attach, so attach must run before get or injectMembers, or supertype is still null.
 */
package com.elvifen.library.configuration;

import com.elvifen.library.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    super("com.elvifen.library.configuration.ConfigurationParser", "members/com.elvifen.library.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override public void attach(Linker linker) {
    // The members/ key injects BaseXmlParser's fields into an existing object instead of building
    // a new BaseXmlParser.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elvifen.library.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This goes only in the members set because construction needs no arguments.
    injectMembersBindings.add(supertype);
  }

  @Override public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
