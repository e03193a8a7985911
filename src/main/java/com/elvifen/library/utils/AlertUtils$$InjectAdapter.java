/*
 * Dagger binding for AlertUtils that relies on field injection. The class has a no-argument
 * constructor, so get constructs the object and then calls injectMembers to fill its five @Inject
 * fields. attach resolves each dependency's binding by key. getDependencies lists all five as
 * members-injection dependencies, so the graph knows they are needed whether the object is created
 * here or injected elsewhere. Both get and injectMembers read the bindings set by attach, so
 * attach has to come first.
 */
package com.elvifen.library.utils;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected or provided.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    public AlertUtils$$InjectAdapter() {
        // Provide key, members key and a singleton flag of true, matching the @Singleton on
        // AlertUtils.
        super("com.elvifen.library.utils.AlertUtils", "members/com.elvifen.library.utils.AlertUtils", true, AlertUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", AlertUtils.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", AlertUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go into injectMembersBindings rather than getBindings because they are assigned to
        // fields after construction, not passed to the constructor.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    @Override
    public AlertUtils get() {
        AlertUtils result = new AlertUtils();
        // Without this step get would return an object whose five dependencies are all null.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AlertUtils object) {
        // Writing the fields directly works because they are package-private and this adapter is
        // in the same package.
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }

}
