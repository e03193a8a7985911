/*
 * Fills the injected fields of an UnpinCollectionOperationList through Dagger. attach resolves
 * bindings for CollectionEvents, PinManager and the members of OperationList, and getDependencies
 * reports those three to the graph. injectMembers sets the two subclass fields from the resolved
 * instances and then delegates to the OperationList binding for the inherited fields. attach must
 * precede injectMembers, because every binding field is null until it runs.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link UnpinCollectionOperationList}.
 */
public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList> implements MembersInjector<UnpinCollectionOperationList> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;

  public UnpinCollectionOperationList$$InjectAdapter() {
    // The members-only key and the false singleton flag mean this binding never constructs the
    // list; it only injects into instances created elsewhere.
    super(null, "members/com.elvifen.library.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", UnpinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", UnpinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperationList object) {
    object._collectionEvents = _collectionEvents.get();
    object._pinManager = _pinManager.get();
    // The superclass is injected after the subclass fields, so both levels are populated once this
    // returns.
    supertype.injectMembers(object);
  }

}
