/*
 * Fills ContentElement's static ModelObjectCache field. attach resolves the cache binding and
 * inject writes its instance, so attach has to come first.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.elvifen.library.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // queryByIdFromCache reads this static, so cache lookups depend on inject having run.
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
