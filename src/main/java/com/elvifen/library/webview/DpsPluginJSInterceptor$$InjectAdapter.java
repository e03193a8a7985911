/*
 * Supplies DpsPluginJSInterceptor to Dagger as a singleton binding; the interceptor has no
 * injected dependencies, so get only calls the no-argument constructor.
 */
package com.elvifen.library.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A per-type {@code dagger.internal.Binding} for static Dagger injection.
 */
public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

    public DpsPluginJSInterceptor$$InjectAdapter() {
        super("com.elvifen.library.webview.DpsPluginJSInterceptor", "members/com.elvifen.library.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DpsPluginJSInterceptor get() {
        DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
        return result;
    }

}
