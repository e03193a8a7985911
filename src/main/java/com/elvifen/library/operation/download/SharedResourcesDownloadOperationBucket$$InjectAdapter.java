/*
 * Lets the Dagger object graph fill the injected field of a SharedResourcesDownloadOperationBucket
 * that already exists. attach looks up the operation factory binding and the parent class's
 * members binding. getDependencies reports both for linking. injectMembers sets the factory and
 * then lets the parent binding inject the inherited members.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code public class com.elvifen.library.operation.download.SharedResourcesDownloadOperationBucket extends com.elvifen.library.operation.OperationBucket}
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket>
        implements MembersInjector<SharedResourcesDownloadOperationBucket>
{
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  /**
   * Registered only under a members key with no provide key, and not as a singleton, so it fills
   * fields but never constructs the bucket.
   */
  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    super(null, "members/com.elvifen.library.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.elvifen.library.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Requires attach to have run first. The factory is set before the parent's members are
   * injected.
   */
  @Override public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
