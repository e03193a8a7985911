/*
 * Injects the dependency fields of the fixed-layout article controller through Dagger's runtime
 * binding model. attach looks up one binding per dependency by its key string. getDependencies
 * reports those bindings so the graph can link and check them. injectMembers copies an instance
 * from each binding into the controller's package-visible fields and then passes the same object
 * to the parent class's members binding. attach must run before the other two methods, because
 * every binding field stays null until it does.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.content.ContentFactory;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.overlays.OverlayFactory;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from {@code FixedLayoutArticleContentViewController} to its members
 *
 * @see dagger.MembersInjector
 */
public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {

    private Binding<ViewFactory> _viewFactory;
    private Binding<ContentFactory> _contentFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractArticleContentViewController> supertype;

    public FixedLayoutArticleContentViewController$$InjectAdapter() {
        // The null provide key and the "members/" key mean this binding only fills fields of an
        // instance that already exists. It never constructs a controller. The false flag keeps it
        // from being treated as a singleton.
        super(null, "members/com.elvifen.library.collectionview.controller.FixedLayoutArticleContentViewController", false,
                FixedLayoutArticleContentViewController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name. The controller class is passed
        // as the requester, so a link failure names the class that needed the binding.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.elvifen.library.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.elvifen.library.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elvifen.library.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        // The parent is requested by its members key rather than a provide key, so only its
        // injectable fields are filled. The false flag lets the parent class have no injectable
        // members of its own without failing to link.
        supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.elvifen.library.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because
        // this binding fills fields and never constructs its target.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_contentFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FixedLayoutArticleContentViewController object) {
        // Each get() asks the linked binding for an instance, so whether a value is shared or new
        // depends on that dependency's own binding.
        object._viewFactory = _viewFactory.get();
        object._contentFactory = _contentFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._preferencesService = _preferencesService.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The parent's members are injected after the subclass fields, so the whole object is
        // filled by a single call.
        supertype.injectMembers(object);
    }
}
