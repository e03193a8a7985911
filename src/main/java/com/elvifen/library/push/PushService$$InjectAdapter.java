/*
 * Dagger binding that builds and injects the singleton PushService. attach resolves bindings for
 * its five collaborators by class-name key, and getDependencies reports them all as
 * members-injection dependencies. injectMembers copies one instance from each binding into the
 * matching package-private field. get calls the no-argument constructor and then injectMembers on
 * the new object. The linker has to call attach first, because before that every binding field is
 * null and injectMembers would fail.
 */
package com.elvifen.library.push;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PushService$$InjectAdapter extends Binding<PushService> implements
        MembersInjector<PushService>, Provider<PushService> {
    private Binding<SettingsService> _settingsService;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<HttpUtils> _httpUtils;
    public PushService$$InjectAdapter() {
        super("com.elvifen.library.push.PushService",
                "members/com.elvifen.library.push.PushService", true, PushService.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.elvifen.library.configuration.SettingsService", PushService.class,
                getClass().getClassLoader());

        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
                "com.elvifen.library.analytics.AnalyticsTracker", PushService.class,
                getClass().getClassLoader());

        _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "com.elvifen.library.utils.PreferencesService", PushService.class,
                getClass().getClassLoader());

        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "com.elvifen.library.utils.NetworkUtils", PushService.class,
                getClass().getClassLoader());

        _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.elvifen.library.utils.HttpUtils", PushService.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public PushService get() {
        // The PushService constructor already reads _settingsService and _networkUtils, so it
        // injects itself from the application graph before this second injection pass runs.
        final PushService pushService = new PushService();
        injectMembers(pushService);
        return pushService;
    }

    @Override
    public void injectMembers(PushService pushService) {
        pushService._settingsService = _settingsService.get();
        pushService._analyticsTracker = _analyticsTracker.get();
        pushService._preferencesService = _preferencesService.get();
        pushService._networkUtils = _networkUtils.get();
        pushService._httpUtils = _httpUtils.get();
    }
}
