/*
 * Dagger members injector that fills the five @Inject fields of DpsAbstractWebView. The linker
 * first calls attach() to look up each dependency's binding by key, and getDependencies() reports
 * those bindings. injectMembers() then copies each provided instance into the matching field.
 */
package com.elvifen.library.webview;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code MembersInjector} of {@code com.elvifen.library.webview.DpsAbstractWebView}.
 * Injects the dependencies of a 'com.elvifen.library.webview.DpsAbstractWebView' instance.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

  public DpsAbstractWebView$$InjectAdapter() {
    // The provide key is null and the singleton flag false: the abstract class only receives
    // injection and is never provided itself.
    super(null, "members/com.elvifen.library.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. DpsAbstractWebView.class is passed
    // as the requester, and this adapter's class loader is used for the lookup.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.elvifen.library.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings are recorded as members-injection dependencies because they are assigned to
    // fields, not passed to a constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_dpsCordovaWebViewFactory);
  }

  @Override
  public void injectMembers(DpsAbstractWebView object) {
    // Valid only after attach(); before it, each binding field is null.
    object._signalFactory = _signalFactory.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
  }
}
