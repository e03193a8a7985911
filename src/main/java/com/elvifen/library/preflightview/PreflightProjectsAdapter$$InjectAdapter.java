/*
 * Injects the four service fields of PreflightProjectsAdapter through Dagger's runtime linker.
 * attach resolves one binding per field by its type-name key. getDependencies reports all four as
 * members-injection dependencies. injectMembers copies each binding's current instance into the
 * matching package-visible field. The null provide key passed to the superclass means this binding
 * only injects existing adapters and never constructs one, which matches the adapter asking the
 * application graph to inject itself. attach must run before injectMembers, or the binding fields
 * are still null.
 */
package com.elvifen.library.preflightview;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;

  public PreflightProjectsAdapter$$InjectAdapter() {
    super(null, "members/com.elvifen.library.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified type name; the adapter class is named as the requester, and
    // this class's loader is used to resolve the binding.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", PreflightProjectsAdapter.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entitlementService);
  }
  @Override public void injectMembers(PreflightProjectsAdapter object) {
    object._preferencesService = _preferencesService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entitlementService = _entitlementService.get();
  }
}
