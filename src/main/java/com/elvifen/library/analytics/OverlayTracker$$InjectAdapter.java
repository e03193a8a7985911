/*
 * Injects the AnalyticsTracker into OverlayTracker objects that already exist. The null provide
 * key and false singleton flag mean the graph never creates an OverlayTracker itself; it only
 * fills the _tracker field when asked, as OverlayTracker's constructor does. attach must run first
 * so that the tracker binding is set.
 */
package com.elvifen.library.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayTracker>} implementation which injects the declared fields.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
    implements MembersInjector<OverlayTracker> {

  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    super(null, "members/com.elvifen.library.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }

}
