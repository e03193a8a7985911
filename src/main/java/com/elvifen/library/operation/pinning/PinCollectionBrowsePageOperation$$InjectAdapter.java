/*
 * Supplies Dagger's members injection for PinCollectionBrowsePageOperation. Once attach has
 * fetched the bindings from the Linker, injectMembers sets the safe key generator and purge
 * manager fields. It then hands the object to the FileListDownloadOperation members binding, so
 * the superclass's injected fields are filled as well. getDependencies reports all three bindings
 * so the graph links them.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.glide.DpsSafeKeyGenerator;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionBrowsePageOperation$$InjectAdapter
    extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> superBinding;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    // Members-only binding: the null provide key means instances are never created here, only
    // injected.
    super(null, "members/com.elvifen.library.operation.pinning.PinCollectionBrowsePageOperation", false,
        PinCollectionBrowsePageOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding(
        "com.elvifen.library.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class,
        getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding(
        "com.elvifen.library.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class,
        getClass().getClassLoader());
    // Unlike the two field requests, this one does not fail when FileListDownloadOperation has no
    // injectable members of its own.
    superBinding = (Binding<FileListDownloadOperation>) linker.requestBinding(
        "members/com.elvifen.library.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class,
        getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(superBinding);
  }

  @Override public void injectMembers(PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    superBinding.injectMembers(object);
  }
}
