/*
 * Injects the dependencies of a DynamicContentUpdateOperationList through Dagger's
 * members-injection API. attach asks the Linker for the ArticleViewUtils binding and for
 * OperationList's members binding. getDependencies reports both as members-injection dependencies.
 * injectMembers then fills the subclass field and hands the object to the superclass binding.
 * attach has to run before injectMembers, because both bindings are null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link DynamicContentUpdateOperationList}'s members.
 *
 */
public final class DynamicContentUpdateOperationList$$InjectAdapter extends Binding<DynamicContentUpdateOperationList> implements MembersInjector<DynamicContentUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public DynamicContentUpdateOperationList$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding injects fields
    // into an existing instance and never constructs one.
    super(null, "members/com.elvifen.library.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
    // The "members/" key asks for OperationList's own field injector, not for a provider of
    // OperationList instances.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateOperationList object) {
    // The subclass field is set first, and then the superclass fields. The field is
    // package-private, so this class can assign it directly from the same package.
    object._articleViewUtils = _articleViewUtils.get();
    supertype.injectMembers(object);
  }
}
