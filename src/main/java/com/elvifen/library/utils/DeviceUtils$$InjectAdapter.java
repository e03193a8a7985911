/*
 * Supplies DeviceUtils instances to Dagger. attach looks up bindings for Resources,
 * SettingsService and PreferencesService, and getDependencies reports them to the linker. get
 * builds an object with the no-argument constructor and then fills its three injected fields from
 * those bindings. attach must run before get or injectMembers, because the binding fields start
 * out null.
 */
package com.elvifen.library.utils;

import android.content.res.Resources;

import com.elvifen.library.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link com.elvifen.library.utils.DeviceUtils#DeviceUtils()}.</li>
 * <li>Injecting the annotated methods and fields of {@link com.elvifen.library.utils.DeviceUtils}.</li>
 * </ul>
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
    private Binding<Resources> _resources;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;

    public DeviceUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // DeviceUtils.
        super("com.elvifen.library.utils.DeviceUtils", "members/com.elvifen.library.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go in the members set because they are injected into fields. The constructor
        // takes no arguments, so getBindings receives nothing.
        injectMembersBindings.add(_resources);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public DeviceUtils get() {
        DeviceUtils result = new DeviceUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceUtils object) {
        // Each value is fetched from its binding at the moment of injection, so the object gets
        // the instances the linker resolved after attach.
        object._resources = _resources.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
    }
}
