/*
 * Fills the injected fields of a PinCollectionDynamicBannersOperationList through Dagger's runtime
 * binding graph. attach asks the linker for bindings to the operation factory, the shared-resource
 * helper and the OperationList members injector. getDependencies reports those bindings, and
 * injectMembers reads each one into the target object before handing it to the supertype injector.
 * attach has to run before injectMembers, because the binding fields stay null until it does.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionDynamicBannersOperationList$$InjectAdapter extends Binding<PinCollectionDynamicBannersOperationList> implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // The key has the members/ prefix and no provide key, so this binding can only inject fields
    // into an existing instance and cannot construct one.
    super(null, "members/com.elvifen.library.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    // Requesting the OperationList members binding lets inherited injected fields be filled by the
    // parent class's own adapter.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into the members-injection set and nothing into getBindings, since the
    // adapter never constructs the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Runs after the subclass fields are set, so the parent's injected fields are filled last.
    supertype.injectMembers(object);
  }

}
