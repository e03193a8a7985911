/*
 * Supplies DpsCordovaWebViewFactory instances to Dagger. The attach method resolves bindings for
 * the BackgroundExecutor constructor argument and the ExtensibilityUtils field, getDependencies
 * reports them, and get builds the factory with the executor and then fills its field through
 * injectMembers. The attach method must run before get or injectMembers, since both read the
 * binding fields it sets.
 */
package com.elvifen.library.webview;

import com.elvifen.library.utils.ExtensibilityUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@code dagger.internal.Binding} for static Dagger injection.
 */
public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

    public DpsCordovaWebViewFactory$$InjectAdapter() {
        // The "members/" key names the members-injection binding, and true registers the binding
        // as a singleton, matching the factory's @Singleton.
        super("com.elvifen.library.webview.DpsCordovaWebViewFactory", "members/com.elvifen.library.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
        extensibilityUtilsBinding = (Binding<ExtensibilityUtils>)linker.requestBinding("com.elvifen.library.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor is listed under getBindings because only get uses it, as a constructor
        // argument; ExtensibilityUtils is listed under injectMembersBindings because it is only
        // ever set on the field.
        getBindings.add(executorBinding);
        injectMembersBindings.add(extensibilityUtilsBinding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DpsCordovaWebViewFactory get() {
        DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
        // Field injection runs before the factory is returned, so _extensibilityUtils is set by
        // the time createDpsCordovaWebView dereferences it for non-null content.
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(DpsCordovaWebViewFactory object) {
        object._extensibilityUtils = extensibilityUtilsBinding.get();
    }
}
