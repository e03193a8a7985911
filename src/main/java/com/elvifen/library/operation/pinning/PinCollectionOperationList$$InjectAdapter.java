/*
 * Fills the injected fields of a PinCollectionOperationList through Dagger's runtime binding
 * graph. attach asks the linker for four bindings: the operation factory, the pin utilities, the
 * pin manager and the database helper. It also requests the OperationList members injector.
 * getDependencies reports all five bindings. injectMembers reads each binding into the matching
 * field and then passes the object to the supertype injector. The bindings are null until attach
 * runs, so attach must come before injectMembers.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinUtils> _pinUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // There is no provide key, so this adapter injects fields into instances created elsewhere and
    // never constructs them itself.
    super(null, "members/com.elvifen.library.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // The members/ key requests the parent's field injector rather than a provider of
    // OperationList instances.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are members-injection dependencies. getBindings stays empty because the
    // adapter has no constructor injection.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // Delegating last fills the fields that PinCollectionOperationList inherits from
    // OperationList.
    supertype.injectMembers(object);
  }

}
