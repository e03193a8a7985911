/*
 * Fills the two injected fields of DynamicContentUpdateAndDownloadOperationList at runtime for
 * Dagger. attach() looks up bindings for ArticleViewUtils, OperationFactory and the OperationList
 * members binding. getDependencies() reports all three as members-injection dependencies.
 * injectMembers() copies the resolved values into the list's fields, then injects inherited
 * members through the superclass binding. attach() must be called before injectMembers(), because
 * the bindings are null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding and members injector for com.elvifen.library.operation.download.DynamicContentUpdateAndDownloadOperationList.
 */
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList> implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
  /**
   * Bindings resolved by fully qualified class-name keys; they stay null until attach() runs.
   */
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;

  private Binding<OperationList> supertype;

  public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
    // The null provide key makes this binding members-only: it injects an existing list and never
    // constructs one.
    super(null, "members/com.elvifen.library.operation.download.DynamicContentUpdateAndDownloadOperationList", NOT_SINGLETON, DynamicContentUpdateAndDownloadOperationList.class);
  }

  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Superclass members are injected after this class's own two fields.
    supertype.injectMembers(object);
   }
}
