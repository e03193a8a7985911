/*
 * Dagger binding that supplies FontUtils by calling its constructor; it has no dependencies to
 * resolve or inject.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding providing instances of {@link FontUtils}.
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils>
        implements Provider<FontUtils> {

    public FontUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton.
        super("com.elvifen.library.utils.FontUtils", "members/com.elvifen.library.utils.FontUtils", true, FontUtils.class);
    }

    @Override
    public FontUtils get() {
        FontUtils result = new FontUtils();
        return result;
    }

}
