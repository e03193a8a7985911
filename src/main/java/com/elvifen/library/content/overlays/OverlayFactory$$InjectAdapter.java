/*
 * Builds and wires OverlayFactory for Dagger 1 through field injection alone. The Linker calls
 * attach first to resolve one binding per injected dependency. getDependencies then reports those
 * bindings so the graph can validate and link them. get and injectMembers are only usable after
 * attach, because they read the resolved bindings. get creates the factory with its no-argument
 * constructor and fills its fields through injectMembers.
 */
package com.elvifen.library.content.overlays;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.MediaUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Provides Dagger with instances of {@link OverlayFactory}
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * Each binding is null until attach runs, and must be resolved before get or injectMembers
   * dereferences it.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;
  public OverlayFactory$$InjectAdapter() {
    // The first key is used for provisioning and the second for members injection. true marks the
    // binding as a singleton, matching the @Singleton annotation on OverlayFactory.
    super("com.elvifen.library.content.overlays.OverlayFactory", "members/com.elvifen.library.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name and records
    // OverlayFactory as the requester, so a missing binding is reported against it.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elvifen.library.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elvifen.library.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elvifen.library.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elvifen.library.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elvifen.library.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }
  /**
   * getBindings stays empty because the constructor takes no arguments; every dependency arrives
   * through a field, so each one goes into injectMembersBindings only.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }
  @Override public OverlayFactory get() {
    // The fields of a newly constructed factory stay null until the injectMembers call on the next
    // line fills them.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(OverlayFactory object) {
    // Each value comes from its binding's get, so an application-wide singleton dependency yields
    // the same shared instance here.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
