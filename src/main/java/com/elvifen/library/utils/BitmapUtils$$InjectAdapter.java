/*
 * Dagger binding that creates BitmapUtils through its no-argument constructor. It has no
 * dependencies, so nothing is linked before get.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides the singleton instance of the BitmapUtils object.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils>{

    public BitmapUtils$$InjectAdapter() {
        // True marks the binding as singleton-scoped.
        super("com.elvifen.library.utils.BitmapUtils", "members/com.elvifen.library.utils.BitmapUtils", true,
                BitmapUtils.class);
    }

    @Override
    public BitmapUtils get() {
        BitmapUtils result = new BitmapUtils();

        return result;
    }
}
