/*
 * Dagger binding for ArticlesJsonParser using field injection. attach resolves the JsonFactory
 * binding by key. get builds the parser with its empty constructor and calls injectMembers to set
 * that field, so attach must run first.
 */
package com.elvifen.library.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected or provided.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
    private Binding<JsonFactory> _jsonFactory;

    public ArticlesJsonParser$$InjectAdapter() {
        // Singleton flag true, matching @Singleton on the class.
        super("com.elvifen.library.utils.ArticlesJsonParser", "members/com.elvifen.library.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
    }

    @Override
    public void attach(Linker linker) {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Reported as a members dependency because the factory is set on a field after
        // construction.
        injectMembersBindings.add(_jsonFactory);
    }

    @Override
    public ArticlesJsonParser get() {
        ArticlesJsonParser result = new ArticlesJsonParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ArticlesJsonParser object) {
        // Works because _jsonFactory is package-private in the same package.
        object._jsonFactory = _jsonFactory.get();
    }

}
