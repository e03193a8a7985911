/*
 * Dagger binding for TestDpsDownloadTaskFragment. attach asks the Linker for ThreadUtils and
 * DpsDownloadManager bindings by key, and getDependencies reports both as members-injection
 * dependencies. get builds a new fragment and fills its two fields through injectMembers. attach
 * must run before get or injectMembers, since the two Binding fields stay null until then.
 */
package com.elvifen.library.placeholder;

import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key. false marks the
    // binding as not a singleton, so each get call returns a new instance.
    super("com.elvifen.library.placeholder.TestDpsDownloadTaskFragment", "members/com.elvifen.library.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>)linker.requestBinding("com.elvifen.library.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  @Override
  public TestDpsDownloadTaskFragment get() {
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }

}
