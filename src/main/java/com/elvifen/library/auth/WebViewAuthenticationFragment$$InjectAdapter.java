/*
 * Supplies WebViewAuthenticationFragment instances to a Dagger 1 object graph and fills their
 * eight injected fields. The linker first calls attach, which looks up one binding per dependency
 * by its fully qualified key. getDependencies then reports those bindings as members-injection
 * dependencies so the graph can link them. After linking, get builds a new fragment and hands it
 * to injectMembers, which copies each binding's value into the matching field. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.elvifen.library.auth;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as both a Provider and a MembersInjector, so the graph can either create a fragment itself
 * or fill the fields of one constructed elsewhere.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements Provider<WebViewAuthenticationFragment>, MembersInjector<WebViewAuthenticationFragment> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public WebViewAuthenticationFragment$$InjectAdapter() {
    // The first key names the type for provision and the "members/" key names it for members
    // injection; NOT_SINGLETON means each get call yields a new fragment.
    super("com.elvifen.library.auth.WebViewAuthenticationFragment", "members/com.elvifen.library.auth.WebViewAuthenticationFragment", NOT_SINGLETON, WebViewAuthenticationFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup passes the fragment class as the requester and this adapter's class loader; the
    // casts are unchecked because requestBinding returns an untyped Binding.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elvifen.library.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.elvifen.library.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elvifen.library.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.elvifen.library.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members-injection set and none into getBindings, since get needs no
    // constructor arguments and uses the no-argument constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public WebViewAuthenticationFragment get() {
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    // The fields are assigned only after the constructor returns, so nothing in the constructor
    // can see the values set by this call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebViewAuthenticationFragment object) {
    // Each binding's get decides whether a new or shared instance comes back; the assignment order
    // does not matter because none of them reads another.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
