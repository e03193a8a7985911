/*
 * A Dagger binding that injects fields into an existing WebOverlayView. attach asks the Linker for
 * the ContentLifecycleDelegateFactory binding and for the members binding of DpsAbstractWebView.
 * getDependencies reports both as members-injection dependencies. injectMembers sets the factory
 * field, then hands the object to the superclass binding so inherited fields are injected too.
 * attach must run before injectMembers, because both binding fields stay null until then.
 */
package com.elvifen.library.content.overlays.web;

import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The null provide key means this binding only injects members of an instance built elsewhere;
    // it never constructs a WebOverlayView itself.
    super(null, "members/com.elvifen.library.content.overlays.web.WebOverlayView", false, com.elvifen.library.content.overlays.web.WebOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory", com.elvifen.library.content.overlays.web.WebOverlayView.class, getClass().getClassLoader());
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elvifen.library.webview.DpsAbstractWebView", com.elvifen.library.content.overlays.web.WebOverlayView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }
}
