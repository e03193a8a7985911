/*
 * Fills the injected fields of an UnpinCollectionOperation through Dagger. attach resolves
 * bindings for PurgeManager, PinUtils and the members of Operation, and getDependencies reports
 * those three to the graph. injectMembers copies the resolved instances into the object and then
 * passes it to the Operation binding for the superclass fields. attach has to run first, because
 * the binding fields stay null until it does.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link UnpinCollectionOperation}.
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public UnpinCollectionOperation$$InjectAdapter() {
    // A null provide key with a members key makes this binding inject fields of existing instances
    // only, and false marks it as not a singleton.
    super(null, "members/com.elvifen.library.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
    // Passing false for mustHaveInjections lets Operation have no injected members without failing
    // the link.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elvifen.library.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    object._pinUtils = _pinUtils.get();
    supertype.injectMembers(object);
  }

}
