/*
 * Supplies FilteredCollectionData instances to the injector and fills their _signalFactory and
 * _executor fields. attach resolves both bindings by type key through the Linker, and
 * getDependencies reports them as member-injection dependencies. get builds an instance with the
 * no-argument constructor and then injects it. attach must run before get or injectMembers,
 * because the binding fields are null until then.
 */
package com.elvifen.library.model;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements Provider<FilteredCollectionData>, MembersInjector<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    // Arguments: the key for providing instances, the "members/" key for injecting into existing
    // ones, false for not singleton, and the class that requires the binding.
    super("com.elvifen.library.model.FilteredCollectionData", "members/com.elvifen.library.model.FilteredCollectionData", false, FilteredCollectionData.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override public FilteredCollectionData get() {
    // The no-argument constructor marks the object as persisted and not a search collection.
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FilteredCollectionData object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
