/*
 * Dagger binding that builds AssetUtils instances. attach looks up the Context binding through the
 * linker, getDependencies reports it so the graph can be checked, and get builds an AssetUtils
 * from the resolved Context. attach must run before get, because context stays null until then.
 */
package com.elvifen.library.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides the singleton instance of the AssetUtils object.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils>{

    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        // The true argument marks the binding as singleton-scoped, which matches the @Singleton on
        // AssetUtils.
        super("com.elvifen.library.utils.AssetUtils", "members/com.elvifen.library.utils.AssetUtils", true,
                AssetUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public AssetUtils get() {
        AssetUtils result = new AssetUtils(context.get());

        return result;
    }
}
