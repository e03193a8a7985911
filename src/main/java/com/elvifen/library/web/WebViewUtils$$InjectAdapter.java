/*
 * Dagger binding that supplies WebViewUtils by calling its no-argument constructor. The true flag
 * marks the binding singleton-scoped, matching the class's @Singleton.
 */
package com.elvifen.library.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injects instances of the 'com.elvifen.library.web.WebViewUtils' class.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("com.elvifen.library.web.WebViewUtils", "members/com.elvifen.library.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }

}
