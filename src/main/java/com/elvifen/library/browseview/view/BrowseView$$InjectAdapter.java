/*
 * Dagger members-injection binding for BrowseView. attach looks up a binding for each injected
 * field type, plus the superclass members binding, through the Linker, and getDependencies reports
 * them so the graph can be checked. injectMembers copies each resolved instance into BrowseView's
 * package-visible fields, then lets the DpsRecyclerView binding fill the inherited ones. attach
 * must run before injectMembers, or the binding fields are still null.
 */
package com.elvifen.library.browseview.view;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.collectionview.view.DpsRecyclerView;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a class's @Injected methods and fields along with the binding for its superclass
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {

    private Binding<BackgroundExecutor> _executor;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    /**
     * Members binding of DpsRecyclerView, so injection also covers inherited fields.
     */
    private Binding<DpsRecyclerView> supertype;


    public BrowseView$$InjectAdapter() {
        // The null provide key means this binding only injects members and never constructs a
        // BrowseView; false marks it as not a singleton.
        super(null, "members/com.elvifen.library.browseview.view.BrowseView", false, BrowseView.class);
    }

    @Override
    public void attach(Linker l) {
        _executor = (Binding<BackgroundExecutor>) l.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) l.requestBinding("com.elvifen.library.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) l.requestBinding("com.elvifen.library.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) l.requestBinding("com.elvifen.library.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) l.requestBinding("com.elvifen.library.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());

        // The "members/" prefix requests the superclass's injector rather than a provider of
        // DpsRecyclerView instances.
        supertype = (Binding<DpsRecyclerView>) l.requestBinding("members/com.elvifen.library.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set; getBindings stays empty because no
        // constructor is injected.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BrowseView object) {
        // BrowseView's constructor calls inject and then uses _memoryManager at once, so it must
        // be set here.
        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._deviceUtils = _deviceUtils.get();
        object._memoryManager = _memoryManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        supertype.injectMembers(object);
    }
}
