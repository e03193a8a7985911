package com.elvifen.library.content.overlays;

import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing field injection. This binding injects the fields of a
 * given type, but nothing else.
 * 
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
  /**
   * Bindings are looked up by the fully qualified names of the field types, so renaming or moving
   * those types needs matching keys.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // Members-only binding keyed with the "members/" prefix. The false flag means it is not a
    // singleton.
    super(null, "members/com.elvifen.library.content.overlays.ScrollableFrameOverlayView", false, com.elvifen.library.content.overlays.ScrollableFrameOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.elvifen.library.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding for the instance's declared dependencies.
   * @param getBindings the map of key to field bindings to add this instance's bindings
   * @param injectMembersBindings the set of the instance's MembersInjector bindings
   *                              to add this instance's bindings to
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Assigns the fields directly, so they must stay non-private in this package.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
