/*
 * Dagger binding for TestService. attach resolves a PreferencesService binding, and injectMembers
 * copies its value into the service's _preferencesService field. get constructs a new TestService
 * and injects it.
 */
package com.elvifen.library.placeholder;

import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestService$$InjectAdapter extends Binding<TestService> implements MembersInjector<TestService>, Provider<TestService> {
  private Binding<PreferencesService> _preferencesService;

  public TestService$$InjectAdapter() {
    super("com.elvifen.library.placeholder.TestService", "members/com.elvifen.library.placeholder.TestService", false, TestService.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elvifen.library.utils.PreferencesService", TestService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public TestService get() {
    // Each call makes a new instance. The TestService constructor also injects through the
    // application graph, so on this path the field is set twice.
    TestService result = new TestService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestService object) {
    object._preferencesService = _preferencesService.get();
  }

}
