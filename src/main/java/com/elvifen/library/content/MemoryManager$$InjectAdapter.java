/*
 * Creates and fills MemoryManager instances for Dagger's binding graph. attach looks up the
 * binding for each of the five dependencies by its key string. getDependencies reports
 * SignalFactory as needed to construct the object and the other four as needed for field
 * injection. get builds the object from the SignalFactory binding and then calls injectMembers,
 * which assigns the four @Inject fields. attach must run before get or injectMembers, because
 * every binding field stays null until then.
 */
package com.elvifen.library.content;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<BitmapUtils> bitmapUtilsBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<PreferencesService> preferencesServiceBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public MemoryManager$$InjectAdapter() {
    // The arguments give the provide key, the members-injection key, true to mark the binding as a
    // singleton, and the class that requires it.
    super("com.elvifen.library.content.MemoryManager", "members/com.elvifen.library.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup uses MemoryManager.class as the requiring class and this adapter's class loader
    // to resolve the key.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding("com.elvifen.library.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only SignalFactory goes into getBindings because only it is passed to the constructor in
    // get.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(bitmapUtilsBinding);
    injectMembersBindings.add(preferencesServiceBinding);
  }

  @Override
  public MemoryManager get() {
    // The constructor runs first, so the fields assigned by injectMembers are set only after
    // construction finishes.
    MemoryManager result = new MemoryManager(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._bitmapUtils = bitmapUtilsBinding.get();
    object._preferencesService = preferencesServiceBinding.get();
  }
}
