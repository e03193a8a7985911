/*
 * Supplies DownloadAndParseArticlesJsonOperation objects to Dagger. attach resolves bindings for
 * HttpUtils, ArticlesJsonParser and BackgroundExecutor by their class-name keys, and
 * getDependencies hands them to the linker. get constructs an operation and then injects the three
 * fields. The binding fields are set only in attach, so attach must be called before get or
 * injectMembers, or those calls dereference null.
 */
package com.elvifen.library.utils;

import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DownloadAndParseArticlesJsonOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated methods and fields of {@link com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation}.</li>
 * </ul>
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation> implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
    private Binding<HttpUtils> _httpUtils;
    private Binding<ArticlesJsonParser> _articlesJsonParser;
    private Binding<BackgroundExecutor> _executor;

    public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
        // The false flag leaves the binding unscoped, matching the class's lack of @Singleton. get
        // itself builds a new operation on each call, each with its own result field.
        super("com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation", "members/com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names. The requiredBy argument names
        // DownloadAndParseArticlesJsonOperation, so a missing binding can be traced back to it.
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
        _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.elvifen.library.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_articlesJsonParser);
        injectMembersBindings.add(_executor);
    }

    @Override
    public DownloadAndParseArticlesJsonOperation get() {
        DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
        // Assigning the fields directly needs them to be package-visible, which holds because the
        // adapter sits in the same package as the operation.
        object._httpUtils = _httpUtils.get();
        object._articlesJsonParser = _articlesJsonParser.get();
        object._executor = _executor.get();
    }
}
