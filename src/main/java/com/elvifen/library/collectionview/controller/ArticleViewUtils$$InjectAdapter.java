/*
 * Dagger binding that builds ArticleViewUtils and fills its two injected fields. attach asks the
 * linker for the executor and network bindings by key, and getDependencies reports them. get calls
 * the no-argument constructor and then injectMembers, which copies a value from each binding into
 * the matching field. attach must run before get or injectMembers, because both binding fields
 * stay null until then.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} inject adapter for ArticleViewUtils.
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;

  public ArticleViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton on the class.
    super("com.elvifen.library.collectionview.controller.ArticleViewUtils", "members/com.elvifen.library.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set, not the get set, because they are filled as fields after
    // construction.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
  }

  @Override public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticleViewUtils object) {
    // This works because the target fields are package-private and this adapter sits in the same
    // package.
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
  }

}
