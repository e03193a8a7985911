/*
 * Dagger binding that provides PersistenceUtils by plain construction; the true flag passed to the
 * superclass marks the binding as a singleton, matching the class's annotation.
 */
package com.elvifen.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
    public PersistenceUtils$$InjectAdapter() {
        super("com.elvifen.library.operation.PersistenceUtils", "members/com.elvifen.library.operation.PersistenceUtils",
                true, PersistenceUtils.class);
    }

    public PersistenceUtils get() {
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }
}
