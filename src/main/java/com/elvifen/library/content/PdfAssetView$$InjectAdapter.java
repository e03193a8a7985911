/*
 * Dagger members injector for PdfAssetView: it cannot construct the view, only fill the injected
 * field on an existing instance. attach resolves bindings by key, getDependencies reports them for
 * graph validation, and injectMembers reads those bindings, so it needs attach to have run first.
 */
package com.elvifen.library.content;

import com.elvifen.library.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * GENERATED FILE. DO NOT MODIFY.
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<AssetView> supertype;

  public PdfAssetView$$InjectAdapter() {
    // A null provide key means no Provider is offered, the members key names this binding, and
    // false marks it as not a singleton.
    super(null, "members/com.elvifen.library.content.PdfAssetView", false, PdfAssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
    supertype = (Binding<AssetView>) linker.requestBinding("members/com.elvifen.library.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PdfAssetView object) {
    object._preferencesService = _preferencesService.get();
    // Sets this class's own field first, then hands the same object to the AssetView members
    // binding so the superclass's injected fields are filled too.
    supertype.injectMembers(object);
  }
}
