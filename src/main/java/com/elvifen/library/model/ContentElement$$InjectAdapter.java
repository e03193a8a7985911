/*
 * Binds ContentElement into Dagger's runtime graph. attach looks up the EntitlementService binding
 * and the Entity members binding, and getDependencies reports both as members-injection
 * dependencies. get builds a new instance and fills it through injectMembers. attach must run
 * before get or injectMembers, because both bindings are null until then.
 */
package com.elvifen.library.model;

import com.elvifen.library.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    // The provide key carries the generic form ContentElement<T> and the members key the raw class
    // name; false means each get call yields a fresh instance.
    super("com.elvifen.library.model.ContentElement<T>", "members/com.elvifen.library.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elvifen.library.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // Delegates to the superclass members binding so the fields Entity declares for injection are
    // filled as well.
    supertype.injectMembers(object);
  }

}
