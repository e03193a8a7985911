/*
 * Dagger provider for ThreadUtils that builds each instance with the plain constructor. The
 * utility's shared state lives in its static fields, not in the instance.
 */
package com.elvifen.library.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection support for {@link ThreadUtils}.
 * 
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

    public ThreadUtils$$InjectAdapter() {
        super("com.elvifen.library.utils.concurrent.ThreadUtils", "members/com.elvifen.library.utils.concurrent.ThreadUtils",
              true, ThreadUtils.class);
    }

    @Override
	public ThreadUtils get() {
        ThreadUtils result = new ThreadUtils();
        return result;
    }
}
