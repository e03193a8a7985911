/*
 * Dagger members injector for CollectionDrawerLayout. attach asks the Linker for the bindings of
 * ThreadUtils, DeviceUtils and ChromeCustomization. getDependencies reports them as
 * members-injection dependencies so the graph links them too. injectMembers then copies each
 * binding's value into the matching field. attach has to run before injectMembers, because the
 * binding fields stay null until then.
 */
package com.elvifen.library.collectionview.view;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of CollectionDrawerLayout. Note that this
 * implements {@link dagger.MembersInjector} directly. The created instance
 * does not participate in dependency resolution: this implementation
 * merely delegates injections received through {@code injectMembers} to
 * injections on {@code CollectionDrawerLayout}.
 */
public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout>
        implements MembersInjector<CollectionDrawerLayout> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

    public CollectionDrawerLayout$$InjectAdapter() {
        // There is no provide key and the binding is not a singleton. The key starting with
        // "members/" marks a members-only binding required by CollectionDrawerLayout.
        super(null, "members/com.elvifen.library.collectionview.view.CollectionDrawerLayout", false, CollectionDrawerLayout.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each binding is requested by the fully qualified type name, with CollectionDrawerLayout
        // named as the requester and this adapter's class loader used for the lookup.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", CollectionDrawerLayout.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override public void injectMembers(CollectionDrawerLayout object) {
        object._threadUtils = _threadUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
