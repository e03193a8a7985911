/*
 * Lets Dagger build DynamicBannerSharedResource objects. The class has no injected instance fields
 * of its own, so this adapter hands all field injection to the members binding of
 * DynamicContentSharedResource, and get builds the object with the no-argument constructor before
 * injecting it.
 */
package com.elvifen.library.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource> implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public DynamicBannerSharedResource$$InjectAdapter() {
    super("com.elvifen.library.model.joins.DynamicBannerSharedResource", "members/com.elvifen.library.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The "members/" key asks only for the superclass's field injector, not for a way to construct
    // that class.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.elvifen.library.model.joins.DynamicContentSharedResource", DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listing the superclass binding as a dependency makes the linker resolve it before this
    // adapter is used.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBannerSharedResource get() {
    DynamicBannerSharedResource result = new DynamicBannerSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBannerSharedResource object) {
    // One call fills every inherited injected field, because the subclass adds none.
    supertype.injectMembers(object);
  }
}
