package com.elvifen.library.model.joins;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@code ArticleSharedResource}.
 *
 */
public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Looked up by key during linking, with ArticleSharedResource recorded as the requester.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  /**
   * Assigns static fields.
   */
  @Override
  public void inject() {
    // Sets the static field read by getDao(). This must run before the first getDao() call, or
    // that call dereferences null.
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
