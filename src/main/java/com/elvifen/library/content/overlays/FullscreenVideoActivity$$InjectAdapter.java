/*
 * Dagger binding that builds FullscreenVideoActivity and fills its injected fields. attach looks
 * up one binding per dependency by key string, getDependencies reports them to Dagger, get
 * constructs a new instance, and injectMembers copies a value from each binding into the matching
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package com.elvifen.library.content.overlays;

import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for
 * {@link com.elvifen.library.content.overlays.FullscreenVideoActivity}.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DpsActivity> supertype;

    public FullscreenVideoActivity$$InjectAdapter() {
        // The false flag makes this binding non-singleton, so each get call returns a new
        // activity.
        super("com.elvifen.library.content.overlays.FullscreenVideoActivity", "members/com.elvifen.library.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elvifen.library.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
        // The "members/" key asks for a binding that injects DpsActivity's own fields rather than
        // one that constructs a DpsActivity.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_viewFactory);
        // All four go into the members set and none into getBindings, because the activity is
        // built with a no-argument constructor.
        injectMembersBindings.add(supertype);
    }

    @Override
    public FullscreenVideoActivity get() {
        FullscreenVideoActivity result = new FullscreenVideoActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FullscreenVideoActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._mediaManager = _mediaManager.get();
        object._viewFactory = _viewFactory.get();
        // The superclass members are filled last, after this class's three fields.
        supertype.injectMembers(object);
    }

}
