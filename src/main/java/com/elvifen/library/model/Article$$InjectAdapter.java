/*
 * Dagger binding for Article. `attach` resolves two bindings: the parser binding, and the members
 * binding of `DynamicContent`. `getDependencies` reports both as member-injection dependencies.
 * `get` builds an Article with its package-private no-arg constructor and then runs
 * `injectMembers`, which sets `_entityParser` and hands the inherited fields to the supertype
 * binding. `attach` must run before `get` or `injectMembers`, since both read the bindings it
 * stores.
 */
package com.elvifen.library.model;

import com.elvifen.library.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link Article} instances and injects their members.
 */
public final class Article$$InjectAdapter extends Binding<Article> implements Provider<Article>, MembersInjector<Article> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public Article$$InjectAdapter() {
    // Both the provide key and the members key name Article, and false marks the binding as not a
    // singleton, so each `get` creates a new Article.
    super("com.elvifen.library.model.Article", "members/com.elvifen.library.model.Article", false, Article.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.elvifen.library.model.DynamicContent", Article.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Article object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
