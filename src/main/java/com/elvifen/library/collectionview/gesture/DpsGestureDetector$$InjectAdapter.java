/*
 * Builds DpsGestureDetector instances for the dependency graph by constructor injection. attach()
 * looks up the Context and DpsGestureListener bindings, and get() passes their values to the
 * constructor.
 */
package com.elvifen.library.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.elvifen.library.collectionview.gesture.DpsGestureDetector", "members/com.elvifen.library.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the get set because their values are needed to construct the object,
    // not to fill fields afterwards.
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }
}
