/*
 * Supplies Dagger with member injection for DpsActivity: attach looks up the PurchasingService
 * binding through the linker, getDependencies reports it as a members dependency, and
 * injectMembers copies its current instance into the activity's field. attach must run before
 * injectMembers, or the binding field is still null.
 */
package com.elvifen.library.utils;

import com.elvifen.library.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // The null provide key and false singleton flag make this binding inject members into an
    // existing activity only; it never constructs one.
    super(null, "members/com.elvifen.library.utils.DpsActivity", false, com.elvifen.library.utils.DpsActivity.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.elvifen.library.purchasing.PurchasingService", com.elvifen.library.utils.DpsActivity.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
