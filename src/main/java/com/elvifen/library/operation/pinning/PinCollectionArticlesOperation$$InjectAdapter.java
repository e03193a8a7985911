/*
 * Supplies Dagger's members injection for PinCollectionArticlesOperation: attach asks the Linker
 * for bindings by key, getDependencies reports them, and injectMembers reads each binding into the
 * matching package-visible field. attach must run before injectMembers, because until then every
 * binding field is null. The Operation superclass binding is applied last, so fields declared on
 * Operation are injected after this class's own three.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionArticlesOperation$$InjectAdapter
    extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> superBinding;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // The null provide key means this binding never creates the operation; it only fills the
    // fields of an instance built elsewhere, under the members/ key, and the false marks it as not
    // a singleton.
    super(null, "members/com.elvifen.library.operation.pinning.PinCollectionArticlesOperation", false,
        PinCollectionArticlesOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding(
        "com.elvifen.library.operation.purge.PurgeManager", PinCollectionArticlesOperation.class,
        getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding(
        "com.elvifen.library.utils.ExceptionUtils", PinCollectionArticlesOperation.class,
        getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding(
        "com.elvifen.library.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class,
        getClass().getClassLoader());
    // The false argument lets linking succeed even when Operation itself declares no injectable
    // members.
    superBinding = (Binding<Operation>) linker.requestBinding(
        "members/com.elvifen.library.operation.Operation", PinCollectionArticlesOperation.class,
        getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(superBinding);
  }

  @Override public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    superBinding.injectMembers(object);
  }
}
