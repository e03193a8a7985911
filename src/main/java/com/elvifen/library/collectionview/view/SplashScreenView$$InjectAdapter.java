/*
 * Fills SplashScreenView's five injected fields through Dagger's Linker. attach looks up one
 * binding per dependency by its fully qualified class name, getDependencies reports those bindings
 * so they are linked before use, and injectMembers writes each binding's get() result into the
 * matching package-visible field of the view. attach must run first, because the other two methods
 * read the binding fields it sets.
 */
package com.elvifen.library.collectionview.view;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link SplashScreenView}.
 * Note that this binding provides no instances!
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView>
        implements MembersInjector<SplashScreenView> {
    /**
     * One binding per injected field of SplashScreenView, each named after the field it fills;
     * null until attach runs.
     */
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

    public SplashScreenView$$InjectAdapter() {
        // A null provide key plus the members key makes this a members-only binding; false marks
        // it as not a singleton.
        super(null, "members/com.elvifen.library.collectionview.view.SplashScreenView", false, SplashScreenView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, resolved with this adapter's class loader.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", SplashScreenView.class,
                getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", SplashScreenView.class,
                getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", SplashScreenView.class,
                getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", SplashScreenView.class,
                getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", SplashScreenView.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into injectMembersBindings and none into getBindings, since this adapter
        // only fills fields.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override
    public void injectMembers(SplashScreenView object) {
        // Each get() runs at injection time, in the same order as attach.
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
