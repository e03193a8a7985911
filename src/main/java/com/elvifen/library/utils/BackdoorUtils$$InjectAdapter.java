/*
 * Dagger binding that creates BackdoorUtils through its no-argument constructor. It requests no
 * other bindings, so attach and getDependencies are not overridden.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides the singleton instance of the BackdoorUtils object.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils>{

    public BackdoorUtils$$InjectAdapter() {
        // True marks the binding as singleton-scoped.
        super("com.elvifen.library.utils.BackdoorUtils", "members/com.elvifen.library.utils.BackdoorUtils", true,
                BackdoorUtils.class);
    }

    @Override
    public BackdoorUtils get() {
        BackdoorUtils result = new BackdoorUtils();

        return result;
    }
}
