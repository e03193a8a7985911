/*
 * Fills the three injected fields of DynamicContentDownloadAndParseOperationBucket at runtime for
 * Dagger. attach() asks the Linker for one binding per field plus the OperationBucket members
 * binding, and getDependencies() reports all four as members-injection dependencies.
 * injectMembers() copies each binding's current value into the matching field, then lets the
 * superclass binding fill inherited fields. attach() must run before injectMembers(), because the
 * binding fields stay null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding and members injector for com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationBucket.
 */
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket> implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
  /**
   * Each field holds the Linker's binding for one injected dependency of the bucket, resolved by
   * its fully qualified class-name key.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  /**
   * Binding for the superclass's injectable members, requested under a "members/" key so that
   * OperationBucket fields are injected too.
   */
  private Binding<OperationBucket> supertype;

  public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
    // The null provide key means this binding only injects members into an existing object and
    // never constructs one; the object is created by the caller with its own constructor
    // arguments.
    super(null, "members/com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationBucket", NOT_SINGLETON, DynamicContentDownloadAndParseOperationBucket.class);
  }

  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.elvifen.library.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * getBindings is left empty because every dependency here is needed only for member injection,
   * not for construction.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Subclass fields are set first and the superclass's members are injected last.
    supertype.injectMembers(object);
   }
}
