/*
 * Dagger binding for NetworkExecutor whose get builds a new instance through the plain
 * constructor. The constructor is what sets up that executor's fixed-size thread pool.
 */
package com.elvifen.library.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection support for {@link NetworkExecutor}.
 * 
 */
public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {

    public NetworkExecutor$$InjectAdapter() {
        super("com.elvifen.library.utils.concurrent.NetworkExecutor", "members/com.elvifen.library.utils.concurrent.NetworkExecutor",
              true, NetworkExecutor.class);
    }

    @Override
	public NetworkExecutor get() {
        NetworkExecutor result = new NetworkExecutor();
        return result;
    }
}
