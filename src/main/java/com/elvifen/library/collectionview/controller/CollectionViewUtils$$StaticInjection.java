/*
 * Fills the static ArticleViewUtils field of CollectionViewUtils: attach requests the binding, and
 * inject, which must come after it, stores the binding's value.
 */
package com.elvifen.library.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {

    private Binding<ArticleViewUtils> memberInjections$_articleViewUtils;

    public CollectionViewUtils$$StaticInjection() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        this.memberInjections$_articleViewUtils = (Binding<ArticleViewUtils>) linker
                .requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils",
                        CollectionViewUtils.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // The value goes into a static field, so this one assignment serves every
        // CollectionViewUtils instance and its sideload directory checks.
        CollectionViewUtils._articleViewUtils = this.memberInjections$_articleViewUtils.get();
    }
}
