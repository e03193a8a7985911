/*
 * Dagger members-injection binding for CollectionElementsDownloadOperationBucket. attach resolves
 * the OperationFactory binding and the OperationBucket superclass's members binding, and
 * getDependencies reports both. injectMembers sets the factory field before delegating the
 * inherited fields to the superclass binding.
 */
package com.elvifen.library.operation.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket}'s
 * members.
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket> implements dagger.MembersInjector<com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket> {
  private Binding<com.elvifen.library.operation.OperationFactory> _operationFactory;
  private Binding<com.elvifen.library.operation.OperationBucket> superBinding;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // The null provide key means the graph only injects a bucket that the caller has constructed
    // with its collection arguments.
    super(null, "members/com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket", NOT_SINGLETON, com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<com.elvifen.library.operation.OperationFactory>)linker.requestBinding("com.elvifen.library.operation.OperationFactory", com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    // Requests the members binding of OperationBucket, not Operation, because that is this type's
    // direct superclass.
    superBinding = (Binding<com.elvifen.library.operation.OperationBucket>)linker.requestBinding("members/com.elvifen.library.operation.OperationBucket", com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public void injectMembers(com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket object) {
    // The factory must be set before the bucket's items submit their operations, because each
    // submission calls it.
    object._operationFactory = _operationFactory.get();
    superBinding.injectMembers(object);
  }
}
