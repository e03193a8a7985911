/*
 * Dagger binding that builds PeekabooManager. attach asks the linker for the Context and
 * PreferencesService bindings. getDependencies reports both as dependencies needed at get time.
 * get builds a new manager from their current values. The constructor registers the provide key,
 * the members key, a singleton flag of true and the class it serves.
 */
package com.elvifen.library.placeholder.peekaboo;

import android.content.Context;

import com.elvifen.library.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    super("com.elvifen.library.placeholder.peekaboo.PeekabooManager", "members/com.elvifen.library.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  /**
   * attach must have run first, or both binding fields are still null here.
   */
  @Override public PeekabooManager get() {
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }
}
