/*
 * Dagger binding that creates ScrollerFactory instances with its parameterless constructor. The
 * two key strings give the class name for provision and for member injection.
 */
package com.elvifen.library.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection support for {@link ScrollerFactory}.
 * 
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

    public ScrollerFactory$$InjectAdapter() {
        super("com.elvifen.library.utils.factories.ScrollerFactory", "members/com.elvifen.library.utils.factories.ScrollerFactory",
              true, ScrollerFactory.class);
    }

    @Override
	public ScrollerFactory get() {
        ScrollerFactory result = new ScrollerFactory();
        return result;
    }
}
