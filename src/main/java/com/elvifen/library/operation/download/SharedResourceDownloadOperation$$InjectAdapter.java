/*
 * Lets the Dagger object graph fill the injected field of a SharedResourceDownloadOperation that
 * already exists. attach looks up the purge manager binding and the parent class's members
 * binding. getDependencies reports both so the graph can link them first. injectMembers sets the
 * purge manager and then hands the same object to the parent binding.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code public class com.elvifen.library.operation.download.SharedResourceDownloadOperation extends com.elvifen.library.operation.FileListDownloadOperation}
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation>
        implements MembersInjector<SharedResourceDownloadOperation>
{
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  /**
   * Registered only under a members key with no provide key, and not as a singleton. So this
   * binding fills fields of an existing operation but never constructs one.
   */
  public SharedResourceDownloadOperation$$InjectAdapter() {
    super(null, "members/com.elvifen.library.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
  }

  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.elvifen.library.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Requires attach to have run first, because both bindings stay null until then.
   */
  @Override public void injectMembers(SharedResourceDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    // The subclass field is set before the parent's members are injected.
    supertype.injectMembers(object);
  }
}
