/*
 * Dagger provider for StreamFactory that returns an instance built by the empty constructor. No
 * dependencies are looked up first.
 */
package com.elvifen.library.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection support for {@link StreamFactory}.
 * 
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

    public StreamFactory$$InjectAdapter() {
        super("com.elvifen.library.utils.factories.StreamFactory", "members/com.elvifen.library.utils.factories.StreamFactory",
              true, StreamFactory.class);
    }

    @Override
	public StreamFactory get() {
        StreamFactory result = new StreamFactory();
        return result;
    }
}
