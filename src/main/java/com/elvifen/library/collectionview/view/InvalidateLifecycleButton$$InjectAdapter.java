/*
 * Supplies Dagger with a members-only binding for InvalidateLifecycleButton: attach asks the
 * linker for the MemoryManager binding, getDependencies reports it so the graph can check it, and
 * injectMembers copies the resolved MemoryManager into the button's field. attach has to run
 * before injectMembers, because the field binding stays null until then.
 */
package com.elvifen.library.collectionview.view;

import com.elvifen.library.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of InvalidateLifecycleButton.
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
    implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // A null provide key with a members/ key means this binding only fills fields on an existing
    // instance and never constructs one; false marks it as not a singleton.
    super(null, "members/com.elvifen.library.collectionview.view.InvalidateLifecycleButton", false,
        InvalidateLifecycleButton.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding(
        "com.elvifen.library.content.MemoryManager", InvalidateLifecycleButton.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }
}
