/*
 * Dagger binding that builds ActivityLifecycleService by constructor injection. attach looks up
 * the bindings for MainApplication and SignalFactory by their string keys. getDependencies reports
 * both as get-time dependencies, because they are constructor arguments rather than injected
 * fields. get then passes their current instances to the constructor, so attach must run before
 * get or the two binding fields are still null.
 */
package com.elvifen.library.utils;

import com.elvifen.library.MainApplication;
import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for {@link com.elvifen.library.utils.ActivityLifecycleService}.
 *
 * @see javax.inject.Inject
 * @see com.elvifen.library.utils.ActivityLifecycleService
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The first key is the one used to provide the type, the second is for members injection, and
    // true marks the binding as a singleton, in step with the @Singleton on the class.
    super("com.elvifen.library.utils.ActivityLifecycleService", "members/com.elvifen.library.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.elvifen.library.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled; the service has no @Inject fields, so injectMembersBindings
    // stays untouched.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Each call constructs a fresh service; reuse of one instance comes from the singleton flag
    // given to super, not from this method.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
