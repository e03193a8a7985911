/*
 * Dagger binding that supplies BackgroundExecutor instances by calling its no-argument constructor
 * directly, with no dependencies to resolve. The two key strings name the class for provision and
 * for member injection.
 */
package com.elvifen.library.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection support for {@link BackgroundExecutor}.
 * 
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

    public BackgroundExecutor$$InjectAdapter() {
        super("com.elvifen.library.utils.concurrent.BackgroundExecutor", "members/com.elvifen.library.utils.concurrent.BackgroundExecutor",
              true, BackgroundExecutor.class);
    }

    @Override
	public BackgroundExecutor get() {
        BackgroundExecutor result = new BackgroundExecutor();
        return result;
    }
}
