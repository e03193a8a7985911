/*
 * Dagger binding for TestSettingsFragment. attach requests PreferencesService and MemoryManager
 * bindings from the Linker, and getDependencies lists both as members-injection dependencies. get
 * creates a fragment and sets both fields via injectMembers. attach has to run first, because the
 * Binding fields are null before it.
 */
package com.elvifen.library.placeholder;

import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<MemoryManager> _memoryManager;

  public TestSettingsFragment$$InjectAdapter() {
    // The arguments are the provider key, the members key, a not-a-singleton flag, and the class
    // that requires the binding.
    super("com.elvifen.library.placeholder.TestSettingsFragment", "members/com.elvifen.library.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elvifen.library.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.elvifen.library.content.MemoryManager", TestSettingsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public TestSettingsFragment get() {
    TestSettingsFragment result = new TestSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestSettingsFragment object) {
    // Each field receives whatever its Binding's get returns at injection time; for non-singleton
    // bindings that may be a new object per call.
    object._preferencesService = _preferencesService.get();
    object._memoryManager = _memoryManager.get();
  }

}
