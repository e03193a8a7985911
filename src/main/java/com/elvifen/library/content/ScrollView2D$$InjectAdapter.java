/*
 * Dagger members injector for ScrollView2D that fills its thread utilities, gesture detector and
 * scroller factory on an existing instance; it offers no way to construct the view. attach
 * resolves the three bindings, getDependencies lists them for graph validation, and injectMembers
 * copies their current values into the fields.
 */
package com.elvifen.library.content;

import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * GENERATED FILE. DO NOT MODIFY.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // A null provide key means only members injection is offered, and false means the binding is
    // not a singleton.
    super(null, "members/com.elvifen.library.content.ScrollView2D", false, ScrollView2D.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override
  public void injectMembers(ScrollView2D object) {
    // No superclass binding is requested, so only these three fields are set on the object.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }
}
