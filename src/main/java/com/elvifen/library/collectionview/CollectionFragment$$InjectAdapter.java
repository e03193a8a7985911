/*
 * A Dagger binding that creates CollectionFragment instances and fills nine of their fields.
 * attach must run first: it resolves each dependency's binding through the Linker by its fully
 * qualified class name. getDependencies reports those bindings to the graph, and get builds a
 * fragment with its no-argument constructor and then calls injectMembers to assign each field from
 * its binding.
 */
package com.elvifen.library.collectionview;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CollectionFragment}'s constructor.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements Provider<CollectionFragment>, MembersInjector<CollectionFragment> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<PinManager> _pinManager;

  public CollectionFragment$$InjectAdapter() {
    // Passes the provide key, the members key, false so each get returns a new fragment rather
    // than a singleton, and the class that requires the bindings.
    super("com.elvifen.library.collectionview.CollectionFragment", "members/com.elvifen.library.collectionview.CollectionFragment", false, CollectionFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The casts are unchecked; the binding found for each key is assumed to produce the named
    // type.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elvifen.library.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", CollectionFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", CollectionFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CollectionFragment.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", CollectionFragment.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", CollectionFragment.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", CollectionFragment.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into getBindings, because
    // construction needs no arguments and all nine values are assigned to fields afterwards.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_pinManager);
  }

  /**
   * Creates a new instance of the class and injects its members.
   */
  @Override public CollectionFragment get() {
    // Fields are empty until injectMembers returns, so nothing may use the fragment before then.
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CollectionFragment object) {
    // Each get asks the linked binding for a value; whether instances are shared depends on that
    // binding's own scope.
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._deviceUtils = _deviceUtils.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
    object._pinManager = _pinManager.get();
  }
}
