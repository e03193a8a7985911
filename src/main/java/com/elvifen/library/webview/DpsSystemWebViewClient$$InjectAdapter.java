/*
 * Dagger members injector for DpsSystemWebViewClient, which fills the client's six @Inject fields
 * from the application graph and then lets the Cordova superclass binding inject its own members.
 * The linker calls attach to look up one binding per field, getDependencies to report them so they
 * are linked before use, and then injectMembers, which copies each bound value into the client.
 */
package com.elvifen.library.webview;

import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.ExtensibilityUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  /**
   * A null provide key with only a members key means this binding can fill fields of an existing
   * client but never constructs one.
   */
  public DpsSystemWebViewClient$$InjectAdapter() {
    super(null, "members/com.elvifen.library.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the field type's full class name; the client class is passed as the requester
    // and this adapter's class loader is used to find the binding.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("com.elvifen.library.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.elvifen.library.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass is looked up by its members key, so fields declared in SystemWebViewClient
    // are handled by its own binding rather than here.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is reported as a members dependency only, since none is needed to create the
    // object, only to fill it.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // The subclass fields are assigned first and the superclass members last; each get() returns
    // the value the graph binds for that type.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }

}
