/*
 * Injects seventeen dependencies into the fields of a CollectionViewController through Dagger's
 * binding API. A Linker first calls attach, which looks up one Binding per dependency by its fully
 * qualified type key. getDependencies then reports those bindings so the graph can link them.
 * injectMembers copies each binding's instance into the controller's field of the same name.
 * attach must run before the other two methods, because the binding fields stay null until then.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.placeholder.peekaboo.PeekabooManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;
import com.elvifen.library.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link CollectionViewController}.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
    /**
     * Each Binding field is filled by attach and read by getDependencies and injectMembers, so the
     * three methods must list the same seventeen dependencies; a dependency added to only one of
     * them is either never linked or never injected.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ApplicationDownloadManager> _applicationDownloadManager;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<DpsCordovaWebViewFactory> _webViewFactory;
    private Binding<PinManager> _pinManager;
    private Binding<OperationManager> _operationManager;
    private Binding<OperationFactory> _operationFactory;

    public CollectionViewController$$InjectAdapter() {
        // The null provide key means this adapter cannot create a CollectionViewController; it
        // only fills fields on an instance made elsewhere. The members key is the controller's
        // name with a "members/" prefix, false marks it as not a singleton, and the controller
        // class is passed as the object that requires these bindings.
        super(null, "members/com.elvifen.library.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
    }

    /**
     * Requests the bindings for each injected member.
     */
    @Override
    public void attach(Linker linker) {
        // Each key string must name the dependency's type exactly, since the Linker resolves
        // bindings by that text. The cast is unchecked, so a key that names a different type would
        // only fail later, when the injected field is used. The controller class is passed as the
        // requester, and this adapter's class loader is used to load the type.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elvifen.library.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elvifen.library.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elvifen.library.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.elvifen.library.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
        _applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.elvifen.library.operation.download.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", CollectionViewController.class, getClass().getClassLoader());
        _webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.elvifen.library.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", CollectionViewController.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elvifen.library.operation.OperationManager", CollectionViewController.class, getClass().getClassLoader());
        // The binding returned here may not be linked yet; the Linker links it after
        // getDependencies has reported it.
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", CollectionViewController.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seventeen bindings go into the members-injection set and none into getBindings,
        // because this adapter supplies no constructor arguments; each dependency is only assigned
        // to a field.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_applicationDownloadManager);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_webViewFactory);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_operationManager);
        // If a binding was not requested in attach, a null would be added here and the graph could
        // not link it.
        injectMembersBindings.add(_operationFactory);
    }

    @Override
    public void injectMembers(CollectionViewController object) {
        // Each get() returns the linked binding's instance, which is assigned straight to the
        // controller's field. Those fields therefore cannot be private, since this class writes
        // them directly from the same package.
        object._executor = _executor.get();
        object._entityFactory = _entityFactory.get();
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._mediaManager = _mediaManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._applicationDownloadManager = _applicationDownloadManager.get();
        object._authenticationModel = _authenticationModel.get();
        object._webViewFactory = _webViewFactory.get();
        object._pinManager = _pinManager.get();
        object._operationManager = _operationManager.get();
        // The fields are assigned one by one in a fixed order, and nothing here checks for null,
        // so a binding that returns null leaves the matching controller field null.
        object._operationFactory = _operationFactory.get();
    }
}
