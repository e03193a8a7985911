/*
 * Injects the single DpsSafeKeyGenerator field of DpsContentElementFetcher: attach resolves its
 * binding, getDependencies reports it, and injectMembers assigns the resolved instance. The null
 * provide key means the graph can only fill an existing fetcher and never creates one, so the
 * fetcher's constructor builds itself and then requests this injection.
 */
package com.elvifen.library.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    super(null, "members/com.elvifen.library.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.elvifen.library.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }
}
