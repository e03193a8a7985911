/*
 * Dagger binding that supplies FileUtils by calling its empty constructor; with no dependencies,
 * it defines no attach or members injection.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding providing instances of {@link FileUtils}.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
        implements Provider<FileUtils> {

    public FileUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton.
        super("com.elvifen.library.utils.FileUtils", "members/com.elvifen.library.utils.FileUtils", true, FileUtils.class);
    }

    @Override
    public FileUtils get() {
        FileUtils result = new FileUtils();
        return result;
    }

}
