package com.elvifen.library.preflightview;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreflightProfileActivity>} implementation which injects the
 * annotated fields in {@code PreflightProfileActivity}.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  /**
   * Members binding for DpsActivity, so fields declared in the superclass are injected too.
   */
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, so each get() builds a new activity.
    super("com.elvifen.library.preflightview.PreflightProfileActivity", "members/com.elvifen.library.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elvifen.library.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // Requested by its members key, so the superclass receives field injection only and is never
    // constructed through this binding.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather the complete set of transitive injectable types.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance after injecting all injectable fields.
   */
  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects all injectable fields.
   * @param object a previously constructed instance for which to
   * inject members.
   */
  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are injected after this class's own two fields.
    supertype.injectMembers(object);
  }
}
