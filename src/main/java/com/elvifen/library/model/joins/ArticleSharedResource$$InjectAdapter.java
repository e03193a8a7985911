package com.elvifen.library.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.elvifen.library.model.joins.ArticleSharedResource}.
 *
 */
public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource>
    implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public ArticleSharedResource$$InjectAdapter() {
    // Registered under both the provider key and the members key. The false argument means it is
    // not a singleton.
    super("com.elvifen.library.model.joins.ArticleSharedResource", "members/com.elvifen.library.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Only the superclass members binding is requested, because this class has no instance @Inject
    // fields of its own.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.elvifen.library.model.joins.DynamicContentSharedResource", ArticleSharedResource.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-initialized instance of {@code com.elvifen.library.model.joins.ArticleSharedResource}.
   */
  @Override
  public ArticleSharedResource get() {
    // Uses the package-private no-arg constructor, then injects members so superclass fields are
    // set before returning.
    ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override
  public void injectMembers(ArticleSharedResource object) {
    // Delegates entirely to the superclass binding. The static _persistenceManager is set by the
    // static injection, not here.
    supertype.injectMembers(object);
  }

}
