/*
 * Dagger binding that creates PinNotificationService and fills its _pinManager field. attach must
 * run first, because it resolves the PinManager binding through the linker. getDependencies then
 * reports that binding as a members-injection dependency. get builds the service with its
 * no-argument constructor and passes it to injectMembers.
 */
package com.elvifen.library.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
  private Binding<PinManager> _pinManager;

  public PinNotificationService$$InjectAdapter() {
    // Registers under both the provide key and the members key. false marks the binding as not
    // singleton, so each get call builds a new service.
    super("com.elvifen.library.collectionview.pinning.PinNotificationService", "members/com.elvifen.library.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
    }

  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
    }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pinManager);
    }

  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
    }

  @Override
  public void injectMembers(PinNotificationService object) {
    // Reads the binding resolved in attach, so attach must have run before this.
    object._pinManager = _pinManager.get();
    }

}
