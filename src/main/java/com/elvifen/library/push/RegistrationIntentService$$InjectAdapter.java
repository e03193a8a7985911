/*
 * Dagger binding for RegistrationIntentService. attach resolves the SettingsService and
 * PushService bindings, getDependencies lists both as members-injection dependencies, and
 * injectMembers assigns one instance from each to the service's fields. get constructs the service
 * with its no-argument constructor and injects it. Both binding fields stay null until the linker
 * calls attach, so attach must come first.
 */
package com.elvifen.library.push;

import com.elvifen.library.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService>
        implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
    private Binding<SettingsService> _settingsService;
    private Binding<PushService> _pushService;
    /**
     * The false flag marks this binding as not singleton; PushService, requested below, is a
     * singleton binding, so every service instance shares it.
     */
    public RegistrationIntentService$$InjectAdapter() {
        super("com.elvifen.library.push.RegistrationIntentService",
                "members/com.elvifen.library.push.RegistrationIntentService", false,
                RegistrationIntentService.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.elvifen.library.configuration.SettingsService",
                RegistrationIntentService.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding(
                "com.elvifen.library.push.PushService",
                RegistrationIntentService.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pushService);
    }

    @Override
    public RegistrationIntentService get() {
        RegistrationIntentService result = new RegistrationIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RegistrationIntentService object) {
        object._settingsService = _settingsService.get();
        object._pushService = _pushService.get();
    }
}
