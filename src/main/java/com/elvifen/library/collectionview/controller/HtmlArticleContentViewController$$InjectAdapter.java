package com.elvifen.library.collectionview.controller;

import com.elvifen.library.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link HtmlArticleContentViewController} that injects its members.
 * This code is automatically generated.  Do not edit.
 */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    super(null, "members/com.elvifen.library.collectionview.controller.HtmlArticleContentViewController", NOT_SINGLETON, HtmlArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.elvifen.library.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.elvifen.library.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlArticleContentViewController object) {
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    supertype.injectMembers(object);
  }

}
