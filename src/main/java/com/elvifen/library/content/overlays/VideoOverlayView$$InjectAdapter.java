/*
 * Dagger members injector for VideoOverlayView, which fills the view's four injectable fields from
 * the object graph. attach asks the Linker for a binding for each injected type by its class-name
 * key. getDependencies reports those bindings as member-injection dependencies. injectMembers
 * copies each binding's current value into the matching package-visible field. attach must run
 * before the other two methods, because the binding fields stay null until it has.
 */
package com.elvifen.library.content.overlays;

import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // A null provide key with only a members key lets this binding inject fields of an existing
    // view but never construct one; the false argument marks it as not a singleton.
    super(null, "members/com.elvifen.library.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names VideoOverlayView as the class that needs the binding, and resolves the
    // key with this adapter's class loader.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elvifen.library.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because the view's constructor is not injected; only field
    // dependencies are reported.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
