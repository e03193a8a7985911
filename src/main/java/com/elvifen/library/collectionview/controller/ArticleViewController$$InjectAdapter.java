/*
 * Performs field injection for ArticleViewController through Dagger's linker-based bindings.
 * attach looks up one binding per injected field by its string key. getDependencies reports those
 * bindings to the object graph. injectMembers copies each binding's value into the matching field
 * of the controller and then hands the object to the parent class's members binding. attach must
 * run before the other two methods, because every binding field stays null until it does.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.placeholder.peekaboo.PeekabooManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // The null provide key means this binding only fills fields of an existing object and never
    // constructs one. The "members/" key is the name the graph uses to find it, false marks it as
    // not a singleton, and the class is recorded as the requirer for error messages.
    super(null, "members/com.elvifen.library.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key string must match the dependency's fully qualified type name exactly. If a type is
    // renamed or moved, its key here must change with it, or linking fails for this controller.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elvifen.library.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elvifen.library.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.elvifen.library.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
    // The extra flags let the parent class's members key resolve even if that class declares no
    // injectable fields of its own, since the walk up the hierarchy needs a binding at every
    // level.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/com.elvifen.library.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into the members-injection set and none into getBindings, because this
    // adapter injects fields and never provides instances.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to inject dependencies at run time.
   */
  @Override
  public void injectMembers(ArticleViewController object) {
    // These direct assignments only compile because the controller's @Inject fields are
    // package-private and this adapter lives in the same package; making them private would break
    // injection.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The parent class's injected fields are filled last, by the parent's own members binding,
    // after all of this class's fields are set.
    supertype.injectMembers(object);
  }

}
