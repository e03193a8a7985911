/*
 * Dagger members-injection binding that fills NavigationController's three injected fields. attach
 * asks the linker for the ThreadUtils, BackgroundExecutor and BannerEvents bindings,
 * getDependencies reports them to the graph, and injectMembers copies each binding's current
 * instance into the controller. attach has to run before injectMembers, because the binding fields
 * are null until then.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>
{
    private Binding<BannerEvents> _bannerEvents;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;

    public NavigationController$$InjectAdapter()
    {
        // The null provide key and false singleton flag make this a members-only binding: it
        // injects an existing NavigationController and never constructs one.
        super(null, "members/com.elvifen.library.collectionview.controller.NavigationController", false, NavigationController.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", NavigationController.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", NavigationController.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.elvifen.library.analytics.BannerEvents", NavigationController.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three go into the members-injection set, matching the field injection done below.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_bannerEvents);
    }

    @Override
    public void injectMembers(NavigationController object)
    {
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        object._bannerEvents = _bannerEvents.get();
    }
}
