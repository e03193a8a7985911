/*
 * Dagger binding that creates DirectEntitlementParser instances and injects their members. The
 * parser declares no injected fields of its own, so attach requests only the members binding of
 * BaseXmlParser, and injectMembers hands the object to it. get builds the parser with its
 * no-argument constructor and then runs injectMembers, so superclass members are filled before the
 * instance is returned. attach must run before get, because the supertype binding is null until
 * then.
 */
package com.elvifen.library.entitlement;

import com.elvifen.library.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // the parser.
    super("com.elvifen.library.entitlement.DirectEntitlementParser", "members/com.elvifen.library.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }
  @Override public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elvifen.library.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members dependency, because constructing the parser needs no arguments.
    injectMembersBindings.add(supertype);
  }

  @Override public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
