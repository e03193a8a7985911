package com.elvifen.library.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a factory that can create new instances of type
 * {@link com.elvifen.library.webview.WebViewClientFactory}.
 *
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
      implements Provider<WebViewClientFactory> {

    public WebViewClientFactory$$InjectAdapter() {
        // Keyed by class name and marked singleton, matching @Singleton on the class.
        super("com.elvifen.library.webview.WebViewClientFactory", "members/com.elvifen.library.webview.WebViewClientFactory", true,
              WebViewClientFactory.class);
    }

    /**
     * creates and injects values into a new instance of WebViewClientFactory.
     *
     */
    @Override
    public WebViewClientFactory get() {
        // The class has no @Inject fields, so nothing is injected after construction.
        WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }

}
